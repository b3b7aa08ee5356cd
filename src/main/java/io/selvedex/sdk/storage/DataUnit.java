package io.selvedex.sdk.storage;

/**
 * One value to store under a key. A null value removes the key.
 */
public class DataUnit {
    public final DataRegistryKey key;
    public final Object value;
    public final int priority;
    public final String writer;
    public final boolean persist;

    public DataUnit(DataRegistryKey key, Object value, int priority, String writer, boolean persist) {
        this.key = key;
        this.value = value;
        this.priority = priority;
        this.writer = writer;
        this.persist = persist;
    }
}
