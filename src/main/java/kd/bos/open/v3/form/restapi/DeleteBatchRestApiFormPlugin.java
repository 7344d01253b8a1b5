/*
 * Configures the form for a REST API that deletes many records in one POST call. It sets operation
 * delete_batch, builds the path "/<number>/delete/batch" from the chosen business object, shows no
 * request-body entity fields, and uses the delete_batch_200 template as the success response. A
 * change to resource_path refreshes the body parameters through the inherited setReqBodyParam.
 */
package kd.bos.open.v3.form.restapi;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.model.api.op.Operation;
import kd.bos.open.v3.core.util.HttpStatusUtil;

/**
 * @desc 批量删除 api动态表单插件
 */
public class DeleteBatchRestApiFormPlugin extends BaseOpRestApiFormPlugin {


    /**
     * 新建数据后监控回调
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("operation_number", Operation.delete_batch.name());
        getModel().setValue("method", HttpMethod.POST);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    protected Map<String, Object> getReqBodyEntityParam() {
        // 不用展示请求字段信息
        return null;
    }

    @Override
    protected Map<String, Object> getSuccessResponseMap() {
        // The key joins the operation number and 200, giving delete_batch_200.
        Map<String, Object> templateJsonByCode =
                HttpStatusUtil.getTemplateJsonByCode(getModel().getValue("operation_number") +
                        "_" + HttpStatusCode.OK.getValue());
        return templateJsonByCode;
    }

    /**
     * 单据字段值变化监控
     *
     * @param e 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("bizobject".equals(propertyName)) {
            DynamicObject bizObject = (DynamicObject) getModel().getValue("bizobject");
            if (bizObject != null) {
                // For sal_order the path becomes "/sal_order/delete/batch".
                getModel().setValue("resource_path", "/" + bizObject.get("number") +
                        "/delete/batch");
            } else {
                // 未选择业务对象时，清空请求路径
                getModel().setValue("resource_path", null);
            }
        } else if ("resource_path".equals(propertyName)) {
            setReqBodyParam();
        }
    }


}
