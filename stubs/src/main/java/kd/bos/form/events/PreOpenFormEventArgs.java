/* Stand-in for the form platform: raised before a form opens (source: its show parameter); a plugin may cancel it. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {
    private boolean cancel;
    private String cancelMessage;

    public PreOpenFormEventArgs(FormShowParameter source) {
        super(source);
    }

    public FormShowParameter getFormShowParameter() {
        return (FormShowParameter) source;
    }

    public boolean isCancel() {
        return cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }
}
