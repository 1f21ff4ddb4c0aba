/*
 * Backs the manager's state. DataStore only reads the caller's map of keys to stored values.
 * Accesses, attributes, per-target attributes and events build up in insertion-ordered
 * collections. markAccessed is where the experiment listener is notified, and getDescription
 * renders all of it as text.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the tests and variable values it is created with, and records what is accessed,
 * the attributes set and the events tracked.
 */
public class DataStore {
    /**
     * Kept by reference, not copied, so entries the owner adds after construction are seen by get
     * and getTestInfo.
     */
    private final Map<String, StoredValue> values;
    /**
     * A linked set, so each key appears once, in first-access order, in the description.
     */
    private final Set<String> accessedKeys = new LinkedHashSet<>();
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    /**
     * EnumMap keyed by target; getTargetAttributes creates each inner map the first time it is
     * asked for.
     */
    private final Map<TargetKey, Map<String, Object>> targetAttributes = new EnumMap<>(TargetKey.class);
    /**
     * Each event is the list of its call arguments, kept in call order.
     */
    private final List<List<Object>> events = new ArrayList<>();
    private Apptimize.OnExperimentRunListener onExperimentRunListener;

    public DataStore(Map<String, StoredValue> values) {
        this.values = values;
    }

    /**
     * Returns null for an unknown key and records no access; recording is markAccessed's job.
     */
    public StoredValue get(String key) {
        return values.get(key);
    }

    /**
     * Records the key even when nothing is stored under it. The listener fires on every call, not
     * just the first, but only for TestDefinition entries and only while one is set: for example,
     * checkout holding variantA yields onExperimentRun("checkout", "variantA").
     */
    public void markAccessed(String key) {
        accessedKeys.add(key);
        StoredValue value = values.get(key);
        if (value instanceof TestDefinition && onExperimentRunListener != null) {
            onExperimentRunListener.onExperimentRun(key, ((TestDefinition) value).getMethodName());
        }
    }

    /**
     * Builds a new map of just the TestDefinition entries on each call, so changing the result
     * leaves the store alone. A plain StoredValue holding a method name is left out.
     */
    public Map<String, ApptimizeTestInfo> getTestInfo() {
        Map<String, ApptimizeTestInfo> tests = new HashMap<>();
        for (Map.Entry<String, StoredValue> entry : values.entrySet()) {
            if (entry.getValue() instanceof TestDefinition) {
                tests.put(entry.getKey(), (TestDefinition) entry.getValue());
            }
        }
        return tests;
    }

    /**
     * Passing null turns notifications off, since markAccessed checks for null.
     */
    public void setOnExperimentRunListener(Apptimize.OnExperimentRunListener onExperimentRunListener) {
        this.onExperimentRunListener = onExperimentRunListener;
    }

    /**
     * A one-element list, which the description shows as [open].
     */
    public void track(String eventName) {
        events.add(Arrays.asList(eventName));
    }

    public void trackValue(String eventName, double value) {
        events.add(Arrays.asList(eventName, value));
    }

    /**
     * Same record as trackValue; an int argument is widened to double, so 3 prints as 3.0.
     */
    public void trackNumericEvent(String eventName, double value) {
        trackValue(eventName, value);
    }

    public void trackWithAttributes(String eventName, ValueType valueType, Map<String, Object> userAttributes) {
        // The map reference itself is stored, so later changes to that map would show in this
        // event.
        events.add(Arrays.asList(eventName, valueType, userAttributes));
    }

    public void setAttribute(String attributeName, Object value) {
        attributes.put(attributeName, value);
    }

    public void setTargetAttribute(TargetKey targetKey, String attributeName, Object value) {
        // Goes through getTargetAttributes so the inner map exists before the put.
        getTargetAttributes(targetKey).put(attributeName, value);
    }

    public void setTargetAttributes(TargetKey targetKey, Map<String, Object> targetAttributes) {
        // putAll overwrites names already present and keeps the others.
        getTargetAttributes(targetKey).putAll(targetAttributes);
    }

    public void clearTargetAttributes(TargetKey targetKey) {
        // Clears in place; the emptied map stays in the EnumMap, and later reads see it empty.
        getTargetAttributes(targetKey).clear();
    }

    public Map<String, Object> getTargetAttributes(TargetKey targetKey) {
        // On first use for a key this creates and keeps an empty linked map, so the result is
        // never null and writes to it land directly in the store.
        return targetAttributes.computeIfAbsent(targetKey, key -> new LinkedHashMap<>());
    }

    public String getDescription() {
        // Joins the collections' toString forms, one per line, e.g. "accessed: [color]". The tests
        // match substrings of this text, so its labels and their order matter.
        return "values: " + values + "\naccessed: " + accessedKeys + "\nattributes: " + attributes
                + "\ntarget attributes: " + targetAttributes + "\nevents: " + events;
    }
}
