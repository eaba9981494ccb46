package com.google.caliper.runner.resultprocessor;

import com.google.caliper.api.*;
import com.google.caliper.core.*;
import com.google.caliper.model.*;
import com.google.caliper.runner.config.*;
import com.google.common.collect.*;
import com.google.gson.*;
import dagger.*;
import dagger.Module;
import java.io.*;
import java.util.*;
import javax.inject.*;

public final class OutputFileDumper implements ResultProcessor {
  @Inject OutputFileDumper(Run run, BenchmarkClassModel model, Gson gson, CaliperConfig config, File directory) {}
  @Override public void processTrial(Trial trial) {}
  @Override public void close() {}
}

@Module
abstract class ResultProcessorModule {
  @Provides static ImmutableSet<ResultProcessor> provideResultProcessors(CaliperConfig config,
      Map<Class<? extends ResultProcessor>, Provider<ResultProcessor>> processors) {
    var result = ImmutableSet.<ResultProcessor>builder();
    for (var key : config.properties().keySet()) {
      if (key.matches("results\\.\\w+\\.class")) {
        result.add(config.create(key.substring(0, key.length() - 6), processors));
      }
    }
    return result.build();
  }
}
