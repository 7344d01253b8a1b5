/* Job H7: REST API call logs: list link, request/response/trace views and the text export. */
package kd.bos.open.v3.form.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scripts;

class RestApiLogFormPluginTest {

    @Test
    void viewsAndExportUseTheFullTextOrElseThePlainField() {
        String o = Scripts.text(Scripts.play("H7-call-logs.json"));
        assertTrue(o.contains("getVoucher") && !o.contains("oldVoucherCall"), o); // the last 30 days only
        // The trace view opens as a modal whose content parameter holds the stack text.
        assertTrue(o.contains("\"caption\":\"堆栈\",\"status\":\"ADDNEW\",\"showType\":\"Modal\",\"params\":{\"content\":\"java.lang.NullPointerException\\n\\tat Voucher.save\"}"), o);
        // The export file holds sections headed by "## ---" lines; the url section gives the
        // method and path, and the request params section gives pretty-printed JSON.
        assertTrue(o.contains("\"name\":\"saveVoucher_61.txt\",\"content\":\"## ------------------url------------------\\n\\nPOST  /kapi/v3/gl/voucher\\n\\n"
                + "## ------------------request_params------------------\\n\\n{\\n  \\\"number\\\" : \\\"V1\\\"\\n}"), o);
        // The output must contain show_trace hidden.
        assertTrue(o.contains("\"show_trace\":{\"key\":\"show_trace\",\"type\":\"Control\",\"visible\":false"), o);
        // For the GET log the request params are printed as id=9, followed by the response body.
        assertTrue(o.contains("\"name\":\"getVoucher_62.txt\",\"content\":\"## ------------------url------------------\\n\\nGET  /kapi/v3/gl/voucher/9\\n\\n"
                + "## ------------------request_params------------------\\n\\nid=9\\n\\n"
                + "## ------------------response_body------------------\\n\\n{\\n  \\\"status\\\" : true\\n}"), o);
        // A fresh host opens a log page with no rows, so export is refused with the no-data
        // message.
        Host h = new Host();
        h.open("open_rest_api_log_new").op("export");
        assertEquals("导出失败，当前页面无数据", h.lastMessage());
    }
}
