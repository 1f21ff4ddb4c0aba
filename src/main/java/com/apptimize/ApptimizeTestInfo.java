/*
 * Read-only view of a test giving its chosen variant method; TestDefinition implements it.
 */
package com.apptimize;

public interface ApptimizeTestInfo {
    String getMethodName();
}
