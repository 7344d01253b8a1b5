/* Stand-in for the form platform: an item of a listbox was clicked. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class ListboxEvent extends EventObject {
    private final String itemId;

    public ListboxEvent(Object source, String itemId) {
        super(source);
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
