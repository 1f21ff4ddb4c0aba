/*
 * An empty options type that the manager's constructor receives.
 */
package com.apptimize;

public class ApptimizeOptions {
}
