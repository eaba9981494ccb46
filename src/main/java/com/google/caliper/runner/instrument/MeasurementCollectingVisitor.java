/*
 * Gathers the measurement batches a worker streams back and notes whether a GC log line arrived
 * after measuring began.
 */
package com.google.caliper.runner.instrument;

import com.google.caliper.bridge.Messages.*;
import com.google.caliper.model.*;
import com.google.common.collect.*;

public class MeasurementCollectingVisitor {
  private final int batches;
  private final ImmutableList.Builder<Measurement> measurements = ImmutableList.builder();
  private int seen;
  private boolean gcWhileMeasuring;
  MeasurementCollectingVisitor(int batches) { this.batches = batches; }

  public void visit(Object message) {
    if (message instanceof MeasurementsMessage batch) {
      seen++;
      measurements.addAll(batch.measurements());
    }
    // GC messages before the first batch are warmup noise and are not flagged.
    gcWhileMeasuring |= message instanceof GcLogMessage && seen > 0;
  }
  /**
   * Becomes true once the expected number of batches has arrived; extra batches are still
   * accepted.
   */
  public boolean isDoneCollecting() { return seen >= batches; }
  public ImmutableList<Measurement> getMeasurements() { return measurements.build(); }

  public ImmutableList<String> getMessages() {
    return gcWhileMeasuring ? ImmutableList.of("A GC ran while measuring") : ImmutableList.of();
  }
}
