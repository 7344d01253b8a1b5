/* Stand-in for the form platform: base of grids; keeps the paging state. */
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class AbstractGrid extends Container {
    private final GridState entryState = new GridState();

    public GridState getEntryState() {
        return entryState;
    }

    public void setPageIndex(int pageIndex) {
        entryState.currentPageIndex = pageIndex;
    }

    public void setPageRows(int rows) {
        entryState.pageRows = rows;
    }

    /** The paging state of a grid. */
    public static class GridState {
        private int currentPageIndex = 1;
        private int pageRows = 50;

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }
    }
}
