/*
 * Serializable measured value, with its unit, the weight it is divided by, and a description.
 */
package com.google.caliper.model;

import java.io.*;

public record Measurement(double value, String unit, double weight, String description)
    implements Serializable {}
