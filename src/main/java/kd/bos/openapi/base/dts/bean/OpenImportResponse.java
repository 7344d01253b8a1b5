/*
 * The outcome of importing one resource of a .dts file: which entity and number it was, whether
 * it was only referenced by the main resources, its status, and why it failed or was skipped.
 */
package kd.bos.openapi.base.dts.bean;

import kd.bos.isc.service.dts.bean.ImportStatus;

public class OpenImportResponse {
    private final String entityName;
    private final String entityTitle;
    private final String number;
    private final boolean ref;
    private ImportStatus status;
    private String message;
    private Throwable err;

    public OpenImportResponse(String entityName, String entityTitle, String number, boolean ref) {
        this.entityName = entityName;
        this.entityTitle = entityTitle;
        this.number = number;
        this.ref = ref;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getEntityTitle() {
        return entityTitle;
    }

    public String getNumber() {
        return number;
    }

    public boolean isRef() {
        return ref;
    }

    public ImportStatus getStatus() {
        return status;
    }

    public void setStatus(ImportStatus status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Throwable getErr() {
        return err;
    }

    public void setErr(Throwable err) {
        this.err = err;
    }
}
