/* Stand-in for the form platform: reads chosen columns of a table's rows by key, from the store. */
package kd.bos.baserecordset.exportandimport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.host.Store;

public final class BaseDataSetDao {
    private BaseDataSetDao() {
    }

    /** One map a row (field name as given -> value as text) whose keyField is one of ids. */
    public static List<Object> getItemsByIds(DBRoute route, String table, List<String> fields, List<String> ids, String keyField) {
        List<Object> items = new ArrayList<>();
        if (fields.isEmpty() || ids.isEmpty()) {
            return items;
        }
        String marks = String.join(",", java.util.Collections.nCopies(ids.size(), "?"));
        for (Map<String, Object> row : Store.rows("SELECT " + String.join(", ", fields) + " FROM " + table
                + " WHERE " + keyField + " IN (" + marks + ")", ids.toArray())) {
            Map<String, Object> item = new LinkedHashMap<>();
            for (String f : fields) {
                Object v = row.get(f.toLowerCase(Locale.ROOT));
                item.put(f, v == null ? null : String.valueOf(v)); // the platform gives every value as text
            }
            items.add(item);
        }
        return items;
    }
}
