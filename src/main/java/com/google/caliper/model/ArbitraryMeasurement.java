/*
 * Runtime method marker carrying optional units and a description, both empty by default.
 */
package com.google.caliper.model;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ArbitraryMeasurement {
  String units() default "";
  String description() default "";
}
