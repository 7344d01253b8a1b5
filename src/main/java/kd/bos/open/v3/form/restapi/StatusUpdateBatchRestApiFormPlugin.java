/*
 * Configures the form for a batch status-update REST resource. New records use POST, and no
 * request-body extraction parameters are given. Choosing a business object builds a path of the
 * form "/{object number}/{first segment of operation_number}/batch". A path change refreshes the
 * body parameters. Successes use the "status_update_batch_" template.
 */
package kd.bos.open.v3.form.restapi;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.util.HttpStatusUtil;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 状态更新批量操作插件
 *
 */
public class StatusUpdateBatchRestApiFormPlugin extends BaseOpRestApiFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("method", HttpMethod.POST);
    }

    /**
     * 无请求体数据标识
     *
     * @return null
     */
    @Override
    protected Map<String, Object> getReqBodyEntityParam() {
        // Returning null tells the base class there is no body entity to extract.
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("bizobject".equals(propertyName)) {
            DynamicObject bizobject = (DynamicObject) this.getModel().getValue("bizobject");
            if (bizobject != null) {
                String objNumber = (String) this.getModel().getValue("operation_number");
                // An empty or null operation number becomes "", so the split below still yields
                // one element. For example, number "sal_order" with operation "audit_x" gives
                // "/sal_order/audit/batch".
                objNumber = StringUtil.isEmpty(objNumber) ? "" : objNumber;
                this.getModel().setValue("resource_path", "/" + bizobject.get("number") + "/" + objNumber.split("_")[0] + "/batch");
            } else {
                // Clearing the business object also clears the path.
                this.getModel().setValue("resource_path", "");
            }
        } else if ("resource_path".equals(propertyName)) {
            // Here a path change refreshes body parameters, because the batch path carries no {id}
            // placeholder.
            setReqBodyParam();
        }
    }

    @Override
    protected Map<String, Object> getSuccessResponseMap() {
        Map<String, Object> templateJsonByCode = HttpStatusUtil.getTemplateJsonByCode("status_update_batch_" + HttpStatusCode.OK.getValue());
        return templateJsonByCode;
    }
}
