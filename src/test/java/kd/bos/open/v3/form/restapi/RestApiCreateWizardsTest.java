/* Job H8: the REST API creation wizards return the chosen object, operation and form to open. */
package kd.bos.open.v3.form.restapi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scripts;

/**
 * Both tests assert on the whole printed output of a played wizard script.
 */
class RestApiCreateWizardsTest {

    @Test
    void quickCreateNeedsAnObjectAndATemplate() {
        String o = Scripts.text(Scripts.play("H8-quick-create.json"));
        // The refusal for a missing business object must come before the refusal for a missing
        // template, and the output must carry app_id 21.
        assertTrue(o.indexOf("请选择业务对象。") < o.indexOf("请选择模板。") && o.contains("\"app_id\":21"), o);
        // The returned data carries the picked single-mode delete operation, group 31, the entity,
        // and the form to open for it.
        assertTrue(o.contains("\"returnData\":{\"dataMode\":\"single\",\"apiName\":\"删除指定Voucher\",\"groupId\":31,"
                + "\"openFormId\":\"open_rest_api_delete_one\",\"entityId\":\"demo_voucher\",\"operationType\":\"delete\",\"operation\":\"delete_one\"}"), o);
    }

    @Test
    void operationsFollowTypeModeAndTheEntitysOwnOperations() {
        String o = Scripts.text(Scripts.play("H8-select-operation.json"));
        // The same entity offers submit and audit in single mode, and the _batch keys of those
        // operations in batch mode.
        assertTrue(o.contains("\"comboItems\":{\"submit\":\"提交\",\"audit\":\"审核\"}")
                && o.contains("\"comboItems\":{\"submit_batch\":\"提交\",\"audit_batch\":\"审核\"}"), o);
        // Confirming with an incomplete choice is refused with this message.
        assertTrue(o.contains("请选择好业务对象、操作类型、数据模式及操作"), o);
        // Choosing the query type sets the operation to query_list, and the returned form is
        // open_rest_api_query_list.
        assertTrue(o.contains("\"values\":{\"operation_type\":\"query\",\"operation\":\"query_list\"}"), o);
        assertTrue(o.contains("\"openFormId\":\"open_rest_api_query_list\",\"entityId\":\"demo_voucher\""), o);
    }
}
