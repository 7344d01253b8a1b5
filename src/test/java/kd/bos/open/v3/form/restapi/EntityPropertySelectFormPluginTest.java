/* Job H1: the entity field picker (tree of the entity's nodes, grid of a node's fields, picks kept across nodes). */
package kd.bos.open.v3.form.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Scripts;
import kd.bos.mvc.form.FormView;

class EntityPropertySelectFormPluginTest {

    /**
     * Opens the picker for demo_order with one boolean option switched on, such as single mode or
     * the entry-id rule.
     */
    private static FormView picker(Host h, String option) {
        Map<String, Object> p = new HashMap<>();
        p.put("entityId", "demo_order");
        p.put(option, true);
        return h.open("open_rest_entity_select", p);
    }

    /**
     * Fires one row check per given row, in order. Checking a row again unpicks it, as the tick of
     * 1, 2, 1 below shows.
     */
    private static void tick(FormView v, int... rows) {
        for (int r : rows) {
            ((EntryGrid) v.getControl("entryentity")).fireRowCheck(r);
        }
    }

    @Test
    void nothingPickedIsRefusedAndPicksOfTwoNodesGoBack() {
        String o = Scripts.text(Scripts.play("H1-entity-fields.json"));
        // Tree node ids take the form entity.key@REF@kind: REF for a referenced object and Entries
        // for an entry.
        assertTrue(o.contains("\"children\":[{\"id\":\"demo_order.customer@REF@REF\",\"text\":\"Customer\"},"
                + "{\"id\":\"demo_order.items@REF@Entries\",\"text\":\"Items [分录]\"}]"), o);
        // Ok with nothing picked is refused. After picks in two nodes, the tab counts both.
        assertTrue(o.contains("请至少选择一行") && o.contains("\"text\":\"已选（2）\""), o);
        assertTrue(o.contains("\"returnData\":[{\"is_array\":false,\"data_type\":\"Decimal\",\"name\":\"Amount\",\"data_type2\":\"decimal\""), o);
        assertTrue(o.contains("\"data_type\":\"Integer\",\"name\":\"Items .Qty\",\"data_type2\":\"integer\",\"must_input\":\"false\",\"example_value\":1,\"full_number\":\"items.qty\"}]"), o);
    }

    @Test
    void singleModeKeepsTheLastPickAndUnselectingInANodeDropsIt() {
        // Played only to build the host state that Host.current() then reuses.
        Scripts.play("H1-entity-fields.json");
        Host h = Host.current();
        FormView v = picker(h, "single");
        ((EntryGrid) v.getControl("entryentity")).fireRowClick(1);
        ((EntryGrid) v.getControl("entryentity")).fireRowClick(2);
        // In single mode the second click replaces the first, so one row remains: amount, row 2.
        assertEquals(1, v.getModel().getEntryRowCount("entryselect"));
        assertEquals("amount", v.getModel().getValue("sfull_number", 0));
        ((EntryGrid) v.getControl("entryentity")).fireRowClick(2); // the picked row again keeps it
        assertEquals("amount", v.getModel().getValue("sfull_number", 0));
        v = picker(h, "entriesIdIsMustInput");
        // Row 1 is picked, then unpicked by its second tick, so only row 2 stays picked.
        tick(v, 1, 2, 1);
        assertEquals(1, v.getModel().getEntryRowCount("entryselect"));
        ((TreeView) v.getControl("treeviewap")).fireNodeClick("demo_order.items@REF@Entries");
        tick(v, 2);
        final FormView f = v;
        // With entriesIdIsMustInput, picking an entry field without that entry's id makes ok
        // throw.
        assertEquals("items.id 必须选择。", assertThrows(KDBizException.class, () -> f.op("ok")).getMessage());
        // Picking row 0, the items id, satisfies the rule.
        tick(v, 0);
        v.op("ok");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> back = (List<Map<String, Object>>) v.getReturnData();
        // The returned list holds the picks of both nodes; sorting makes the comparison stable.
        assertEquals("[amount, items.id, items.qty]", String.valueOf(back.stream().map(m -> m.get("full_number")).sorted().collect(java.util.stream.Collectors.toList())));
        // must_input comes back as the string "true", and only for the entry id here.
        assertEquals("true", back.stream().filter(m -> "items.id".equals(m.get("full_number"))).findFirst().get().get("must_input"));
    }
}
