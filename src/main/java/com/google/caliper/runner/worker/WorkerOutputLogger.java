/*
 * Appends worker output lines to a per-worker file named <name>-<id>.log, such as
 * trial-1-<uuid>.log, in the run's output directory.
 */
package com.google.caliper.runner.worker;

import java.io.*;
import java.nio.file.*;
import javax.inject.*;

public class WorkerOutputLogger {
  final File file;

  @Inject WorkerOutputLogger(WorkerOutputFactoryService outputs, WorkerSpec spec) {
    file = outputs.outputFile(spec.name() + "-" + spec.id + ".log");
  }

  /**
   * Synchronized because both stream-reader threads and the runner write here. Each call reopens
   * the file, creating it if needed.
   */
  public synchronized void log(String line) {
    try {
      Files.writeString(file.toPath(), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
