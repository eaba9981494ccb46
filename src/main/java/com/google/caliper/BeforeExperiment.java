/*
 * Runtime-retained marker for methods; BenchmarkClassModel.of records such annotations by name.
 */
package com.google.caliper;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BeforeExperiment {}
