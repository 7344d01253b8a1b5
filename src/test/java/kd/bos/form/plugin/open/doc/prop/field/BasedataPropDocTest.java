/*
 * Checks how a basedata field is described in API docs: a sample object nested under the field key
 * with empty id and number, text indented with tabs and broken with CRLF, and three argument rows.
 */
package kd.bos.form.plugin.open.doc.prop.field;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A9: a basedata field described for API docs: its sample JSON and its argument rows. */
class BasedataPropDocTest {
    @Test
    void basedataFieldGivesIdAndNumberAlternatives() {
        BasedataPropDoc doc = new BasedataPropDoc();
        doc.setKey("customer");
        doc.setId("id");
        doc.setNumber("number");
        doc.setName("客户");
        doc.setMustInput(true);
        Map<String, Object> inner = new HashMap<>();
        inner.put("id", "");
        inner.put("number", "");
        assertEquals(Collections.singletonMap("customer", inner), doc.getJsonObject());
        // Each nesting level adds one tab, and lines end with \r\n.
        assertEquals("\t\"customer\":\r\n\t{\r\n\t\t\"id\":\"\",\r\n\t\t\"number\":\"\"\r\n\t}", doc.toJsonString());
        // The third argument row is the number alternative under the field key; the second is the
        // id row, whose text offers number as the other choice.
        assertEquals("customer.number", doc.getArgs().get(2).get("key"));
        assertEquals("客户按内码赋值 与number 2选1", doc.getArgs().get(1).get("desc"));
        assertEquals(3, doc.toArgsSting().split("\r\n").length);
    }
}
