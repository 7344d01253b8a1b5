/*
 * Configures the form for a REST API that adds rows to one entry of an existing record. The chosen
 * entry_key drives the form: it is restored on bind, builds the resource path, limits the
 * request-body fields to that entry, and must be set before save. Changing the entry key empties
 * the request body, so fields from the previously chosen entry do not remain.
 */
package kd.bos.open.v3.form.restapi;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.model.api.op.Operation;
import kd.bos.open.v3.core.util.HttpStatusUtil;

/**
 * @desc 新增分录行 api动态表单插件
 */
public class CreateEntryRestApiFormPlugin extends BaseOpRestApiFormPlugin {


    @Override
    public void initialize() {
        // Only delegates to the parent and adds no setup of its own.
        super.initialize();
    }

    /**
     * 新建数据后监控回调
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs after the parent, so create_entry is the value left in operation_number for later
        // template lookups.
        getModel().setValue("operation_number", Operation.create_entry.name());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化已选分录
        initEntryKey();
    }

    @Override
    protected Map<Integer, Map<String, Object>> getOtherResponseMap() {
        // Extends the parent's map instead of replacing it. 201 uses the operation-specific
        // template create_entry_201 and 404 uses the generic one. An existing value for either
        // code is overwritten.
        Map<Integer, Map<String, Object>> otherResponseMap = super.getOtherResponseMap();
        // 201
        otherResponseMap.put(HttpStatusCode.CREATED.getValue(),
                HttpStatusUtil.getTemplateJsonByCode(getModel().getValue("operation_number")
                        + "_" + HttpStatusCode.CREATED.getValue()));
        // 404
        otherResponseMap.put(HttpStatusCode.NOT_FOUND.getValue(),
                HttpStatusUtil.getTemplateJsonByCode(String.valueOf(HttpStatusCode.NOT_FOUND.getValue())));
        return otherResponseMap;
    }

    /**
     * @return 请求体参数
     */
    @Override
    protected Map<String, Object> getReqBodyEntityParam() {
        // Uses the same flags as the single-create form plus two that limit the shown fields to
        // the selected entry. The entry key is read from entry_key each time this is called.
        Map<String, Object> param = new HashMap<>();
        param.put("returnTreeData", 1);
        param.put("notExpandMultiLangNode", 0);
        param.put("single", 0);
        param.put("justShowEntryField", Boolean.TRUE);
        param.put("justShowEntryFieldKey", D.s(getModel().getValue("entry_key")));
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
        if ("entry_key".equals(propertyName)) {
            // 联动请求路径
            DynamicObject bizObject = (DynamicObject) getModel().getValue("bizobject");
            String bizNumber = "";
            if (bizObject != null) {
                bizNumber = bizObject.getString("number");
            }
            String entryKey = (String) getModel().getValue("entry_key");
            String entrySegment = (entryKey == null || entryKey.isEmpty()) ? "" : "/" + entryKey;
            // With sal_order and billentry the path is "/sal_order/{id}/billentry". With no object
            // selected the number is empty and the path starts with "//".
            getModel().setValue("resource_path",
                    "/" + bizNumber + "/{id}" + entrySegment);
            // 清空请求体
            DynamicObjectCollection body =
                    getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_req_body");
            // The collection is cleared, written back and its control refreshed, so the view shows
            // the empty body.
            body.clear();
            getModel().setValue("open_rest_req_body", body);
            getView().updateView("open_rest_req_body");
        } else if ("resource_path".equals(propertyName)) {
            // 实体参数填写自动化
            setReqPathEntityParam();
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
        // Both saving and adding a body field need an entry key. Enabling runs the body check
        // instead.
        if ("save".equals(operateKey) || "new_req_body_field".equals(operateKey)) {
            // 分录标识不能为空
            checkEntryKey(args);
        } else if ("enable".equals(operateKey)) {
            checkBody(args);
        }
    }
}
