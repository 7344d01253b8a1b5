/* Stand-in for the form platform: builds the show parameter of an entity's lookup list. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect, int f7Style) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entityNumber);
        p.setFormId("bos_listf7");
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        p.setF7Style(f7Style);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    /** showApproved: list only approved records (kept as custom parameter "showApproved"). */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect, int f7Style,
            boolean showApproved) {
        ListShowParameter p = createShowListForm(entityNumber, isMultiSelect, f7Style);
        p.setCustomParam("showApproved", showApproved);
        return p;
    }
}
