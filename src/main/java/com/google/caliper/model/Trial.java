package com.google.caliper.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import java.util.UUID;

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
