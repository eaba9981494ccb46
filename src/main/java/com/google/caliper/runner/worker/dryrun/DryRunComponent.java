package com.google.caliper.runner.worker.dryrun;

import com.google.caliper.bridge.Messages.DryRunRequest;
import com.google.caliper.bridge.Messages.DryRunSuccess;
import com.google.caliper.bridge.Messages.ExperimentSpec;
import com.google.caliper.core.BenchmarkClassModel;
import com.google.caliper.runner.experiment.Experiment;
import com.google.caliper.runner.target.Target;
import com.google.caliper.runner.worker.WorkerProcessor;
import com.google.caliper.runner.worker.WorkerRunner;
import com.google.caliper.runner.worker.WorkerSpec;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import dagger.Module;
import dagger.Provides;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import javax.inject.Inject;

public interface DryRunComponent {
  WorkerRunner<ImmutableSet<Experiment>> workerRunner();

  interface Builder {
    Builder experiments(Set<Experiment> experiments);
    DryRunComponent build();
  }
}

@Module
abstract class DryRunModule {
  @Provides static Target provideTarget(Set<Experiment> experiments) { return experiments.iterator().next().target(); }
}

class DryRunProcessor implements WorkerProcessor<ImmutableSet<Experiment>> {
  private final ImmutableList<Experiment> experiments;
  private final Set<Experiment> succeeded = new LinkedHashSet<>();
  @Inject DryRunProcessor(Set<Experiment> experiments) { this.experiments = ImmutableList.copyOf(experiments); }
  @Override public boolean handleMessage(Object message) {
    if (message instanceof DryRunSuccess success) { succeeded.add(experiments.get(success.id())); }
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
    for (int i = 0; i < list.size(); i++) { specs.add(list.get(i).spec(i, model)); }
    this.experiments = specs.build();
  }
  @Override public String name() { return "dry-run"; }
  @Override public Object request() { return new DryRunRequest(experiments); }
}
