package com.google.caliper.bridge;

import com.google.caliper.core.BenchmarkClassModel;
import com.google.common.collect.ImmutableMap;
import java.io.Serializable;

public record TargetInfoLogMessage(BenchmarkClassModel model, ImmutableMap<String, String> deviceProperties)
    implements Serializable {}
