package com.google.caliper.runner.resultprocessor;

import com.google.caliper.api.ResultProcessor;
import com.google.caliper.model.Trial;
import com.google.caliper.runner.config.CaliperConfig;
import com.google.gson.Gson;
import java.io.PrintWriter;
import javax.inject.Inject;

public final class HttpUploader implements ResultProcessor {
  @Inject HttpUploader(PrintWriter out, Gson gson, CaliperConfig config) {}
  @Override public void processTrial(Trial trial) {}
  @Override public void close() {}
}
