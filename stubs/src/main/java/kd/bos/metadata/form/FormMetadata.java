/* Stand-in for the form platform: a form's metadata (the entity it shows). */
package kd.bos.metadata.form;

public class FormMetadata {
    private final String entityId;

    public FormMetadata(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
