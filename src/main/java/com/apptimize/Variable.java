/*
 * Static accessors for ApptimizeVar's package-private name, type, qualifier and default; the
 * default keeps its generic type.
 */
package com.apptimize;

public class Variable {
    public static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    public static ValueType getType(ApptimizeVar<?> var) {
        return var.type;
    }

    public static String getQualifier(ApptimizeVar<?> var) {
        return var.qualifier;
    }

    public static <T> T getDefaultValue(ApptimizeVar<T> var) {
        return var.defaultValue;
    }
}
