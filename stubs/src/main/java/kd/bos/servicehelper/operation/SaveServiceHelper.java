/* Stand-in for the form platform: stores objects (insert or update, with entries) in the store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static void save(DynamicObject[] objects) {
        Store.save(objects);
    }

    public static void update(DynamicObject[] objects) {
        Store.save(objects);
    }
}
