/* Stand-in for the form platform: form settings read from metadata (the lookup list form of an entity). */
package kd.bos.form;

public class FormConfig {
    private String f7ListFormId = "bos_listf7";

    public String getF7ListFormId() {
        return f7ListFormId;
    }

    public void setF7ListFormId(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }
}
