/*
 * Holds one key and one value, either of which may be replaced or null; toString joins them, so
 * key "a" with value 1 prints "a=1".
 */
package com.brasavia.lib_websocket.util;

/**
 * A mutable key and value.
 */
public class KeyValuePair<K, V> {
    private K key;
    private V value;

    public KeyValuePair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
