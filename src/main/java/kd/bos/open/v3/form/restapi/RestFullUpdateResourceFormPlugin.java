/*
 * Sets up a REST API configuration form for a full update, with PUT as the method and full_update
 * as the operation number, and opens the request body tab once data is bound. A business object
 * change recomputes the resource path, and a resource path change syncs any path variables into
 * the request parameters. An "enable" operation is checked with checkBody. The success response
 * template is chosen by operation number, and the entity parameters include hiddenHeaderId; the
 * batch subclasses override these methods.
 */
package kd.bos.open.v3.form.restapi;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.open.v3.core.util.HttpStatusUtil;

/**
 * describe: 全量更新配置element
 */
public class RestFullUpdateResourceFormPlugin extends BaseOpRestApiFormPlugin implements RestApiCommonConst {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Set after super so these values replace any defaults the base form writes.
        getModel().setValue("method", "PUT");
        getModel().setValue("operation_number", "full_update");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Tab tab = this.getView().getControl("tabap");
        // Runs after binding so the request body tab is shown first.
        tab.activeTab("tab_req_body");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // super runs first so the base form's property handling happens before this class's.
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        //实体对象改变，设置更新的资源路径
        if ("bizobject".equals(propertyName)) {
            setResourcePath();
        } else if ("resource_path".equals(propertyName)) {
            //设置资源路径，如果资源路径包含变量，则设置到请求参数中
            setReqPathEntityParam();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("enable".equals(operateKey)) {
            // checkBody is passed the event args of the pending enable.
            checkBody(args);//启用时校验提交数据
        }
    }

    // 成功响应参数
    @Override
    protected Map<String, Object> getSuccessResponseMap() {
        // The key is operation_number, an underscore and OK's value, for example full_update
        // followed by that value; subclasses that change operation_number get their own template.
        Map<String, Object> templateJsonByCode = HttpStatusUtil.getTemplateJsonByCode(getModel().getValue("operation_number") + "_" + HttpStatusCode.OK.getValue());
        return templateJsonByCode;
    }

    //获取实体参数
    @Override
    protected Map<String, Object> getReqBodyEntityParam() {
        Map<String, Object> param = new HashMap<>();
        param.put("returnTreeData", 1);
        param.put("notExpandMultiLangNode", 0);
        param.put("single", 0);
        // hiddenHeaderId is specific to this single-record variant; neither batch subclass
        // includes it.
        param.put("hiddenHeaderId", true);
        return param;
    }
}
