/* Stand-in for the form platform: an entity type (main entity, entry, sub-entry or a query row). */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    DataEntityPropertyCollection getProperties();

    /** The table that stores the type's rows (null when not stored). */
    String getAlias();

    ISimpleProperty getPrimaryKey();

    LocaleString getDisplayName();

    /** The type that holds this one (an entry's owner), or null. */
    IDataEntityType getParent();
}
