/*
 * The device for workers run as local processes, inheriting all launch behaviour from Device.
 */
package com.google.caliper.runner.target;

import com.google.caliper.runner.config.*;
import com.google.caliper.runner.options.*;
import javax.inject.*;

public class LocalDevice extends Device {
  @Inject LocalDevice(DeviceConfig device, CaliperConfig config, CaliperOptions options,
      RuntimeShutdownHookRegistrar hooks) {
    super(device, options, hooks);
  }
}
