/* Stand-in for the form platform: the metadata of a form's main entity. */
package kd.bos.metadata.entity;

import kd.bos.entity.MainEntityType;

public class MainEntity extends Entity<MainEntityType, Object> {
    public MainEntity(MainEntityType type) {
        super(type);
    }
}
