/* Stand-in for the form platform: deletes the stored objects that filters select. */
package kd.bos.servicehelper.operation;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    /** Returns how many objects were deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, Store.ids(entityName, filters, null, -1).toArray());
    }
}
