/* Stand-in for the form platform: the rows of an entry (or of a query), all of one DynamicObjectType. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Adds a new row of the item type (its "seq" numbered from 1) and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null) {
            if (parent != null) {
                row.setParent(parent);
            }
            if (row.containsProperty("seq") && row.getInt("seq") == 0) {
                row.set("seq", size() + 1);
            }
        }
        return super.add(row);
    }
}
