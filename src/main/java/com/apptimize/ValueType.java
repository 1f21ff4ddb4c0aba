/*
 * Declared kinds of stored values and variables; a mismatch between the two is reported as an
 * error.
 */
package com.apptimize;

public enum ValueType {
    String, Integer, Double
}
