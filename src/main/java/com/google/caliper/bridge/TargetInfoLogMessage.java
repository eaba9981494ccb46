/*
 * Serializable worker reply pairing the benchmark class model with device properties, which later
 * become a Host.
 */
package com.google.caliper.bridge;

import com.google.caliper.core.*;
import com.google.common.collect.*;
import java.io.*;

public record TargetInfoLogMessage(BenchmarkClassModel model, ImmutableMap<String, String> deviceProperties)
    implements Serializable {}
