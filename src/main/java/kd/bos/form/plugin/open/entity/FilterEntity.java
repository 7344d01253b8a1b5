/*
 * One row of a v1 API's query condition grid: brackets, column, caption, comparison, value and
 * the link to the next row, carried while the grid is rebuilt in a new order.
 */
package kd.bos.form.plugin.open.entity;

public class FilterEntity {
    private final String filterLeftBracket;
    private final String filterColumn;
    private final String filterLabel;
    private final String filterCompare;
    private final String filterValue;
    private final String filterRightBracket;
    private final String filterLink;

    public FilterEntity(String filterLeftBracket, String filterColumn, String filterLabel, String filterCompare,
                        String filterValue, String filterRightBracket, String filterLink) {
        this.filterLeftBracket = filterLeftBracket;
        this.filterColumn = filterColumn;
        this.filterLabel = filterLabel;
        this.filterCompare = filterCompare;
        this.filterValue = filterValue;
        this.filterRightBracket = filterRightBracket;
        this.filterLink = filterLink;
    }

    public String getFilterLeftBracket() {
        return filterLeftBracket;
    }

    public String getFilterColumn() {
        return filterColumn;
    }

    public String getFilterLabel() {
        return filterLabel;
    }

    public String getFilterCompare() {
        return filterCompare;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public String getFilterRightBracket() {
        return filterRightBracket;
    }

    public String getFilterLink() {
        return filterLink;
    }
}
