package com.google.caliper.runner.worker.trial;

import com.google.caliper.model.Trial;
import com.google.caliper.runner.experiment.Experiment;
import com.google.common.collect.ImmutableList;

public record TrialResult(Trial trial, Experiment experiment, ImmutableList<String> warnings) {}
