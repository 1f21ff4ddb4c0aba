/*
 * Declares the listener DataStore calls with a test's key and its variant method name.
 */
package com.apptimize;

public final class Apptimize {
    public interface OnExperimentRunListener {
        void onExperimentRun(String testName, String methodName);
    }
}
