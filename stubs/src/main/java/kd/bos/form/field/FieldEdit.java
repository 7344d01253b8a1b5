/* Stand-in for the form platform: the edit of a field (header or entry); keeps its caption and must-input flag. */
package kd.bos.form.field;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private String caption;
    private boolean mustInput;

    public String getFieldKey() {
        return getKey();
    }

    /** The entry the field belongs to (from the view's model); null for a header field. */
    public String getEntryKey() {
        IDataEntityProperty p = getProperty();
        return p != null && p.getParent() instanceof EntryType ? p.getParent().getName() : null;
    }

    /** The field's property in the view's model, or null. */
    protected IDataEntityProperty getProperty() {
        return getView() == null || getView().getModel() == null ? null : getView().getModel().getProperty(getKey());
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption == null ? null : caption.toString();
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public Map<String, Object> state() {
        Map<String, Object> m = super.state();
        if (caption != null) {
            m.put("caption", caption);
        }
        m.put("mustInput", mustInput);
        return m;
    }
}
