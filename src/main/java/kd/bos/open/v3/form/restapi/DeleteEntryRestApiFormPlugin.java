/*
 * Configures the form for a REST API that deletes one row of one entry through DELETE. The path
 * names both the record and the row, "/<number>/{id}/<entry>/{<entry>_id}". Every change to the
 * entry key or the path re-derives the path parameters through the inherited
 * setReqPathEntryEntityParam. No request-body entity fields are shown, success uses the
 * delete_one_entry_200 template, and saving requires an entry key.
 */
package kd.bos.open.v3.form.restapi;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.model.api.op.Operation;
import kd.bos.open.v3.core.util.HttpStatusUtil;

/**
 * @desc 删除分录行 api动态表单插件
 */
public class DeleteEntryRestApiFormPlugin extends BaseOpRestApiFormPlugin {


    /**
     * 新建数据后监控回调
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("operation_number", Operation.delete_one_entry.name());
        getModel().setValue("method", HttpMethod.DELETE);
    }

    /**
     * 页面绑定数据后事件
     *
     * @param e 事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化已选分录
        initEntryKey();
        // Called after initEntryKey, the reverse of the order the batch-entry form uses.
        setReqPathEntryEntityParam();
    }

    @Override
    protected Map<String, Object> getReqBodyEntityParam() {
        // 不用展示请求字段信息
        return null;
    }

    @Override
    protected Map<String, Object> getSuccessResponseMap() {
        // The key joins the operation number and 200, giving delete_one_entry_200.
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
                // Before an entry is chosen, the path names only the record, for example
                // "/sal_order/{id}".
                getModel().setValue("resource_path", "/" + bizObject.get("number") +
                        "/{id}");
            } else {
                // 未选择业务对象时，清空请求路径
                getModel().setValue("resource_path", null);
            }
        } else if ("entry_key".equals(propertyName)) {
            // 切换分录标识时，刷新请求路径中的实体参数
            setReqPathEntryEntityParam();
            // 联动请求路径
            DynamicObject bizObject = (DynamicObject) getModel().getValue("bizobject");
            // With no object selected the number is empty and the path starts with "//".
            String bizNumber = "";
            if (bizObject != null) {
                bizNumber = bizObject.getString("number");
            }
            String entryKey = (String) getModel().getValue("entry_key");
            String entrySegment = (entryKey == null || entryKey.isEmpty()) ? "" : "/" + entryKey + "/{" + entryKey + "_id}";
            // The row placeholder is named after the entry, so sal_order with billentry gives
            // "/sal_order/{id}/billentry/{billentry_id}".
            getModel().setValue("resource_path",
                    "/" + bizNumber + "/{id}" + entrySegment);

        } else if ("resource_path".equals(propertyName)) {
            // 检查资源路径，校正实体参数
            setReqPathEntryEntityParam();
        }
    }

    /**
     * 保存数据前校验
     *
     * @param args 事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only save requires an entry key.
        if ("save".equals(operateKey)) {
            checkEntryKey(args);
        }
    }
}
