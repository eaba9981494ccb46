package com.google.caliper.worker;

import com.google.caliper.BeforeExperiment;
import com.google.caliper.Param;
import com.google.caliper.bridge.Messages;
import com.google.caliper.bridge.Messages.ExperimentSpec;
import com.google.caliper.bridge.OpenedSocket;
import com.google.caliper.bridge.TargetInfoLogMessage;
import com.google.caliper.core.BenchmarkClassModel;
import com.google.caliper.model.Measurement;
import com.google.caliper.util.ShortDuration;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.primitives.Primitives;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public final class WorkerMain {
  public static void main(String[] args) throws Exception {
    var socket = new OpenedSocket(OpenedSocket.connect(Integer.parseInt(args[0]), UUID.fromString(args[1])));
    try {
      var request = socket.read();
      if (request instanceof Messages.TargetInfoRequest r) {
        socket.write(new TargetInfoLogMessage(BenchmarkClassModel.of(Class.forName(r.className())), ImmutableMap.of(
            "os.name", System.getProperty("os.name"), "os.arch", System.getProperty("os.arch"))));
      } else if (request instanceof Messages.DryRunRequest r) {
        for (var experiment : r.experiments()) {
          new WorkerMain(experiment).sample(1);
          socket.write(new Messages.DryRunSuccess(experiment.id()));
        }
      } else {
        socket.write(new Messages.VmPropertiesMessage(ImmutableMap.of("java.version", System.getProperty("java.version"))));
        new WorkerMain(((Messages.TrialRequest) request).experiment()).measure(socket);
      }
    } catch (Throwable t) {
      var cause = t instanceof InvocationTargetException ? t.getCause() : t;
      socket.write(new Messages.FailureMessage(Throwables.getStackTraceAsString(cause)));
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
        field.set(benchmark, field.getType() == String.class ? value
            : Primitives.wrap(field.getType()).getMethod("valueOf", String.class).invoke(null, value));
      }
    }
    for (var m : type.getDeclaredMethods()) {
      m.setAccessible(true);
      method = m.getName().equals(experiment.method()) ? m : method;
      if (m.isAnnotationPresent(BeforeExperiment.class)) { m.invoke(benchmark); }
    }
  }

  private long sample(long reps) throws Exception {
    var args = method.getParameterCount() == 0 ? new Object[0]
        : new Object[] {method.getParameterTypes()[0] == int.class ? (Object) (int) reps : reps};
    long start = System.nanoTime();
    method.invoke(benchmark, args);
    return System.nanoTime() - start;
  }

  private void measure(OpenedSocket socket) throws Exception {
    int measurements = Integer.parseInt(experiment.options().get("measurements"));
    long warmupEnd = System.nanoTime() + ShortDuration.valueOf(experiment.options().get("warmup")).nanos();
    long interval = ShortDuration.valueOf(experiment.options().get("timingInterval")).nanos();
    long reps = 1;
    for (long time = sample(reps); measurements > 0; ) {
      reps = Math.max(1, Math.min(Integer.MAX_VALUE, (long) ((double) reps * interval / Math.max(time, 1))));
      time = sample(reps);
      if (System.nanoTime() > warmupEnd) {
        socket.write(new Messages.MeasurementsMessage(ImmutableList.of(new Measurement(time, "ns", reps, "runtime"))));
        measurements--;
      }
    }
  }
}
