/*
 * Form plugin for editing one MCP server record and its "open_mcp_tools" entry of REST APIs. For
 * the "rest_api" field, it replaces the default detail view with a custom form. It also narrows
 * the selection list so an API already in the entry cannot be picked twice, and hides system APIs
 * unless they are made visible. Modify and save are refused while the stored record is enabled. A
 * yes/no confirm with callback id "disable" then runs the disable operation and moves the view
 * from view to edit status. A successful enable puts the view back into view status.
 */
package kd.bos.open.v3.form.restapi;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.list.ListShowParameter;
import kd.bos.open.v3.form.util.RestApiFormUtil;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * McpServer form plugin
 *
 */
public class McpServerFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit rest_api = (BasedataEdit) this.getControl("rest_api");
        // Cancels the platform's own detail view so that only the form opened by RestApiFormUtil
        // appears for the clicked primary key.
        rest_api.addBeforeF7ViewDetailListener(evt -> {
            evt.setCancel(true);
            RestApiFormUtil.showDetailForm(this, evt.getPkId());
        });
        rest_api.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            // Without a list show parameter there are no list filters to add to, so the selection
            // list opens unfiltered.
            if (param == null) {
                return;
            }
            // Collects the ids of APIs already chosen in the entry, skipping rows whose rest_api
            // is empty, so they can be excluded from the list.
            DynamicObjectCollection entryentity = getView().getModel().getEntryEntity("open_mcp_tools");
            List<Object> pks = new ArrayList<>(16);
            for (DynamicObject object : entryentity) {
                if (object.get("rest_api") != null) {
                    pks.add(object.get("rest_api.id"));
                }
            }
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            if (qFilters == null) {
                return;
            }
            // For example, if the entry holds APIs 101 and 102, the list gets the filter id not in
            // [101, 102].
            qFilters.add(new QFilter("id", "not in", pks.toArray()));
            // Only the exact string "true" keeps system APIs; any other value, including null,
            // adds is_sys_api = "0".
            if (!"true".equals(ApiPluginUtil.getVisibleSysApi(getView()))) {
                qFilters.add(new QFilter("is_sys_api", "=", "0"));
            }
        });
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // Only modify and save are gated by the enable check; other operations pass straight
        // through.
        if ("modify".equals(operationKey) || "save".equals(operationKey)) {
            checkEnable(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        try {
            if ("enable".equals(operateKey) && args.getOperationResult().isSuccess()) {
                // After enabling, the form returns to view status. The show parameter is cached so
                // the changed status stays with it.
                getView().setStatus(OperationStatus.VIEW);
                getView().cacheFormShowParameter();
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * Reads the enable flag from the stored record, loading only that field, rather than from the
     * form model. Only a positive id leads to the check.
     */
    private void checkEnable(BeforeDoOperationEventArgs args) {
        long apiId = D.l(getModel().getValue("id"));
        if (apiId > 0) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(apiId, "open_mcp_server", "enable");
            if (D.x(obj.get("enable"))) {
                // Cancels the pending modify or save. confirmCallBack never re-runs it, so the
                // user must repeat the operation after disabling.
                args.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable", this);
                // The prompt depends on the form status: in view status it asks to disable before
                // modifying, otherwise before saving.
                String tips = OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus()) ? ResManager.loadKDString("禁用后才能修改，是否禁用？", "McpServerFormPlugin_0", "bos-open-formplugin") : ResManager.loadKDString("禁用后才能保存，是否禁用？", "McpServerFormPlugin_1", "bos-open-formplugin");
                this.getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Any answer other than Yes leaves the record enabled and the operation cancelled.
        if (evt.getResult() != MessageBoxResult.Yes) {
            return;
        }
        String callback = evt.getCallBackId();
        if ("disable".equals(callback)) {
            this.getView().invokeOperation("disable");
            // Switches from view to edit status only when the form is in view status, so a form
            // already in edit status keeps its state. The parameter is cached and the view
            // refreshed so the new status shows.
            if (this.getView().getFormShowParameter() != null && OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
                this.getView().setStatus(OperationStatus.EDIT);
                this.getView().cacheFormShowParameter();
                this.getView().updateView();
            }
        }
    }

}
