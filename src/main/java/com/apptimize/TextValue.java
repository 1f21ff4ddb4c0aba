/*
 * Tests expect the default whenever this qualifier differs from the variable's, or when a
 * qualified variable meets a plain value.
 */
package com.apptimize;

/**
 * A stored value that carries a qualifier.
 */
public class TextValue extends StoredValue {
    private final String qualifier;

    public TextValue(ValueType type, Object value, boolean useDefault, String qualifier) {
        super(type, value, useDefault);
        this.qualifier = qualifier;
    }

    public String getQualifier() {
        return qualifier;
    }
}
