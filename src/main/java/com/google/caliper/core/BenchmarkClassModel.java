/*
 * Captures by reflection a benchmark class's name, the annotation type names on each declared
 * method, and the value lists of its @Param fields, all in serializable form.
 * fillInDefaultParameterValues then lays user-supplied values over those declared defaults.
 */
package com.google.caliper.core;

import com.google.caliper.*;
import com.google.caliper.util.*;
import com.google.common.collect.*;
import java.io.*;

public record BenchmarkClassModel(String name, ImmutableSetMultimap<String, String> methodAnnotations,
    ImmutableMap<String, ImmutableSet<String>> parameters) implements Serializable {
  public static BenchmarkClassModel of(Class<?> type) {
    var methods = ImmutableSetMultimap.<String, String>builder();
    // Only declared methods count, so inherited ones are skipped, and a method without annotations
    // adds no entry.
    for (var method : type.getDeclaredMethods()) {
      for (var annotation : method.getAnnotations()) {
        methods.put(method.getName(), annotation.annotationType().getName());
      }
    }
    var parameters = ImmutableMap.<String, ImmutableSet<String>>builder();
    for (var field : type.getDeclaredFields()) {
      if (field.isAnnotationPresent(Param.class)) {
        parameters.put(field.getName(), ImmutableSet.copyOf(field.getAnnotation(Param.class).value()));
      }
    }
    return new BenchmarkClassModel(type.getName(), methods.build(), parameters.build());
  }
  /**
   * User values replace a parameter's declared values as a whole: declared {1,2} with user {3}
   * gives {3}. User keys that match no declared field are dropped.
   */
  public ImmutableSetMultimap<String, String> fillInDefaultParameterValues(
      ImmutableSetMultimap<String, String> userParameters) {
    var values = ImmutableSetMultimap.<String, String>builder();
    parameters.forEach((name, declared) -> {
      var chosen = userParameters.containsKey(name) ? userParameters.get(name) : declared;
      // Fires for a @Param with no values and no user override.
      if (chosen.isEmpty()) { throw new UserException("Parameter " + name + " has no values"); }
      values.putAll(name, chosen);
    });
    return values.build();
  }
}
