/* Stand-in for the form platform: the main entity type of a form, built from the forms file. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    /** An empty type that callers fill with properties of their own. */
    public static final MainEntityType Empty = new MainEntityType("empty");

    public MainEntityType() {
        this("empty");
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** This type, its entries and sub-entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect((EntityType) ((EntryProp) p).getItemType(), all);
            }
        }
    }
}
