/*
 * Parses the runner's command line into an immutable set of options, with defaults for everything
 * except the benchmark class.
 */
package com.google.caliper.runner.options;

import com.google.caliper.util.*;
import com.google.common.base.*;
import com.google.common.collect.*;
import java.io.*;
import java.util.*;

public record CaliperOptions(String benchmarkClassName, ImmutableSet<String> benchmarkMethodNames,
    ImmutableSet<String> instrumentNames, ImmutableSetMultimap<String, String> userParameters,
    ImmutableMap<String, String> configProperties, String deviceName, ImmutableSet<String> vmNames,
    int trialsPerScenario, ShortDuration timeLimit, String runName, boolean printConfiguration, boolean dryRun, File caliperDirectory, int localPort, String workerClasspath, boolean printWorkerLog) {
  static final String USAGE = "Usage: CaliperMain <benchmark class> [-b methods] [-i instruments] [-Dparam=a,b]"
      + " [-Ckey=value] [-e device] [-m vms] [-t trials] [-l limit] [-r name] [-p] [-n] [--directory dir] [--port n]"
      + " [--worker-classpath path] [--print-worker-log]";

  /**
   * Exactly one non-option argument, the benchmark class, must be present. Each argument-parsing
   * failure becomes a UserException carrying the usage text: an unknown flag, a missing value, a
   * bad number, or a -D/-C value without '='.
   */
  public static CaliperOptions parse(String[] args) {
    var values = new HashMap<String, String>();
    var parameters = ImmutableSetMultimap.<String, String>builder();
    var config = new HashMap<String, String>();
    var classes = new ArrayList<String>();
    try {
      for (int i = 0; i < args.length; i++) {
        // Only -D and -C accept an attached value ("-Dsize=3,4"), so the option is cut to its
        // first two characters; every other flag must match whole.
        var option = args[i].matches("-[DC].+") ? args[i].substring(0, 2) : args[i];
        if (option.matches("-[biemDCtlr]|--(directory|port|worker-classpath)")) {
          // Uses the attached text if there is any, otherwise consumes the next argument; running
          // off the end throws an IndexOutOfBoundsException, which is caught below.
          var value = option.length() < args[i].length() ? args[i].substring(2) : args[++i];
          // The limit of 2 keeps later '=' in the value, so "-Cvm.args=-Da=b" maps vm.args to
          // "-Da=b".
          var pair = Splitter.on('=').limit(2).splitToList(value);
          if (option.equals("-D")) {
            parameters.putAll(pair.get(0), set(pair.get(1)));
          } else if (option.equals("-C")) {
            config.put(pair.get(0), pair.get(1));
          }
          // A repeated flag overwrites its earlier value, except -D and -C, whose entries also
          // accumulate in their own maps.
          values.put(option, value);
        } else if (option.matches("-[pn]|--print-worker-log")) {
          values.put(option, "");
        } else if (option.startsWith("-")) {
          throw new IllegalArgumentException("Unknown option: " + option);
        } else {
          classes.add(option);
        }
      }
      if (classes.size() != 1) {
        throw new IllegalArgumentException("Expected one benchmark class, got " + classes);
      }
      // Defaults: device "local", 1 trial, a 30s limit, ~/.caliper as the directory, and port 0.
      return new CaliperOptions(classes.get(0), set(values.get("-b")), set(values.get("-i")), parameters.build(),
          ImmutableMap.copyOf(config), values.getOrDefault("-e", "local"), set(values.get("-m")),
          Integer.parseInt(values.getOrDefault("-t", "1")), ShortDuration.valueOf(values.getOrDefault("-l", "30s")),
          values.get("-r"), values.containsKey("-p"), values.containsKey("-n"),
          new File(values.getOrDefault("--directory", System.getProperty("user.home") + "/.caliper")),
          Integer.parseInt(values.getOrDefault("--port", "0")), values.get("--worker-classpath"),
          values.containsKey("--print-worker-log"));
    } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
      throw new UserException("Invalid command: " + e.getMessage() + "\n" + USAGE);
    }
  }

  /**
   * Splits a comma list and drops empty items; an absent flag gives an empty set.
   */
  private static ImmutableSet<String> set(String list) {
    return list == null ? ImmutableSet.of() : ImmutableSet.copyOf(Splitter.on(',').omitEmptyStrings().split(list));
  }
}
