package com.google.caliper.runner.target;

import com.google.caliper.runner.config.VmType;
import com.google.common.collect.ImmutableList;

public record Target(
    String name, Device device, VmType vmType, String executable, ImmutableList<String> args) {}
