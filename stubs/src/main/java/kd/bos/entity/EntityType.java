/* Stand-in for the form platform: an entity type of a form (main entity or entry); alias = its table. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** The database route of the entity's tables (one database here). */
    public String getDBRouteKey() {
        return "base";
    }
}
