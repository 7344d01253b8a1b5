/*
 * Resource projects that the open platform's texts are loaded from.
 */
package kd.bos.openapi.common.constant;

public enum ResSystemType {
    BASE("bos-open-base"),
    FORM_PLUGIN("bos-open-formplugin"),
    PUB_FORM_PLUGIN("bos-open-pub-formplugin");

    private final String type;

    ResSystemType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
