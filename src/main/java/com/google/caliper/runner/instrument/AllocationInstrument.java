package com.google.caliper.runner.instrument;

import com.google.caliper.*;

public class AllocationInstrument extends Instrument {
  public AllocationInstrument() { super(Benchmark.class); }
}
