package com.google.caliper.model;

import java.time.Instant;
import java.util.UUID;

public record Run(UUID id, String label, Instant startTime) {}
