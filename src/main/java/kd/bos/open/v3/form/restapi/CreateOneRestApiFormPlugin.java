/*
 * Configures the form for a REST API that creates a single record. It sets operation number
 * create_one, derives the path "/<object number>" from the selected business object, supplies
 * fixed request-body field flags, and adds the 201 and 409 response templates. The batch-create
 * form extends this class, so changes here reach it only where it calls super.
 */
package kd.bos.open.v3.form.restapi;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.model.api.op.Operation;
import kd.bos.open.v3.core.util.HttpStatusUtil;

/**
 * @desc 新增单个实体 api动态表单插件
 */
public class CreateOneRestApiFormPlugin extends BaseOpRestApiFormPlugin {


    @Override
    public void initialize() {
        // Both initialize and afterBindData only delegate to the parent.
        super.initialize();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    protected Map<Integer, Map<String, Object>> getOtherResponseMap() {
        // 新增单个追加的响应格式：201、409
        Map<Integer, Map<String, Object>> otherResponseMap = super.getOtherResponseMap();
        // The 201 template key is built from the current operation_number, giving create_one_201
        // on this form. The 409 key is the bare code.
        otherResponseMap.put(HttpStatusCode.CREATED.getValue(),
                HttpStatusUtil.getTemplateJsonByCode(getModel().getValue("operation_number")
                        + "_" + HttpStatusCode.CREATED.getValue()));
        otherResponseMap.put(HttpStatusCode.CONFLICT.getValue(),
                HttpStatusUtil.getTemplateJsonByCode(String.valueOf(HttpStatusCode.CONFLICT.getValue())));
        return otherResponseMap;
    }

    /**
     * 新建数据后监控回调
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("operation_number", Operation.create_one.name());
    }

    /**
     * 请求体实体参数
     *
     * @return 请求体参数
     */
    @Override
    protected Map<String, Object> getReqBodyEntityParam() {
        // Flags sent when describing the request-body fields. All three are fixed, and unlike the
        // entry form there is no field filter.
        Map<String, Object> param = new HashMap<>();
        param.put("returnTreeData", 1);
        param.put("notExpandMultiLangNode", 0);
        param.put("single", 0);
        return param;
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
                // A business object numbered sal_order gives the path "/sal_order".
                getModel().setValue("resource_path", "/" + bizObject.get("number"));
            } else {
                // 未选择业务对象时，清空请求路径
                getModel().setValue("resource_path", null);
            }
        }
    }

    /**
     * 操作前校验
     *
     * @param args 事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the enable operation is checked at this level, through the inherited checkBody.
        // Save adds nothing here.
        if ("enable".equals(operateKey)) {
            checkBody(args);
        }
    }
}
