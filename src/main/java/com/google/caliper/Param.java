/*
 * Runtime-retained field marker whose value lists candidate strings, read by
 * BenchmarkClassModel.of.
 */
package com.google.caliper;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Param {
  String[] value() default {};
}
