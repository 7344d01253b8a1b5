/* Stand-in for the form platform: the metadata of a multi-language text field. */
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends Field<Object> {
    public MuliLangTextField(String key, String fieldName) {
        super(key, fieldName);
    }
}
