/*
 * Identifies one runner invocation by a UUID, a label and its start instant.
 */
package com.google.caliper.model;

import java.time.*;
import java.util.*;

public record Run(UUID id, String label, Instant startTime) {}
