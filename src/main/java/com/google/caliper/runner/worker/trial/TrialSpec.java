/*
 * Worker spec for one trial of an experiment. It uses the experiment's target, sends a
 * TrialRequest for that single experiment, and passes the instrument's worker VM options. The
 * trial number only names the worker and its log, such as trial-2.
 */
package com.google.caliper.runner.worker.trial;

import com.google.caliper.bridge.Messages.*;
import com.google.caliper.core.*;
import com.google.caliper.runner.experiment.*;
import com.google.caliper.runner.worker.*;
import com.google.common.collect.*;
import java.lang.annotation.*;
import java.util.*;
import javax.inject.*;

public class TrialSpec extends WorkerSpec {
  /**
   * Qualifier that tells the trial number apart from any other int binding.
   */
  @Qualifier @Retention(RetentionPolicy.RUNTIME) public @interface TrialNumber {}
  private final Experiment experiment;
  private final BenchmarkClassModel model;
  private final int trialNumber;

  @Inject TrialSpec(UUID id, int port, Experiment experiment, BenchmarkClassModel model, @TrialNumber int trialNumber) {
    super(id, port, experiment.target());
    this.experiment = experiment; this.model = model; this.trialNumber = trialNumber;
  }
  @Override public String name() { return "trial-" + trialNumber; }
  /**
   * Uses id 0, since the request carries only one experiment.
   */
  @Override public Object request() { return new TrialRequest(experiment.spec(0, model)); }
  @Override public ImmutableList<String> vmOptions() { return experiment.instrumentedMethod().instrument().workerVmOptions(); }
}
