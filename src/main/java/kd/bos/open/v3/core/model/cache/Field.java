/*
 * One field of an entity in a FieldTree: whether an extension (another developer) added it, and
 * its sub-fields when it is an entry.
 */
package kd.bos.open.v3.core.model.cache;

import java.util.ArrayList;
import java.util.List;

public class Field {
    private final boolean extended;
    private final List<Field> subFields = new ArrayList<>();

    Field(boolean extended) {
        this.extended = extended;
    }

    void addSubField(Field f) {
        subFields.add(f);
    }

    public boolean isExtended() {
        return extended;
    }

    public boolean hasExtendedSubField() {
        for (Field f : subFields) {
            if (f.isExtended() || f.hasExtendedSubField()) {
                return true;
            }
        }
        return false;
    }
}
