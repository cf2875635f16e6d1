/*
 * Stand-in for the Crashlytics crash reporter, which cannot be had here.
 * It keeps the keys the app sets so that nothing is lost; no report is ever sent.
 */
package com.crashlytics.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Crashlytics {
    private static final Map<String, String> keys = new ConcurrentHashMap<String, String>();

    public static void setString(String key, String value) {
        keys.put(key, value == null ? "" : value);
    }
}
