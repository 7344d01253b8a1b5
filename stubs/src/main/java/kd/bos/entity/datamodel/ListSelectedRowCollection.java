/* Stand-in for the form platform: the selected rows of a list. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    public Object[] getPrimaryKeyValues() {
        Object[] pks = new Object[size()];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = get(i).getPrimaryKeyValue();
        }
        return pks;
    }

    @Override
    public ListSelectedRowCollection clone() {
        return new ListSelectedRowCollection(this);
    }
}
