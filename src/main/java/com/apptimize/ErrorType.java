/*
 * The one error kind; it is logged by its name as the message.
 */
package com.apptimize;

public enum ErrorType {
    VariableHasWrongType
}
