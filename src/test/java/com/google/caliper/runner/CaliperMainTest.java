package com.google.caliper.runner;

import static org.junit.Assert.*;

import com.google.caliper.*;
import com.google.common.collect.*;
import java.io.*;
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
    String[] shortRun = {"--directory", tmp.getRoot().getPath(), "-Cinstrument.runtime.options.warmup=10ms"};
    assertEquals(text.toString(), code, CaliperMain.exitlessMain(ObjectArrays.concat(args, shortRun, String.class), writer, writer));
    out = text.toString();
  }

  void assertOut(String... parts) {
    for (var part : parts) { assertTrue(out, out.contains(part)); }
  }

  @Test public void runsEveryMethodAndDeclaredValue() {
    run(0, EXAMPLE, "-Cinstrument.runtime.options.measurements=2");
    assertOut("runtime sum {size=10} on default@local: ", " ns per rep", "sum {size=100}", "copy {size=10}");
  }

  @Test public void userParametersReplaceDeclaredValues() {
    run(0, EXAMPLE, "-b", "sum", "-Dsize=3,4", "-Cinstrument.runtime.options.measurements=1");
    assertOut("sum {size=3}", "sum {size=4}", "Running 1 trials of 2 experiments");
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
    assertEquals("Dry run completed: 4 experiments ran once\n", out);
  }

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
