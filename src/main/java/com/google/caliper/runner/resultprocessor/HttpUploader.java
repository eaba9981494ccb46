/*
 * Result processor that takes an output writer, JSON encoder and config, and does nothing with the
 * trials it is given.
 */
package com.google.caliper.runner.resultprocessor;

import com.google.caliper.api.*;
import com.google.caliper.model.*;
import com.google.caliper.runner.config.*;
import com.google.gson.*;
import java.io.*;
import javax.inject.*;

public final class HttpUploader implements ResultProcessor {
  @Inject HttpUploader(PrintWriter out, Gson gson, CaliperConfig config) {}
  @Override public void processTrial(Trial trial) {}
  @Override public void close() {}
}
