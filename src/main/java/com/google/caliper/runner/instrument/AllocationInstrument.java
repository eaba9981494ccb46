package com.google.caliper.runner.instrument;

import com.google.caliper.Benchmark;

public class AllocationInstrument extends Instrument {
  public AllocationInstrument() { super(Benchmark.class); }
}
