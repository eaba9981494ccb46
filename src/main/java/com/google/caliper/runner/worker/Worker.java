/*
 * Starts a worker VM and wires up its output. Each stdout and stderr line is appended to the
 * worker's log file and, when it parses as a GC message, queued for the runner. When the process
 * exits, the socket future is cancelled, so a waiting reader fails instead of hanging. After the
 * time limit the process is destroyed. WorkerOutputFactoryService owns the log directory: a
 * temporary one that is deleted at shutdown unless worker.output names a directory to keep.
 */
package com.google.caliper.runner.worker;

import com.google.caliper.bridge.*;
import com.google.caliper.model.*;
import com.google.caliper.runner.config.*;
import com.google.caliper.runner.server.*;
import com.google.caliper.runner.target.*;
import com.google.common.io.*;
import com.google.common.util.concurrent.*;
import dagger.*;
import dagger.Module;
import java.io.*;
import java.nio.file.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import javax.inject.*;

public class Worker {
  final WorkerSpec spec;
  final WorkerOutputLogger output;
  final ListenableFuture<OpenedSocket> socket;
  /**
   * Concurrent queue because the reader threads add to it while the runner thread polls it.
   */
  final Queue<Object> logMessages = new ConcurrentLinkedQueue<>();
  private final Device device;
  private final LogMessageParser parser;
  @Inject Worker(WorkerSpec spec, Device device, ListenableFuture<OpenedSocket> socket, LogMessageParser parser,
      WorkerOutputLogger output) {
    this.spec = spec; this.device = device; this.socket = socket; this.parser = parser; this.output = output;
  }

  Process start(long timeLimitNanos) throws Exception {
    var process = device.startVm(spec, output);
    for (var stream : List.of(process.getInputStream(), process.getErrorStream())) {
      // One thread per stream drains it, so a full pipe buffer cannot stall the worker; each
      // thread ends when its stream closes.
      new Thread(() -> new BufferedReader(new InputStreamReader(stream)).lines().forEach(line -> {
        output.log(line);
        var message = parser.parse(line);
        if (message != null) { logMessages.add(message); }
      })).start();
    }
    // cancel(false) only affects a connection still pending; it makes socket.get() throw
    // CancellationException when the worker dies before connecting.
    process.onExit().thenRun(() -> socket.cancel(false));
    // Fires once the limit passes, whether or not the worker has already finished.
    CompletableFuture.delayedExecutor(timeLimitNanos, TimeUnit.NANOSECONDS).execute(process::destroy);
    return process;
  }
}

@Module
abstract class WorkerModule {
  @Provides static ListenableFuture<OpenedSocket> provideWorkerSocket(WorkerSpec spec, ServerSocketService server) {
    return server.getConnection(spec.id);
  }
}

class WorkerOutputFactoryService extends AbstractIdleService {
  private final String run;
  private final String output;
  private File directory;

  @Inject WorkerOutputFactoryService(Run run, CaliperConfig config) {
    this.run = "run-" + run.id(); this.output = config.get("worker.output");
  }

  @Override protected void startUp() throws Exception {
    // Without worker.output, logs go to a fresh temp directory; otherwise they go to DIR/run-<run
    // id>.
    directory = output == null ? Files.createTempDirectory("caliper").toFile() : new File(output, run);
    directory.mkdirs();
  }

  @Override protected void shutDown() throws Exception {
    // Only the temporary directory is removed; a configured output directory is kept.
    if (output == null) { MoreFiles.deleteRecursively(directory.toPath(), RecursiveDeleteOption.ALLOW_INSECURE); }
  }
  File outputFile(String name) { return new File(directory, name); }
}
