/*
 * Configures the form for a REST API that deletes one record by id through DELETE. Choosing a
 * business object sets the path "/<number>/{id}", and a path change refreshes the path entity
 * parameters. No request-body entity fields are shown, and success uses the delete_one_200
 * template.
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
 * @desc 删除单个实体 api动态表单插件
 */
public class DeleteRestApiFormPlugin extends BaseOpRestApiFormPlugin {


    /**
     * 新建数据后监控回调
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both values are set after the parent's new-data handling, so they override anything the
        // parent set for these fields.
        getModel().setValue("operation_number", Operation.delete_one.name());
        getModel().setValue("method", HttpMethod.DELETE);
    }


    @Override
    protected Map<String, Object> getSuccessResponseMap() {
        // The key joins the operation number and 200, giving delete_one_200.
        Map<String, Object> templateJsonByCode =
                HttpStatusUtil.getTemplateJsonByCode(
                        getModel().getValue("operation_number") + "_" +
                                HttpStatusCode.OK.getValue());
        return templateJsonByCode;
    }

    @Override
    protected Map<String, Object> getReqBodyEntityParam() {
        // 不用展示请求字段信息
        return null;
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
                // For sal_order the path becomes "/sal_order/{id}".
                getModel().setValue("resource_path", "/" + bizObject.get("number") + "/{id}");
            } else {
                // 未选择业务对象时，清空请求路径
                getModel().setValue("resource_path", null);
            }
        } else if ("resource_path".equals(propertyName)) {
            // 实体参数填写自动化
            setReqPathEntityParam();
        }
    }
}
