/*
 * Adapts the part-update configuration form to batch use. After the parent's defaults it sets an
 * array request body root and the part_update_batch operation number, and a change to the business
 * object switches the resource path and request body documentation to their batch forms. Deleting
 * request body parameters is first checked for the id field. Batch entity parameters and the 207,
 * 400 and 500 response templates replace the parent's values, while the success response is
 * inherited.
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

public class RestBatchPartUpdateResourceFormPlugin extends RestPartUpdateResourceFormPlugin implements RestApiCommonConst {

    @Override
    public void afterCreateNewData(EventObject e) {
        //设置批量更新的请求默认
        super.afterCreateNewData(e);
        getModel().setValue("req_body_root_type", "array");
        // Set after super so the batch operation number replaces whatever the parent wrote.
        getModel().setValue("operation_number", Operation.part_update_batch.name());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //如果改变了实体对象，进行对批量更新的一些处理
        String propertyName = e.getProperty().getName();
        // super.propertyChanged is not called, so only the batch handling here runs for a business
        // object change and other properties are ignored.
        if ("bizobject".equals(propertyName)) {
            setResourcePathToBatchUpdate();//设置批量更新的资源路径
            setReqBodyParamForUpdateBatch();//设置请求体文档
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("delete_req_body".equals(operateKey)) {//删除请求体参数前检查id字段
            // The check receives the event args of the pending delete.
            checkIdBeforeDeleteReqBodyParams(args);
        }
    }

    // 成功响应参数
    @Override
    protected Map<String, Object> getSuccessResponseMap() {
        // Delegates unchanged to the parent's success response.
        return super.getSuccessResponseMap();
    }

    //设置批量更新的响应状态码
    @Override
    protected Map<Integer, Map<String, Object>> getOtherResponseMap() {
        // Insertion order is kept, so the codes come out as 207, 400, 500.
        Map<Integer, Map<String, Object>> statusMap = new LinkedHashMap<>();
        statusMap.put(207, HttpStatusUtil.getTemplateJsonByCode("207"));
        statusMap.put(400, HttpStatusUtil.getTemplateJsonByCode("400"));
        statusMap.put(500, HttpStatusUtil.getTemplateJsonByCode("500"));
        return statusMap;
    }

    //请求体实体参数设置
    @Override
    protected Map<String, Object> getReqBodyEntityParam() {
        Map<String, Object> param = new HashMap<>();
        param.put("returnTreeData", 1);
        param.put("notExpandMultiLangNode", 0);
        param.put("single", 0);
        // This flag is the one entry that differs from the full-update batch variant's entity
        // parameters.
        param.put("entriesIdIsMustInput", true);
        return param;
    }

}
