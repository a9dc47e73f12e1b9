package com.estimote.coresdk.common.internal.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map from each key to the values put under it, in the order they were put. Not thread-safe.
 */
public class LinkedMultimap<K, V> {

    private final Map<K, List<V>> map = new LinkedHashMap<>();

    public void put(K key, V value) {
        // Duplicates are kept: putting the same value twice under a key makes it appear twice.
        List<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<>();
            map.put(key, values);
        }
        values.add(value);
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    /** The values put under {@code key}, oldest first; empty when there are none. */
    public Collection<V> getAll(K key) {
        List<V> values = map.get(key);
        // The list is a read-only view, not a copy. Later puts under the key show up in it, so a
        // caller that may put while iterating should copy it first.
        return values == null ? Collections.<V>emptyList() : Collections.unmodifiableList(values);
    }

    /** Removes every value put under {@code key}. */
    public void remove(K key) {
        map.remove(key);
    }
}
