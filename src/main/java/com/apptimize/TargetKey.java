/*
 * Chooses which of the DataStore's per-target attribute maps is used.
 */
package com.apptimize;

public enum TargetKey {
    User, Device
}
