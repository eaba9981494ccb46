/*
 * Models where workers run and how they are launched. The device module picks a local or adb
 * device from the configured device type. Each requested VM name, or the device default, becomes a
 * Target with its java executable and arguments. The target set also fixes the VM types that
 * instruments must support. startVm builds the worker command line, starts the process and
 * registers a shutdown hook that destroys the process if the runner exits first. The hook is
 * removed once the process ends.
 */
package com.google.caliper.runner.target;

import static com.google.common.collect.ImmutableSet.*;

import com.google.caliper.runner.config.*;
import com.google.caliper.runner.options.*;
import com.google.caliper.runner.server.*;
import com.google.caliper.runner.worker.*;
import com.google.caliper.util.*;
import com.google.caliper.worker.*;
import com.google.common.base.*;
import com.google.common.collect.*;
import com.google.common.util.concurrent.*;
import dagger.*;
import dagger.Module;
import java.io.*;
import java.util.logging.*;
import javax.inject.*;

public abstract class Device extends AbstractIdleService {
  private final String name;
  private final String classpath;
  private final RuntimeShutdownHookRegistrar hooks;

  Device(DeviceConfig config, CaliperOptions options, RuntimeShutdownHookRegistrar hooks) {
    this.name = config.name(); this.hooks = hooks;
    // --worker-classpath wins over the runner's own classpath.
    this.classpath = MoreObjects.firstNonNull(options.workerClasspath(), System.getProperty("java.class.path"));
  }
  public String name() { return name; }
  public String defaultVm() { return "default"; }
  public String workerClasspath() { return classpath; }
  @Override protected void startUp() throws Exception {}
  @Override protected void shutDown() throws Exception {}
  /**
   * For vm "b" on device "local", the target is "b@local". Its java comes from vm.b.home, or the
   * runner's java.home. Its arguments are vm.args followed by vm.b.args, split on spaces with
   * empty pieces dropped.
   */
  public Target target(String vm, CaliperConfig config) {
    var home = MoreObjects.firstNonNull(config.get("vm." + vm + ".home"), System.getProperty("java.home"));
    var args = Strings.nullToEmpty(config.get("vm.args")) + " " + Strings.nullToEmpty(config.get("vm." + vm + ".args"));
    return new Target(vm + "@" + name, this, VmType.JVM, home + "/bin/java",
        ImmutableList.copyOf(Splitter.on(' ').omitEmptyStrings().split(args)));
  }

  public Process startVm(WorkerSpec spec, WorkerOutputLogger output) throws IOException {
    // The order is: executable, target args, instrument VM options, classpath, WorkerMain, then
    // the server port and worker id that WorkerMain reads as its two arguments.
    var command = ImmutableList.<String>builder().add(spec.target.executable()).addAll(spec.target.args())
        .addAll(spec.vmOptions()).add("-cp", workerClasspath(), WorkerMain.class.getName(), "" + spec.port, "" + spec.id)
        .build();
    output.log("Command: " + command);
    Logger.getLogger(Device.class.getName()).info("Starting worker " + spec.name() + ": " + command);
    var process = new ProcessBuilder(command).start();
    // Ensures the worker does not outlive an interrupted runner.
    var hook = new Thread(process::destroy);
    hooks.addShutdownHook(hook);
    // Removing the hook after exit keeps finished workers from piling up hooks.
    process.onExit().thenRun(() -> hooks.removeShutdownHook(hook));
    return process;
  }
}

@Module
abstract class DeviceModule {
  /**
   * Reads device.<name>.type and the device.<name>.options subset; -e defaults to "local".
   */
  @Provides static DeviceConfig provideDeviceConfig(CaliperOptions options, CaliperConfig config) {
    var device = "device." + options.deviceName();
    return new DeviceConfig(options.deviceName(), config.get(device + ".type"), config.options(device));
  }
  /**
   * Only the chosen provider is invoked, so an unused device type is never constructed.
   */
  @Provides static Device provideDevice(
      DeviceConfig config, Provider<LocalDevice> localDevice, Provider<AdbDevice> adbDevice) {
    if ("local".equals(config.type())) { return localDevice.get(); }
    if ("adb".equals(config.type())) { return adbDevice.get(); }
    throw new UserException("Unknown device " + config.name());
  }
}

@Module
abstract class TargetModule {
  /**
   * Without -m, the device's default VM is the only target.
   */
  @Provides static ImmutableSet<Target> provideTargets(Device device, CaliperOptions options, CaliperConfig config) {
    var vms = options.vmNames().isEmpty() ? ImmutableSet.of(device.defaultVm()) : options.vmNames();
    return vms.stream().map(vm -> device.target(vm, config)).collect(toImmutableSet());
  }

  @Provides static ImmutableSet<VmType> vmTypes(ImmutableSet<Target> targets) {
    return targets.stream().map(Target::vmType).collect(toImmutableSet());
  }
}

/**
 * Wraps the process-wide shutdown hook calls behind an injectable class.
 */
class RuntimeShutdownHookRegistrar {
  @Inject RuntimeShutdownHookRegistrar() {}
  void addShutdownHook(Thread hook) { Runtime.getRuntime().addShutdownHook(hook); }
  void removeShutdownHook(Thread hook) { Runtime.getRuntime().removeShutdownHook(hook); }
}

/**
 * Accepts an adb device's dependencies but fails with a UserException when started.
 */
class AdbDevice extends LocalDevice {
  @Inject AdbDevice(DeviceConfig device, RuntimeShutdownHookRegistrar hooks, CaliperOptions options,
      CaliperConfig config, Shell shell, ServerSocketService server, ProxyConnectionService proxy, PrintWriter out) {
    super(device, config, options, hooks);
  }
  @Override protected void startUp() { throw new UserException("Android devices are not supported yet"); }
}

class Shell {
  @Inject Shell(ListeningExecutorService executor) {}
}

class ProxyConnectionService {
  @Inject ProxyConnectionService(ServerSocketService server) {}
}
