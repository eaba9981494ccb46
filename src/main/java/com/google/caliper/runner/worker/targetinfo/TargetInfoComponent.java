package com.google.caliper.runner.worker.targetinfo;

import com.google.caliper.bridge.TargetInfoLogMessage;
import com.google.caliper.runner.target.Target;
import com.google.caliper.runner.worker.WorkerRunner;

public interface TargetInfoComponent {
  WorkerRunner<TargetInfoLogMessage> workerRunner();

  interface Builder {
    Builder target(Target target);
    TargetInfoComponent build();
  }
}
