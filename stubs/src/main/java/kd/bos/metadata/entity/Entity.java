/* Stand-in for the form platform: the metadata of an entity or entry: its table, items and type. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityType;

public class Entity<T extends EntityType, I> extends EntityItem<T> {
    private final T type;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public Entity(T type) {
        super(type.getName());
        this.type = type;
    }

    public String getTableName() {
        return type.getAlias();
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    /** No table is split here. */
    public List<SplitTable> getSplitTables() {
        return new ArrayList<>();
    }

    public T buildDataEntityType() {
        return type;
    }
}
