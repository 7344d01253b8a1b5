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
    private static final Pattern TOKEN = Pattern.compile("\\s*(<>|!=|>=|<=|[=<>(),?]|[\\w.]+)");
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * Conditions written as "property compare ?" ("in (?, ?)", "is [not] null"), joined by and / or, in
     * brackets; the parameters are taken in order.
     */
    public static QFilter of(String expression, Object... params) {
        Parser p = new Parser(expression, params == null ? new Object[0] : params);
        QFilter f = p.group();
        if (p.at < p.tokens.size()) {
            throw p.bad();
        }
        return f;
    }

    private static final class Parser {
        private final String text;
        private final Object[] params;
        private final List<String> tokens = new ArrayList<>();
        private int at;
        private int param;

        Parser(String text, Object[] params) {
            this.text = text;
            this.params = params;
            Matcher m = TOKEN.matcher(text);
            int end = 0;
            for (; m.find(end) && m.start() == end; end = m.end()) {
                tokens.add(m.group(1));
            }
            if (!text.substring(end).trim().isEmpty()) {
                throw bad();
            }
        }

        IllegalArgumentException bad() {
            return new IllegalArgumentException("Unsupported filter expression: " + text);
        }

        String next() {
            if (at >= tokens.size()) {
                throw bad();
            }
            return tokens.get(at++);
        }

        boolean take(String token) {
            boolean is = at < tokens.size() && tokens.get(at).equalsIgnoreCase(token);
            at += is ? 1 : 0;
            return is;
        }

        /** Items joined by and / or up to a closing bracket; a bracketed head keeps its own bracket. */
        QFilter group() {
            QFilter head = null;
            String link = null;
            boolean bracketed = false;
            do {
                boolean bracket = take("(");
                QFilter item = bracket ? group() : leaf();
                if (bracket && !take(")")) {
                    throw bad();
                }
                if (head != null && bracketed) {
                    head = new QFilter("1", "=", 1).and(head);
                }
                bracketed = head == null && bracket && !item.nests.isEmpty();
                head = head == null ? item : "OR".equals(link) ? head.or(item) : head.and(item);
                link = take("or") ? "OR" : take("and") ? "AND" : null;
            } while (link != null);
            return head;
        }

        QFilter leaf() {
            String property = next();
            String cp = next().toLowerCase();
            if (!property.matches("[\\w.]+") || "(),?".contains(cp)) {
                throw bad();
            }
            if ("is".equals(cp) || "not".equals(cp)) {
                cp += take("not") ? " not" : "";
                cp += " " + next().toLowerCase();
                if (cp.startsWith("is")) {
                    if (!cp.endsWith(" null")) {
                        throw bad();
                    }
                    return new QFilter(property, cp, null);
                }
            }
            if (cp.endsWith("in") && take("(")) {
                List<Object> values = new ArrayList<>();
                do {
                    values.add(value());
                } while (take(","));
                if (!take(")")) {
                    throw bad();
                }
                return new QFilter(property, cp, values);
            }
            return new QFilter(property, cp, value());
        }

        Object value() {
            if (!take("?")) {
                throw bad();
            }
            return param < params.length ? params[param++] : null;
        }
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
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(cp.endsWith("null") ? "" : ' ' + text(value));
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
