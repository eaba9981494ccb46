/*
 * Full record of one trial: its run, host, instrument, method, sorted parameters, target name (in
 * vm), VM properties and measurements.
 */
package com.google.caliper.model;

import com.google.common.collect.*;
import java.util.*;

public record Trial(
    UUID id,
    Run run,
    Host host,
    String instrument,
    String method,
    ImmutableSortedMap<String, String> parameters,
    String vm,
    ImmutableMap<String, String> vmProperties,
    ImmutableList<Measurement> measurements) {}
