/*
 * Defines the instrument base class and its wiring. Command-line names, or the configured default,
 * pick implementations through CaliperConfig.create. Any instrument that cannot run on every
 * target's VM type is skipped with a warning. The survivors get their name and options assigned.
 * Each instrument is then paired with every benchmark method whose annotation matches and, if -b
 * was given, whose name is listed. A separate module measures System.nanoTime granularity, which
 * the runtime instrument uses.
 */
package com.google.caliper.runner.instrument;

import com.google.caliper.core.*;
import com.google.caliper.runner.config.*;
import com.google.caliper.runner.instrument.Instrument.*;
import com.google.caliper.runner.options.*;
import com.google.caliper.util.*;
import com.google.common.collect.*;
import dagger.*;
import dagger.Module;
import java.io.*;
import java.lang.annotation.*;
import java.util.*;
import javax.inject.*;

public abstract class Instrument {
  /**
   * Only methods whose annotation class name equals this one's are paired with the instrument.
   */
  final Class<? extends Annotation> methodAnnotation;
  /**
   * The name and options are set by provideInstruments after construction and are null before
   * that.
   */
  String name;
  ImmutableMap<String, String> options;
  Instrument(Class<? extends Annotation> methodAnnotation) { this.methodAnnotation = methodAnnotation; }
  public String name() { return name; }
  public ImmutableList<String> workerVmOptions() { return ImmutableList.of(); }
  ImmutableSet<VmType> supportedVmTypes() { return ImmutableSet.copyOf(VmType.values()); }
  public ImmutableMap<String, String> workerOptions() { return options; }

  public MeasurementCollectingVisitor createMeasurementCollectingVisitor() {
    // Uses the "measurements" option as the number of batches to wait for, and 1 when the option
    // is absent.
    return new MeasurementCollectingVisitor(Integer.parseInt(workerOptions().getOrDefault("measurements", "1")));
  }
  public record InstrumentedMethod(Instrument instrument, String method) {}
}

@Module
abstract class InstrumentModule {
  @Provides static Instrument provideRuntimeInstrument(ShortDuration granularity) {
    return new RuntimeInstrument(granularity);
  }
  @Provides static Instrument provideArbitraryMeasurementInstrument() { return new ArbitraryMeasurementInstrument(); }
  @Provides static ImmutableSet<Instrument> provideInstruments(CaliperOptions options, CaliperConfig config,
      Map<Class<? extends Instrument>, Provider<Instrument>> instruments, ImmutableSet<VmType> vmTypes,
      PrintWriter err) {
    var result = ImmutableSet.<Instrument>builder();
    var names = options.instrumentNames();
    // With no -i names, uses the single instrument named by defaults.instrument.
    for (var name : names.isEmpty() ? ImmutableSet.of(config.get("defaults.instrument")) : names) {
      var instrument = config.create("instrument." + name, instruments);
      // Every target VM type in the run must be supported, not just one of them.
      if (!instrument.supportedVmTypes().containsAll(vmTypes)) {
        err.println("Instrument " + name + " does not support " + vmTypes + ": skipped");
        continue;
      }
      instrument.name = name;
      instrument.options = config.options("instrument." + name);
      result.add(instrument);
    }
    return result.build();
  }
  @Provides static ImmutableSet<InstrumentedMethod> provideInstrumentedMethods(CaliperOptions options,
      BenchmarkClassModel model, ImmutableSet<Instrument> instruments) {
    var methods = ImmutableSet.<InstrumentedMethod>builder();
    for (var instrument : instruments) {
      // The model maps method names to annotation class names; an empty -b set means all methods
      // qualify.
      model.methodAnnotations().forEach((method, annotation) -> {
        if (annotation.equals(instrument.methodAnnotation.getName())
            && (options.benchmarkMethodNames().isEmpty() || options.benchmarkMethodNames().contains(method))) {
          methods.add(new InstrumentedMethod(instrument, method));
        }
      });
    }
    return methods.build();
  }
}

@Module
abstract class NanoTimeGranularityModule {
  /**
   * Spins until nanoTime changes 10000 times and averages the step sizes to estimate the clock's
   * resolution.
   */
  @Provides static ShortDuration testNanoTimeGranularity() {
    long total = 0;
    for (int i = 0; i < 10000; i++) {
      long start = System.nanoTime();
      long next;
      while ((next = System.nanoTime()) == start) {}
      total += next - start;
    }
    return new ShortDuration(total / 10000);
  }
}
