/*
 * Configures the form for a batch-create REST API by reusing the single-create form and changing
 * three things. The operation number becomes create_batch, the request body root is marked as an
 * array, and the path gets a "/batch" suffix. Each override calls the parent first and then
 * overwrites what the parent set.
 */
package kd.bos.open.v3.form.restapi;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.model.api.op.Operation;
import kd.bos.open.v3.core.util.HttpStatusUtil;

/**
 * @desc 批量新增 api动态表单插件
 */
public class CreateBatchRestApiFormPlugin extends CreateOneRestApiFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent sets operation_number to create_one. This call must come before the overwrite
        // below, or that single-create value would remain.
        super.afterCreateNewData(e);
        getModel().setValue("operation_number", Operation.create_batch.name());
        // 请求体根结点类型
        getModel().setValue("req_body_root_type", "array");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("bizobject".equals(propertyName)) {
            DynamicObject bizObject = (DynamicObject) getModel().getValue("bizobject");
            if (bizObject != null) {
                // Replaces the "/number" path the parent has just set. A business object numbered
                // sal_order yields "/sal_order/batch".
                getModel().setValue("resource_path", "/" + bizObject.get("number") + "/batch");
            } else {
                // 未选择业务对象时，清空请求路径
                getModel().setValue("resource_path", null);
            }
        }
    }

    /**
     * Does not call the parent, so only the five codes put here appear. The TreeMap returns them
     * in ascending order: 201, 207, 400, 409, 500.
     */
    @Override
    protected Map<Integer, Map<String, Object>> getOtherResponseMap() {
        // 批量新增的响应格式：500、400、207、201、409
        Map<Integer, Map<String, Object>> statusMap = new HashMap<>();
        statusMap.put(500, HttpStatusUtil.getTemplateJsonByCode("500"));
        statusMap.put(400, HttpStatusUtil.getTemplateJsonByCode("400"));
        statusMap.put(207, HttpStatusUtil.getTemplateJsonByCode("207"));
        // The 201 template is looked up by operation number plus code, create_batch_201 here. The
        // other codes use the bare code.
        statusMap.put(HttpStatusCode.CREATED.getValue(),
                HttpStatusUtil.getTemplateJsonByCode(getModel().getValue("operation_number")
                        + "_" + HttpStatusCode.CREATED.getValue()));
        statusMap.put(HttpStatusCode.CONFLICT.getValue(),
                HttpStatusUtil.getTemplateJsonByCode(String.valueOf(HttpStatusCode.CONFLICT.getValue())));
        // TreeMap实现可以保证key有序
        return new TreeMap<>(statusMap);
    }
}
