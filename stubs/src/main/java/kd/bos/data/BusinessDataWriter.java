/* Stand-in for the form platform: writes or deletes stored objects directly, through the store. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Store;

public final class BusinessDataWriter {
    private BusinessDataWriter() {
    }

    public static void save(IDataEntityType type, Object[] objects) {
        DynamicObject[] list = new DynamicObject[objects.length];
        for (int i = 0; i < objects.length; i++) {
            list[i] = (DynamicObject) objects[i];
        }
        Store.save(list);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        Store.delete(type.getName(), pks);
    }
}
