package com.google.caliper.api;

import com.google.caliper.model.Trial;
import java.io.Closeable;
import java.io.IOException;

public interface ResultProcessor extends Closeable {
  void processTrial(Trial trial) throws IOException;
}
