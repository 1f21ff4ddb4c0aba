/*
 * Tests expect baseline to run whenever the stored variant can't be used.
 */
package com.apptimize;

/**
 * An experiment handed in by the app: its variants are its other public methods without parameters.
 */
public interface ApptimizeTest {
    void baseline();
}
