/*
 * Parses a whole number plus unit, such as 5m, into nanoseconds.
 */
package com.google.caliper.util;

import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public record ShortDuration(long nanos) {
  public static ShortDuration valueOf(String s) {
    var m = Pattern.compile("(\\d+)(ns|us|ms|s|m|h)").matcher(s);
    // The whole string must match, so "5 m", "1.5s" or "5" are rejected.
    if (!m.matches()) { throw new IllegalArgumentException("Invalid duration: " + s); }
    // The unit's position picks the TimeUnit at the same index: ns through h map to NANOSECONDS
    // through HOURS, so 5m gives 300,000,000,000 ns.
    int unit = List.of("ns", "us", "ms", "s", "m", "h").indexOf(m.group(2));
    return new ShortDuration(TimeUnit.values()[unit].toNanos(Long.parseLong(m.group(1))));
  }
}
