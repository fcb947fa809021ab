/*
 * A two-value holder built on AbstractMap.SimpleEntry, so equality, hash code and setValue follow
 * the Map.Entry rules; getFirst and getSecond read the key and the value.
 */
package com.galvitor.utils;

import java.util.AbstractMap;

public class Pair<K, V> extends AbstractMap.SimpleEntry<K, V>
{
    private static final long serialVersionUID = 2806400744677649875L;

    public Pair(K key, V value) {
        super(key, value);
    }

    public K getFirst() {
        return getKey();
    }

    public V getSecond() {
        return getValue();
    }
}
