/*
 * Drives the list page for rate-limit strategies and keeps the pushed flow rules in step with the
 * stored strategies. When the list is created, it checks for a limit config record. If none
 * exists, it opens a modal tips form, and the close callback reports that form's sync result. A
 * delete runs in two phases that share the page cache: beforeDoOperation turns every resource of
 * the selected strategies into a rule with count 0 and caches the rules as JSON, and
 * afterDoOperation, only on success, pushes them on a background thread. The sync toolbar item
 * resyncs everything when at least one strategy exists.
 */
package kd.bos.openapi.form.plugin;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.eye.api.armor.vo.FlowRuleVo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.isc.util.dt.D;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.rule.FlowRule;
import kd.bos.openapi.base.limit.LimitFlowRuleConfigUtil;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 功能描述:流控策略列表
 */
public class OpenApiLimitStrategyListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(OpenApiLimitStrategyListPlugin.class);

    public final static String DEFAULT = "default";

    /**
     * Field name read from rows of limitentryentity when zero-count rules are built before a
     * delete.
     */
    public final static String RESOURCE = "resource";

    /**
     * Operate key checked in beforeDoOperation; no other key leads to rules being collected.
     */
    public final static String DELETE = "delete";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("tbldel", "btndelete");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both filters must match: type 11 and common_key limit.
        QFilter[] filters = QFilterUtil.builder().put(new QFilter("type", "=", 11))
                .put(new QFilter("common_key", "=", "limit")).build();
        boolean exists = QueryServiceHelper.exists("openapi_common_config", filters);
        // Without that record, the modal tips form is shown; the action id closeCallback routes
        // its closing to closedCallBack below.
        if (!exists) {
            FormShowParameter formShowParameter=new FormShowParameter();
            formShowParameter.setFormId("openapi_limit_tips");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack=new CloseCallBack(this,"closeCallback");
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if(closedCallBackEvent.getActionId().equals("closeCallback")){
            Map<String, String> returnData = (Map<String,String>)closedCallBackEvent.getReturnData();
            // Closing the form without returning data shows no notification.
            if(CollectionUtil.isEmpty(returnData)) return;
            String syncStatus = returnData.get("syncStatus");
            // syncStatus is a string flag; any value other than true or false produces no
            // notification.
            if("true".equals(syncStatus)){
                this.getView().showSuccessNotification(ResManager.loadKDString("限流策略同步成功。", "OpenApiLimitStrategyPlugin_7",  "bos-open-formplugin", new Object[0]));
            }else if("false".equals(syncStatus)){
                this.getView().showTipNotification(ResManager.loadKDString("限流策略同步异常。", "OpenApiLimitStrategyPlugin_6", "bos-open-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 功能描述:删除数据前
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!(args.getSource() instanceof AbstractOperate)) {
            return;
        }
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection listSelectedRows = args.getListSelectedData();
        // Any other operation, or a delete with no selected rows, skips rule collection.
        if (!operateKey.equals(DELETE) || listSelectedRows.size() <= 0) {
            return;
        }
        getPageCache().remove("deleteLimitStrategy");
        List<Long> idList = new ArrayList<>(listSelectedRows.size());
        // Gathers each selected row's primary key for the id in filter.
        listSelectedRows.forEach(item -> {
            idList.add(D.l(item.getPrimaryKeyValue()));
        });
        // Loads both resource entries, so every strategy's plain and REST resources are covered.
        DynamicObject[] limitStrategys = BusinessDataServiceHelper.load("openapi_limit_strategy",
                "number,count,resourcetype,limitentryentity.resource,limitentryentity_rest.rest_resource",
                QFilterUtil.builder().put("id","in",idList).build());
        if (limitStrategys == null || limitStrategys.length == 0) {
            return;
        }
        List<FlowRule> flowRuleList = new ArrayList<>();
        // For example, a strategy with two rows in limitentryentity and one in
        // limitentryentity_rest adds three rules, all with count 0.
        for (DynamicObject limitStrategy : limitStrategys) {
            deleteEntry(limitStrategy, "limitentryentity", RESOURCE, flowRuleList);
            deleteEntry(limitStrategy, "limitentryentity_rest", "rest_resource", flowRuleList);
        }
        // The rules are cached now because the strategy rows no longer exist after the delete;
        // afterDoOperation reads this same key.
        if (CollectionUtil.isNotEmpty(flowRuleList)){
            getPageCache().put("deleteLimitStrategy", JacksonUtil.writeValueAsString(flowRuleList));
        }
    }

    /**
     * 功能描述:为分录中的每个资源生成一条阈值为0的流控规则
     *
     * @param limitStrategy
     * @param entityName
     * @param resource
     * @param flowRuleList
     */
    private static void deleteEntry(DynamicObject limitStrategy, String entityName, String resource, List<FlowRule> flowRuleList) {
        // The resource parameter names the field inside each entry row; a missing or empty entry
        // adds nothing.
        DynamicObjectCollection resourceList = limitStrategy.getDynamicObjectCollection(entityName);
        if (resourceList == null || resourceList.size() <= 0) {
            return;
        }
        resourceList.forEach(resourceItem -> {
            String resourceString = resourceItem.getString(resource);
            FlowRule flowRule = new FlowRule();
            flowRule.setCount(0);
            flowRule.setResource(resourceString);
            // Appends to the caller's list, so rules from all strategies and both entries
            // accumulate in one list.
            flowRuleList.add(flowRule);
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt.getOperationKey().equals("sync")) {
            try {
                // Reads only ids with no filter, just to learn whether any strategy exists.
                DynamicObjectCollection list=QueryServiceHelper.query("openapi_limit_strategy","id",new QFilter[]{});
                // With no strategies, the sync is skipped silently, with no notification.
                if(CollectionUtil.isEmpty(list)||list.size()<=0){
                    return;
                }
                // Any exception from the sync reaches the catch below, which logs it and shows the
                // failure tip instead of the success message.
                LimitFlowRuleConfigUtil.syncFlowRuleVo();
                this.getView().showSuccessNotification(ResManager.loadKDString("限流策略同步成功。", "OpenApiLimitStrategyPlugin_7",  "bos-open-formplugin", new Object[0]));
            }catch (Exception e){
                log.error("sync deleteLimitStrategy error:", e);
                this.getView().showTipNotification(ResManager.loadKDString("限流策略同步异常。", "OpenApiLimitStrategyPlugin_6",  "bos-open-formplugin", new Object[0]));
            }


        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        try {

            // Runs only after a successful Delete; if the delete fails, the cached rules are never
            // pushed.
            if (!(args.getSource() instanceof Delete)
                    || !args.getOperationResult().isSuccess()) {
                return;
            }
            String jsonString = (String) getPageCache().get("deleteLimitStrategy");
            if (StringUtil.isEmpty(jsonString)) {
                return;
            }
            // The JSON was written from FlowRule objects, so it must be readable as FlowRuleVo.
            List<FlowRuleVo> list = JacksonUtil.readValue(jsonString, new TypeReference<List<FlowRuleVo>>() {
            });
            if(CollectionUtil.isNotEmpty(list)){
                // The update runs once on a pool thread with the request context carried over, so
                // the operation does not wait for it; exceptions thrown inside the runnable do not
                // reach the catch below.
                Runnable runnable=()->LimitFlowRuleConfigUtil.batchUpdateFlowRuleNew(list);
                ThreadPools.executeOnceIncludeRequestContext("UpdateFlowRule",runnable);
            }

        }catch (Exception e){
            // Failures while reading the cache or scheduling the update are logged and shown as a
            // tip; the delete itself has already succeeded.
            log.error("delete deleteLimitStrategy error:", e);
            this.getView().showTipNotification(ResManager.loadKDString("流控策略删除出错，请检查。", "OpenApiLimitStrategyPlugin_3",  "bos-open-formplugin", new Object[0]));
        }
    }
}
