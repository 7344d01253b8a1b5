/*
 * Business-object lookup of the v2 API editor once an app is chosen (openapi_bizobjlist_tmpf7).
 * OpenApiFormPlugin opens it with the app's id (AppId) and its cloud's id (CloudId); the list
 * shows only the business objects of that app.
 */
package kd.bos.openapi.form.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class OpenApiBizObjListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String appId = this.getView().getFormShowParameter().getCustomParam("AppId");
        e.getQFilters().add(new QFilter("bizappid", "=", appId));
    }
}
