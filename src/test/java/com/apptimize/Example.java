/*
 * Runs the library end to end under Robolectric. It seeds a store with one test and two variables,
 * builds a manager over a main-looper worker and a background worker, then runs the test, reads
 * the variables, records events and attributes, drops pending work and prints the store's
 * description.
 */
package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The library's start: how an app creates an ApptimizeManager and uses it. Run: mvn -B test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Each variant prints its name; with greenButton stored, that is the one expected to run.
     */
    public static class Checkout implements ApptimizeTest {
        public void baseline() {
            System.out.println("ran baseline");
        }

        public void greenButton() {
            System.out.println("ran greenButton");
        }
    }

    @Test
    public void run() {
        // Echoes Android log calls to standard out, so any reported errors appear next to the
        // printed results.
        ShadowLog.stream = System.out;
        Map<String, StoredValue> values = new HashMap<>();
        values.put("checkout", new TestDefinition("greenButton"));
        values.put("greeting", new StoredValue(ValueType.String, "Hello", false));
        // Stored as Integer to match the variable read below, so 12 is printed rather than the
        // default 5.
        values.put("maxItems", new StoredValue(ValueType.Integer, 12, false));
        HandlerThread backgroundThread = new HandlerThread("background");
        backgroundThread.start();
        ApptimizeManager manager = new ApptimizeManager(new DataStore(values), new EventSink(), new Diagnostics(),
                RuntimeEnvironment.getApplication(), "example-app-key", new Worker(Looper.getMainLooper()),
                new Worker(backgroundThread.getLooper()), new ApptimizeOptions());

        // Prints null when the variant ran and no RuntimeException came back.
        System.out.println("runTest returned " + manager.runTest("checkout", new Checkout()));
        System.out.println("greeting = " + manager.getVariable(new ApptimizeVar<>("greeting", ValueType.String, null, "Hi")));
        System.out.println("maxItems = " + manager.getVariable(new ApptimizeVar<>("maxItems", ValueType.Integer, null, 5)));
        manager.track("opened");
        manager.trackValue("purchase", 19.99);
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("channel", "mail");
        manager.trackWithAttributes("shared", ValueType.Double, attributes);
        manager.setAttribute("language", "en");
        manager.setTargetAttribute(TargetKey.User, "plan", "pro");
        // Clears queued work on both workers before the background thread is stopped.
        manager.resetWorkers();
        System.out.println(manager.getDescription());
        // Ends the background thread started above.
        backgroundThread.quit();
    }
}
