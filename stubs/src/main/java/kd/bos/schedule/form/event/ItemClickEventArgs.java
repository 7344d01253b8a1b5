/* Stand-in for the form platform: the user clicked an item of a background task's entry. */
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ItemClickEventArgs extends EventObject {
    private final String itemKey;

    public ItemClickEventArgs(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }
}
