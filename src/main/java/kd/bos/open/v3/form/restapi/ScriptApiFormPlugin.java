/*
 * Keeps a user-defined script in sync between the code editor "oper_script_tap" and the model
 * field "udf_script_tag". Binding loads the stored text into the editor and builds the 400 and 500
 * response sections. Before any operation, the editor text is copied back into the model so the
 * operation works on what the user typed.
 */
package kd.bos.open.v3.form.restapi;

import java.util.EventObject;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.open.v3.core.util.HttpStatusUtil;

/**
 * restapi自定义脚本插件
 *
 */
public class ScriptApiFormPlugin extends AbstractFormPlugin implements RestApiCommonConst {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        // This has no operate-key filter, so every operation on the form copies the editor text.
        super.beforeDoOperation(args);
        CodeEdit invokeTap = this.getView().getControl("oper_script_tap");
        String udfScript = D.s(invokeTap.getText());
        this.getModel().setValue("udf_script_tag",udfScript);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CodeEdit invokeTap = this.getView().getControl("oper_script_tap");
        String s = D.s(this.getModel().getValue("udf_script_tag"));
        // A null stored value is shown as empty text rather than passed to the editor.
        invokeTap.setText(s == null ? "" : s);
        // The TreeMap orders entries by status code, so 400 comes before 500 whatever order they
        // are put in.
        Map<Integer, Map<String, Object>> statusMap = new TreeMap<>();
        statusMap.put(500,  HttpStatusUtil.getTemplateJsonByCode("500"));
        statusMap.put(400,  HttpStatusUtil.getTemplateJsonByCode("400"));
        HttpStatusUtil.buildOtherResponse(this.getView(), statusMap);
    }
}
