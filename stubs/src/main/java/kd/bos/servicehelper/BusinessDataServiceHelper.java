/* Stand-in for the form platform: loads and saves whole stored objects (with entries) through the store. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** The objects that the filters select; every property is loaded, whatever the selection names. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<Object> ids = Store.ids(entityName, filters, null, -1);
        return Store.load(entityName, ids.toArray(), null);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.load(type.getName(), pks, type);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = Store.load(entityName, new Object[]{pk}, null);
        return found.length == 0 ? null : found[0];
    }

    /**
     * The selection is ignored and the whole object is loaded, whereas the platform loads only the
     * named properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<Object> ids = Store.ids(entityName, filters, null, 1);
        return ids.isEmpty() ? null : loadSingle(ids.get(0), entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    /**
     * No cache is used here: each call reads the store, unlike the platform's cached load.
     */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** A new object of the entity with its fields' defaults. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static void save(DynamicObjectType type, DynamicObject[] objects) {
        Store.save(objects);
    }
}
