/*
 * One place to run workers: a named device, VM type, executable and argument list.
 */
package com.google.caliper.runner.target;

import com.google.caliper.runner.config.*;
import com.google.common.collect.*;

public record Target(
    String name, Device device, VmType vmType, String executable, ImmutableList<String> args) {}
