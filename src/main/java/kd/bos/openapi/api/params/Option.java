/*
 * One option of a save-type API's operation parameters: its key and the value text.
 */
package kd.bos.openapi.api.params;

public class Option {
    private String key;
    private String values;

    public String getKey() {
        return key;
    }

    public String getValues() {
        return values;
    }
}
