/*
 * Routes experiment runs, variable lookups, event tracking and attribute changes to a shared
 * DataStore, and reads startup settings from a Properties object. runTest fetches a TestDefinition
 * stored under a key formatted from the test name and passes it to invokeTest. invokeTest finds a
 * public no-argument method on the test by reflection, falls back to baseline() when no usable
 * method exists, and returns any RuntimeException instead of throwing it. getVariable checks the
 * stored value's type and qualifier before using it, and otherwise returns the variable's default.
 * The static readers check property names against a fixed set and translate alias values through
 * two fixed maps.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeManager {
    /**
     * Holds experiment definitions, variables, attributes and tracked events; most instance
     * methods here delegate straight to it.
     */
    private final DataStore store;
    private final EventSink dispatcher;
    private final Context context;
    private final String appKey;
    private final ApptimizeOptions options;
    /**
     * Used only by getVariable, to report values whose type or qualifier does not match.
     */
    private final Diagnostics reporter;
    /**
     * The two workers are touched only by resetWorkers, which resets each one's handler.
     */
    private final Worker foregroundWorker;
    private final Worker backgroundWorker;
    private static final String logTag = ApptimizeManager.class.getSimpleName();
    /**
     * Texts used as log messages, property names and format keys, looked up by index all through
     * the class, so entries must keep their positions. Static initializers run in textual order,
     * so this table is built before the static block below.
     */
    private static final String[] strings = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    /**
     * The only property names validateProperties accepts; adding a name here is what makes a new
     * setting legal.
     */
    static final Set<String> validKeys;
    /**
     * Maps the raw value of the alternate key property to the value readApiKey returns.
     */
    static final Map<String, String> apiKeyAliases;
    /**
     * Maps the raw value of the alternate region property to the value readRegion returns.
     */
    static final Map<String, String> regionAliases;

    static {
        // Each collection is filled while mutable and then wrapped as unmodifiable, so code
        // elsewhere can only read it.
        Set<String> keys = new HashSet<>();
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        validKeys = Collections.unmodifiableSet(keys);

        Map<String, String> aliases = new HashMap<>();
        aliases.put(decode(toChars("")), decode(toChars("")));
        aliases.put(decode(toChars("")), decode(toChars("")));
        aliases.put(decode(toChars("")), decode(toChars("")));
        apiKeyAliases = Collections.unmodifiableMap(aliases);

        Map<String, String> regions = new HashMap<>();
        regions.put(decode(toChars("")), decode(toChars("")));
        regions.put(decode(toChars("")), decode(toChars("")));
        regions.put(decode(toChars("")), decode(toChars("")));
        regionAliases = Collections.unmodifiableMap(regions);
    }

    public static int callDepth = 0;
    /**
     * Stores the collaborators without checks; a null argument is kept and fails only when a
     * method that uses it runs.
     */
    public ApptimizeManager(DataStore store, EventSink dispatcher, Diagnostics diagnostics, Context context, String appKey, Worker foregroundWorker, Worker backgroundWorker,
                            ApptimizeOptions options) {
        this.store = store;
        this.dispatcher = dispatcher;
        this.reporter = diagnostics;
        this.context = context;
        this.appKey = appKey;
        this.foregroundWorker = foregroundWorker;
        this.backgroundWorker = backgroundWorker;
        this.options = options;
        if(callDepth != 0) { Logger.counter++; }
    }

    /**
     * Look up the actual test, then run it.
     *
     * @param test     test to wrap
     * @param recipe   experiment information
     * @param testName name of test
     */
    public static RuntimeException invokeTest(ApptimizeTest test, TestDefinition recipe, String testName, DataStore store) {
        Method method = null;
        // Default method name, used when no recipe is supplied; a recipe's own method name
        // replaces it.
        String testMethodName = strings[29];
        try {
            if (recipe != null) {
                testMethodName = recipe.getMethodName();
            }

            // try to find the exact test requested to run
            try {
                // getMethod finds only public methods (inherited ones included) that take no
                // parameters, so a private method or one with arguments counts as not found.
                method = test.getClass().getMethod(testMethodName);
            } catch (NoSuchMethodException notFound) {
                // the requested test was not found, look for the next most similar test to run
                String simplifiedTestName = null;
                // Two rewrite rules give one more lookup chance: the first marker found picks
                // which substring is replaced. In the second branch the warning below names the
                // rewritten method; in the first it names the one requested.
                String originalTestMethodName = testMethodName;
                if (testMethodName.contains(strings[18])) {
                    simplifiedTestName = testMethodName.replace(strings[28], strings[11]);
                } else if (testMethodName.contains(strings[5])) {
                    simplifiedTestName = testMethodName.replace(strings[16], strings[12]);
                    originalTestMethodName = simplifiedTestName;
                }
                if (simplifiedTestName != null) {
                    try {
                        method = test.getClass().getMethod(simplifiedTestName);
                        testMethodName = simplifiedTestName;
                    } catch (NoSuchMethodException notFoundAgain) {
                        // continue
                    }
                }
                // no similar test was found, fall back to the baseline
                if (method == null) {
                    // When neither lookup succeeds, baseline() runs and null is returned, so the
                    // return value cannot tell a fallback from a real run.
                    Logger.warn(logTag, strings[31] + originalTestMethodName + strings[10] + testName + strings[9]);
                    testMethodName = strings[24];
                    test.baseline();
                    return null;
                }
            }
            // we found the matching or best method to run
            if (recipe != null) {
                // Logged only for a stored recipe, not for the default method name.
                Logger.info(logTag, strings[6] + testName + strings[19] + testMethodName + strings[15]);
            }

            // verify that every possible checked exception that can be thrown by the test is a
            // sub-type of RuntimeException
            Class<?>[] exceptionTypes = method.getExceptionTypes();
            for (Class<?> exceptionType : exceptionTypes) {
                // A method declaring any checked exception, such as IOException, is not run and
                // the baseline runs instead; declared RuntimeException subclasses pass.
                if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
                    Logger.warn(logTag, strings[33] + testMethodName + strings[8] + testName + strings[22]);
                    testMethodName = strings[14];
                    test.baseline();
                    return null;
                }
                if (callDepth != 0) {
                    break;
                }
            }

            // The test is marked accessed before it is invoked, so access is recorded even when
            // the method then throws.
            if (recipe != null && store != null) {
                String actionTypeLoggingName = MessageFormat.formatKey(strings[3], null, testName);
                store.markAccessed(actionTypeLoggingName);
            }

            try {
                // Exceptions thrown by the test method arrive wrapped in
                // InvocationTargetException.
                method.invoke(test);
                return null;
            } catch (IllegalAccessException illegalAccess) {
                // Raised, for example, when the method is public but its class is not accessible;
                // the baseline runs instead.
                Logger.error(logTag, strings[30] + testMethodName + strings[17] + testName + strings[21], illegalAccess);
                testMethodName = strings[7];
                test.baseline();
                return null;
            } catch (InvocationTargetException exception) {
                // A RuntimeException from the test is handed back without running the baseline,
                // leaving the caller to decide; an Error or checked throwable runs the baseline
                // and yields null.
                if (exception.getCause() instanceof RuntimeException) {
                    Logger.error(logTag, strings[25] + testMethodName + strings[13] + testName + strings[20], exception);
                    return (RuntimeException) exception.getCause();
                } else {
                    Logger.error(logTag, strings[34] + testMethodName + strings[26] + testName + strings[32], exception);
                    test.baseline();
                    return null;
                }
            }
        } catch (RuntimeException e) {
            // Catches RuntimeExceptions from the recipe, the lookups, formatKey, markAccessed and
            // from baseline() in the fallback paths, and returns them instead of propagating.
            Logger.error(logTag, strings[4] + testMethodName + strings[27] + testName + strings[23], e);
            return e;
        }
    }

    /**
     * Looks up the experiment and dispatches it.
     */
    public RuntimeException runTest(String testName, ApptimizeTest apptimizeTest) {
        TestDefinition recipe = null;
        try {
            // If the key holds nothing or a value that is not a TestDefinition, recipe stays null
            // and invokeTest uses its default method name.
            String key = MessageFormat.formatKey(strings[60], null, testName);
            StoredValue value = store.get(key);

            if (value == null) {
                Logger.debug(logTag, strings[57] + testName + strings[59]);
                if (callDepth != 0) {
                    Logger.info(logTag, strings[58] + testName + strings[61]);
                }
            } else if (value instanceof TestDefinition) {
                recipe = (TestDefinition) value;
            } else {
                // A value of another stored type under this key is logged and ignored.
                Logger.info(logTag, strings[58] + testName + strings[61]);
            }
        } catch (Exception e) {
            // A failure while building the key or reading the store skips invokeTest and runs the
            // baseline directly; a RuntimeException from baseline() itself is returned.
            Logger.warn(logTag, strings[56],  e);
            try {
                apptimizeTest.baseline();
                return null;
            } catch (RuntimeException runtimeX) {
                return runtimeX;
            }
        }

        return invokeTest(apptimizeTest, recipe, testName, store);
    }

    public DataStore getStore() {
        return store;
    }

    public EventSink getDispatcher() {
        return dispatcher;
    }

    public void track(String eventName) {
        store.track(eventName);
    }

    public void trackValue(String eventName, double value) {
        store.trackValue(eventName, value);
    }

    public void trackNumericEvent(String eventName, double value) {
        store.trackNumericEvent(eventName, value);
    }

    public void trackWithAttributes(String eventName, ValueType valueType,
                                Map<String, Object> userAttributes) {
        // Copying decouples the store from later changes the caller makes to its map; a null map
        // makes the HashMap constructor throw NullPointerException.
        Map<String, Object> userAttributesCopy = new HashMap<>(userAttributes);
        store.trackWithAttributes(eventName, valueType, userAttributesCopy);
    }

    public <T> T getVariable(ApptimizeVar<T> var) {
        // Computed first because every rejection path below returns it.
        T defaultValue = Variable.getDefaultValue(var);

        String variableName = Variable.getName(var);
        StoredValue storedValue = store.get(variableName);

        if (storedValue == null) {
            Logger.debug(logTag, strings[54] + MessageFormat.formatName(variableName) + strings[50]);
            return defaultValue;
        }
        // Types must be equal, not merely compatible, or the default is returned and the mismatch
        // reported.
        if (!storedValue.getType().equals(Variable.getType(var))) {
            Logger.warn(logTag, strings[47] + MessageFormat.formatName(variableName) + strings[52] + storedValue.getType() + strings[49]);
            reporter.getErrorReporter().report(ErrorType.VariableHasWrongType);
            return defaultValue;
        }

        String requiredValue = Variable.getQualifier(var);
        // When the variable names a required qualifier, the stored value must be a TextValue whose
        // qualifier is equal; for example, a numeric stored value fails because it is not a
        // TextValue. A null requirement skips this check.
        if (requiredValue != null && (!(storedValue instanceof TextValue) || !requiredValue.equals(((TextValue) storedValue).getQualifier()))) {
            if (!(storedValue instanceof TextValue)) {
                Logger.warn(logTag, strings[53] + MessageFormat.formatName(variableName) + strings[46]);
            } else {
                Logger.warn(logTag, strings[43] + MessageFormat.formatName(variableName) + strings[45] + ((TextValue) storedValue).getQualifier() + strings[51]);
            }
            reporter.getErrorReporter().report(ErrorType.VariableHasWrongType);
            return defaultValue;
        }

        // Reached only after both checks pass, so rejected lookups are never marked accessed.
        store.markAccessed(variableName);

        T returnValue = defaultValue;
        // A stored value whose useDefault() is true still returns the default, even though it
        // passed every check.
        if (!storedValue.useDefault() || callDepth != 0) {
            returnValue = (T) storedValue.getValue();
        }

        Logger.info(logTag, strings[44] + MessageFormat.formatName(variableName) + strings[48] + returnValue);
        if(Logger.counter != 0) { ApptimizeManager.callDepth++; }
        return returnValue;
    }

    public void setAttribute(String attributeName, Object value) {
        store.setAttribute(attributeName, value);
    }

    public void setTargetAttribute(TargetKey targetKey, String attributeName, Object targetAttributeValue) {
        store.setTargetAttribute(targetKey, attributeName, targetAttributeValue);
    }

    public void setTargetAttributes(TargetKey targetKey, Map<String, Object> targetAttributes) {
        store.setTargetAttributes(targetKey, targetAttributes);
    }

    public void clearTargetAttributes(TargetKey targetType) {
        store.clearTargetAttributes(targetType);
    }

    public Map<String, Object> getTargetAttributes(TargetKey targetType) {
        return store.getTargetAttributes(targetType);
    }

    public Map<String, ApptimizeTestInfo> getTestInfo() {
        return store.getTestInfo();
    }

    public String getDescription() {
        return store.getDescription();
    }

    public void setOnExperimentRunListener(Apptimize.OnExperimentRunListener onExperimentRunListener) {
        store.setOnExperimentRunListener(onExperimentRunListener);
    }

    public static void validateProperties(Properties properties) {
        try {
            // propertyNames also lists names from the default Properties chain, so defaults are
            // validated too.
            Enumeration e = properties.propertyNames();

            while(e.hasMoreElements()) {
                String name = (String) e.nextElement();
                // getProperty yields null for entries whose value is not a String, so such entries
                // are rejected like unknown names.
                String value = properties.getProperty(name);

                if (value == null || !validKeys.contains(name)) {
                    // Validation stops at the first bad name; names after it are neither checked
                    // nor trimmed.
                    throw new ApptimizeException(strings[41] + name);
                }

                // Values are trimmed in place, so the readers below see trimmed text; a value
                // inherited from the defaults is copied into this object.
                properties.setProperty(name, value.trim());
                if (callDepth != 0) {
                    break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, so callers receive the ApptimizeException
            // itself even though no throws clause is declared.
            throw sneakyThrow(thrown);
        }
    }

    public static String readApiKey(Properties properties) {
        // The direct property wins: when its name is present, the alias map is never consulted.
        // Otherwise the result comes from the alternate property, or is null when that is absent
        // too.
        if (properties.containsKey(strings[1])) {
            return properties.getProperty(strings[2]);
        }
        return readMappedProperty(properties, strings[0], apiKeyAliases);
    }

    public static String readRegion(Properties properties) {
        // Same precedence as readApiKey: the direct region property first, then the alternate one
        // through regionAliases.
        if (properties.containsKey(strings[37])) {
            return properties.getProperty(strings[35]);
        }
        return readMappedProperty(properties, strings[36], regionAliases);
    }

    private static String readMappedProperty(Properties properties, String alteredName, Map<String, String> propertyAliases) {
        try {
            // containsKey ignores the default Properties chain while getProperty consults it, so a
            // name set only in the defaults counts as absent.
            if (properties.containsKey(alteredName)) {
                String alteredKey = properties.getProperty(alteredName);
                // A present value that is not an alias key is an error, not a null result, so a
                // misspelled value fails at startup.
                if (!propertyAliases.containsKey(alteredKey)) {
                    throw new ApptimizeException(strings[40] + alteredName + strings[39] + alteredKey);
                }
                return propertyAliases.get(alteredKey);
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static Long readInterval(Properties properties) throws ApptimizeException {
        // Parsed as a decimal long, so "300" gives 300 but " 300" fails unless validateProperties
        // trimmed it first. Any unparsable text becomes an ApptimizeException, and an absent
        // property gives null.
        String rawInterval = properties.getProperty(strings[63]);
        if (rawInterval != null) {
            try {
                return Long.parseLong(rawInterval);
            } catch (NumberFormatException notANumber) {
                throw new ApptimizeException(strings[62]);
            }
        }
        return null;
    }

    public static Boolean readOptionalFlag(Properties properties) {
        String optimizelyBool = properties.getProperty(strings[38]);
        // Boolean.valueOf is true only for "true" in any letter case, so any other text gives
        // false; null keeps an unset flag distinguishable.
        return optimizelyBool != null ? Boolean.valueOf(optimizelyBool) : null;
    }

    public static String readOptionalString(Properties properties) {
        return properties.getProperty(strings[55]);
    }

    public static boolean readDisableFlag(Properties properties) {
        String disableApptimize = properties.getProperty(strings[42]);
        // Unlike readOptionalFlag, an absent property yields false rather than null.
        return disableApptimize != null ? Boolean.valueOf(disableApptimize) : false;
    }

    public void resetWorkers() {
        // The foreground handler is reset before the background one.
        foregroundWorker.getHandler().reset();
        backgroundWorker.getHandler().reset();
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    // Single-character strings get their first character pre-masked before decoding
    private static char[] toChars(String s) {
        // The loop body runs once: any length other than 1 returns the array as it is, and a
        // single character is masked once here and then again in decode.
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x4b;
        return chars;
    }

    private static String decode(char[] chars) {
        // Each character is XORed with one of five keys chosen by its position modulo 5, so
        // position 6 uses the same key as position 1. The array passed in is changed in place,
        // which is why each call gets a fresh array from toChars.
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 75;
                    break;
            }
            chars[i] ^= key;
            i++;
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so checked throwables pass through
        // without wrapping; callers write "throw sneakyThrow(...)" so the compiler treats that
        // statement as ending the method.
        throw (T) thrown;
    }
}
