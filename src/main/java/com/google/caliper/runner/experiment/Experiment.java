/*
 * Pairs one instrumented method with one parameter combination and one target, and turns that
 * pairing into the spec sent to a worker.
 */
package com.google.caliper.runner.experiment;

import com.google.caliper.bridge.Messages.*;
import com.google.caliper.core.*;
import com.google.caliper.runner.instrument.Instrument.*;
import com.google.caliper.runner.target.*;
import com.google.common.collect.*;

public record Experiment(InstrumentedMethod instrumentedMethod, ImmutableSortedMap<String, String> parameters,
    Target target) {
  /**
   * The instrument's simple class name goes into the spec, and the worker switches on that name to
   * pick its measuring routine.
   */
  public ExperimentSpec spec(int id, BenchmarkClassModel model) {
    var instrument = instrumentedMethod.instrument();
    return new ExperimentSpec(id, model.name(), instrumentedMethod.method(), parameters,
        instrument.getClass().getSimpleName(), instrument.workerOptions());
  }

  /**
   * Prints, for example, "runtime sum {size=10} on default@local".
   */
  @Override public String toString() {
    return instrumentedMethod.instrument().name() + " " + instrumentedMethod.method() + " " + parameters
        + " on " + target.name();
  }
}
