/*
 * Wires Caliper's runner object graph with Dagger. The root component builds its shared providers
 * once in initialize, and getRunner hands them to a new CaliperRunner, mostly as Lazy handles. A
 * target-info component is built per Target to run a worker that reports target information. A run
 * component is built from the resulting TargetInfo and yields the CaliperRun; it in turn builds
 * dry-run components for sets of experiments and trial components for single experiments. The
 * nested components read the root's fields directly, so the root's initialize must finish before
 * any builder is used, and each nested component makes its own spec, socket, output logger, worker
 * and WorkerRunner around the shared server socket service and device.
 */
package com.google.caliper.runner;

import com.google.caliper.api.ResultProcessor;
import com.google.caliper.bridge.LogMessageParser_Factory;
import com.google.caliper.bridge.OpenedSocket;
import com.google.caliper.bridge.TargetInfoLogMessage;
import com.google.caliper.core.BenchmarkClassModel;
import com.google.caliper.json.AnnotationExclusionStrategy_Factory;
import com.google.caliper.json.GsonModule_ProvideGsonFactory;
import com.google.caliper.json.GsonModule_ProvideTypeAdapterFactoryForInstantFactory;
import com.google.caliper.json.ImmutableListTypeAdatperFactory_Factory;
import com.google.caliper.json.ImmutableMapTypeAdapterFactory_Factory;
import com.google.caliper.json.ImmutableMultimapTypeAdapterFactory_Factory;
import com.google.caliper.json.InstantTypeAdapter_Factory;
import com.google.caliper.json.NaturallySortedMapTypeAdapterFactory_Factory;
import com.google.caliper.model.Host;
import com.google.caliper.model.Run;
import com.google.caliper.runner.config.CaliperConfig;
import com.google.caliper.runner.config.CaliperConfigModule_CaliperConfigFactory;
import com.google.caliper.runner.config.CaliperConfigModule_ProvideLogManagerFactory;
import com.google.caliper.runner.config.DeviceConfig;
import com.google.caliper.runner.config.LoggingConfigLoader_Factory;
import com.google.caliper.runner.config.VmType;
import com.google.caliper.runner.experiment.Experiment;
import com.google.caliper.runner.experiment.ExperimentSelector;
import com.google.caliper.runner.experiment.ExperimentSelector_Factory;
import com.google.caliper.runner.instrument.AllocationInstrument;
import com.google.caliper.runner.instrument.ArbitraryMeasurementInstrument;
import com.google.caliper.runner.instrument.Instrument;
import com.google.caliper.runner.instrument.InstrumentModule_ProvideArbitraryMeasurementInstrumentFactory;
import com.google.caliper.runner.instrument.InstrumentModule_ProvideInstrumentedMethodsFactory;
import com.google.caliper.runner.instrument.InstrumentModule_ProvideInstrumentsFactory;
import com.google.caliper.runner.instrument.InstrumentModule_ProvideRuntimeInstrumentFactory;
import com.google.caliper.runner.instrument.MeasurementCollectingVisitor;
import com.google.caliper.runner.instrument.NanoTimeGranularityModule_TestNanoTimeGranularityFactory;
import com.google.caliper.runner.instrument.RuntimeInstrument;
import com.google.caliper.runner.options.CaliperOptions;
import com.google.caliper.runner.options.OptionsModule;
import com.google.caliper.runner.options.OptionsModule_ProvideCaliperDirectoryFactory;
import com.google.caliper.runner.options.OptionsModule_ProvideOptionsFactory;
import com.google.caliper.runner.resultprocessor.HttpUploader;
import com.google.caliper.runner.resultprocessor.HttpUploader_Factory;
import com.google.caliper.runner.resultprocessor.OutputFileDumper;
import com.google.caliper.runner.resultprocessor.OutputFileDumper_Factory;
import com.google.caliper.runner.resultprocessor.ResultProcessorModule_ProvideResultProcessorsFactory;
import com.google.caliper.runner.server.ServerModule_ProvidePortNumberFactory;
import com.google.caliper.runner.server.ServerSocketService;
import com.google.caliper.runner.server.ServerSocketService_Factory;
import com.google.caliper.runner.target.AdbDevice_Factory;
import com.google.caliper.runner.target.Device;
import com.google.caliper.runner.target.DeviceModule_ProvideDeviceConfigFactory;
import com.google.caliper.runner.target.DeviceModule_ProvideDeviceFactory;
import com.google.caliper.runner.target.LocalDevice;
import com.google.caliper.runner.target.LocalDevice_Factory;
import com.google.caliper.runner.target.ProxyConnectionService_Factory;
import com.google.caliper.runner.target.RuntimeShutdownHookRegistrar_Factory;
import com.google.caliper.runner.target.Shell_Factory;
import com.google.caliper.runner.target.Target;
import com.google.caliper.runner.target.TargetModule_ProvideTargetsFactory;
import com.google.caliper.runner.target.TargetModule_VmTypesFactory;
import com.google.caliper.runner.worker.Worker;
import com.google.caliper.runner.worker.WorkerModule_ProvideWorkerSocketFactory;
import com.google.caliper.runner.worker.WorkerOutputFactoryService_Factory;
import com.google.caliper.runner.worker.WorkerOutputLogger_Factory;
import com.google.caliper.runner.worker.WorkerRunner;
import com.google.caliper.runner.worker.WorkerRunner_Factory;
import com.google.caliper.runner.worker.Worker_Factory;
import com.google.caliper.runner.worker.dryrun.DryRunComponent;
import com.google.caliper.runner.worker.dryrun.DryRunModule_ProvideTargetFactory;
import com.google.caliper.runner.worker.dryrun.DryRunProcessor_Factory;
import com.google.caliper.runner.worker.dryrun.DryRunSpec_Factory;
import com.google.caliper.runner.worker.targetinfo.TargetInfo;
import com.google.caliper.runner.worker.targetinfo.TargetInfoComponent;
import com.google.caliper.runner.worker.targetinfo.TargetInfoFromWorkerFactory;
import com.google.caliper.runner.worker.targetinfo.TargetInfoFromWorkerFactory_Factory;
import com.google.caliper.runner.worker.targetinfo.TargetInfoProcessor_Factory;
import com.google.caliper.runner.worker.targetinfo.TargetInfoSpec_Factory;
import com.google.caliper.runner.worker.trial.TrialComponent;
import com.google.caliper.runner.worker.trial.TrialComponent_MonitoringModule_MonitorFactory;
import com.google.caliper.runner.worker.trial.TrialModule_ProvideHostFactory;
import com.google.caliper.runner.worker.trial.TrialModule_ProvideMeasurementCollectingVisitorFactory;
import com.google.caliper.runner.worker.trial.TrialModule_ProvideTargetFactory;
import com.google.caliper.runner.worker.trial.TrialModule_ProvideTrialFactoryFactory;
import com.google.caliper.runner.worker.trial.TrialModule_ProvideTrialIdFactory;
import com.google.caliper.runner.worker.trial.TrialModule_TrialResultFactory;
import com.google.caliper.runner.worker.trial.TrialProcessor_Factory;
import com.google.caliper.runner.worker.trial.TrialResult;
import com.google.caliper.runner.worker.trial.TrialSpec;
import com.google.caliper.runner.worker.trial.TrialSpec_Factory;
import com.google.caliper.runner.worker.trial.VmDataCollectingVisitor_Factory;
import com.google.caliper.util.OutputModule;
import com.google.caliper.util.OutputModule_ProvideStderrFactory;
import com.google.caliper.util.OutputModule_ProvideStdoutWriterFactory;
import com.google.caliper.util.ShortDuration;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;
import com.google.gson.Gson;
import com.google.gson.TypeAdapterFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;
import dagger.internal.SetFactory;
import dagger.internal.SingleCheck;
import dagger.producers.Producer;
import dagger.producers.internal.CancellationListener;
import dagger.producers.internal.Producers;
import dagger.producers.monitoring.ProductionComponentMonitor;

import java.io.File;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import javax.inject.Provider;

/**
 * Instances come only from builder(). Scoped bindings are held as DoubleCheck providers, so each
 * root component owns one options object, config, Run, local and adb device, socket service,
 * service manager, target set and pair of executor services, and all nested components share them.
 */
public final class DaggerJvmCaliperRunnerComponent implements JvmCaliperRunnerComponent {
  /**
   * Kept as a field, beside the providers built from it, because getRunner and the run component
   * call the output module's static provide methods directly with it rather than going through a
   * provider.
   */
  private final OutputModule outputModule;

  private Provider<CaliperOptions> provideOptionsProvider;

  private Provider<File> provideCaliperDirectoryProvider;

  private Provider<Run> provideRunProvider;

  private Provider loggingConfigLoaderProvider;

  private Provider<CaliperConfig> caliperConfigProvider;

  private Provider<DeviceConfig> provideDeviceConfigProvider;

  private Provider<LocalDevice> localDeviceProvider;

  private Provider<ListeningExecutorService> provideListeningExecutorServiceProvider;

  private Provider shellProvider;

  private Provider<ServerSocketService> serverSocketServiceProvider;

  private Provider proxyConnectionServiceProvider;

  private Provider<PrintWriter> provideStdoutWriterProvider;

  private Provider adbDeviceProvider;

  private Provider<Device> provideDeviceProvider;

  private Provider workerOutputFactoryServiceProvider;

  private Provider<Set<Service>> setOfServiceProvider;

  private Provider<ServiceManager> provideServiceManagerProvider;

  private Provider<ImmutableSet<Target>> provideTargetsProvider;

  private Provider<TargetInfoComponent.Builder> targetInfoComponentBuilderProvider;

  private Provider<TargetInfoFromWorkerFactory> targetInfoFromWorkerFactoryProvider;

  private Provider<CaliperRunComponent.Builder> caliperRunComponentBuilderProvider;

  private Provider<Integer> providePortNumberProvider;

  private Provider<ImmutableSet<VmType>> vmTypesProvider;

  private Provider<PrintWriter> provideStderrProvider;

  private Provider<TypeAdapterFactory> provideTypeAdapterFactoryForInstantProvider;

  private Provider<Set<TypeAdapterFactory>> setOfTypeAdapterFactoryProvider;

  private Provider<Gson> provideGsonProvider;

  private Provider<ListeningExecutorService> provideTrialExecutorServiceProvider;

  /**
   * Stores the output module before initialize, which reads the builder again for both modules.
   * The builder has already rejected a null for either one.
   */
  private DaggerJvmCaliperRunnerComponent(Builder builder) {
    this.outputModule = builder.outputModule;
    initialize(builder);
  }

  /**
   * Returns a fresh builder. Both optionsModule and outputModule must be set before build, or
   * build throws IllegalStateException.
   */
  public static JvmCaliperRunnerComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Assigns the providers in dependency order. Each factory's create receives the current value of
   * the fields it depends on, so a field used before its own assignment would be passed as null.
   * For example, caliperConfigProvider needs provideOptionsProvider and
   * loggingConfigLoaderProvider assigned above it. DoubleCheck.provider makes a binding compute
   * once and cache the result thread-safely; the unwrapped factories build a new value on each
   * get.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    this.provideOptionsProvider =
        DoubleCheck.provider(OptionsModule_ProvideOptionsFactory.create(builder.optionsModule));

    // Not cached, so every get re-derives the directory from the one cached options object.
    this.provideCaliperDirectoryProvider =
        OptionsModule_ProvideCaliperDirectoryFactory.create(provideOptionsProvider);

    // The uuid and instant factories are unscoped, but the Run built from them is cached, so only
    // the first get reads a uuid and a time. The logging loader, the worker output service, the
    // result dumper and each trial's factory therefore all see the same Run.
    this.provideRunProvider =
        DoubleCheck.provider(
            CaliperRunnerModule_ProvideRunFactory.create(
                CaliperRunnerModule_ProvideUuidFactory.create(),
                provideOptionsProvider,
                CaliperRunnerModule_ProvideInstantFactory.create()));

    // Raw Provider type. Its only consumer here is the cached config binding below, which receives
    // it as a provider together with the log manager factory.
    this.loggingConfigLoaderProvider =
        LoggingConfigLoader_Factory.create(
            provideCaliperDirectoryProvider,
            CaliperConfigModule_ProvideLogManagerFactory.create(),
            provideRunProvider);

    this.caliperConfigProvider =
        DoubleCheck.provider(
            CaliperConfigModule_CaliperConfigFactory.create(
                provideOptionsProvider, loggingConfigLoaderProvider));

    // Unscoped: each get rebuilds the device config from the cached options and config.
    // LocalDevice, AdbDevice and the device binding each read it through this provider.
    this.provideDeviceConfigProvider =
        DeviceModule_ProvideDeviceConfigFactory.create(provideOptionsProvider, caliperConfigProvider);

    // Cached, so at most one LocalDevice exists per component. Its shutdown hook registrar is a
    // new instance per construction.
    this.localDeviceProvider =
        DoubleCheck.provider(
            LocalDevice_Factory.create(
                provideDeviceConfigProvider,
                caliperConfigProvider,
                provideOptionsProvider,
                RuntimeShutdownHookRegistrar_Factory.create()));

    this.provideListeningExecutorServiceProvider =
        DoubleCheck.provider(
            CaliperRunnerModule_ProvideListeningExecutorServiceFactory.create());

    // Unscoped: each get builds a Shell over the one cached listening executor service.
    this.shellProvider =
        Shell_Factory.create(provideListeningExecutorServiceProvider);

    // Cached, giving one ServerSocketService that is shared by the proxy service, the adb device,
    // the port binding, the managed service set and every worker socket in the nested components.
    this.serverSocketServiceProvider =
        DoubleCheck.provider(ServerSocketService_Factory.create(provideOptionsProvider));

    this.proxyConnectionServiceProvider =
        ProxyConnectionService_Factory.create(serverSocketServiceProvider);

    this.provideStdoutWriterProvider =
        OutputModule_ProvideStdoutWriterFactory.create(builder.outputModule);

    // Cached and built only on its first get. It shares the socket service, the proxy connection
    // service and the stdout writer with the rest of the graph.
    this.adbDeviceProvider =
        DoubleCheck.provider(
            AdbDevice_Factory.create(
                provideDeviceConfigProvider,
                RuntimeShutdownHookRegistrar_Factory.create(),
                provideOptionsProvider,
                caliperConfigProvider,
                shellProvider,
                serverSocketServiceProvider,
                proxyConnectionServiceProvider,
                provideStdoutWriterProvider));

    // Unscoped, but both device providers it receives are cached. Whichever of those instances the
    // module returns, repeated gets therefore do not build new devices.
    this.provideDeviceProvider =
        DeviceModule_ProvideDeviceFactory.create(
            provideDeviceConfigProvider, localDeviceProvider, adbDeviceProvider);

    // Cached, so the service the manager runs is the same object that every nested component's
    // output logger is built from.
    this.workerOutputFactoryServiceProvider =
        DoubleCheck.provider(
            WorkerOutputFactoryService_Factory.create(provideRunProvider, caliperConfigProvider));

    // Sized for three individual providers and no collection contributions. The set is rebuilt on
    // each get, but its only consumer here is the cached service manager, so the three services
    // are gathered once.
    this.setOfServiceProvider =
        SetFactory.<Service>builder(3, 0)
            .addProvider(provideDeviceProvider)
            .addProvider(serverSocketServiceProvider)
            .addProvider(workerOutputFactoryServiceProvider)
            .build();

    // Cached, so the runner's lazy handle always reaches the same ServiceManager, which manages
    // the device, socket service and worker output service as one group.
    this.provideServiceManagerProvider =
        DoubleCheck.provider(ServiceModule_ProvideServiceManagerFactory.create(setOfServiceProvider));

    // Cached: the target-info factory, the experiment selector and the vmTypes binding all read
    // the same target set, built from the device, options and config.
    this.provideTargetsProvider =
        DoubleCheck.provider(
            TargetModule_ProvideTargetsFactory.create(
                provideDeviceProvider, provideOptionsProvider, caliperConfigProvider));

    // Returns a new builder on every get, so each target can get its own TargetInfoComponentImpl
    // with its own cached spec, socket and worker. The builder is an inner class and reads this
    // component's providers.
    this.targetInfoComponentBuilderProvider =
        new Provider<TargetInfoComponent.Builder>() {
          @Override
          public TargetInfoComponent.Builder get() {
            return new TargetInfoComponentBuilder();
          }
        };

    // Unscoped. The factory receives the target set and a way to create a target-info component
    // for each target.
    this.targetInfoFromWorkerFactoryProvider =
        TargetInfoFromWorkerFactory_Factory.create(
            provideTargetsProvider, targetInfoComponentBuilderProvider);

    // A fresh CaliperRunComponentBuilder per get; each one needs a TargetInfo before build.
    this.caliperRunComponentBuilderProvider =
        new Provider<CaliperRunComponent.Builder>() {
          @Override
          public CaliperRunComponent.Builder get() {
            return new CaliperRunComponentBuilder();
          }
        };

    // Unscoped: each get asks the single cached socket service for its port, so every spec built
    // in the nested components reads the port from that one service.
    this.providePortNumberProvider =
        ServerModule_ProvidePortNumberFactory.create(serverSocketServiceProvider);

    // Recomputed from the cached target set on each get. The run component passes it to the
    // instrument set binding.
    this.vmTypesProvider = TargetModule_VmTypesFactory.create(provideTargetsProvider);

    this.provideStderrProvider =
        OutputModule_ProvideStderrFactory.create(builder.outputModule);

    this.provideTypeAdapterFactoryForInstantProvider =
        GsonModule_ProvideTypeAdapterFactoryForInstantFactory.create(
            InstantTypeAdapter_Factory.create());

    // Five type adapter factories are contributed, with no collection contributions. Neither this
    // set nor the Gson binding below is cached, so each get of provideGsonProvider builds a new
    // Gson over a newly assembled set.
    this.setOfTypeAdapterFactoryProvider =
        SetFactory.<TypeAdapterFactory>builder(5, 0)
            .addProvider(provideTypeAdapterFactoryForInstantProvider)
            .addProvider(ImmutableListTypeAdatperFactory_Factory.create())
            .addProvider(ImmutableMapTypeAdapterFactory_Factory.create())
            .addProvider(NaturallySortedMapTypeAdapterFactory_Factory.create())
            .addProvider(ImmutableMultimapTypeAdapterFactory_Factory.create())
            .build();

    this.provideGsonProvider =
        GsonModule_ProvideGsonFactory.create(
            setOfTypeAdapterFactoryProvider, AnnotationExclusionStrategy_Factory.create());

    // Cached and built from the config. It is a separate executor service from the listening
    // executor above, and the run component hands it to each ExperimentingCaliperRun.
    this.provideTrialExecutorServiceProvider =
        DoubleCheck.provider(
            CaliperRunnerModule_ProvideTrialExecutorServiceFactory.create(caliperConfigProvider));
  }

  /**
   * Builds a new CaliperRunner on each call. Options, config, service manager and target-info
   * factory are passed as Lazy handles, so each is computed only when the runner first asks for
   * it. The caching providers underneath mean that separate calls still share one instance of
   * each. The listening executor is fetched eagerly, so calling this method creates that executor
   * service if it does not exist yet. Stdout and stderr come straight from the output module.
   */
  @Override
  public CaliperRunner getRunner() {
    return new CaliperRunner(
        DoubleCheck.lazy(provideOptionsProvider),
        DoubleCheck.lazy(caliperConfigProvider),
        DoubleCheck.lazy(provideServiceManagerProvider),
        DoubleCheck.lazy(targetInfoFromWorkerFactoryProvider),
        OutputModule_ProvideStdoutWriterFactory.provideStdoutWriter(outputModule),
        OutputModule_ProvideStderrFactory.provideStderr(outputModule),
        caliperRunComponentBuilderProvider,
        provideListeningExecutorServiceProvider.get());
  }

  /**
   * One instance per Target. It wires a worker whose output is handled by the target-info
   * processor, and exposes the WorkerRunner that produces a TargetInfoLogMessage result. Every
   * binding except the target wrapper is cached per instance.
   */
  private final class TargetInfoComponentImpl implements TargetInfoComponent {
    private Provider<Target> targetProvider;

    private Provider targetInfoSpecProvider;

    private Provider<ListenableFuture<OpenedSocket>> provideWorkerSocketProvider;

    private Provider workerOutputLoggerProvider;

    private Provider<Worker> workerProvider;

    private Provider<WorkerRunner<TargetInfoLogMessage>> workerRunnerProvider;

    private TargetInfoComponentImpl(TargetInfoComponentBuilder builder) {
      initialize(builder);
    }

    /**
     * The same ordering rule applies as in the root: the spec must be assigned before the socket,
     * logger and worker that take it. Because the spec is cached, all three share one spec and so
     * the one uuid drawn from the unscoped uuid factory when the spec is first built.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final TargetInfoComponentBuilder builder) {

      // Returns the builder's target on every get; build has already refused to proceed without
      // one.
      this.targetProvider = InstanceFactory.create(builder.target);

      this.targetInfoSpecProvider =
          DoubleCheck.provider(
              TargetInfoSpec_Factory.create(
                  targetProvider,
                  CaliperRunnerModule_ProvideUuidFactory.create(),
                  providePortNumberProvider,
                  provideOptionsProvider));

      // Cached per component, so the socket future for this spec is obtained once from the shared
      // socket service.
      this.provideWorkerSocketProvider =
          DoubleCheck.provider(
              WorkerModule_ProvideWorkerSocketFactory.create(
                  targetInfoSpecProvider, serverSocketServiceProvider));

      this.workerOutputLoggerProvider =
          DoubleCheck.provider(
              WorkerOutputLogger_Factory.create(
                  workerOutputFactoryServiceProvider, targetInfoSpecProvider));

      // Cached worker combining the spec, the root's device binding, a parser from the log message
      // parser factory, and this component's output logger.
      this.workerProvider =
          DoubleCheck.provider(
              Worker_Factory.create(
                  targetInfoSpecProvider,
                  provideDeviceProvider,
                  provideWorkerSocketProvider,
                  LogMessageParser_Factory.create(),
                  workerOutputLoggerProvider));

      // The raw cast adapts the target-info processor factory to the provider type
      // WorkerRunner_Factory.create expects.
      this.workerRunnerProvider =
          DoubleCheck.provider(
              WorkerRunner_Factory.create(
                  workerProvider, (Provider) TargetInfoProcessor_Factory.create(), provideOptionsProvider));
    }

    /**
     * Repeated calls return the same cached runner for this target.
     */
    @Override
    public WorkerRunner<TargetInfoLogMessage> workerRunner() {
      return workerRunnerProvider.get();
    }
  }

  /**
   * Built from one TargetInfo. Most of what getCaliperRun needs is assembled by private methods on
   * each call rather than cached. Only the nanotime granularity, the instrument set and the root's
   * scoped bindings are shared across calls.
   */
  private final class CaliperRunComponentImpl implements CaliperRunComponent {
    /**
     * Read directly by getBenchmarkClassModel, and through targetInfoProvider by the bindings that
     * take a provider.
     */
    private final TargetInfo targetInfo;

    private Provider<ShortDuration> testNanoTimeGranularityProvider;

    private Provider<Instrument> provideRuntimeInstrumentProvider;

    private Provider<Map<Class<? extends Instrument>, Provider<Instrument>>>
        mapOfClassOfAndProviderOfInstrumentProvider;

    private Provider<ImmutableSet<Instrument>> provideInstrumentsProvider;

    private Provider<TargetInfo> targetInfoProvider;

    private Provider<BenchmarkClassModel> provideBenchmarkClassModelProvider;

    private Provider<OutputFileDumper> outputFileDumperProvider;

    private Provider<HttpUploader> httpUploaderProvider;

    private Provider<DryRunComponent.Builder> dryRunComponentBuilderProvider;

    private Provider<ImmutableMap<Target, Host>> provideTargetHostsProvider;

    private CaliperRunComponentImpl(CaliperRunComponentBuilder builder) {
      this.targetInfo = builder.targetInfo;
      initialize(builder);
    }

    /**
     * Run-scoped providers. The root fields they reference were all assigned in the root's
     * initialize before this builder could be created.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final CaliperRunComponentBuilder builder) {

      // Cached, so the granularity is measured at most once per run component, however many times
      // the unscoped runtime instrument provider below is asked.
      this.testNanoTimeGranularityProvider =
          DoubleCheck.provider(NanoTimeGranularityModule_TestNanoTimeGranularityFactory.create());

      this.provideRuntimeInstrumentProvider =
          InstrumentModule_ProvideRuntimeInstrumentFactory.create(testNanoTimeGranularityProvider);

      // Maps each of the three instrument classes to its provider. The values stay providers, so
      // an instrument is built only when its provider's get is called. The allocation entry comes
      // from the JVM runner module.
      this.mapOfClassOfAndProviderOfInstrumentProvider =
          MapProviderFactory.<Class<? extends Instrument>, Instrument>builder(3)
              .put(AllocationInstrument.class, JvmRunnerModule_ProvideAllocationInstrumentFactory.create())
              .put(
                  ArbitraryMeasurementInstrument.class,
                  InstrumentModule_ProvideArbitraryMeasurementInstrumentFactory.create())
              .put(RuntimeInstrument.class, provideRuntimeInstrumentProvider)
              .build();

      // Cached, so the instrument set given to ExperimentingCaliperRun and the one used to compute
      // instrumented methods are the same objects. It also takes the vm types, options, config and
      // stderr.
      this.provideInstrumentsProvider =
          DoubleCheck.provider(
              InstrumentModule_ProvideInstrumentsFactory.create(
                  provideOptionsProvider,
                  caliperConfigProvider,
                  mapOfClassOfAndProviderOfInstrumentProvider,
                  vmTypesProvider,
                  provideStderrProvider));

      // Wraps the stored targetInfo so that provider-based factories, such as the class model and
      // target-host bindings, can read it.
      this.targetInfoProvider = InstanceFactory.create(targetInfo);

      // Unscoped: each get derives a new class model from the target info. The output dumper, the
      // dry-run spec and the trial spec read it through this provider.
      this.provideBenchmarkClassModelProvider =
          CaliperRunModule_ProvideBenchmarkClassModelFactory.create(targetInfoProvider);

      // Unscoped, so a new dumper is built each time its entry in the result processor map is
      // asked for.
      this.outputFileDumperProvider =
          OutputFileDumper_Factory.create(
              provideRunProvider,
              provideBenchmarkClassModelProvider,
              provideGsonProvider,
              caliperConfigProvider,
              provideCaliperDirectoryProvider);

      this.httpUploaderProvider =
          HttpUploader_Factory.create(
              provideStdoutWriterProvider, provideGsonProvider, caliperConfigProvider);

      // A fresh dry-run builder per get; each one needs a set of experiments before build.
      this.dryRunComponentBuilderProvider =
          new Provider<DryRunComponent.Builder>() {
            @Override
            public DryRunComponent.Builder get() {
              return new DryRunComponentBuilder();
            }
          };

      // Unscoped: each trial's host lookup re-derives the target-to-host map from the target info.
      this.provideTargetHostsProvider = CaliperRunModule_ProvideTargetHostsFactory.create(targetInfoProvider);
    }

    /**
     * Builds a new ExperimentingCaliperRun and passes it through the run module's provide method.
     * Every call therefore yields a separate run over the same cached instruments and root
     * bindings.
     */
    @Override
    public CaliperRun getCaliperRun() {
      return CaliperRunModule_ProvideCaliperRunFactory.provideCaliperRun(getExperimentingCaliperRun());
    }

    /**
     * Arguments are evaluated left to right, so the class model, instrument set, result processors
     * and selector are built in that order on each call. One TrialComponentBuilder is created per
     * call and handed over. Because its build reads the builder's current fields, values set for
     * one build stay in place for the next unless they are replaced.
     */
    private ExperimentingCaliperRun getExperimentingCaliperRun() {
      return new ExperimentingCaliperRun(
          provideOptionsProvider.get(),
          OutputModule_ProvideStdoutWriterFactory.provideStdoutWriter(outputModule),
          getBenchmarkClassModel(),
          provideInstrumentsProvider.get(),
          getImmutableSetOfResultProcessor(),
          getExperimentSelector(),
          provideTrialExecutorServiceProvider.get(),
          dryRunComponentBuilderProvider,
          new TrialComponentBuilder());
    }

    /**
     * Combines the instrumented methods, the cached target set and the benchmark parameters. Both
     * helper calls derive their own class model, so one getCaliperRun call derives the model from
     * the target info three times in all.
     */
    private ExperimentSelector getExperimentSelector() {
      return ExperimentSelector_Factory.newInstance(
          getImmutableSetOfInstrumentedMethod(),
          provideTargetsProvider.get(),
          getBenchmarkParametersImmutableSetMultimapOfStringAndString());
    }

    /**
     * Not cached: every call derives a model from the stored target info.
     */
    private BenchmarkClassModel getBenchmarkClassModel() {
      return CaliperRunModule_ProvideBenchmarkClassModelFactory.provideBenchmarkClassModel(targetInfo);
    }

    /**
     * Parameters are computed on each call from a freshly derived class model and the cached
     * options.
     */
    private ImmutableSetMultimap<String, String>
        getBenchmarkParametersImmutableSetMultimapOfStringAndString() {
      return CaliperRunModule_ProvideBenchmarkParametersFactory.provideBenchmarkParameters(
          getBenchmarkClassModel(), provideOptionsProvider.get());
    }

    /**
     * Passes the config and a map of processor providers, so only the processors whose providers
     * are actually asked for get built.
     */
    private ImmutableSet<ResultProcessor> getImmutableSetOfResultProcessor() {
      return ResultProcessorModule_ProvideResultProcessorsFactory.provideResultProcessors(
          caliperConfigProvider.get(), getMapOfClassOfAndProviderOfResultProcessor());
    }

    /**
     * The raw casts widen the concrete dumper and uploader providers to Provider<ResultProcessor>.
     * The map holds exactly these two classes, and both providers are unscoped, so each get builds
     * a new processor.
     */
    @SuppressWarnings("unchecked")
    private Map<Class<? extends ResultProcessor>, Provider<ResultProcessor>>
        getMapOfClassOfAndProviderOfResultProcessor() {
      return ImmutableMap.<Class<? extends ResultProcessor>, Provider<ResultProcessor>>of(
          OutputFileDumper.class, (Provider) outputFileDumperProvider,
          HttpUploader.class, (Provider) httpUploaderProvider);
    }

    /**
     * Uses the same cached instrument set as ExperimentingCaliperRun, together with the options
     * and a freshly derived class model.
     */
    private ImmutableSet<Instrument.InstrumentedMethod> getImmutableSetOfInstrumentedMethod() {
      return InstrumentModule_ProvideInstrumentedMethodsFactory.provideInstrumentedMethods(
          provideOptionsProvider.get(), getBenchmarkClassModel(), provideInstrumentsProvider.get());
    }

    /**
     * One instance per set of experiments. It wires a worker whose output is handled by a
     * DryRunProcessor, and exposes a WorkerRunner that yields an ImmutableSet of experiments.
     */
    private final class DryRunComponentImpl implements DryRunComponent {
      private Provider<Set<Experiment>> experimentsProvider;

      private Provider<Target> provideTargetProvider;

      private Provider dryRunSpecProvider;

      private Provider<ListenableFuture<OpenedSocket>> provideWorkerSocketProvider;

      private Provider workerOutputLoggerProvider;

      private Provider<Worker> workerProvider;

      private Provider dryRunProcessorProvider;

      private Provider<WorkerRunner<ImmutableSet<Experiment>>> workerRunnerProvider;

      private DryRunComponentImpl(DryRunComponentBuilder builder) {
        initialize(builder);
      }

      private void initialize(final DryRunComponentBuilder builder) {

        // Returns the builder's experiment set on every get; the spec and the dry-run processor
        // both read this same set.
        this.experimentsProvider = InstanceFactory.create(builder.experiments);

        // Derives one target from the experiment set and keeps it with SingleCheck, which caches
        // the first result without DoubleCheck's locking. Its only reader here is the spec below,
        // which is itself cached.
        this.provideTargetProvider =
            SingleCheck.provider(DryRunModule_ProvideTargetFactory.create(experimentsProvider));

        // Cached, so the socket, output logger and worker below share one spec and one uuid. The
        // spec also takes the port, the class model provider and the experiments.
        this.dryRunSpecProvider =
            DoubleCheck.provider(
                DryRunSpec_Factory.create(
                    CaliperRunnerModule_ProvideUuidFactory.create(),
                    providePortNumberProvider,
                    provideBenchmarkClassModelProvider,
                    experimentsProvider,
                    provideTargetProvider));

        this.provideWorkerSocketProvider =
            DoubleCheck.provider(
                WorkerModule_ProvideWorkerSocketFactory.create(
                    dryRunSpecProvider, serverSocketServiceProvider));

        this.workerOutputLoggerProvider =
            DoubleCheck.provider(
                WorkerOutputLogger_Factory.create(
                    workerOutputFactoryServiceProvider, dryRunSpecProvider));

        // Cached worker, built the same way as in the target-info component but from the dry-run
        // spec.
        this.workerProvider =
            DoubleCheck.provider(
                Worker_Factory.create(
                    dryRunSpecProvider,
                    provideDeviceProvider,
                    provideWorkerSocketProvider,
                    LogMessageParser_Factory.create(),
                    workerOutputLoggerProvider));

        this.dryRunProcessorProvider = DryRunProcessor_Factory.create(experimentsProvider);

        // Cached, so repeated workerRunner calls return one runner bound to one worker.
        this.workerRunnerProvider =
            DoubleCheck.provider(
                WorkerRunner_Factory.create(
                    workerProvider, dryRunProcessorProvider, provideOptionsProvider));
      }

      @Override
      public WorkerRunner<ImmutableSet<Experiment>> workerRunner() {
        return workerRunnerProvider.get();
      }
    }

    /**
     * A producer-based component for one trial. It builds the same spec, socket, logger and worker
     * chain as the other components and wraps the cached WorkerRunner as a producer. The trial
     * result is exposed through an entry point that reports cancellation back to this object.
     */
    private final class TrialComponentImpl implements TrialComponent, CancellationListener {
      /**
       * Entry-point view of trialResultProducer, with this object registered as its cancellation
       * listener.
       */
      private Producer<TrialResult> trialResultEntryPoint;

      private Provider<Executor> executorProvider;

      private Provider<Executor> productionImplementationExecutorProvider;

      private Provider<TrialComponent> trialComponentProvider;

      private Provider<ProductionComponentMonitor> monitorProvider;

      private Provider<UUID> provideTrialIdProvider;

      private Provider<Experiment> experimentProvider;

      private Provider<Integer> trialNumberProvider;

      private Provider trialSpecProvider;

      private Provider<ListenableFuture<OpenedSocket>> provideWorkerSocketProvider;

      private Provider workerOutputLoggerProvider;

      private Provider<Worker> workerProvider;

      private Provider<MeasurementCollectingVisitor> provideMeasurementCollectingVisitorProvider;

      private Provider<Target> provideTargetProvider;

      private Provider<Host> provideHostProvider;

      private Provider provideTrialFactoryProvider;

      private Provider vmDataCollectingVisitorProvider;

      private Provider trialProcessorProvider;

      private Provider<WorkerRunner<TrialResult>> workerRunnerProvider;

      private Producer<WorkerRunner<TrialResult>> workerRunnerProducer;

      private Producer<TrialResult> trialResultProducer;

      private TrialComponentImpl(TrialComponentBuilder builder) {
        initialize(builder);
      }

      /**
       * The executor, experiment and trial number come from the builder, whose build has checked
       * that all three are set.
       */
      private void initialize(final TrialComponentBuilder builder) {

        this.executorProvider = InstanceFactory.create(builder.executor);
        // The builder's executor, cached; it is the executor the trial result producer runs on.
        this.productionImplementationExecutorProvider = DoubleCheck.provider(executorProvider);

        // Exposes this component itself to the monitoring module. That module builds the
        // production monitor from it and an empty set of monitor factories.
        this.trialComponentProvider = InstanceFactory.<TrialComponent>create(this);

        this.monitorProvider =
            DoubleCheck.provider(
                TrialComponent_MonitoringModule_MonitorFactory.create(
                    trialComponentProvider, SetFactory.empty()));

        // Cached, so one trial id is drawn per trial component; the spec and the trial factory
        // both read it.
        this.provideTrialIdProvider =
            DoubleCheck.provider(TrialModule_ProvideTrialIdFactory.create());

        this.experimentProvider = InstanceFactory.create(builder.experiment);

        this.trialNumberProvider = InstanceFactory.create(builder.trialNumber);

        // Not cached, so the socket, logger and worker below may each receive their own TrialSpec
        // instance. All of them are built from the same cached trial id, port binding, experiment,
        // class model provider and trial number.
        this.trialSpecProvider =
            TrialSpec_Factory.create(
                provideTrialIdProvider,
                providePortNumberProvider,
                experimentProvider,
                provideBenchmarkClassModelProvider,
                trialNumberProvider);

        // Cached, so this trial obtains its socket future once from the shared socket service.
        this.provideWorkerSocketProvider =
            DoubleCheck.provider(
                WorkerModule_ProvideWorkerSocketFactory.create(
                    trialSpecProvider, serverSocketServiceProvider));

        this.workerOutputLoggerProvider =
            DoubleCheck.provider(
                WorkerOutputLogger_Factory.create(
                    workerOutputFactoryServiceProvider, trialSpecProvider));

        this.workerProvider =
            DoubleCheck.provider(
                Worker_Factory.create(
                    trialSpecProvider,
                    provideDeviceProvider,
                    provideWorkerSocketProvider,
                    LogMessageParser_Factory.create(),
                    workerOutputLoggerProvider));

        // Unscoped and built from the experiment; the trial processor receives it as a provider.
        this.provideMeasurementCollectingVisitorProvider =
            TrialModule_ProvideMeasurementCollectingVisitorFactory.create(experimentProvider);

        this.provideTargetProvider = TrialModule_ProvideTargetFactory.create(experimentProvider);

        // Finds this trial's host by pairing the experiment's target with the run component's
        // target-to-host map.
        this.provideHostProvider =
            TrialModule_ProvideHostFactory.create(
                provideTargetProvider, provideTargetHostsProvider);

        // Unscoped factory for the trial record, combining the cached trial id, the root's cached
        // Run, the host and the experiment.
        this.provideTrialFactoryProvider =
            TrialModule_ProvideTrialFactoryFactory.create(
                provideTrialIdProvider, provideRunProvider, provideHostProvider, experimentProvider);

        // Cached, so there is one VM data visitor per trial, built from the experiment's target.
        this.vmDataCollectingVisitorProvider =
            DoubleCheck.provider(VmDataCollectingVisitor_Factory.create(provideTargetProvider));

        this.trialProcessorProvider =
            TrialProcessor_Factory.create(
                provideMeasurementCollectingVisitorProvider,
                provideOptionsProvider,
                provideTrialFactoryProvider,
                vmDataCollectingVisitorProvider);

        // Cached, so the trial result is produced from one WorkerRunner and therefore one worker.
        this.workerRunnerProvider =
            DoubleCheck.provider(
                WorkerRunner_Factory.create(
                    workerProvider, trialProcessorProvider, provideOptionsProvider));

        // Adapts the cached provider to a Producer so that the producer-based trial result binding
        // can depend on it.
        this.workerRunnerProducer = Producers.producerFromProvider(workerRunnerProvider);

        // The trial result binding runs on the builder's executor, reports to the monitor, and
        // consumes the WorkerRunner producer.
        this.trialResultProducer =
            TrialModule_TrialResultFactory.create(
                productionImplementationExecutorProvider,
                monitorProvider,
                workerRunnerProducer);

        // Registering this object as the listener is what routes a cancelled trialResult future
        // into onProducerFutureCancelled.
        this.trialResultEntryPoint = Producers.<TrialResult>entryPointViewOf(trialResultProducer, this);
      }

      /**
       * Returns the same entry point on each call, so all callers share one production of the
       * trial result.
       */
      @Override
      public Producer<TrialResult> trialResult() {
        return trialResultEntryPoint;
      }

      // Propagates cancellation of the entry point future to every producer in the graph.
      @Override
      public void onProducerFutureCancelled(boolean mayInterruptIfRunning) {
        // Cancels the result producer before the worker runner producer it depends on;
        // mayInterruptIfRunning is passed unchanged to both.
        Producers.cancel(trialResultProducer, mayInterruptIfRunning);
        Producers.cancel(workerRunnerProducer, mayInterruptIfRunning);
      }
    }

    /**
     * The experiment set is the only required input. If it is missing, build throws
     * IllegalStateException with the message "java.util.Set must be set".
     */
    private final class DryRunComponentBuilder implements DryRunComponent.Builder {
      private Set<Experiment> experiments;

      @Override
      public DryRunComponentBuilder experiments(Set<Experiment> experiments) {
        // A null set is refused here by checkNotNull, so a null field in build can only mean this
        // setter was never called.
        this.experiments = Preconditions.checkNotNull(experiments);
        return this;
      }

      @Override
      public DryRunComponent build() {
        if (experiments == null) {
          throw new IllegalStateException(Set.class.getCanonicalName() + " must be set");
        }
        return new DryRunComponentImpl(this);
      }
    }

    /**
     * Extends the abstract TrialComponent.Builder. build needs the executor, trial number and
     * experiment, checked in that order, and the first missing one names its type; for example
     * "java.lang.Integer must be set" when trialNumber was never called.
     */
    private final class TrialComponentBuilder extends TrialComponent.Builder {
      private Executor executor;

      private Integer trialNumber;

      private Experiment experiment;

      @Override
      public TrialComponentBuilder executor(Executor executor) {
        this.executor = Preconditions.checkNotNull(executor);
        return this;
      }

      @Override
      public TrialComponentBuilder trialNumber(int trialNumber) {
        // The int is boxed before checkNotNull, so this check always passes. trialNumber stays
        // null only when this setter is never called, which build reports.
        this.trialNumber = Preconditions.checkNotNull(trialNumber);
        return this;
      }

      @Override
      public TrialComponentBuilder experiment(Experiment experiment) {
        this.experiment = Preconditions.checkNotNull(experiment);
        return this;
      }

      @Override
      public TrialComponent build() {
        if (executor == null) {
          throw new IllegalStateException(Executor.class.getCanonicalName() + " must be set");
        }
        if (trialNumber == null) {
          throw new IllegalStateException(Integer.class.getCanonicalName() + " must be set");
        }
        if (experiment == null) {
          throw new IllegalStateException(Experiment.class.getCanonicalName() + " must be set");
        }
        // Each build creates a new trial component from the current fields. The fields are not
        // cleared, so a second build without new values repeats the previous trial's inputs.
        return new TrialComponentImpl(this);
      }
    }
  }

  /**
   * A new builder comes from the root's provider each time it is asked. build fails with
   * IllegalStateException naming com.google.caliper.runner.target.Target when no target was given.
   */
  private final class TargetInfoComponentBuilder implements TargetInfoComponent.Builder {
    private Target target;

    @Override
    public TargetInfoComponentBuilder target(Target target) {
      // A null target is refused here, so build's check only catches a setter that was never
      // called.
      this.target = Preconditions.checkNotNull(target);
      return this;
    }

    @Override
    public TargetInfoComponent build() {
      if (target == null) {
        throw new IllegalStateException(Target.class.getCanonicalName() + " must be set");
      }
      return new TargetInfoComponentImpl(this);
    }
  }

  /**
   * Requires a TargetInfo. build throws IllegalStateException naming
   * com.google.caliper.runner.worker.targetinfo.TargetInfo if it was never set.
   */
  private final class CaliperRunComponentBuilder implements CaliperRunComponent.Builder {
    private TargetInfo targetInfo;

    @Override
    public CaliperRunComponentBuilder targetInfo(TargetInfo targetInfo) {
      // Rejects null at once, so the run component's stored targetInfo is never null.
      this.targetInfo = Preconditions.checkNotNull(targetInfo);
      return this;
    }

    @Override
    public CaliperRunComponent build() {
      if (targetInfo == null) {
        throw new IllegalStateException(TargetInfo.class.getCanonicalName() + " must be set");
      }
      return new CaliperRunComponentImpl(this);
    }
  }

  /**
   * Root builder. Its module setters are package-private, and build checks optionsModule before
   * outputModule, throwing an IllegalStateException that names the first missing module.
   */
  private static final class Builder extends JvmCaliperRunnerComponent.Builder {
    private OptionsModule optionsModule;

    private OutputModule outputModule;

    @Override
    Builder optionsModule(OptionsModule optionsModule) {
      this.optionsModule = Preconditions.checkNotNull(optionsModule);
      return this;
    }

    @Override
    Builder outputModule(OutputModule outputModule) {
      this.outputModule = Preconditions.checkNotNull(outputModule);
      return this;
    }

    @Override
    public JvmCaliperRunnerComponent build() {
      if (optionsModule == null) {
        throw new IllegalStateException(
            OptionsModule.class.getCanonicalName() + " must be set");
      }
      if (outputModule == null) {
        throw new IllegalStateException(
            OutputModule.class.getCanonicalName() + " must be set");
      }
      // Both modules are non-null here, and the constructor reads them while it builds the
      // providers.
      return new DaggerJvmCaliperRunnerComponent(this);
    }
  }
}
