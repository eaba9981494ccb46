package com.google.caliper.runner.instrument;

import com.google.caliper.model.ArbitraryMeasurement;

public class ArbitraryMeasurementInstrument extends Instrument {
  ArbitraryMeasurementInstrument() { super(ArbitraryMeasurement.class); }
}
