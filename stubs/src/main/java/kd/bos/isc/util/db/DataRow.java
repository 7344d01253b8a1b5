/* Stand-in for the integration platform: one row of a query, by lower-case column name. */
package kd.bos.isc.util.db;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataRow {
    private final Map<String, Object> values = new LinkedHashMap<>();

    void put(String column, Object value) {
        values.put(column.toLowerCase(), value);
    }

    public Object get(String column) {
        return values.get(column.toLowerCase());
    }
}
