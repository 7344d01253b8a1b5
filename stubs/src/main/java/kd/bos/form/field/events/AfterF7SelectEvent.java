/* Stand-in for the form platform: rows were picked in a basedata field's lookup. */
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    private final int row;

    public AfterF7SelectEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

}
