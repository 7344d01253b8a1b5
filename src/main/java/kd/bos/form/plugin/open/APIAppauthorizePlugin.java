/*
 * Shows a dialog that decides whether one or more apps may call the open interfaces, and stores
 * that choice as one record per app in open_appauthorize_list. The caller passes type, appName and
 * appIds as custom parameters. initialize fills the two labels. afterCreateNewData pre-fills the
 * isforbidden checkbox when a whole cloud is shown. Pressing ok replaces each app's record with a
 * new one that carries the chosen flag. Closing always clears the form's changed state.
 */
package kd.bos.form.plugin.open;

import java.util.EventObject;
import java.util.List;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class APIAppauthorizePlugin extends AbstractFormPlugin {

    private static final String KEY_ISFORBIDDEN = "isforbidden";
    private static final String KEY_BIZAPP = "bizapp";
    private static final String FORM_APPAUTHORIZE = "open_appauthorize_list";
    private static final String BOS_FORM_BUSINESS = "bos-form-business";

    @Override
    public void registerListener(final EventObject e) {
        this.addClickListeners(new String[]{"ok"});
    }

    @Override
    public void initialize() {
        // A type of "cloud" means the dialog covers every app under a cloud, and the heading then
        // uses the wording for all apps; any other type names a single app.
        final String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        final String appName = (String) this.getView().getFormShowParameter().getCustomParam("appName");
        Label label = (Label) this.getView().getControl("labelap");
        String message = String.format(ResManager.loadKDString("您现在对“%1$s”应用进行授权", "APIAppauthorizePlugin_0", "bos-open-formplugin",
                new Object[0]), appName);
        if ("cloud".equals(type)) {
            message = String.format(ResManager.loadKDString("您现在对“%1$s”下所有应用进行授权", "APIAppauthorizePlugin_1",
                    "bos-open-formplugin", new Object[0]), appName);
        }
        label.setText(message);
        label = (Label) this.getView().getControl("labelap1");
        label.setText(ResManager.loadKDString("注意：这里如果禁止访问，那么已授权的用户将不能访问开放接口",
                "APIAppauthorizePlugin_2", "bos-open-formplugin", new Object[0]));
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        final String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        if ("cloud".equals(type)) {
            // For a cloud the checkbox starts ticked only when every listed app is already
            // forbidden; a single app keeps the form's default value.
            this.getModel().setValue(KEY_ISFORBIDDEN, Boolean.valueOf(this.clouleIsForbidden()));
        }
    }

    @Override
    public void click(final EventObject evt) {
        final Control control = (Control) evt.getSource();
        // The one flag read here is applied to every app in appIds, so all of them end up with the
        // same setting.
        final Boolean isforbidden = (Boolean) this.getModel().getValue(KEY_ISFORBIDDEN);
        if ("ok".equals(control.getKey())) {
            final List<String> appIds = (List<String>) this.getView().getFormShowParameter().getCustomParam("appIds");
            if (appIds != null) {
                final MainEntityType entityType = EntityMetadataCache.getDataEntityType("open_appauthorize_list");
                for (final String appId : appIds) {
                    final QFilter[] filters = {new QFilter("bizapp", "=", appId)};
                    // The record found for the app is deleted and a fresh one is saved rather than
                    // updated in place, so the app's stored flag becomes the value chosen in the
                    // dialog.
                    DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("open_appauthorize_list", filters);
                    if (object != null) {
                        BusinessDataWriter.delete(entityType, new Object[]{object.getPkValue()});
                    }
                    object = new DynamicObject(entityType);
                    object.set("bizapp", appId);
                    object.set(KEY_ISFORBIDDEN, isforbidden);
                    BusinessDataWriter.save(entityType, new Object[]{object});
                }
            }
        }
        // The view closes after the ok handling. When appIds is null, it closes without writing
        // anything.
        this.getView().close();
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        // The form's own data is never saved, since records are written only in click; clearing
        // the flag stops the framework from prompting about unsaved changes.
        this.getModel().setDataChanged(false);
    }

    /**
     * Returns true only when appIds is non-empty and every app has a record with isforbidden set;
     * a missing record counts as allowed. Example: apps A (forbidden) and B (no record) give false
     * at B.
     */
    private boolean clouleIsForbidden() {
        final List<String> appIds = (List<String>) this.getView().getFormShowParameter().getCustomParam("appIds");
        boolean clouleIsForbidden = true;
        if (appIds == null || appIds.size() < 1) {
            return false;
        }
        for (final String appId : appIds) {
            final QFilter[] filters = {new QFilter("bizapp", "=", appId)};
            final DynamicObject value = BusinessDataServiceHelper.loadSingleFromCache("open_appauthorize_list", filters);
            if (value == null || !value.getBoolean(KEY_ISFORBIDDEN)) {
                return false;
            }
        }
        return clouleIsForbidden;
    }
}
