/* Stand-in for the form platform: one row of a DataSet, read by column name (any case) or index. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.List;

public class Row {
    private final List<String> names;
    private final Object[] values;

    public Row(List<String> names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return values[i];
            }
        }
        throw new IllegalArgumentException("No column " + name + " in " + names);
    }

    public String getString(int index) {
        return text(get(index));
    }

    public String getString(String name) {
        return text(get(name));
    }

    public Long getLong(String name) {
        Object v = get(name);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    private static String text(Object v) {
        return v == null ? null : v.toString();
    }
}
