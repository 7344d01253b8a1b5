/*
 * The request of a REST API: path, query and header parameters by name, and the body schema.
 */
package kd.bos.open.v3.core.model.api;

import java.util.Map;

import kd.bos.open.v3.core.model.schema.Schema;

public class Request {
    private final Map<String, Schema> path;
    private final Map<String, Schema> query;
    private final Map<String, Schema> header;
    private final Schema body;

    public Request(Map<String, Schema> path, Map<String, Schema> query, Map<String, Schema> header, Schema body) {
        this.path = path;
        this.query = query;
        this.header = header;
        this.body = body;
    }

    public Map<String, Schema> getPath() {
        return path;
    }

    public Map<String, Schema> getQuery() {
        return query;
    }

    public Map<String, Schema> getHeader() {
        return header;
    }

    /** The body; null when the API takes none. */
    public Schema getBody() {
        return body;
    }
}
