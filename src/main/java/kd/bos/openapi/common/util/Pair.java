/*
 * An immutable pair of values, equal when both values are equal.
 */
package kd.bos.openapi.common.util;

import java.util.Objects;

/**
 * Either part may be null; equals and hashCode treat null parts as ordinary values, so a Pair can
 * serve as a map or set key.
 */
public class Pair<K, V> {
    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof ignores type arguments, so a Pair<String, Integer> of ("a", 1) equals a
        // Pair<Object, Object> holding the same two values.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(key, other.key) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        // Objects.hash combines both parts, so pairs equal under equals always get the same hash
        // code.
        return Objects.hash(key, value);
    }
}
