/*
 * Dagger producer subcomponent that runs one trial from an executor, a trial number and an
 * experiment. Its WorkerRunner uses a TrialProcessor, which feeds each worker message to a VM-data
 * visitor and to the instrument's measurement visitor. Once the measurement visitor is done, the
 * factory function builds a Trial from a fresh id, the run, the target's host, the instrument and
 * method, parameters, VM properties and measurements. The Trial is wrapped in a TrialResult with
 * the visitor's messages as warnings.
 */
package com.google.caliper.runner.worker.trial;

import com.google.caliper.bridge.Messages.*;
import com.google.caliper.model.*;
import com.google.caliper.runner.experiment.*;
import com.google.caliper.runner.instrument.*;
import com.google.caliper.runner.options.*;
import com.google.caliper.runner.target.*;
import com.google.caliper.runner.worker.*;
import com.google.caliper.util.*;
import com.google.common.collect.*;
import dagger.*;
import dagger.producers.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import javax.inject.*;

@ProductionSubcomponent(modules = TrialModule.class)
public interface TrialComponent {
  Producer<TrialResult> trialResult();

  abstract class Builder {
    public abstract Builder executor(Executor executor);
    public abstract Builder trialNumber(@TrialSpec.TrialNumber int trialNumber);
    public abstract Builder experiment(Experiment experiment);
    public abstract TrialComponent build();
  }
}

@ProducerModule
abstract class TrialModule {
  /**
   * Blocks for the whole worker run; the producer runs on the executor passed to the builder, so
   * several trials can proceed at once.
   */
  @Produces static TrialResult trialResult(WorkerRunner<TrialResult> runner) throws Exception { return runner.runWorker(); }
  @Provides static UUID provideTrialId() { return UUID.randomUUID(); }
  @Provides static Target provideTarget(Experiment experiment) { return experiment.target(); }
  /**
   * Looks the host up in the per-run map; a target absent from the map gives null.
   */
  @Provides static Host provideHost(Target target, ImmutableMap<Target, Host> hosts) { return hosts.get(target); }
  @Provides static MeasurementCollectingVisitor provideMeasurementCollectingVisitor(Experiment experiment) {
    return experiment.instrumentedMethod().instrument().createMeasurementCollectingVisitor();
  }

  /**
   * Returns a factory rather than a Trial, so the Trial is built from the visitors only after the
   * processor has finished collecting.
   */
  @Provides static Function<TrialProcessor, TrialResult> provideTrialFactory(UUID id, Run run, Host host, Experiment e) {
    var method = e.instrumentedMethod();
    // The target's name fills the vm field. buildKeepingLast lets a later VmPropertiesMessage
    // override an earlier key instead of failing on duplicates.
    return trial -> new TrialResult(new Trial(id, run, host, method.instrument().name(), method.method(), e.parameters(),
        e.target().name(), trial.vm.properties.buildKeepingLast(), trial.measurements.getMeasurements()), e,
        trial.measurements.getMessages());
  }
}

class TrialProcessor implements WorkerProcessor<TrialResult> {
  final MeasurementCollectingVisitor measurements;
  final VmDataCollectingVisitor vm;
  private final ShortDuration timeLimit;
  private final Function<TrialProcessor, TrialResult> trials;
  @Inject TrialProcessor(MeasurementCollectingVisitor measurements, CaliperOptions options,
      Function<TrialProcessor, TrialResult> trials, VmDataCollectingVisitor vm) {
    this.measurements = measurements; this.timeLimit = options.timeLimit(); this.trials = trials; this.vm = vm;
  }
  @Override public ShortDuration timeLimit() { return timeLimit; }
  @Override public TrialResult getResult() { return trials.apply(this); }
  /**
   * Every message reaches both visitors, but only the measurement visitor decides when the trial
   * is complete.
   */
  @Override public boolean handleMessage(Object message) {
    vm.visit(message);
    measurements.visit(message);
    return measurements.isDoneCollecting();
  }
}

class VmDataCollectingVisitor {
  /**
   * Accumulates properties across all VmPropertiesMessages; duplicate keys are resolved when the
   * map is built.
   */
  final ImmutableMap.Builder<String, String> properties = ImmutableMap.builder();
  @Inject VmDataCollectingVisitor(Target target) {}
  void visit(Object message) {
    if (message instanceof VmPropertiesMessage vm) { properties.putAll(vm.properties()); }
  }
}
