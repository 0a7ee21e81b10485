package com.ixtalor.core.util;

/**
 * A column name and the value to write there, as DbManager.update takes them.
 */
public class KeyValue {
    /**
     * Both fields are final, so a pair cannot change once built.
     */
    public final String key;
    public final Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
