/*
 * Stores typed values under enum key names in one private preferences file, reached anew through
 * the push manager's context on every call. submit picks the setter from the value's runtime type
 * and each get overload uses the matching getter, so a value must be read back with the overload
 * of the type it was written as.
 */
package io.selvedex.sdk.repository;

import android.content.Context;
import android.content.SharedPreferences;

import io.selvedex.sdk.disabled.PushManager;
import io.selvedex.sdk.storage.DataRegistryKey;
import io.selvedex.sdk.storage.DataUnit;

/**
 * The SDK's persistent key-value store, kept in the SharedPreferences of the SDK's current
 * context.
 */
public class DataRegistry {

    public static final String PREFS_NAME = "selvedex_data_registry";

    public final PushManager pushManager;

    public DataRegistry(PushManager pushManager) {
        this.pushManager = pushManager;
    }

    public SharedPreferences prefs() {
        return pushManager.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void submit(DataUnit unit) {
        SharedPreferences.Editor editor = prefs().edit();
        String name = unit.key.name();
        Object value = unit.value;
        if (value == null) {
            editor.remove(name);
        } else if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        } else if (value instanceof Number) {
            // Every Number is stored as a long, Integer and Double alike: 5 and 5.9 both read back
            // as 5 through get(key, long).
            editor.putLong(name, ((Number) value).longValue());
        } else {
            editor.putString(name, value.toString());
        }
        // apply updates the in-memory preferences at once and writes to disk later, so a get right
        // after submit already sees the value.
        editor.apply();
    }

    public String get(DataRegistryKey key, String defaultValue) {
        return prefs().getString(key.name(), defaultValue);
    }

    public boolean get(DataRegistryKey key, boolean defaultValue) {
        return prefs().getBoolean(key.name(), defaultValue);
    }

    public long get(DataRegistryKey key, long defaultValue) {
        return prefs().getLong(key.name(), defaultValue);
    }
}
