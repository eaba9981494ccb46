/*
 * Consumes worker messages until handleMessage returns true, then supplies the result; the time
 * limit defaults to five minutes.
 */
package com.google.caliper.runner.worker;

import com.google.caliper.util.*;

public interface WorkerProcessor<R> {
  default ShortDuration timeLimit() { return ShortDuration.valueOf("5m"); }
  boolean handleMessage(Object message);
  R getResult();
}
