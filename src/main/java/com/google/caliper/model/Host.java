/*
 * Immutable record of a target's device properties, kept sorted by key.
 */
package com.google.caliper.model;

import com.google.common.collect.*;

public record Host(ImmutableSortedMap<String, String> properties) {}
