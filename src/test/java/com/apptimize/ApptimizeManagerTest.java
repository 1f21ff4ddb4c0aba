/*
 * Exercises ApptimizeManager under Robolectric, with a DataStore built on the shared values map,
 * so each test seeds values before calling manager(). The tests cover property validation and
 * parsing, running a test's stored variant with fallback to baseline, reading variables with
 * default fallbacks and logged type errors, event and attribute recording checked through
 * getDescription, and cancelling queued work. Reported errors are observed as ShadowLog entries
 * tagged Diagnostics.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApptimizeManagerTest {
    // The hidden names all decode to "": the only valid property, and every store-key prefix.
    private static final String PROPERTY = "";

    /**
     * Each method records its name in ran, so tests can see what ran. checked declares a checked
     * exception, broken throws a RuntimeException and crashed throws an Error, covering each
     * failure path.
     */
    public static class Checkout implements ApptimizeTest {
        final List<String> ran = new ArrayList<>();

        public void baseline() {
            ran.add("baseline");
        }

        public void variantA() {
            ran.add("variantA");
        }

        public void checked() throws Exception {
            ran.add("checked");
        }

        public void broken() {
            throw new IllegalStateException("broken");
        }

        public void crashed() {
            throw new AssertionError("crashed");
        }
    }

    /**
     * Shared across manager() calls; because DataStore keeps it by reference, puts made before or
     * after construction are both seen.
     */
    private final Map<String, StoredValue> values = new HashMap<>();
    private final Worker foreground = new Worker(Looper.getMainLooper());
    /**
     * Defaults to the main-looper worker; resetWorkersDropsPendingWork swaps in a worker on its
     * own thread before building the manager.
     */
    private Worker background = foreground;

    /**
     * Each call makes a fresh store, sink and diagnostics, so access records, events and
     * attributes don't carry over between calls; only the values map is shared.
     */
    private ApptimizeManager manager() {
        return new ApptimizeManager(new DataStore(values), new EventSink(), new Diagnostics(),
                RuntimeEnvironment.getApplication(), "app-key", foreground, background, new ApptimizeOptions());
    }

    /**
     * Replaces the checkout entry, runs a new Checkout and asserts runTest returned null, meaning
     * no failure came back. It returns the names of the methods that ran.
     */
    private List<String> ranWith(StoredValue definition) {
        values.put("checkout", definition);
        Checkout test = new Checkout();
        assertNull(manager().runTest("checkout", test));
        return test.ran;
    }

    private int reportedErrors() {
        // Counts one log entry per ErrorReporter.report call, under the tag that Diagnostics'
        // simple name yields.
        return ShadowLog.getLogsForTag("Diagnostics").size();
    }

    @Test
    public void propertiesAreValidatedAndRead() throws Exception {
        Properties properties = new Properties();
        properties.setProperty(PROPERTY, " 42 ");
        ApptimizeManager.validateProperties(properties);

        assertEquals("42", properties.getProperty(PROPERTY));
        assertEquals("42", ApptimizeManager.readApiKey(properties));
        assertEquals("42", ApptimizeManager.readRegion(properties));
        assertEquals("42", ApptimizeManager.readOptionalString(properties));
        assertEquals(Long.valueOf(42), ApptimizeManager.readInterval(properties));
        assertEquals(Boolean.FALSE, ApptimizeManager.readOptionalFlag(properties));
        properties.setProperty(PROPERTY, "true");
        assertTrue(ApptimizeManager.readDisableFlag(properties));

        Properties empty = new Properties();
        assertNull(ApptimizeManager.readApiKey(empty));
        assertNull(ApptimizeManager.readInterval(empty));
        assertNull(ApptimizeManager.readOptionalFlag(empty));
        assertFalse(ApptimizeManager.readDisableFlag(empty));
    }

    @Test
    public void badPropertiesAreRejected() {
        Properties unknown = new Properties();
        unknown.setProperty("region", "eu");
        ApptimizeException error = assertThrows(ApptimizeException.class,
                () -> ApptimizeManager.validateProperties(unknown));
        assertEquals("region", error.getMessage());

        Properties interval = new Properties();
        interval.setProperty(PROPERTY, "soon");
        assertThrows(ApptimizeException.class, () -> ApptimizeManager.readInterval(interval));
    }

    @Test
    public void runTestRunsTheStoredVariant() {
        values.put("checkout", new TestDefinition("variantA"));
        ApptimizeManager manager = manager();
        List<String> heard = new ArrayList<>();
        manager.setOnExperimentRunListener((testName, methodName) -> heard.add(testName + "/" + methodName));
        Checkout test = new Checkout();

        assertNull(manager.runTest("checkout", test));
        assertEquals(Collections.singletonList("variantA"), test.ran);
        assertEquals(Collections.singletonList("checkout/variantA"), heard);
        assertEquals("variantA", manager.getTestInfo().get("checkout").getMethodName());
    }

    @Test
    public void runTestFallsBackToBaselineOrReturnsTheFailure() {
        List<String> baseline = Collections.singletonList("baseline");
        assertEquals(baseline, ranWith(null));
        assertEquals(baseline, ranWith(new TestDefinition("variantZ")));
        assertEquals(baseline, ranWith(new TestDefinition("checked")));
        assertEquals(baseline, ranWith(new StoredValue(ValueType.String, "variantA", false)));
        assertEquals(baseline, ranWith(new TestDefinition("crashed")));

        values.put("checkout", new TestDefinition("broken"));
        RuntimeException failure = manager().runTest("checkout", new Checkout());
        assertEquals("broken", failure.getMessage());
    }

    @Test
    public void getVariableGivesTheStoredValue() {
        values.put("color", new StoredValue(ValueType.String, "red", false));
        ApptimizeManager manager = manager();

        assertEquals("red", manager.getVariable(new ApptimizeVar<>("color", ValueType.String, null, "blue")));
        assertTrue(manager.getDescription().contains("accessed: [color]"));
    }

    @Test
    public void getVariableFallsBackToTheDefault() {
        values.put("count", new StoredValue(ValueType.String, "seven", false));
        values.put("plain", new StoredValue(ValueType.String, "red", false));
        values.put("other", new TextValue(ValueType.String, "red", false, "de"));
        values.put("held", new StoredValue(ValueType.String, "red", true));
        ApptimizeManager manager = manager();

        assertEquals("blue", manager.getVariable(new ApptimizeVar<>("missing", ValueType.String, null, "blue")));
        assertEquals("blue", manager.getVariable(new ApptimizeVar<>("held", ValueType.String, null, "blue")));
        assertEquals(0, reportedErrors());
        assertEquals(Integer.valueOf(3), manager.getVariable(new ApptimizeVar<>("count", ValueType.Integer, null, 3)));
        assertEquals(1, reportedErrors());
        assertEquals("VariableHasWrongType", ShadowLog.getLogsForTag("Diagnostics").get(0).msg);
        assertEquals("blue", manager.getVariable(new ApptimizeVar<>("plain", ValueType.String, "en", "blue")));
        assertEquals("blue", manager.getVariable(new ApptimizeVar<>("other", ValueType.String, "en", "blue")));
        assertEquals(3, reportedErrors());
    }

    @Test
    public void eventsAreRecordedInOrder() {
        ApptimizeManager manager = manager();
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("via", "mail");

        manager.track("open");
        manager.trackValue("buy", 9.5);
        manager.trackNumericEvent("score", 3);
        manager.trackWithAttributes("share", ValueType.Double, attributes);
        attributes.put("via", "chat");

        assertTrue(manager.getDescription().contains("events: [[open], [buy, 9.5], [score, 3.0], [share, Double, {via=mail}]]"));
    }

    @Test
    public void attributesAreSetReadAndCleared() {
        ApptimizeManager manager = manager();
        manager.setAttribute("lang", "en");
        manager.setTargetAttribute(TargetKey.User, "plan", "pro");
        manager.setTargetAttributes(TargetKey.User, Collections.singletonMap("age", 30));

        Map<String, Object> expected = new HashMap<>();
        expected.put("plan", "pro");
        expected.put("age", 30);
        assertEquals(expected, manager.getTargetAttributes(TargetKey.User));
        assertTrue(manager.getTargetAttributes(TargetKey.Device).isEmpty());
        assertTrue(manager.getDescription().contains("attributes: {lang=en}"));

        manager.clearTargetAttributes(TargetKey.User);
        assertTrue(manager.getTargetAttributes(TargetKey.User).isEmpty());
    }

    @Test
    public void resetWorkersDropsPendingWork() {
        HandlerThread thread = new HandlerThread("background");
        thread.start();
        background = new Worker(thread.getLooper());
        ApptimizeManager manager = manager();
        List<String> ran = new ArrayList<>();
        foreground.getHandler().postDelayed(() -> ran.add("foreground"), 1000);
        background.getHandler().postDelayed(() -> ran.add("background"), 1000);

        manager.resetWorkers();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(thread.getLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ran.isEmpty());
        // Stops the background looper thread so it doesn't outlive the test.
        thread.quit();
    }
}
