/*
 * Configures a batch-create operation for an entity's entry rows. It names the operation and sets
 * the request body root to an array. A change to entry_key rebuilds resource_path, and a change to
 * resource_path rebuilds the "id" path parameter through the base class.
 */
package kd.bos.open.v3.form.restapi;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.open.v3.core.model.api.op.Operation;

public class CreateBatchEntryRestApiFormPlugin extends CreateEntryRestApiFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("operation_number", Operation.create_batch_entry.name());
        this.getModel().setValue("req_body_root_type", "array");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("entry_key".equals(propertyName)) {
            DynamicObject bizObject = (DynamicObject) this.getModel().getValue("bizobject");
            // Without a bizobject the number is empty, so the path starts "//".
            String bizNumber = bizObject != null ? bizObject.getString("number") : "";
            // Example: bizobject "sal_order" and entry_key "billentry" give
            // "/sal_order/{id}/billentry/batch".
            String entryKey = (String) this.getModel().getValue("entry_key");
            String entrySegment = (entryKey == null || entryKey.isEmpty()) ? "" : entryKey + "/";
            this.getModel().setValue("resource_path", "/" + bizNumber + "/{id}/" + entrySegment + "batch");
        } else if ("resource_path".equals(propertyName)) {
            this.setReqPathEntityParam();
        }

    }
}
