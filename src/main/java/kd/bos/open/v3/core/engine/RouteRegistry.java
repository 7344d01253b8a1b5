/*
 * The route tree of the stored, enabled REST APIs: one node a path segment of /kapi/v3/<path>
 * (path variables as {*}), each node holding the APIs that answer there by HTTP method.
 */
package kd.bos.open.v3.core.engine;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RouteRegistry {
    /** A fresh tree of the APIs stored now. */
    public static Node getRootNode() {
        Node root = new Node("/");
        DynamicObjectCollection apis = QueryServiceHelper.query("open_rest_api", "number,route_unique_key",
                new QFilter[]{new QFilter("enable", "=", true)});
        for (DynamicObject api : apis) {
            String key = api.getString("route_unique_key");
            if (key == null || !key.contains(" ")) {
                continue;
            }
            String[] parts = key.trim().split("\\s+", 2);
            Node node = root;
            for (String segment : RestApiUtil.generatePattern(parts[1]).split("/")) {
                if (!segment.isEmpty()) {
                    node = node.child(segment);
                }
            }
            node.apis.put(parts[0], api.getString("number"));
        }
        return root;
    }

    /** One path segment. */
    public static class Node {
        private final String segment;
        private final Map<String, Node> children = new TreeMap<>();
        private final Map<String, String> apis = new TreeMap<>();

        Node(String segment) {
            this.segment = segment;
        }

        Node child(String segment) {
            Node n = children.get(segment);
            if (n == null) {
                n = new Node(segment);
                children.put(segment, n);
            }
            return n;
        }

        /** The subtree as indented lines: "segment  [METHOD number, ...]". */
        public String toTreeString(String indent) {
            StringBuilder sb = new StringBuilder(indent).append(segment);
            if (!apis.isEmpty()) {
                sb.append("  ").append(apis.toString().replace("=", " "));
            }
            sb.append('\n');
            for (Node c : children.values()) {
                sb.append(c.toTreeString(indent + "    "));
            }
            return sb.toString();
        }
    }
}
