/* Stand-in for the form platform: a dynamic entity type, its properties in order and its table (alias). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private String alias;
    private LocaleString displayName;
    private IDataEntityType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private ISimpleProperty primaryKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name (case-insensitive), or null. */
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** Adds a property; an ISimpleProperty flagged as primary key becomes the type's key. */
    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
        if (property instanceof ISimpleProperty && ((ISimpleProperty) property).isPrimaryKey()) {
            primaryKey = (ISimpleProperty) property;
        }
    }

    /** Adds a plain property; used for rows whose type a query builds. */
    public DynamicProperty registerSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        DynamicProperty p = new DynamicProperty(name, propertyType, defaultValue);
        addProperty(p);
        return p;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + name;
    }
}
