/*
 * Reports errors to the error log under the tag Diagnostics, with the error's name as the message
 * and no throwable.
 */
package com.apptimize;

public class Diagnostics {
    private final ErrorReporter errorReporter = new ErrorReporter();

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    public static class ErrorReporter {
        public void report(ErrorType error) {
            Logger.error(Diagnostics.class.getSimpleName(), String.valueOf(error), null);
        }
    }
}
