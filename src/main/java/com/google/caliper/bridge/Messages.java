/*
 * Serializable records exchanged over a worker socket. The runner sends a TargetInfoRequest,
 * DryRunRequest or TrialRequest, and the worker replies with success, VM property, measurement or
 * failure messages. GcLogMessage instead comes from parsing the worker's output lines.
 */
package com.google.caliper.bridge;

import com.google.caliper.model.*;
import com.google.common.collect.*;
import java.io.*;

public interface Messages {
  /**
   * id is the experiment's index in a dry-run list, so a DryRunSuccess can point back to it; trial
   * requests use 0.
   */
  record ExperimentSpec(int id, String className, String method, ImmutableMap<String, String> parameters,
      String instrument, ImmutableMap<String, String> options) implements Serializable {}
  record TargetInfoRequest(String className) implements Serializable {}
  record DryRunRequest(ImmutableList<ExperimentSpec> experiments) implements Serializable {}
  record DryRunSuccess(int id) implements Serializable {}
  record TrialRequest(ExperimentSpec experiment) implements Serializable {}
  record VmPropertiesMessage(ImmutableMap<String, String> properties) implements Serializable {}
  record MeasurementsMessage(ImmutableList<Measurement> measurements) implements Serializable {}
  record FailureMessage(String stackTrace) implements Serializable {}
  record GcLogMessage(String line) implements Serializable {}
}
