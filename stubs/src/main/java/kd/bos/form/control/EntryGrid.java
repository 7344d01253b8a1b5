/* Stand-in for the form platform: the grid of an entry; keeps selection, locked and coloured rows, cell styles, hidden row operations and its listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private String entryKey;
    private int[] selectRows = new int[0];
    private final TreeSet<Integer> lockedRows = new TreeSet<>();
    private final Map<Integer, String> rowBackcolors = new TreeMap<>();
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private final Map<String, Object> columnProperties = new LinkedHashMap<>();
    private final Map<String, List<String>> hiddenOperateItems = new TreeMap<>();
    private String focusCell;
    private String rowSort;
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();

    public String getEntryKey() {
        return entryKey == null ? getKey() : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void addCellClickListener(CellClickListener l) {
        if (!cellClickListeners.contains(l)) {
            cellClickListeners.add(l);
        }
    }

    public void addRowClickListener(RowClickEventListener l) {
        if (!rowClickListeners.contains(l)) {
            rowClickListeners.add(l);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        if (!hyperListeners.contains(l)) {
            hyperListeners.add(l);
        }
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> l) {
        packageDataListeners.add(l);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row, boolean clearOthers) {
        if (getView() != null && getView().getModel() != null && getView().getModel().getDataEntity() != null
                && getView().getModel().getProperty(getEntryKey()) != null
                && row >= getView().getModel().getEntryRowCount(getEntryKey())) {
            selectRows = clearOthers ? new int[0] : selectRows; // a row the grid does not have is not selected
            return;
        }
        if (clearOthers) {
            selectRows = new int[] {row};
        } else {
            TreeSet<Integer> s = new TreeSet<>();
            for (int r : selectRows) {
                s.add(r);
            }
            s.add(row);
            selectRows = s.stream().mapToInt(Integer::intValue).toArray();
        }
        setCurrentRow(row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows == null ? new int[0] : rows.clone();
        setCurrentRow(focusRow);
    }

    public void focusCell(int row, String fieldKey) {
        focusCell = row + ":" + fieldKey;
        setCurrentRow(row);
    }

    public void setRowLock(boolean lock, int[] rows) {
        for (int r : rows) {
            if (lock) {
                lockedRows.add(r);
            } else {
                lockedRows.remove(r);
            }
        }
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int r : rows) {
            rowBackcolors.put(r, color);
        }
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.put(fieldKey + "." + property, value);
    }

    /** Sort by fieldKey: 0 none, 1 ascending, 2 descending. */
    public void setRowSort(String fieldKey, int sortType) {
        rowSort = fieldKey + ":" + sortType;
    }

    public void hideOperateItems(String operateColumnKey, int row, List<String> itemKeys) {
        List<String> hidden = hiddenOperateItems.computeIfAbsent(operateColumnKey + ":" + row, k -> new ArrayList<>());
        for (String k : itemKeys) {
            if (!hidden.contains(k)) {
                hidden.add(k);
            }
        }
    }

    public void showOperateItems(String operateColumnKey, int row, List<String> itemKeys) {
        List<String> hidden = hiddenOperateItems.get(operateColumnKey + ":" + row);
        if (hidden != null) {
            hidden.removeAll(itemKeys);
        }
    }

    /** Fetches a page of rows; the platform's grid shows the model's rows, subclasses fetch their own. */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return true;
    }

    @Override
    public void setPageIndex(int pageIndex) {
        super.setPageIndex(pageIndex);
        onFetchPageData(pageIndex, getEntryState().getPageRows());
    }

    private void setCurrentRow(int row) {
        if (getView() != null && getView().getModel() != null && row >= 0) {
            getView().getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        }
    }

    /** Host: the user clicks cell (row, fieldKey); the row becomes the current and selected row. */
    public void fireCellClick(int row, String fieldKey) {
        selectRows(new int[] {row}, row);
        CellClickEvent evt = new CellClickEvent(this, row, fieldKey);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(evt);
        }
    }

    /** Host: the user double-clicks cell (row, fieldKey). */
    public void fireCellDoubleClick(int row, String fieldKey) {
        selectRows(new int[] {row}, row);
        CellClickEvent evt = new CellClickEvent(this, row, fieldKey);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellDoubleClick(evt);
        }
    }

    /** Host: the user ticks or unticks the check box of row in a multi-select grid (the other ticks stay). */
    public void fireRowCheck(int row) {
        TreeSet<Integer> s = new TreeSet<>();
        for (int r : selectRows) {
            s.add(r);
        }
        if (!s.remove(row)) {
            s.add(row);
        }
        selectRows(s.stream().mapToInt(Integer::intValue).toArray(), row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(evt);
        }
    }

    /** Host: the user clicks row; it becomes the current and selected row. */
    public void fireRowClick(int row) {
        selectRows(new int[] {row}, row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(evt);
        }
    }

    /** Host: the user double-clicks row. */
    public void fireRowDoubleClick(int row) {
        selectRows(new int[] {row}, row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowDoubleClick(evt);
        }
    }

    /** Host: the user clicks the hyperlink in cell (row, fieldName). */
    public void fireHyperLinkClick(int row, String fieldName) {
        setCurrentRow(row);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(evt);
        }
    }

    /** Host: the user clicks link operationKey of operation column columnKey in row; runs that operation. Null when the link is hidden. */
    public OperationResult fireOperationClick(String columnKey, int row, String operationKey) {
        List<String> hidden = hiddenOperateItems.get(columnKey + ":" + row);
        if (hidden != null && hidden.contains(operationKey)) {
            return null;
        }
        selectRows(new int[] {row}, row);
        return getView().invokeOperation(operationKey);
    }

    /** Host: the grid packs cell (row, field) of rowData showing formatValue; listeners may change the event. */
    public PackageDataEvent firePackageData(int row, Control field, DynamicObject rowData, Object formatValue) {
        PackageDataEvent evt = new PackageDataEvent(field, row, rowData, formatValue);
        for (Consumer<PackageDataEvent> l : new ArrayList<>(packageDataListeners)) {
            l.accept(evt);
        }
        return evt;
    }

    @Override
    public Map<String, Object> state() {
        Map<String, Object> m = super.state();
        m.put("selectRows", Arrays.toString(selectRows));
        putIf(m, "lockedRows", lockedRows.isEmpty() ? null : new ArrayList<>(lockedRows));
        putIf(m, "rowBackcolors", rowBackcolors.isEmpty() ? null : new TreeMap<>(rowBackcolors));
        if (!cellStyles.isEmpty()) {
            List<String> s = new ArrayList<>();
            for (CellStyle c : cellStyles) {
                s.add(c.getRow() + ":" + c.getFieldKey() + ":" + c.getForeColor());
            }
            m.put("cellStyles", s);
        }
        putIf(m, "columnProperties", columnProperties.isEmpty() ? null : new LinkedHashMap<>(columnProperties));
        putIf(m, "hiddenOperateItems", hiddenOperateItems.isEmpty() ? null : new TreeMap<>(hiddenOperateItems));
        putIf(m, "focusCell", focusCell);
        putIf(m, "rowSort", rowSort);
        return m;
    }

    private static void putIf(Map<String, Object> m, String k, Object v) {
        if (v != null) {
            m.put(k, v);
        }
    }
}
