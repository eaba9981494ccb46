/*
 * Per-target component whose WorkerRunner launches a worker on the given target and returns its
 * TargetInfoLogMessage.
 */
package com.google.caliper.runner.worker.targetinfo;

import com.google.caliper.bridge.*;
import com.google.caliper.runner.target.*;
import com.google.caliper.runner.worker.*;

public interface TargetInfoComponent {
  WorkerRunner<TargetInfoLogMessage> workerRunner();

  interface Builder {
    Builder target(Target target);
    TargetInfoComponent build();
  }
}
