/*
 * Static factories for small unmodifiable lists, sets and maps. Empty and one-element cases return
 * Collections empty or singleton instances. Larger inputs are copied into an ArrayMap or ArraySet,
 * or into a HashMap or HashSet above 32 entries, and then wrapped read-only. The array-taking
 * overloads check their length and dispatch to the fixed-arity overloads.
 */
package com.google.android.gms.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class d {
    public static <T> List<T> listOf(T element) {
        return Collections.singletonList(element);
    }

    /**
     * Later pairs overwrite earlier ones with an equal key, so the result can hold fewer than six
     * entries.
     */
    public static <K, V> Map<K, V> mapOf(K key, V value, K key2, V value2, K key3, V value3, K key4, V value4, K key5, V value5, K key6, V value6) {
        Map<K, V> map = new android.util.ArrayMap(6);
        map.put(key, value);
        map.put(key2, value2);
        map.put(key3, value3);
        map.put(key4, value4);
        map.put(key5, value5);
        map.put(key6, value6);
        return Collections.unmodifiableMap(map);
    }

    public static <K, V> Map<K, V> mapOfKeyValueArrays(K[] keys, V[] values) {
        // Runs before the length switch, so arrays of different lengths fail even when the key
        // array is empty.
        checkSameLength(keys, values);
        switch (keys.length) {
            case 0:
                // Lengths 0 and 1 reuse the shared empty map and a singleton map instead of
                // building an ArrayMap.
                return mapOf();
            case 1:
                return mapOf(keys[0], values[0]);
            default:
                Map map;
                // Up to 32 entries use the compact ArrayMap; larger inputs use a HashMap with load
                // factor 1.0 sized to the key count, so it never resizes while filling.
                if (keys.length <= 32) {
                    map = new android.util.ArrayMap(keys.length);
                } else {
                    map = new HashMap(keys.length, 1.0f);
                }
                for (int i = 0; i < keys.length; i++) {
                    // Duplicate keys keep the last value: keys {a, b, a} with values {1, 2, 3}
                    // give {a=3, b=2}.
                    map.put(keys[i], values[i]);
                }
                return Collections.unmodifiableMap(map);
        }
    }

    public static <T> Set<T> setOf() {
        return Collections.emptySet();
    }

    public static <T> Set<T> setOf(T t1, T t2) {
        // Equal arguments collapse, so setOf(x, x) has size one.
        Set<T> set = new android.util.ArraySet(2);
        set.add(t1);
        set.add(t2);
        return Collections.unmodifiableSet(set);
    }

    public static <T> Set<T> setOf(T t1, T t2, T t3) {
        Set<T> set = new android.util.ArraySet(3);
        set.add(t1);
        set.add(t2);
        set.add(t3);
        return Collections.unmodifiableSet(set);
    }

    public static <T> Set<T> setOf(T t1, T t2, T t3, T t4) {
        Set<T> set = new android.util.ArraySet(4);
        set.add(t1);
        set.add(t2);
        set.add(t3);
        set.add(t4);
        return Collections.unmodifiableSet(set);
    }

    /**
     * Sizes 0 to 4 route to the fixed-size helpers; above that, 32 is the cutoff between ArraySet and
     * HashSet, as for maps.
     */
    public static <T> Set<T> setOf(T... elements) {
        switch (elements.length) {
            case 0:
                return setOf();
            case 1:
                return setOf(elements[0]);
            case 2:
                return setOf(elements[0], elements[1]);
            case 3:
                return setOf(elements[0], elements[1], elements[2]);
            case 4:
                return setOf(elements[0], elements[1], elements[2], elements[3]);
            default:
                // Arrays.asList only views the array; the ArraySet or HashSet constructor copies
                // it, so later writes to elements do not reach the returned set.
                return Collections.unmodifiableSet(elements.length <= 32 ? new android.util.ArraySet(Arrays.asList(elements)) : new HashSet(Arrays.asList(elements)));
        }
    }

    public static <K, V> Map<K, V> mapOf() {
        return Collections.emptyMap();
    }

    public static <K, V> Map<K, V> mapOf(K key, V value) {
        return Collections.singletonMap(key, value);
    }

    public static <T> Set<T> setOf(T value) {
        return Collections.singleton(value);
    }

    private static <K, V> void checkSameLength(K[] keys, V[] values) {
        if (keys.length != values.length) {
            // For example, three keys and two values give the message "Key and values array
            // lengths not equal: 3 != 2".
            throw new IllegalArgumentException(new StringBuilder(66).append("Key and values array lengths not equal: ").append(keys.length).append(" != ").append(values.length).toString());
        }
    }
}
