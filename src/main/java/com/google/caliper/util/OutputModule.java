/*
 * Dagger module supplying the given standard output and error writers as PrintWriter bindings.
 */
package com.google.caliper.util;

import dagger.*;
import dagger.Module;
import java.io.*;

@Module
public final class OutputModule {
  private final PrintWriter stdout;
  private final PrintWriter stderr;
  public OutputModule(PrintWriter stdout, PrintWriter stderr) { this.stdout = stdout; this.stderr = stderr; }
  @Provides PrintWriter provideStdoutWriter() { return stdout; }
  @Provides PrintWriter provideStderr() { return stderr; }
}
