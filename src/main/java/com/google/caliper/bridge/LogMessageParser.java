/*
 * Turns worker output lines that match the GC log pattern into GcLogMessage objects; every other
 * line yields null.
 */
package com.google.caliper.bridge;

import com.google.caliper.bridge.Messages.*;
import java.util.regex.*;
import javax.inject.*;

public final class LogMessageParser {
  private static final Pattern GC = Pattern.compile("\\[gc *\\] GC\\(\\d+\\)");
  @Inject LogMessageParser() {}
  public Object parse(String line) { return GC.matcher(line).find() ? new GcLogMessage(line) : null; }
}
