/*
 * Benchmarks summing and cloning an int array sized 10 or 100, and reports its length as an extra
 * measurement.
 */
package com.google.caliper.runner;

import com.google.caliper.*;
import com.google.caliper.model.*;

public class ExampleBenchmark {
  @Param({"10", "100"})
  int size;
  private int[] values;
  /**
   * Must run before sum and copy, which dereference values; the array stays all zeros.
   */
  @BeforeExperiment
  void setUp() { values = new int[size]; }
  @Benchmark
  int sum(int reps) {
    int sum = 0;
    for (int i = 0; i < reps; i++) {
      for (int value : values) { sum += value; }
    }
    return sum;
  }
  @Benchmark
  int copy(int reps) {
    int length = 0;
    // Yields reps times size, e.g. 3 reps at size 10 gives 30.
    for (int i = 0; i < reps; i++) { length += values.clone().length; }
    return length;
  }
  @ArbitraryMeasurement(units = "ints")
  double length() { return values.length; }
}
