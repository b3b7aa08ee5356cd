/*
 * Reads and writes key/value settings across two SharedPreferences stores: the app's default
 * preferences and a private store named by FPConstants' pn(). getInstance must run before any
 * other call, because it is what assigns both static stores; the singleton object is created once,
 * but the stores are rebound on every call. Getters read the private store when it holds the key
 * and otherwise fall back to the default store, while putValue writes only to the private store
 * and remove clears a key from both.
 */
package com.belnovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * <pre>
 * 설명		: Preference
 * </pre>
 */
public class FPPreferences {

    public static FPPreferences instance;
    public static SharedPreferences defaultPreferences, appPreferences;

    /**
     * Every call rebinds the shared static stores to the given Context, so the change is seen by
     * every caller holding the instance.
     */
    public static FPPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new FPPreferences();
        }
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        appPreferences = context.getSharedPreferences(FPConstants.getInstance().pn(), Context.MODE_PRIVATE);
        return instance;
    }


    public SharedPreferences getDefaultPreferences() {
        return defaultPreferences;
    }


    public final int getInt(String key, int defaultValue) {
        // Lookup order: if the private store holds the key with 5, the result is 5 even when the
        // default store holds 7; only when the private store lacks the key is the default store
        // read, and then defaultValue is returned if neither has it.
        SharedPreferences preferences = appPreferences.contains(key) ? appPreferences : defaultPreferences;
        return preferences.getInt(key, defaultValue);
    }

    public final long getLong(String key, long defaultValue) {
        SharedPreferences preferences = appPreferences.contains(key) ? appPreferences : defaultPreferences;
        return preferences.getLong(key, defaultValue);
    }

    public final String getString(String key, String defaultValue) {
        SharedPreferences preferences = appPreferences.contains(key) ? appPreferences : defaultPreferences;
        return preferences.getString(key, defaultValue);
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences preferences = appPreferences.contains(key) ? appPreferences : defaultPreferences;
        return preferences.getBoolean(key, defaultValue);
    }

    public final String getStringOrEmpty(String key) {
        SharedPreferences preferences = appPreferences.contains(key) ? appPreferences : defaultPreferences;
        return preferences.getString(key, "");
    }

    /**
     * Calls are silently dropped when getInstance has not run, when the key is null or empty, or
     * when the value is null; commit writes synchronously and its result is ignored.
     */
    public final void putValue(String key, Object value) {
        if (appPreferences == null)
            return;
        if (TextUtils.isEmpty(key))
            return;
        if (value == null)
            return;
        if (value instanceof Integer) {
            appPreferences.edit().putInt(key, (int) value).commit();
        } else if (value instanceof Long) {
            appPreferences.edit().putLong(key, (long) value).commit();
        } else if (value instanceof Boolean) {
            appPreferences.edit().putBoolean(key, (boolean) value).commit();
        } else {
            appPreferences.edit().putString(key, (String) value).commit();
        }
    }

    /**
     * Unlike the getters, this checks only the private store, so it can be false for a key that
     * getInt or getString still finds in the default store.
     */
    public final boolean contains(String key) {
        return appPreferences.contains(key);
    }


    public final void remove(String key) {
        // Clearing both stores is needed because the getters fall back to the default store, which
        // would otherwise still answer for the key.
        defaultPreferences.edit().remove(key).commit();
        appPreferences.edit().remove(key).commit();
    }

}
