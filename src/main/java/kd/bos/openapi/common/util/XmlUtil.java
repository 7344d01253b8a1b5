/*
 * Writes a JSON-like structure (maps, lists, plain values) as indented XML: a map entry becomes an
 * element named by its key, a list repeats its element once per item, text is escaped.
 */
package kd.bos.openapi.common.util;

import java.util.Collection;
import java.util.Map;

public class XmlUtil {
    private static final String ROOT = "root";
    private static final String ITEM = "item";

    private XmlUtil() {
    }

    /** The value as an XML document under a root element. */
    public static String objectToXml(Object value) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        appendElement(xml, ROOT, value, 0);
        return xml.toString();
    }

    /** Appends the children that value makes (map entries or list items) at the given depth. */
    public static void appendContent(StringBuilder xml, Object value, int depth) {
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                appendElement(xml, String.valueOf(entry.getKey()), entry.getValue(), depth);
            }
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                appendElement(xml, ITEM, item, depth);
            }
        }
    }

    private static void appendElement(StringBuilder xml, String name, Object value, int depth) {
        if (value instanceof Collection && depth > 0) {
            // a list field repeats its element per item
            for (Object item : (Collection<?>) value) {
                appendElement(xml, name, item, depth);
            }
            return;
        }
        indent(xml, depth).append('<').append(name).append('>');
        if (value instanceof Map || value instanceof Collection) {
            xml.append('\n');
            appendContent(xml, value, depth + 1);
            indent(xml, depth);
        } else if (value != null) {
            xml.append(escape(value.toString()));
        }
        xml.append("</").append(name).append(">\n");
    }

    private static StringBuilder indent(StringBuilder xml, int depth) {
        for (int i = 0; i < depth; i++) {
            xml.append("  ");
        }
        return xml;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
