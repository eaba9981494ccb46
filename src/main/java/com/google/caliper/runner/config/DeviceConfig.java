/*
 * Holds the name, type and option map of the device chosen for the run.
 */
package com.google.caliper.runner.config;

import com.google.common.collect.*;

public record DeviceConfig(String name, String type, ImmutableMap<String, String> options) {}
