/*
 * Turns the full-update configuration form into a batch variant by setting an array request body
 * root and the full_update_batch operation number on top of the parent's defaults. A change to the
 * business object switches the resource path and request body documentation to their batch forms.
 * A delete of request body parameters is checked for the id field, and the entity parameters and
 * non-success response codes are swapped for batch values.
 */
package kd.bos.open.v3.form.restapi;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.open.v3.core.model.api.op.Operation;
import kd.bos.open.v3.core.util.HttpStatusUtil;

public class RestBatchFullUpdateResourceFormPlugin extends RestFullUpdateResourceFormPlugin implements RestApiCommonConst {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // super.propertyChanged is not called, so the parent's single-record path handling,
        // including its reaction to resource_path, does not run here.
        String propertyName = e.getProperty().getName();
        //如果改变了实体对象，进行对批量更新的一些处理
        if ("bizobject".equals(propertyName)) {
            setResourcePathToBatchUpdate();
            setReqBodyParamForUpdateBatch();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //设置批量更新的请求方式
        super.afterCreateNewData(e);
        // Set after super so the batch values replace the parent's operation number full_update.
        getModel().setValue("req_body_root_type", "array");
        getModel().setValue("operation_number", Operation.full_update_batch.name());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The check is passed the event args of the pending delete.
        if ("delete_req_body".equals(operateKey)) {//检查是否有id字段
            checkIdBeforeDeleteReqBodyParams(args);
        }
    }

    // 成功响应参数
    @Override
    protected Map<String, Object> getSuccessResponseMap() {
        // The parent builds its template key from operation_number, so here the key becomes
        // full_update_batch, an underscore and the OK code value.
        return super.getSuccessResponseMap();
    }

    //获取实体参数
    @Override
    protected Map<String, Object> getReqBodyEntityParam() {
        //批量的实体参数比较少
        Map<String, Object> param = new HashMap<>();
        // Same as the parent's parameters minus hiddenHeaderId.
        param.put("returnTreeData", 1);
        param.put("notExpandMultiLangNode", 0);
        param.put("single", 0);
        return param;
    }

    //设置批量更新的响应状态码
    @Override
    protected Map<Integer, Map<String, Object>> getOtherResponseMap() {
        // LinkedHashMap keeps the codes in the order 207, 400, 500.
        Map<Integer, Map<String, Object>> statusMap = new LinkedHashMap<>();
        statusMap.put(207, HttpStatusUtil.getTemplateJsonByCode("207"));
        statusMap.put(400, HttpStatusUtil.getTemplateJsonByCode("400"));
        statusMap.put(500, HttpStatusUtil.getTemplateJsonByCode("500"));
        return statusMap;
    }

}
