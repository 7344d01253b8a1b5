/* Stand-in for the form platform: the edit of a combo field; keeps the choices set on it. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items == null ? null : new ArrayList<>(items);
    }

    @Override
    public Map<String, Object> state() {
        Map<String, Object> m = super.state();
        if (comboItems != null) {
            Map<String, Object> items = new LinkedHashMap<>();
            for (ComboItem i : comboItems) {
                items.put(i.getValue(), i.getCaption() == null ? null : i.getCaption().toString());
            }
            m.put("comboItems", items);
        }
        return m;
    }
}
