/* Jobs E11-E12: the mock data guide and the test data form that writes examples into the API's body rows. */
package kd.bos.openapi.form.plugin.mock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scripts;

/**
 * Plays the mock guide and test data scripts and checks the shown forms and the examples written
 * into body rows.
 */
class MockDataTest {

    @Test
    void guideOpensAnEmbeddedBillWithoutTitleAndItsValuesBecomeExamples() {
        String o = Scripts.text(Scripts.play("E11-mock-guide.json"));
        // The guide opens demo_bill embedded, with form, app and type params.
        assertTrue(o.contains("\"title\":\"手工录单\"") && o.contains("\"params\":{\"formId\":\"demo_bill\",\"appId\":\"demoapp\",\"type\":\"bill\"}"), o);
        // The embedded bill's title panel is hidden.
        assertTrue(o.contains("\"titlepanel\":{\"key\":\"titlepanel\",\"type\":\"Control\",\"visible\":false"), o);
        // String values become quoted examples and integer values plain ones.
        assertTrue(o.contains("\"example\":\"\\\"DB-0042\\\"\"") && o.contains("\"paramtype\":\"Integer\",\"must\":\"\",\"example\":\"3\""), o);
    }

    @Test
    void listModeNeedsASelectedRowWhoseValuesBecomeExamples() {
        String o = Scripts.text(Scripts.play("E12-mock-test-data.json"));
        // List mode shows demo_bill and refuses to go on until one row is selected.
        assertTrue(o.contains("\"billFormId\":\"demo_bill\"") && o.contains("请选择一条数据。"), o);
        // The selected row's values become examples: a quoted number and the integer 7.
        assertTrue(o.contains("\"example\":\"\\\"DB-0001\\\"\"") && o.contains("\"example\":\"7\""), o);
        // The guide closes returning the record with id 501.
        assertTrue(o.contains("\"on\":\"openapi_mock_guide\",\"text\":\"openapi_mock_guide\",\"returnData\":{\"id\":501"), o);
    }
}
