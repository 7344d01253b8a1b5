/* Stand-in for the form platform's distributed cache: an in-memory map whose entries expire. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public <T> T get(String key) {
        Object[] entry = values.get(key);
        if (entry == null) {
            return null;
        }
        if (entry[1] != null && System.currentTimeMillis() > (Long) entry[1]) {
            values.remove(key);
            return null;
        }
        @SuppressWarnings("unchecked")
        T value = (T) entry[0];
        return value;
    }

    public void put(String key, Object value) {
        values.put(key, new Object[]{value, null});
    }

    public void put(String key, Object value, int timeout, TimeUnit unit) {
        values.put(key, new Object[]{value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }

    public void remove(String key) {
        values.remove(key);
    }

    void clear() {
        values.clear();
    }
}
