package com.google.caliper.model;

import com.google.common.collect.ImmutableSortedMap;

public record Host(ImmutableSortedMap<String, String> properties) {}
