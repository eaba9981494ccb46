package com.google.caliper.runner.resultprocessor;

import com.google.caliper.api.ResultProcessor;
import com.google.caliper.core.BenchmarkClassModel;
import com.google.caliper.model.Run;
import com.google.caliper.model.Trial;
import com.google.caliper.runner.config.CaliperConfig;
import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;
import dagger.Module;
import dagger.Provides;
import java.io.File;
import java.util.Map;
import javax.inject.Inject;
import javax.inject.Provider;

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
