/*
 * Hosts a list inside its own "flexpanelap" container and picks that list by its own form id when
 * the data is created. The report table shows openapi_statdata records through openapi_report_tmp.
 * The doc table shows openapi_apilist records through openapi_apidoc with the right flag set. Any
 * other form id shows nothing.
 */
package kd.bos.openapi.form.plugin;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class OpenApiCommenTable extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String formId = this.getView().getFormShowParameter().getFormId();
        // formId is compared with equals on itself, so a null form id would throw here.
        if (formId.equals("openapi_report_table")) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("openapi_statdata");
            showParameter.setFormId("openapi_report_tmp");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("flexpanelap");
            this.getView().showForm(showParameter);
        } else if (formId.equals("openapi_doc_table")) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("openapi_apilist");
            showParameter.setFormId("openapi_apidoc");
            // Only the doc list sets the right flag to true; the report list leaves it unset.
            showParameter.setHasRight(true);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("flexpanelap");
            this.getView().showForm(showParameter);
        }
    }
}
