/*
 * Configures the form for a REST API that deletes several rows of one entry of a record through
 * POST. The path first comes from the business object ("/<number>/{id}/delete/batch"). Once an
 * entry key is chosen, it comes from both the object and the entry
 * ("/<number>/{id}/<entry>/delete/batch"), and switching the entry also refreshes the request-body
 * entity parameters. No request-body entity fields are shown, success uses the
 * delete_batch_entry_200 template, and saving requires an entry key.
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
 * @desc 批量删除分录行 api动态表单插件
 */
public class DeleteEntryBatchRestApiFormPlugin extends BaseOpRestApiFormPlugin {


    /**
     * 新建数据后监控回调
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("operation_number", Operation.delete_batch_entry.name());
        getModel().setValue("method", HttpMethod.POST);
    }

    /**
     * 页面绑定数据后事件
     *
     * @param e 事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Path entity parameters are set before the stored entry key is restored.
        setReqPathEntityParam();
        //初始化已选分录
        initEntryKey();
    }

    @Override
    protected Map<String, Object> getReqBodyEntityParam() {
        // 不用展示请求字段信息
        return null;
    }

    @Override
    protected Map<String, Object> getSuccessResponseMap() {
        // The key joins the operation number and 200, giving delete_batch_entry_200.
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
        String propertyName = e.getProperty().getName();
        if ("bizobject".equals(propertyName)) {
            DynamicObject bizObject = (DynamicObject) getModel().getValue("bizobject");
            if (bizObject != null) {
                // For sal_order this gives "/sal_order/{id}/delete/batch". The entry segment is
                // added only when entry_key changes.
                getModel().setValue("resource_path", "/" + bizObject.get("number") +
                        "/{id}/delete/batch");
            } else {
                // 未选择业务对象时，清空请求路径
                getModel().setValue("resource_path", null);
            }
        } else if ("entry_key".equals(propertyName)) {
            // 联动请求路径
            DynamicObject bizObject = (DynamicObject) getModel().getValue("bizobject");
            // With no business object the number stays empty, so the path begins with "//".
            String bizNumber = "";
            if (bizObject != null) {
                bizNumber = bizObject.getString("number");
            }
            String entryKey = (String) getModel().getValue("entry_key");
            String entrySegment = (entryKey == null || entryKey.isEmpty()) ? "" : entryKey + "/";
            // sal_order and billentry give "/sal_order/{id}/billentry/delete/batch".
            getModel().setValue("resource_path",
                    "/" + bizNumber + "/{id}/" + entrySegment + "delete/batch");
            // 切换分录时，请求体属性随之变化
            setReqBodyEntityParam();
        } else if ("resource_path".equals(propertyName)) {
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
        // Only save requires an entry key. Other operations go through the parent's checks alone.
        if ("save".equals(operateKey)) {
            checkEntryKey(args);
        }
    }

}
