/* Stand-in for the form platform: files uploaded to or removed from an attachment panel. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;
    private boolean cancel;

    /** urls: one Map per file (url, name, size, ...). */
    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }

    public boolean isCancel() {
        return cancel;
    }
}
