/*
 * Lists the kinds of virtual machine a target can run on.
 */
package com.google.caliper.runner.config;

public enum VmType {
  JVM,
  ANDROID
}
