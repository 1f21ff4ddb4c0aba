/*
 * An empty type that the manager's constructor receives.
 */
package com.apptimize;

public class EventSink {
}
