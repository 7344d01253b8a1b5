/*
 * Status change dialog of the v2 API list (openapi_apilist_status). The list opens it with the
 * selected ids ("pks") and their shared status ("status"); the status field starts on the other
 * status. When the dialog closes confirmed (ok, or any close that returns Boolean.TRUE), a status
 * other than the given one is stored on every selected API and TRUE goes back to the list; the
 * same status returns Boolean.FALSE and changes nothing.
 */
package kd.bos.openapi.form.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpenApiStatusChangePlugin extends AbstractFormPlugin {
    private static final String STATUS = "status";
    private static final String KEY_BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue(STATUS, "1".equals(getView().getFormShowParameter().getCustomParam(STATUS)) ? "0" : "1");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (KEY_BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            getView().returnDataToParent(Boolean.TRUE);
            getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (!Boolean.TRUE.equals(getView().getReturnData())) {
            return;
        }
        String status = (String) getModel().getValue(STATUS);
        if (status.equals(getView().getFormShowParameter().getCustomParam(STATUS))) {
            getView().returnDataToParent(Boolean.FALSE);
            return;
        }
        List<Object> pks = getView().getFormShowParameter().getCustomParam("pks");
        DynamicObject[] apis = BusinessDataServiceHelper.load("openapi_apilist", STATUS,
                new QFilter[]{new QFilter("id", "in", pks)});
        for (DynamicObject api : apis) {
            api.set(STATUS, status);
        }
        SaveServiceHelper.update(apis);
    }
}
