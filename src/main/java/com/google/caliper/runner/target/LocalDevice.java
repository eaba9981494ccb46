package com.google.caliper.runner.target;

import com.google.caliper.runner.config.CaliperConfig;
import com.google.caliper.runner.config.DeviceConfig;
import com.google.caliper.runner.options.CaliperOptions;
import javax.inject.Inject;

public class LocalDevice extends Device {
  @Inject LocalDevice(DeviceConfig device, CaliperConfig config, CaliperOptions options,
      RuntimeShutdownHookRegistrar hooks) {
    super(device, options, hooks);
  }
}
