/*
 * Immutable description of a dynamic variable. Its package-private fields are read through
 * Variable's static getters, and the tests expect defaultValue back whenever the stored value
 * can't be used.
 */
package com.apptimize;

/**
 * A dynamic variable: its name, type, qualifier (may be null) and default value.
 */
public class ApptimizeVar<T> {
    final String name;
    final ValueType type;
    final String qualifier;
    final T defaultValue;

    public ApptimizeVar(String name, ValueType type, String qualifier, T defaultValue) {
        this.name = name;
        this.type = type;
        this.qualifier = qualifier;
        this.defaultValue = defaultValue;
    }
}
