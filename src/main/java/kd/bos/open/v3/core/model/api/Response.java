/*
 * One response of a REST API: the schema of its body.
 */
package kd.bos.open.v3.core.model.api;

import kd.bos.open.v3.core.model.schema.Schema;

public class Response {
    private final Schema body;

    public Response(Schema body) {
        this.body = body;
    }

    public Schema getBody() {
        return body;
    }
}
