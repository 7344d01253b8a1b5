/* Stand-in for the form platform: a property of an entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    /** The column that stores the property (null when not stored). */
    String getAlias();

    Class<?> getPropertyType();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    /** True when no column stores the property. */
    boolean isDbIgnore();
}
