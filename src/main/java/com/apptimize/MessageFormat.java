/*
 * String helpers that build store keys and quote names.
 */
package com.apptimize;

public class MessageFormat {
    /** The store key: the prefix, then the scope and a dot when there is one, then the name. */
    public static String formatKey(String prefix, String scope, String name) {
        // For example, prefix "v:", scope "home" and name "color" give "v:home.color", and a null
        // scope gives "v:color".
        return prefix + (scope != null ? scope + "." : "") + name;
    }

    public static String formatName(String name) {
        // Wraps the name in double quotes, so color becomes "color" and null becomes "null" inside
        // quotes.
        return "\"" + name + "\"";
    }
}
