/*
 * Parses the constant of a filter condition: a JSON literal (number, 'text' or "text", true,
 * false, null, [list]), a variable #{name} / ${name} read from the context, or else plain text.
 */
package kd.bos.open.v3.core.model.schema.expr;

import java.util.Map;

import kd.bos.open.v3.core.util.JacksonHelper;

public class ExprUtil {
    public static Expression getExpression(String text) {
        final String s = text == null ? "" : text.trim();
        if ((s.startsWith("#{") || s.startsWith("${")) && s.endsWith("}")) {
            final String var = s.substring(2, s.length() - 1).trim();
            return new Expression() {
                @Override
                public Object eval(Map<String, Object> ctx) {
                    return ctx == null ? null : ctx.get(var);
                }
            };
        }
        final Object value = literal(s);
        return new Expression() {
            @Override
            public Object eval(Map<String, Object> ctx) {
                return value;
            }
        };
    }

    private static Object literal(String s) {
        if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
            return s.substring(1, s.length() - 1);
        }
        if (s.startsWith("[") && s.endsWith("]")) {
            return JacksonHelper.readValue(s.replace('\'', '"'), Object.class);
        }
        try {
            Object v = JacksonHelper.readValue(s, Object.class);
            return v instanceof Map ? s : v;
        } catch (RuntimeException e) {
            return s;
        }
    }
}
