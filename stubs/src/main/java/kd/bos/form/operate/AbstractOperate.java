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

    public void setViewBillFormId(String viewBillFormId) {
        this.viewBillFormId = viewBillFormId;
    }
}
