/*
 * Configures the form for a single-record status-update REST resource. New records use POST, and
 * no request-body extraction parameters are given. Choosing a business object builds the path
 * "/{object number}/{id}/{operation_number}", keeping the operation number whole and the literal
 * "{id}" placeholder. A path change then refreshes the path parameters. Successes use the
 * "status_update_" template.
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
 * 状态更新restapi资源插件
 *
 */
public class StatusUpdateRestApiFormPlugin extends BaseOpRestApiFormPlugin {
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
                // Null or empty becomes "". For example, number "bd_x" and operation "submit" give
                // "/bd_x/{id}/submit".
                objNumber = StringUtil.isEmpty(objNumber) ? "" : objNumber;
                this.getModel().setValue("resource_path", "/" + bizobject.get("number") + "/{" + "id" + "}/" + objNumber);
            } else {
                // Without a business object there is nothing to build, so the path is cleared.
                this.getModel().setValue("resource_path", "");
            }
        } else if ("resource_path".equals(propertyName)) {
            // The {id} segment is why a path change refreshes path parameters rather than body
            // parameters here.
            setReqPathEntityParam();
        }
    }

    @Override
    protected Map<String, Object> getSuccessResponseMap() {
        Map<String, Object> templateJsonByCode = HttpStatusUtil.getTemplateJsonByCode("status_update_" + HttpStatusCode.OK.getValue());
        return templateJsonByCode;
    }
}
