/*
 * Supplies the parsed command-line options and the caliper directory taken from them to the
 * injector.
 */
package com.google.caliper.runner.options;

import dagger.*;
import dagger.Module;
import java.io.*;

@Module
public final class OptionsModule {
  private final String[] args;
  private OptionsModule(String[] args) { this.args = args; }
  public static OptionsModule withBenchmarkClass(String[] args) { return new OptionsModule(args); }
  @Provides CaliperOptions provideOptions() { return CaliperOptions.parse(args); }
  @Provides static File provideCaliperDirectory(CaliperOptions options) { return options.caliperDirectory(); }
}
