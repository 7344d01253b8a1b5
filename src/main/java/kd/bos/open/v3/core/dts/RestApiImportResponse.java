/*
 * The outcome of importing one REST API resource line.
 */
package kd.bos.open.v3.core.dts;

import kd.bos.openapi.base.dts.bean.OpenImportResponse;

public class RestApiImportResponse extends OpenImportResponse {
    RestApiImportResponse(OpenImportResponse r) {
        super(r.getEntityName(), r.getEntityTitle(), r.getNumber(), r.isRef());
        setStatus(r.getStatus());
        setMessage(r.getMessage());
        setErr(r.getErr());
    }
}
