/* Stand-in for the form platform: a row of a list was clicked. */
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {
    private final int row;

    public ListRowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }
}
