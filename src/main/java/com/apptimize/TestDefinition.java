/*
 * Always typed String with useDefault false. getMethodName's cast can't fail, since the
 * constructor only stores a String or null.
 */
package com.apptimize;

/**
 * A stored test: its value is the name of the variant method to run.
 */
public class TestDefinition extends StoredValue implements ApptimizeTestInfo {
    public TestDefinition(String methodName) {
        super(ValueType.String, methodName, false);
    }

    @Override
    public String getMethodName() {
        return (String) getValue();
    }

    @Override
    public String toString() {
        return "test " + getMethodName();
    }
}
