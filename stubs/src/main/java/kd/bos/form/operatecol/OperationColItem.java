/* Stand-in for the form platform: one link of an operation column in one row (operation key, visible, locked). */
package kd.bos.form.operatecol;

public class OperationColItem {
    private String operationKey;
    private boolean visible = true;
    private boolean locked;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
