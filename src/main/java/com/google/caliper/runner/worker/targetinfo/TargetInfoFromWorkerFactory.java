/*
 * Queries each target through its own target-info worker, one after another, and assembles a
 * TargetInfo. Each target's device properties become its Host. The model comes from the reply of
 * the last target queried. TargetInfoProcessor finishes at the first TargetInfoLogMessage and
 * ignores every other message.
 */
package com.google.caliper.runner.worker.targetinfo;

import com.google.caliper.bridge.*;
import com.google.caliper.bridge.Messages.*;
import com.google.caliper.model.*;
import com.google.caliper.runner.options.*;
import com.google.caliper.runner.target.*;
import com.google.caliper.runner.worker.*;
import com.google.common.collect.*;
import java.util.*;
import javax.inject.*;

public class TargetInfoFromWorkerFactory {
  private final ImmutableSet<Target> targets;
  private final Provider<TargetInfoComponent.Builder> component;

  @Inject TargetInfoFromWorkerFactory(ImmutableSet<Target> targets, Provider<TargetInfoComponent.Builder> component) {
    this.targets = targets; this.component = component;
  }

  public TargetInfo getTargetInfo() throws Exception {
    TargetInfoLogMessage info = null;
    var hosts = ImmutableMap.<Target, Host>builder();
    for (var target : targets) {
      info = component.get().target(target).build().workerRunner().runWorker();
      hosts.put(target, new Host(ImmutableSortedMap.copyOf(info.deviceProperties())));
    }
    // Needs at least one target, since info is set only inside the loop.
    return new TargetInfo(info.model(), hosts.build());
  }
}

class TargetInfoProcessor implements WorkerProcessor<TargetInfoLogMessage> {
  private TargetInfoLogMessage result;
  @Inject TargetInfoProcessor() {}
  @Override public boolean handleMessage(Object message) {
    // Other messages keep the earlier result, so a GC log line neither completes nor clears it.
    result = message instanceof TargetInfoLogMessage info ? info : result;
    return result != null;
  }
  @Override public TargetInfoLogMessage getResult() { return result; }
}

class TargetInfoSpec extends WorkerSpec {
  private final String className;

  @Inject TargetInfoSpec(Target target, UUID id, int port, CaliperOptions options) {
    super(id, port, target);
    // The request names the benchmark class taken from the options.
    this.className = options.benchmarkClassName();
  }
  @Override public String name() { return "target-info"; }
  @Override public Object request() { return new TargetInfoRequest(className); }
}
