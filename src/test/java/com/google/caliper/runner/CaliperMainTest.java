/*
 * Runs the whole runner end to end on sample benchmarks and checks its printed output, result
 * files, logs and error messages. Every run uses a temporary caliper directory and a 10ms runtime
 * warmup.
 */
package com.google.caliper.runner;

import static org.junit.Assert.*;

import com.google.caliper.*;
import com.google.common.collect.*;
import com.google.gson.*;
import java.io.*;
import java.nio.file.*;
import org.junit.*;
import org.junit.rules.*;

public class CaliperMainTest {
  static final String EXAMPLE = ExampleBenchmark.class.getName();
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  String out;

  public static class NoValues {
    @Param int n;
    @Benchmark void nothing(int reps) {}
  }

  void run(int code, String... args) {
    var text = new StringWriter();
    var writer = new PrintWriter(text, true);
    // The options are appended after the test's own arguments, so the 10ms warmup overrides the
    // config file's warmup.
    String[] shortRun = {"--directory", tmp.getRoot().getPath(), "-Cinstrument.runtime.options.warmup=10ms"};
    // The captured output is the failure message when the exit code differs.
    assertEquals(text.toString(), code, CaliperMain.exitlessMain(ObjectArrays.concat(args, shortRun, String.class), writer, writer));
    out = text.toString();
  }

  void assertOut(String... parts) {
    for (var part : parts) { assertTrue(out, out.contains(part)); }
  }

  @Test public void runsEveryMethodAndDeclaredValue() throws IOException {
    Files.writeString(tmp.newFile("config.properties").toPath(),
        "instrument.runtime.options.measurements=2\ninstrument.runtime.options.warmup=1m");
    run(0, EXAMPLE, "-p");
    // Shows the -C warmup replacing the config file's 1m while the file's measurement count is
    // kept.
    assertOut("instrument.runtime.options.measurements=2\n", "instrument.runtime.options.warmup=10ms\n",
        "runtime sum {size=10} on default@local: ", " ns per rep", "sum {size=100}", "copy {size=10}");
    var results = new File(tmp.getRoot(), "results").listFiles();
    // The single results file holds one JSON entry per trial.
    assertEquals(4, JsonParser.parseString(Files.readString(results[0].toPath())).getAsJsonArray().size());
    var log = new File(tmp.getRoot(), "log").listFiles((directory, name) -> name.endsWith(".log"))[0];
    assertTrue(Files.readString(log.toPath()).contains("Starting worker trial-1: "));
  }

  @Test public void userParametersReplaceDeclaredValuesOnEachVm() throws IOException {
    run(0, EXAMPLE, "-b", "sum", "-Dsize=3,4", "-Cinstrument.runtime.options.measurements=1", "-m", "a,b",
        "-Cvm.b.args=-Xmx64m", "-Cworker.output=" + tmp.getRoot() + "/workers");
    assertOut("sum {size=3} on a@local", "sum {size=4} on b@local", "Running 1 trials of 4 experiments");
    int withVmArgs = 0;
    for (var log : new File(tmp.getRoot(), "workers").listFiles()[0].listFiles()) {
      withVmArgs += Files.readString(log.toPath()).contains("-Xmx64m") ? 1 : 0;
    }
    // Counts the worker logs whose command carries the vm.b arguments.
    assertEquals(4, withVmArgs);
    run(1, NoValues.class.getName());
    assertOut("Parameter n has no values");
  }

  @Test public void allocationAndArbitraryInstrumentsMeasureTheirMethods() {
    run(0, EXAMPLE, "-i", "allocation,arbitrary", "-b", "copy,length", "-Dsize=10");
    assertOut("Running 1 trials of 2 experiments", "allocation copy {size=10} on default@local: 1.000 objects per rep, "
        + "56.000 bytes per rep", "arbitrary length {size=10} on default@local: 10.000 ints per rep");
  }

  @Test public void dryRunRunsEachExperimentOnce() {
    run(0, EXAMPLE, "-n");
    // Dry-run output is checked exactly, not just for fragments.
    assertEquals("Dry run completed: 4 experiments ran once\n", out);
  }

  /**
   * Each mistake exits with code 1, from options, the worker, a benchmark exception, or an unknown
   * device.
   */
  @Test public void mistakesPrintOneLineAndExitOne() {
    run(1);
    assertOut("Invalid command: Expected one benchmark class, got []\nUsage: ");
    run(1, EXAMPLE, "--bogus");
    assertOut("Unknown option: --bogus");
    run(1, "NoSuchBenchmark");
    assertOut("Worker target-info failed: java.lang.ClassNotFoundException: NoSuchBenchmark");
    run(1, EXAMPLE, "-Dsize=-1", "--print-worker-log");
    assertOut("failed: java.lang.NegativeArraySizeException: -1\nCommand:");
    run(1, EXAMPLE, "-e", "nosuch");
    assertOut("Unknown device nosuch");
  }
}
