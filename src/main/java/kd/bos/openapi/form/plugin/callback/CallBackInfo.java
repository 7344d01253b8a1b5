/*
 * The callback addresses of one callback record (an API for one app and agent user): the common
 * URL (token as a query parameter), the path-variable URL (token as a path segment), and whether
 * it can be used now ("1") or not ("0").
 */
package kd.bos.openapi.form.plugin.callback;

public class CallBackInfo {
    private final Long fid;
    private final String commUrl;
    private final String pathVarUrl;
    private final String status;

    public CallBackInfo(Long fid, String commUrl, String pathVarUrl, String status) {
        this.fid = fid;
        this.commUrl = commUrl;
        this.pathVarUrl = pathVarUrl;
        this.status = status;
    }

    /** Id of the openapi_callback record. */
    public Long getFid() {
        return fid;
    }

    public String getCommUrl() {
        return commUrl;
    }

    public String getPathVarUrl() {
        return pathVarUrl;
    }

    public String getStatus() {
        return status;
    }
}
