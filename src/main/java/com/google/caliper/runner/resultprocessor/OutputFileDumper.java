/*
 * Selects result processors from the config and buffers each trial, writing them all as one JSON
 * array when the run closes.
 */
package com.google.caliper.runner.resultprocessor;

import com.google.caliper.api.*;
import com.google.caliper.core.*;
import com.google.caliper.model.*;
import com.google.caliper.runner.config.*;
import com.google.common.collect.*;
import com.google.common.io.*;
import com.google.gson.*;
import dagger.*;
import dagger.Module;
import java.io.*;
import java.nio.charset.*;
import java.util.*;
import javax.inject.*;

public final class OutputFileDumper implements ResultProcessor {
  private final Gson gson;
  private final File file;
  private final List<Trial> trials = new ArrayList<>();

  @Inject OutputFileDumper(Run run, BenchmarkClassModel model, Gson gson, CaliperConfig config, File directory) {
    this.gson = gson;
    // An explicit results.file.options.file path overrides the default of
    // results/<benchmark>.<start time>.json under the caliper directory.
    var name = config.get("results.file.options.file");
    file = name != null ? new File(name) : new File(directory, "results/" + model.name() + "." + run.startTime() + ".json");
  }
  @Override public void processTrial(Trial trial) { trials.add(trial); }

  /**
   * Writes only at close, creating parent directories first, so nothing reaches disk if close is
   * never called.
   */
  @Override public void close() throws IOException {
    Files.createParentDirs(file);
    Files.asCharSink(file, StandardCharsets.UTF_8).write(gson.toJson(trials));
    System.out.println("Results written to " + file);
  }
}

@Module
abstract class ResultProcessorModule {
  /**
   * Each key shaped like results.<word>.class enables one processor. For example,
   * "results.file.class" loses its six-character ".class" suffix to give the prefix
   * "results.file".
   */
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
