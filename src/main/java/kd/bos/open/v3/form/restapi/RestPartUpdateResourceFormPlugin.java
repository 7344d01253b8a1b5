/*
 * Configures the form for a REST resource that partially updates a record. New records default to
 * PATCH with the operation number "part_update". Changing the business object or the resource path
 * hands off to base-class helpers that refresh the derived fields. The enable operation checks the
 * request body. The success template and the body-extraction flags are supplied to the base class
 * through overrides.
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
 * restapi部分更新插件
 *
 */
public class RestPartUpdateResourceFormPlugin extends BaseOpRestApiFormPlugin implements RestApiCommonConst {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // These run after the base initialization, so they replace any values it set for the same
        // two fields.
        this.getModel().setValue("method", "PATCH");
        this.getModel().setValue("operation_number", "part_update");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // A business object change rebuilds the resource path, and a resource path change
        // refreshes the path parameters; other fields get only the base handling.
        if ("bizobject".equals(propertyName)) {
            setResourcePath();
        } else if ("resource_path".equals(propertyName)) {
            setReqPathEntityParam();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the enable operation validates the request body; every other operation key passes
        // through unchanged.
        if ("enable".equals(operateKey)) {
            checkBody(args);
        }
    }

    /**
     * 获取成功响应内容
     *
     * @return 成功响应模板
     */
    @Override
    protected Map<String, Object> getSuccessResponseMap() {
        // 动态获取操作
        Map<String, Object> templateJsonByCode = HttpStatusUtil.getTemplateJsonByCode(this.getModel().getValue("operation_number") + "_" + HttpStatusCode.OK.getValue());
        return templateJsonByCode;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置请求缺省显示界面
        Tab tab = getView().getControl("tabap");
        // Runs after the base bind so the request-body tab is the one shown when the form opens.
        tab.activeTab("tab_req_body");
    }

    /**
     * 获取请求体抽取的数据标识
     *
     * @return 请求体参数
     */
    @Override
    protected Map<String, Object> getReqBodyEntityParam() {
        Map<String, Object> param = new HashMap<>();
        // The first three flags are passed as the integers 1 and 0, while the two flags below are
        // booleans.
        param.put("returnTreeData", 1);
        param.put("notExpandMultiLangNode", 0);
        param.put("single", 0);
        param.put("entriesIdIsMustInput", true);//参数返回列表项ID必填选项
        param.put("hiddenHeaderId", true);//隐藏列表主键ID
        return param;
    }
}
