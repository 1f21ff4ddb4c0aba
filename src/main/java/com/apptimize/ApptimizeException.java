/*
 * Checked exception holding just a message, such as a rejected property name.
 */
package com.apptimize;

public class ApptimizeException extends Exception {
    public ApptimizeException(String message) {
        super(message);
    }
}
