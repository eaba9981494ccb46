/*
 * Holds a finished trial with the experiment it ran and any warnings raised while collecting it.
 */
package com.google.caliper.runner.worker.trial;

import com.google.caliper.model.*;
import com.google.caliper.runner.experiment.*;
import com.google.common.collect.*;

public record TrialResult(Trial trial, Experiment experiment, ImmutableList<String> warnings) {}
