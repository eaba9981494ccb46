package com.google.caliper.runner.worker.trial;

import com.google.caliper.bridge.Messages.TrialRequest;
import com.google.caliper.core.BenchmarkClassModel;
import com.google.caliper.runner.experiment.Experiment;
import com.google.caliper.runner.worker.WorkerSpec;
import com.google.common.collect.ImmutableList;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;
import javax.inject.Inject;
import javax.inject.Qualifier;

public class TrialSpec extends WorkerSpec {
  @Qualifier @Retention(RetentionPolicy.RUNTIME) public @interface TrialNumber {}
  private final Experiment experiment;
  private final BenchmarkClassModel model;
  private final int trialNumber;

  @Inject TrialSpec(UUID id, int port, Experiment experiment, BenchmarkClassModel model, @TrialNumber int trialNumber) {
    super(id, port, experiment.target());
    this.experiment = experiment; this.model = model; this.trialNumber = trialNumber;
  }
  @Override public String name() { return "trial-" + trialNumber; }
  @Override public Object request() { return new TrialRequest(experiment.spec(0, model)); }
  @Override public ImmutableList<String> vmOptions() { return experiment.instrumentedMethod().instrument().workerVmOptions(); }
}
