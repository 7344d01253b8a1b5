/* Stand-in for the form platform: rows of a query, read once front to back (also by for-each). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<String> names;
    private final List<Object[]> rows;
    private int next;

    public DataSet(List<String> names, List<Object[]> rows) {
        this.names = names;
        this.rows = rows;
    }

    /** The rows of a query's flat objects, columns named as the properties. */
    public static DataSet of(DynamicObjectCollection objects) {
        List<String> names = new ArrayList<>();
        objects.getDynamicObjectType().getProperties().forEach(p -> names.add(p.getName()));
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject o : objects) {
            Object[] values = new Object[names.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = o.get(i);
            }
            rows.add(values);
        }
        return new DataSet(names, rows);
    }

    /** The rows of plain maps (column label -> value), columns in the first row's order. */
    public static DataSet ofMaps(List<Map<String, Object>> maps) {
        List<String> names = maps.isEmpty() ? new ArrayList<>() : new ArrayList<>(maps.get(0).keySet());
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            rows.add(m.values().toArray());
        }
        return new DataSet(names, rows);
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(names, rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** The rows left, without repeats. */
    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (int i = next; i < rows.size(); i++) {
            seen.add(Arrays.asList(rows.get(i)));
        }
        List<Object[]> left = new ArrayList<>();
        for (List<Object> r : seen) {
            left.add(r.toArray());
        }
        return new DataSet(names, left);
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
