/* Stand-in for the form platform: entity types, answered from the forms file. */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.EntityMetadataCache;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }
}
