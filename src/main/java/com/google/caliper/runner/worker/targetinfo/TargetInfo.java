package com.google.caliper.runner.worker.targetinfo;

import com.google.caliper.core.BenchmarkClassModel;
import com.google.caliper.model.Host;
import com.google.caliper.runner.target.Target;
import com.google.common.collect.ImmutableMap;

public record TargetInfo(BenchmarkClassModel model, ImmutableMap<Target, Host> hosts) {}
