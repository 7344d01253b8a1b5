/* Job D5 and the rules of the business-object field picker (OpenApiEntityPropertyPlugin). */
package kd.bos.openapi.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.Scripts;
import kd.bos.mvc.form.FormView;

class EntityPropertyPickerTest {
    /**
     * Id of the tree node for the customer reference under pd_order; clicking it lists that node's
     * fields in the grid.
     */
    private static final String ORDER = "pd_order.customer@REF@REF";

    /** The picker over the script's pd_order entity (the script adds its entity types). */
    private static FormView picker(Host h, boolean batch) {
        Map<String, Object> p = new HashMap<>();
        p.put("entityId", "pd_order");
        // $isBatch selects between ticking many rows (true) and picking a single grid row (false).
        p.put("$isBatch", batch);
        return h.open("openapi_entity_property", p);
    }

    private static List<?> rows(FormView v, String entry) {
        // Reads the rows of an entry from the values map in the view state; the casts fail if the
        // state has another shape.
        return (List<?>) ((Map<?, ?>) v.state().get("values")).get(entry);
    }

    @Test
    void picksFieldsAcrossNodesAndAsksForAMissingParentEntry() {
        String o = Scripts.text(Scripts.play("D5-entity-field-picker.json"));
        assertTrue(o.contains("未找到符合条件的数据!"), o);
        // Only grid row 2 gets a background color.
        assertTrue(o.contains("\"rowBackcolors\":{\"2\":\"#eff3fd\"}"), o);
        assertTrue(o.contains("上级属性 [items]  未选择，是否继续？"), o);
        // The search starts at the first returnData, so the fields must be in what the picker
        // sends back and not just in its grid.
        String back = o.substring(o.indexOf("\"returnData\""));
        for (String f : new String[] {"customer.number", "items", "items.price", "qty"}) {
            assertTrue(back.contains("\"full_number\":\"" + f + "\""), f + " in " + back);
        }
        // customer.number must come before qty in the returned rows, because they are sorted by
        // full number.
        assertTrue(back.indexOf("customer.number") < back.indexOf("\"qty\""), "sorted by full number: " + back);
    }

    @Test
    void singleModeReturnsExactlyOneGridRow() {
        // The script loads the entities and data, and a new host then opens its own picker.
        Scripts.play("D5-entity-field-picker.json");
        Host h = new Host();
        FormView v = picker(h, false);
        v.click("btn_ok");
        // In single mode, confirming with no row picked gets a message asking for one row.
        assertEquals("请选择一行。", h.lastMessage());
        v.fire("entryentity", "fireRowClick", 1);
        v.click("btn_ok");
        Map<?, ?> back = (Map<?, ?>) h.seen("close").get(0).get("returnData");
        // After the row click, $data holds that single row, whose full number is billno.
        assertEquals("billno", ((Map<?, ?>) ((List<?>) back.get("$data")).get(0)).get("full_number"));
    }

    @Test
    void batchModeNeedsAPickAndKeepsTicksPerNode() {
        Scripts.play("D5-entity-field-picker.json");
        Host h = new Host();
        FormView v = picker(h, true);
        // In batch mode, confirming with nothing ticked throws KDBizException.
        assertThrows(KDBizException.class, () -> v.click("btn_ok"));
        v.fire("treeviewap", "fireNodeClick", ORDER);
        v.fire("entryentity", "fireRowCheck", 1);
        v.fire("entryentity", "fireRowCheck", 3);
        // Ticking row 1 a second time clears it, so only row 3 stays in entryselect.
        v.fire("entryentity", "fireRowCheck", 1);
        assertEquals(1, rows(v, "entryselect").size());
        v.fire("treeviewap", "fireNodeClick", "pd_order@REF");
        v.fire("treeviewap", "fireNodeClick", ORDER);
        // After leaving the node and coming back, its ticks are restored; the regex pulls the
        // selectRows list of entryentity out of the state text, and it must be [3].
        assertEquals("[3]", v.state().toString().replaceAll(".*entryentity=\\{[^}]*selectRows=(\\[[^]]*]).*", "$1"));
        h.open("openapi_entity_property", new HashMap<>());
        // Opening the picker without an entityId shows the message about the missing entity id.
        assertEquals("缺少业务对象实体ID，无法获取业务对象属性。", h.lastMessage());
    }
}
