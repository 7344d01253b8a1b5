/* Stand-in for the form platform: an operation of a form (key, type, view, rows selected in a list); the view sets it up and runs it. */
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate {
    private String operateKey;
    private String type;
    private IFormView view;
    private ListSelectedRowCollection listSelectedData;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }
}
