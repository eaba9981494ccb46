/*
 * Times benchmark methods and turns on GC logging in the worker, so collections during measurement
 * can be detected.
 */
package com.google.caliper.runner.instrument;

import com.google.caliper.*;
import com.google.caliper.util.*;
import com.google.common.collect.*;

public class RuntimeInstrument extends Instrument {
  private final ShortDuration nanoTimeGranularity;

  RuntimeInstrument(ShortDuration nanoTimeGranularity) {
    super(Benchmark.class);
    this.nanoTimeGranularity = nanoTimeGranularity;
  }
  @Override public ImmutableList<String> workerVmOptions() { return ImmutableList.of("-Xlog:gc"); }
  @Override public ImmutableMap<String, String> workerOptions() {
    var options = super.workerOptions();
    // Expects the options to contain timingInterval, and raises it to at least 1000 clock ticks.
    // For example, with a 25ns granularity, intervals under 25000ns become 25000ns, while 10ms is
    // kept.
    long interval = ShortDuration.valueOf(options.get("timingInterval")).nanos();
    // buildKeepingLast lets the adjusted timingInterval replace the copied one instead of failing
    // on the duplicate key.
    return ImmutableMap.<String, String>builder().putAll(options)
        .put("timingInterval", Math.max(interval, nanoTimeGranularity.nanos() * 1000) + "ns").buildKeepingLast();
  }
}
