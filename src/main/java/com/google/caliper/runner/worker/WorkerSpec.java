/*
 * Base for what one worker needs: connection id and port, target, a display name, the request
 * object sent first, and extra VM options (none by default).
 */
package com.google.caliper.runner.worker;

import com.google.caliper.runner.target.*;
import com.google.common.collect.*;
import java.util.*;

public abstract class WorkerSpec {
  public final UUID id;
  public final int port;
  public final Target target;
  protected WorkerSpec(UUID id, int port, Target target) { this.id = id; this.port = port; this.target = target; }
  public abstract String name();
  public abstract Object request();
  public ImmutableList<String> vmOptions() { return ImmutableList.of(); }
}
