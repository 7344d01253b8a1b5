/* Stand-in for the form platform: a drop-down field with its items. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    public ComboProp() {
        setPropertyType(String.class); // no value until one is chosen or declared
    }

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** The declared default value, or null. */
    public Object getDefValue() {
        Object v = getDefaultValue();
        return "".equals(v) ? null : v;
    }
}
