/*
 * Stand-in for the form platform: a query condition "property compare value", with and/or nested
 * conditions. The store turns it into SQL over the entity's tables (kd.bos.host.Store).
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern SIMPLE = Pattern.compile(
            "\\s*([\\w.]+)\\s*(=|<>|!=|>=|<=|>|<|(?i:not\\s+like|like|not\\s+in|in))\\s*\\?\\s*");
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A condition written as "property compare ?" with its one parameter. */
    public static QFilter of(String expression, Object... params) {
        Matcher m = SIMPLE.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported filter expression: " + expression);
        }
        return new QFilter(m.group(1), m.group(2), params == null || params.length == 0 ? null : params[0]);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"AND", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"OR", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The nested conditions in order, each {"AND" or "OR", QFilter}. */
    public List<Object[]> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(' ').append(text(value));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }

    private static String text(Object v) {
        if (v instanceof Object[]) {
            v = Arrays.asList((Object[]) v);
        }
        if (v instanceof Collection) {
            StringBuilder sb = new StringBuilder("(");
            for (Object o : (Collection<?>) v) {
                sb.append(sb.length() > 1 ? "," : "").append(text(o));
            }
            return sb.append(')').toString();
        }
        if (v instanceof String) {
            return "'" + ((String) v).replace("'", "''") + "'";
        }
        return String.valueOf(v);
    }
}
