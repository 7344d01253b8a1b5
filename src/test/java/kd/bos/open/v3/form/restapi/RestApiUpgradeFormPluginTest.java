/* Job H9: upgrading v2 APIs to v3: the wizard, the operation-API and custom-API pickers. */
package kd.bos.open.v3.form.restapi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scripts;

/**
 * Plays recorded scripts of the upgrade forms and checks the joined output by plain substring
 * matches, so each expectation depends on the exact key order and quoting that the host writes.
 */
class RestApiUpgradeFormPluginTest {

    @Test
    void operationApiLookupOffersSaveAndQueryApisOnlyAndTheChoiceGoesBack() {
        // Scripts.text joins the outputs of every step into one string, and each assertion passes
        // that string as its message so that a failure prints the whole run.
        String o = Scripts.text(Scripts.play("H9-upgrade-op-api.json"));
        assertTrue(o.contains("\"caption\":\"升级操作API\"") && o.contains("\"number\":\"voucher_save\""), o);
        // The audit API must be absent from the lookup rows, while the save API above is present.
        assertFalse(o.contains("\"number\":\"voucher_audit\""), o);
        assertTrue(o.contains("\"comboItems\":{\"addnew\":\"新增\",\"update\":\"更新\"}"), o);
        // The close event hands the wizard the chosen v2 API id, its group and the form that opens
        // next, in this key order.
        assertTrue(o.contains("\"on\":\"open_rest_api_upgrade\",\"text\":\"open_rest_api_upgrade\",\"returnData\":{\"dataMode\":\"single\","
                + "\"v2ApiId\":71,\"groupId\":31,\"openFormId\":\"open_rest_api_create_one\""), o);
    }

    @Test
    void upgradedQueryApiKeepsItsFilterRowsSortAndResponse() {
        String o = Scripts.text(Scripts.play("H9-upgrade-query-list.json"));
        // A filter row of the upgraded query API keeps its column, comparison and numeric constant
        // together in one object.
        assertTrue(o.contains("\"filter_column\":\"qty\",\"filter_compare\":\">=\",\"filter_constant\":10,"), o);
        // The bracket, type and link fields carry over even when the variable and value are empty
        // strings.
        assertTrue(o.contains("\"filter_left_bracket\":\"(\",\"filter_right_bracket\":\")\",\"filter_type\":\"integer\",\"filter_var\":\"\",\"filter_value\":\"\",\"filter_link\":\"1\""), o);
        assertTrue(o.contains("\"sort_field\":\"billno\"") && o.contains("\"resp_body_example\":\"B-7\""), o);
    }

    @Test
    void customApiLookupKeepsCurrentSyncPluginApisAndReturnsTheirForms() {
        String o = Scripts.text(Scripts.play("H9-upgrade-custom-api.json"));
        // The quotes around sync_rates matter, because "async_rates" contains "sync_rates" as a
        // substring.
        assertTrue(o.contains("\"params\":{\"groupId\":31,\"apiType\":\"java\"}") && o.contains("\"number\":\"sync_rates\""), o);
        assertTrue(o.contains("\"text\":\"openapi_customapi\",\"status\":\"ADDNEW\",\"showType\":\"MainNewTabPage\",\"params\":{},\"pkId\":81"), o);
        // Each of the three must be missing from the whole output; the async check includes the
        // following name key so that it can only match a listed row.
        assertFalse(o.contains("\"number\":\"calc_rates\"") || o.contains("old_rates") || o.contains("async_rates\",\"name"), o);
        // For a custom API the returned data names the java v2 form and sets isCustom to true.
        assertTrue(o.contains("\"text\":\"open_rest_api_upgrade\",\"returnData\":{\"v2ApiType\":\"openapi_customapi\",\"v2ApiId\":81,"
                + "\"groupId\":31,\"openFormId\":\"open_rest_api_v2_java\",\"isCustom\":true}"), o);
    }
}
