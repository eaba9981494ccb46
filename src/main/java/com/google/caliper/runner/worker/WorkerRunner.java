/*
 * Drives one worker from launch to result. It starts the process, sends the spec's request, then
 * feeds queued log messages and socket messages to the processor until the processor reports
 * completion. Any other ending becomes a UserException naming the worker and either embedding its
 * log or pointing to the log file.
 */
package com.google.caliper.runner.worker;

import com.google.caliper.bridge.Messages.*;
import com.google.caliper.runner.options.*;
import com.google.caliper.util.*;
import java.io.*;
import java.nio.file.*;
import java.util.concurrent.*;
import javax.inject.*;

public class WorkerRunner<R> {
  private final Worker worker;
  private final WorkerProcessor<R> processor;
  private final boolean printWorkerLog;

  @Inject WorkerRunner(Worker worker, WorkerProcessor<R> processor, CaliperOptions options) {
    this.worker = worker; this.processor = processor; this.printWorkerLog = options.printWorkerLog();
  }

  public R runWorker() throws Exception {
    long limit = processor.timeLimit().nanos();
    // The deadline is taken before launch so that, after failure, a timeout can be told apart from
    // an early exit.
    long deadline = System.nanoTime() + limit;
    var process = worker.start(limit);
    try {
      var socket = worker.socket.get();
      socket.write(worker.spec.request());
      for (Object message; (message = socket.read()) != null; ) {
        // Queued log messages are drained before each socket message, so GC lines seen so far
        // reach the processor first.
        for (Object logged; (logged = worker.logMessages.poll()) != null; ) { processor.handleMessage(logged); }
        if (message instanceof FailureMessage failure) { throw failure("failed: " + failure.stackTrace()); }
        if (processor.handleMessage(message)) { return processor.getResult(); }
      }
    } catch (CancellationException | IOException e) {
      // the worker ended before it answered
    } finally {
      // Destroyed even after success, since the result is already in hand.
      process.destroy();
    }
    // Past the deadline the failure reads "timed out"; otherwise waitFor supplies the exit code.
    throw failure(System.nanoTime() > deadline ? "timed out" : "exited early with code " + process.waitFor());
  }

  private UserException failure(String failure) throws IOException {
    worker.output.log(failure);
    var log = worker.output.file;
    // Only the first line of the failure goes into the message, so a multi-line stack trace shows
    // just its opening; the full text is in the log.
    return new UserException("Worker " + worker.spec.name() + " " + failure.lines().findFirst().get()
        + (printWorkerLog ? "\n" + Files.readString(log.toPath())
            : "\n(log: " + log + "; kept with -Cworker.output=DIR)"));
  }
}
