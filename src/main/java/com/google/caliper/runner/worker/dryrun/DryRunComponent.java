/*
 * Dry-runs a set of experiments that share one target, using a single worker. DryRunSpec numbers
 * the experiments in the set's iteration order and sends them in one request. DryRunProcessor maps
 * each DryRunSuccess id back through that same order and finishes once every experiment has
 * succeeded.
 */
package com.google.caliper.runner.worker.dryrun;

import com.google.caliper.bridge.Messages.*;
import com.google.caliper.core.*;
import com.google.caliper.runner.experiment.*;
import com.google.caliper.runner.target.*;
import com.google.caliper.runner.worker.*;
import com.google.common.collect.*;
import dagger.*;
import dagger.Module;
import java.util.*;
import javax.inject.*;

public interface DryRunComponent {
  WorkerRunner<ImmutableSet<Experiment>> workerRunner();

  interface Builder {
    Builder experiments(Set<Experiment> experiments);
    DryRunComponent build();
  }
}

@Module
abstract class DryRunModule {
  /**
   * Uses the first experiment's target, relying on the caller's grouping by target; an empty set
   * would throw NoSuchElementException.
   */
  @Provides static Target provideTarget(Set<Experiment> experiments) { return experiments.iterator().next().target(); }
}

class DryRunProcessor implements WorkerProcessor<ImmutableSet<Experiment>> {
  private final ImmutableList<Experiment> experiments;
  /**
   * Insertion-ordered, so the result keeps success order; a repeated id counts once.
   */
  private final Set<Experiment> succeeded = new LinkedHashSet<>();
  /**
   * Copying the same set in iteration order gives the same indices DryRunSpec assigns.
   */
  @Inject DryRunProcessor(Set<Experiment> experiments) { this.experiments = ImmutableList.copyOf(experiments); }
  @Override public boolean handleMessage(Object message) {
    if (message instanceof DryRunSuccess success) { succeeded.add(experiments.get(success.id())); }
    // With experiments A, B and C, successes for 0 and 2 return false; the success for 1 then
    // returns true.
    return succeeded.size() == experiments.size();
  }
  @Override public ImmutableSet<Experiment> getResult() { return ImmutableSet.copyOf(succeeded); }
}

class DryRunSpec extends WorkerSpec {
  private final ImmutableList<ExperimentSpec> experiments;

  @Inject DryRunSpec(UUID id, int port, BenchmarkClassModel model, Set<Experiment> experiments, Target target) {
    super(id, port, target);
    var list = ImmutableList.copyOf(experiments);
    var specs = ImmutableList.<ExperimentSpec>builder();
    // Index i becomes the experiment's id in its spec.
    for (int i = 0; i < list.size(); i++) { specs.add(list.get(i).spec(i, model)); }
    this.experiments = specs.build();
  }
  @Override public String name() { return "dry-run"; }
  @Override public Object request() { return new DryRunRequest(experiments); }
}
