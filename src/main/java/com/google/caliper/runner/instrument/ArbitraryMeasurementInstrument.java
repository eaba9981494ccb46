/*
 * Instrument for methods annotated with ArbitraryMeasurement, which report a value of their own.
 */
package com.google.caliper.runner.instrument;

import com.google.caliper.model.*;

public class ArbitraryMeasurementInstrument extends Instrument {
  ArbitraryMeasurementInstrument() { super(ArbitraryMeasurement.class); }
}
