/*
 * Expands every parameter combination, instrumented method and target into a set of experiments.
 */
package com.google.caliper.runner.experiment;

import com.google.caliper.runner.instrument.Instrument.*;
import com.google.caliper.runner.target.*;
import com.google.common.collect.*;
import javax.inject.*;

public class ExperimentSelector {
  private final ImmutableSet<InstrumentedMethod> methods;
  private final ImmutableSet<Target> targets;
  private final ImmutableSetMultimap<String, String> parameters;
  @Inject ExperimentSelector(ImmutableSet<InstrumentedMethod> methods, ImmutableSet<Target> targets,
      ImmutableSetMultimap<String, String> parameters) {
    this.methods = methods; this.targets = targets; this.parameters = parameters;
  }

  /**
   * Takes the cartesian product of each parameter's values in key order and crosses each
   * combination with each method and target. For example, size={10,100}, two methods and one
   * target give 2×2×1 = 4 experiments. With no parameters, the product holds one empty
   * combination, so there is one experiment per method and target.
   */
  public ImmutableSet<Experiment> selectExperiments() {
    var names = parameters.keySet().asList();
    var experiments = ImmutableSet.<Experiment>builder();
    for (var values : Sets.cartesianProduct(names.stream().map(parameters::get).toList())) {
      var chosen = ImmutableSortedMap.<String, String>naturalOrder();
      for (int i = 0; i < names.size(); i++) { chosen.put(names.get(i), values.get(i)); }
      for (var method : methods) {
        for (var target : targets) { experiments.add(new Experiment(method, chosen.build(), target)); }
      }
    }
    return experiments.build();
  }
}
