/*
 * Benchmark class model plus the Host found for each target, gathered once per run.
 */
package com.google.caliper.runner.worker.targetinfo;

import com.google.caliper.core.*;
import com.google.caliper.model.*;
import com.google.caliper.runner.target.*;
import com.google.common.collect.*;

public record TargetInfo(BenchmarkClassModel model, ImmutableMap<Target, Host> hosts) {}
