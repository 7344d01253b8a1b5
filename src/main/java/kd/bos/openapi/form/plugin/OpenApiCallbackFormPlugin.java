/*
 * Edits one callback record that joins a third-party app, an agent user and an API whose id
 * arrives as the "apiid" custom parameter. Two lookup pickers are narrowed before they open. The
 * app picker offers only enabled basic-auth apps that are bound to this API or allow all APIs. The
 * agent picker offers only the chosen app's basic-auth agent users that have no callback yet for
 * this API and app. Clearing the app also clears the agent user, and a successful save replaces
 * the form with a success page carrying the resolved callback URL.
 */
package kd.bos.openapi.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.form.plugin.callback.CallBackInfo;
import kd.bos.openapi.form.plugin.callback.CallBackUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpenApiCallbackFormPlugin extends AbstractFormPlugin {

    /**
     * Key of the third-app lookup field, read by the app picker, propertyChanged and
     * getCallBackUrl.
     */
    public final static String THIRDID = "thirdid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 设置第三方系统
        BasedataEdit control = (BasedataEdit) getControl("thirdid");
        control.addBeforeF7SelectListener(o -> {
            ListShowParameter parameter = (ListShowParameter) o.getFormShowParameter();

            List<Object> thirdids = new ArrayList<>(16);
            // The OR lets an app qualify either through an entry row naming this API or through
            // its allowallapi flag "1".
            DynamicObjectCollection ids = QueryServiceHelper.query("third_app", "id",
                    new QFilter[]
                            {
                                    new QFilter("entryentity.apiservice.id", QCP.equals, getApiid()).or(new QFilter("allowallapi", QCP.equals, "1"))});
            for (DynamicObject object : ids) {
                Object pkValue = object.get("id");
                thirdids.add(pkValue);
            }

            // The app ids found above are further limited to apps with enable "1" and isbasicauth
            // "1".
            parameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, thirdids.toArray())
                    .and(new QFilter("enable", QCP.equals, "1")).and(new QFilter("isbasicauth", QCP.equals, "1")));

        });
        // 设置代表人员
        BasedataEdit agentuser = (BasedataEdit) getControl("agentuserid");
        agentuser.addBeforeF7SelectListener(o -> {

            ListShowParameter parameter = (ListShowParameter) o.getFormShowParameter();

            DynamicObject third = (DynamicObject) (this.getModel().getValue("thirdid"));
            // With no app chosen, the listener returns early and sets no filter on the agent
            // picker.
            if (third == null) {
                return;
            }
            List<Object> agentuserids = new ArrayList<>(16);
            // Candidate agent users come from the chosen app's basic-auth entry rows.
            DynamicObjectCollection query = QueryServiceHelper.query("third_app", "entryentity_basicauth.agentuserid.id,entryentity_basicauth.agentuserid.name",
                    new QFilter[]
                            {new QFilter("id", QCP.equals, third.getPkValue())});
            for (DynamicObject object : query) {
                Object pkValue = object.get("entryentity_basicauth.agentuserid.id");
                agentuserids.add(pkValue);
            }

            // The cast assumes the opener passed apiid as a Long; any other type throws
            // ClassCastException here.
            Long apiid = (Long) this.getApiid();
            QFilter[] qFilters = {
                    (new QFilter("apiid", QCP.equals, apiid)).and(new QFilter("thirdid", QCP.equals, third.getPkValue()))
            };
            // Existing callbacks for the same API and app give the agent users already taken.
            DynamicObjectCollection entryentity = QueryServiceHelper.query("openapi_callback", "id,agentuserid.id", qFilters);
            List<Object> pks = new ArrayList<>(16);
            for (DynamicObject object : entryentity) {
                Long agentuserid = object.getLong("agentuserid.id");
                if (agentuserid != null) {
                    pks.add(agentuserid);
                }
            }

            // Example: the app has agents 1, 2 and 3, and a callback already exists for agent 2,
            // so the filter is id in {1,2,3} and not in {2}, which offers 1 and 3. When no agent
            // is taken, only the in-filter is applied.
            if (CollectionUtil.isNotEmpty(pks)) {
                parameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, agentuserids.toArray()).and(new QFilter("id", QCP.not_in, pks.toArray())));
            } else {
                parameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, agentuserids.toArray()));
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object apiid = getApiid();
        // apiid is copied into the new record only when the opener supplied it.
        if (apiid != null) {
            this.getModel().setValue("apiid", apiid);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only a change to the app field matters here; when the app becomes empty, the agent user,
        // which depends on it, is reset to null.
        if (THIRDID.equals(propName)) {
            Object value = this.getModel().getValue(THIRDID);
            if (value == null) {
                this.getModel().setValue("agentuserid", null);
            }
        }
    }

    /**
     * Reads the custom parameter on each call; the result is null when the opener did not set it.
     */
    private Object getApiid() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object apiid = formShowParameter.getCustomParam("apiid");
        return apiid;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The source is cast without a check, so a source that is not an AbstractOperate throws
        // here.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equalsIgnoreCase(operateKey) && args.getOperationResult().isSuccess()) {
            if (args.getOperationResult().isSuccess()) {
                Map<String, Object> param = new HashMap<>(2);
                param.put("callbackUrl", this.getCallBackUrl());
                FormShowParameter p = new FormShowParameter();
                p.setFormId("openapi_success");
                p.setCustomParams(param);
                // InCurrentForm shows the success page in place of this form's content.
                p.getOpenStyle().setShowType(ShowType.InCurrentForm);
                this.getView().showForm(p);
            }
        }
    }

    /**
     * Both the app and the agent user must be set, since a null value fails at getLong. The URL is
     * looked up from the app, agent and API ids, and the common URL of the result is returned.
     */
    public String getCallBackUrl() {
        DynamicObject third = (DynamicObject) this.getModel().getValue(THIRDID);
        DynamicObject agentuser = (DynamicObject) this.getModel().getValue("agentuserid");
        Long thirdid = third.getLong("id");
        Long agentuserid = agentuser.getLong("id");
        Long apiid = (Long) this.getApiid();
        CallBackInfo callbackUrl = CallBackUtil.findCallbackUrl(thirdid, agentuserid, apiid);
        return callbackUrl.getCommUrl();
    }

}
