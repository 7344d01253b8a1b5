/* Stand-in for the form platform: a grid packs one cell of a row for display (source: the cell's field edit or operation column). */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final int rowIndex;
    private final DynamicObject rowData;
    private Object formatValue;
    private boolean canSelectRow = true;

    public PackageDataEvent(Object source, int rowIndex, DynamicObject rowData, Object formatValue) {
        super(source);
        this.rowIndex = rowIndex;
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    /** The value shown in the cell (for an operation column: its List of OperationColItem). */
    public Object getFormatValue() {
        return formatValue;
    }

    public void setCanSelectRow(boolean canSelectRow) {
        this.canSelectRow = canSelectRow;
    }
}
