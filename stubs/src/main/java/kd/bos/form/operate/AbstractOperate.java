/* Stand-in for the form platform: an operation on an entity's data; new/copy/modify may be told which bill form to open. */
package kd.bos.form.operate;

public class AbstractOperate extends FormOperate {
    private String entityId;
    private String viewBillFormId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The bill form that new/copy/modify opens from a list; null for the list's own bill form. */
    public String getViewBillFormId() {
        return viewBillFormId;
    }

    public void setViewBillFormId(String viewBillFormId) {
        this.viewBillFormId = viewBillFormId;
    }
}
