/*
 * Runs inside each worker process. It connects back to the runner with the port and UUID from its
 * arguments and reads one request. Depending on the request, it reports the benchmark class model
 * and OS info, runs each experiment once as a dry run, or measures one trial. Measuring uses the
 * routine picked by the instrument's class name. Any throwable is sent back as a failure stack
 * trace, and the process always ends with exit code 0.
 */
package com.google.caliper.worker;

import com.google.caliper.*;
import com.google.caliper.bridge.*;
import com.google.caliper.bridge.Messages.*;
import com.google.caliper.core.*;
import com.google.caliper.model.*;
import com.google.caliper.util.*;
import com.google.common.base.*;
import com.google.common.collect.*;
import com.google.common.primitives.*;
import com.google.monitoring.runtime.instrumentation.*;
import java.lang.reflect.*;
import java.util.*;

public final class WorkerMain {
  public static void main(String[] args) throws Exception {
    var socket = new OpenedSocket(OpenedSocket.connect(Integer.parseInt(args[0]), UUID.fromString(args[1])));
    try {
      var request = socket.read();
      if (request instanceof TargetInfoRequest r) {
        socket.write(new TargetInfoLogMessage(BenchmarkClassModel.of(Class.forName(r.className())), ImmutableMap.of(
            "os.name", System.getProperty("os.name"), "os.arch", System.getProperty("os.arch"))));
      } else if (request instanceof DryRunRequest r) {
        for (var experiment : r.experiments()) {
          new WorkerMain(experiment).sample(1);
          socket.write(new DryRunSuccess(experiment.id()));
        }
      } else {
        // VM properties are sent before measuring begins.
        socket.write(new VmPropertiesMessage(ImmutableMap.of("java.version", System.getProperty("java.version"))));
        var trial = new WorkerMain(((TrialRequest) request).experiment());
        // Matches the instrument's simple class name placed in the spec; anything else, such as
        // RuntimeInstrument, uses timed measurement.
        switch (trial.experiment.instrument()) {
          case "AllocationInstrument" -> socket.write(new MeasurementsMessage(trial.measureAllocations()));
          case "ArbitraryMeasurementInstrument" -> socket.write(new MeasurementsMessage(trial.measureArbitrary()));
          default -> trial.measure(socket);
        }
      }
    } catch (Throwable t) {
      // Reflective calls wrap the benchmark's own exception, so it is unwrapped to report the real
      // cause.
      var cause = t instanceof InvocationTargetException ? t.getCause() : t;
      socket.write(new FailureMessage(Throwables.getStackTraceAsString(cause)));
    }
    System.exit(0);
  }
  private final ExperimentSpec experiment;
  private final Object benchmark;
  private Method method;

  private WorkerMain(ExperimentSpec experiment) throws Exception {
    this.experiment = experiment;
    var type = Class.forName(experiment.className());
    var constructor = type.getDeclaredConstructor();
    constructor.setAccessible(true);
    benchmark = constructor.newInstance();
    for (var field : type.getDeclaredFields()) {
      var value = experiment.parameters().get(field.getName());
      field.setAccessible(true);
      if (field.isAnnotationPresent(Param.class)) {
        // Non-String fields are converted with the wrapper type's valueOf. For example, an int
        // field receives Integer.valueOf("10").
        field.set(benchmark, field.getType() == String.class ? value
            : Primitives.wrap(field.getType()).getMethod("valueOf", String.class).invoke(null, value));
      }
    }
    for (var m : type.getDeclaredMethods()) {
      m.setAccessible(true);
      // The last declared method with the matching name is kept.
      method = m.getName().equals(experiment.method()) ? m : method;
      if (m.isAnnotationPresent(BeforeExperiment.class)) { m.invoke(benchmark); }
    }
  }

  /**
   * Calls the method once with a rep count and returns the elapsed nanoseconds. The count is
   * passed as int or long to match the first parameter, and is omitted for methods without
   * parameters.
   */
  private long sample(long reps) throws Exception {
    var args = method.getParameterCount() == 0 ? new Object[0]
        : new Object[] {method.getParameterTypes()[0] == int.class ? (Object) (int) reps : reps};
    long start = System.nanoTime();
    method.invoke(benchmark, args);
    return System.nanoTime() - start;
  }

  private ImmutableList<Measurement> measureArbitrary() throws Exception {
    var value = (Number) method.invoke(benchmark);
    var annotation = method.getAnnotation(ArbitraryMeasurement.class);
    return ImmutableList.of(new Measurement(value.doubleValue(), annotation.units(), 1, annotation.description()));
  }

  private ImmutableList<Measurement> measureAllocations() throws Exception {
    // Twenty single-rep calls first run lazy setup, so those allocations fall outside the counted
    // runs.
    for (int i = 0; i < 20; i++) { sample(1); }
    // Subtracting the 1000-rep counts from the 2000-rep counts cancels fixed per-call allocations
    // and leaves the cost of 1000 reps, recorded with weight 1000 to give a per-rep value.
    long[] more = allocations(2000), less = allocations(1000);
    return ImmutableList.of(new Measurement(more[0] - less[0], "objects", 1000, "objects"),
        new Measurement(more[1] - less[1], "bytes", 1000, "bytes"));
  }

  private long[] allocations(long reps) throws Exception {
    var thread = Thread.currentThread();
    var counts = new long[2];
    // Only allocations on the measuring thread are counted, as objects and total bytes.
    Sampler sampler = (count, description, object, size) -> {
      if (Thread.currentThread() == thread) { counts[0]++; counts[1] += size; }
    };
    AllocationRecorder.addSampler(sampler);
    sample(reps);
    AllocationRecorder.removeSampler(sampler);
    return counts;
  }

  /**
   * Scales reps toward the timing interval from the previous sample, and sends one measurement per
   * sample only after the warmup deadline. For example, with a 10ms interval, a first sample of
   * 1000ns for 1 rep leads to 10000 reps next.
   */
  private void measure(OpenedSocket socket) throws Exception {
    int measurements = Integer.parseInt(experiment.options().get("measurements"));
    long warmupEnd = System.nanoTime() + ShortDuration.valueOf(experiment.options().get("warmup")).nanos();
    long interval = ShortDuration.valueOf(experiment.options().get("timingInterval")).nanos();
    long reps = 1;
    for (long time = sample(reps); measurements > 0; ) {
      // Reps are clamped to between 1 and Integer.MAX_VALUE, and the time is floored at 1 to avoid
      // dividing by zero.
      reps = Math.max(1, Math.min(Integer.MAX_VALUE, (long) ((double) reps * interval / Math.max(time, 1))));
      time = sample(reps);
      if (System.nanoTime() > warmupEnd) {
        socket.write(new MeasurementsMessage(ImmutableList.of(new Measurement(time, "ns", reps, "runtime"))));
        measurements--;
      }
    }
  }
}
