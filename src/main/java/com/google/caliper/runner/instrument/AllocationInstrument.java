/*
 * Counts allocations by loading the allocation recorder as a Java agent in the worker.
 */
package com.google.caliper.runner.instrument;

import com.google.caliper.*;
import com.google.caliper.runner.config.*;
import com.google.common.collect.*;
import com.google.monitoring.runtime.instrumentation.*;

public class AllocationInstrument extends Instrument {
  public AllocationInstrument() { super(Benchmark.class); }
  @Override ImmutableSet<VmType> supportedVmTypes() { return ImmutableSet.of(VmType.JVM); }
  @Override public ImmutableList<String> workerVmOptions() {
    // Points the worker's -javaagent flag at the jar or directory the recorder class was loaded
    // from; only JVM targets are accepted.
    return ImmutableList.of("-javaagent:" + AllocationRecorder.class.getProtectionDomain().getCodeSource().getLocation().getPath());
  }
}
