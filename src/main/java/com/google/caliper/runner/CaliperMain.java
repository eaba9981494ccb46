/*
 * Command-line entry and top-level control of a benchmark run. exitlessMain builds the runner
 * component from the arguments and writers. CaliperRunner starts the services, asks target-info
 * workers for the model and hosts, and binds them into a per-run component. That component's
 * ExperimentingCaliperRun dry-runs the selected experiments per target, schedules each one for the
 * configured number of trials, prints a per-unit average and passes every Trial to the result
 * processors. A UserException becomes exit code 1.
 */
package com.google.caliper.runner;

import com.google.caliper.api.*;
import com.google.caliper.core.*;
import com.google.caliper.model.*;
import com.google.caliper.runner.config.*;
import com.google.caliper.runner.experiment.*;
import com.google.caliper.runner.instrument.*;
import com.google.caliper.runner.options.*;
import com.google.caliper.runner.target.*;
import com.google.caliper.runner.worker.dryrun.*;
import com.google.caliper.runner.worker.targetinfo.*;
import com.google.caliper.runner.worker.trial.*;
import com.google.caliper.util.*;
import com.google.common.base.*;
import com.google.common.collect.*;
import com.google.common.util.concurrent.*;
import dagger.*;
import dagger.Module;
import java.io.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import javax.inject.*;

public final class CaliperMain {
  public static void main(String[] args) {
    // Exits with exitlessMain's status: 0 on success, 1 when a UserException is found in the
    // failure's cause chain.
    System.exit(exitlessMain(args, new PrintWriter(System.out, true), new PrintWriter(System.err, true)));
  }

  /**
   * Returns the status instead of exiting, so a caller keeps its JVM and can read what went to out
   * and err.
   */
  public static int exitlessMain(String[] args, PrintWriter out, PrintWriter err) {
    return DaggerJvmCaliperRunnerComponent.builder().optionsModule(OptionsModule.withBenchmarkClass(args))
        .outputModule(new OutputModule(out, err)).build().getRunner().run();
  }
}

interface JvmCaliperRunnerComponent {
  CaliperRunner getRunner();

  abstract class Builder {
    abstract Builder optionsModule(OptionsModule optionsModule);
    abstract Builder outputModule(OutputModule outputModule);
    public abstract JvmCaliperRunnerComponent build();
  }
}

final class CaliperRunner {
  /**
   * Lazy dependencies are built only when run() calls get() inside its try block, so failures
   * while building them still reach the catch below.
   */
  private final Lazy<CaliperOptions> options;
  private final Lazy<CaliperConfig> config;
  private final Lazy<ServiceManager> services;
  private final Lazy<TargetInfoFromWorkerFactory> targetInfo;
  private final PrintWriter out, err;
  private final Provider<CaliperRunComponent.Builder> runComponent;
  private final ListeningExecutorService executor;
  CaliperRunner(Lazy<CaliperOptions> options, Lazy<CaliperConfig> config, Lazy<ServiceManager> services,
      Lazy<TargetInfoFromWorkerFactory> targetInfo, PrintWriter out, PrintWriter err,
      Provider<CaliperRunComponent.Builder> runComponent, ListeningExecutorService executor) {
    this.options = options; this.config = config; this.services = services; this.targetInfo = targetInfo;
    this.out = out; this.err = err; this.runComponent = runComponent; this.executor = executor;
  }

  int run() {
    try {
      if (options.get().printConfiguration()) {
        ImmutableSortedMap.copyOf(config.get().properties()).forEach((key, value) -> out.println(key + "=" + value));
      }
      var started = services.get().startAsync();
      try {
        // Blocks until every service is running, before any worker starts. If one fails to start,
        // awaitHealthy throws and the finally still stops the rest.
        started.awaitHealthy();
        // Target info is fetched once and bound into a new run component, which derives the model,
        // hosts and parameters from it.
        runComponent.get().targetInfo(targetInfo.get().getTargetInfo()).build().getCaliperRun().run();
      } finally {
        started.stopAsync().awaitStopped();
      }
      return 0;
    } catch (Exception e) {
      // Searches the first suppressed exception's cause chain when there is one, else e's. A
      // UserException wrapped, for example, in an ExecutionException still yields exit code 1 with
      // its message.
      for (var cause : Throwables.getCausalChain(e.getSuppressed().length > 0 ? e.getSuppressed()[0] : e)) {
        if (cause instanceof UserException) {
          err.println(cause.getMessage());
          return 1;
        }
      }
      throw new IllegalStateException(e);
    } finally {
      // Runs on every path, including the rethrow: the shared executor stops taking work and both
      // writers are flushed.
      executor.shutdown();
      out.flush();
      err.flush();
    }
  }
}

@Module
abstract class CaliperRunnerModule {
  @Provides static Run provideRun(UUID id, CaliperOptions options, Instant start) {
    // Label is the runName option when set, otherwise the start instant as text.
    return new Run(id, MoreObjects.firstNonNull(options.runName(), start.toString()), start);
  }
  @Provides static UUID provideUuid() { return UUID.randomUUID(); }
  @Provides static Instant provideInstant() { return Instant.now(); }
  @Provides static ListeningExecutorService provideListeningExecutorService() {
    return MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
  }

  @Provides static ListeningExecutorService provideTrialExecutorService(CaliperConfig config) {
    // Pool size comes from runner.maxParallelism and caps how many trials run at once. A missing
    // or non-numeric value makes parseInt throw NumberFormatException.
    return MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(Integer.parseInt(config.get("runner.maxParallelism"))));
  }
}

@Module
abstract class ServiceModule {
  @Provides static ServiceManager provideServiceManager(Set<Service> services) { return new ServiceManager(services); }
}

@Module
abstract class JvmRunnerModule {
  @Provides static Instrument provideAllocationInstrument() { return new AllocationInstrument(); }
}

final class ExperimentingCaliperRun implements CaliperRun {
  private final CaliperOptions options;
  private final PrintWriter out;
  private final ImmutableSet<ResultProcessor> processors;
  private final ExperimentSelector selector;
  private final ListeningExecutorService trialExecutor;
  private final Provider<DryRunComponent.Builder> dryRun;
  private final TrialComponent.Builder trial;
  @Inject ExperimentingCaliperRun(CaliperOptions options, PrintWriter out, BenchmarkClassModel model,
      ImmutableSet<Instrument> instruments, ImmutableSet<ResultProcessor> processors, ExperimentSelector selector,
      ListeningExecutorService trialExecutor, Provider<DryRunComponent.Builder> dryRun, TrialComponent.Builder trial) {
    this.options = options; this.out = out; this.processors = processors; this.selector = selector;
    this.trialExecutor = trialExecutor; this.dryRun = dryRun; this.trial = trial;
  }

  @Override public void run() throws Exception {
    var experiments = new ArrayList<Experiment>();
    // Grouping by target gives each target one dry-run worker covering all of its experiments.
    for (var group : Multimaps.index(selector.selectExperiments(), Experiment::target).asMap().values()) {
      experiments.addAll(dryRun.get().experiments(ImmutableSet.copyOf(group)).build().workerRunner().runWorker());
    }
    // Empty only when the selector chose nothing, since each dry-run worker either returns all of
    // its experiments or throws.
    if (experiments.isEmpty()) {
      throw new UserException("No benchmark method matches the instruments and -b");
    }
    if (options.dryRun()) {
      out.println("Dry run completed: " + experiments.size() + " experiments ran once");
      return;
    }
    out.println("Running " + options.trialsPerScenario() + " trials of " + experiments.size() + " experiments");
    var results = new ArrayList<ListenableFuture<TrialResult>>();
    // The trial number is the outer loop: 2 trials of experiments A and B queue A1, B1, A2, B2.
    // Each future runs on trialExecutor, possibly in parallel.
    for (int i = 1; i <= options.trialsPerScenario(); i++) {
      for (var experiment : experiments) {
        results.add(trial.executor(trialExecutor).trialNumber(i).experiment(experiment).build().trialResult().get());
      }
    }
    try {
      // Futures are awaited in submission order, so output follows that order whatever finishes
      // first. getUnchecked rethrows a failed trial, ending the loop.
      for (var future : results) {
        var result = Futures.getUnchecked(future);
        var measured = result.trial().measurements();
        var line = new ArrayList<String>();
        // Per unit, the summed values are divided by the summed weights: 10 and 20 ns with weights
        // 2 and 3 give 30/5 = 6.000 ns per rep.
        Multimaps.index(measured, Measurement::unit).asMap().forEach((unit, group) -> line.add(String.format(
            "%.3f %s per rep", group.stream().mapToDouble(Measurement::value).sum()
                / group.stream().mapToDouble(Measurement::weight).sum(), unit)));
        out.println(result.experiment() + ": " + String.join(", ", line));
        result.warnings().forEach(warning -> out.println("  Warning: " + warning));
        for (var processor : processors) { processor.processTrial(result.trial()); }
      }
    } finally {
      // Interrupts trials still running if the loop ended early; processors are closed on every
      // path.
      trialExecutor.shutdownNow();
      for (var processor : processors) { processor.close(); }
    }
  }
}

@Module
abstract class CaliperRunModule {
  @Provides static ImmutableMap<Target, Host> provideTargetHosts(TargetInfo info) { return info.hosts(); }
  @Provides static CaliperRun provideCaliperRun(ExperimentingCaliperRun run) { return run; }
  @Provides static BenchmarkClassModel provideBenchmarkClassModel(TargetInfo info) { return info.model(); }
  @Provides static ImmutableSetMultimap<String, String> provideBenchmarkParameters(BenchmarkClassModel model,
      CaliperOptions options) {
    // Declared values, replaced per name by user values. Any name left with no values throws
    // UserException.
    return model.fillInDefaultParameterValues(options.userParameters());
  }
}

interface CaliperRun {
  void run() throws Exception;
}

interface CaliperRunComponent {
  CaliperRun getCaliperRun();

  interface Builder {
    Builder targetInfo(TargetInfo targetInfo);
    CaliperRunComponent build();
  }
}
