/*
 * Carries a key and a value to DataRegistry.submit, which chooses the preferences setter from the
 * value's runtime type.
 */
package io.selvedex.sdk.storage;

/**
 * One value to store under a key. A null value removes the key. The priority, writer tag and
 * persist flag the callers give are not used.
 */
public class DataUnit {
    public final DataRegistryKey key;
    public final Object value;

    public DataUnit(DataRegistryKey key, Object value, int priority, String writer, boolean persist) {
        this.key = key;
        this.value = value;
    }
}
