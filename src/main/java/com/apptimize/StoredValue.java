/*
 * An immutable triple of a declared type, a raw value and a flag. The tests expect the default
 * back when the flag is true or the type differs from the variable's.
 */
package com.apptimize;

/**
 * A value held by the DataStore.
 */
public class StoredValue {
    private final ValueType type;
    private final Object value;
    private final boolean useDefault;

    public StoredValue(ValueType type, Object value, boolean useDefault) {
        this.type = type;
        this.value = value;
        this.useDefault = useDefault;
    }

    public ValueType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean useDefault() {
        return useDefault;
    }

    @Override
    public String toString() {
        // Prints the type, then the value, e.g. "String red", as seen in the description's values
        // map.
        return type + " " + value;
    }
}
