/*
 * Receives each finished trial in turn and is closed once every trial has been handled.
 */
package com.google.caliper.api;

import com.google.caliper.model.*;
import java.io.*;

public interface ResultProcessor extends Closeable {
  void processTrial(Trial trial) throws IOException;
}
