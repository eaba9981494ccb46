package com.google.caliper.util;

import dagger.Module;
import dagger.Provides;
import java.io.PrintWriter;

@Module
public final class OutputModule {
  private final PrintWriter stdout;
  private final PrintWriter stderr;
  public OutputModule(PrintWriter stdout, PrintWriter stderr) { this.stdout = stdout; this.stderr = stderr; }
  @Provides PrintWriter provideStdoutWriter() { return stdout; }
  @Provides PrintWriter provideStderr() { return stderr; }
}
