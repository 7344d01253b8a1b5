/*
 * Form plugin for editing a flow-limit strategy whose kind is set by resourcetype: "0" limits
 * third-party apps, "2" is an anonymous limit, and any other value limits APIs, with REST APIs
 * kept in their own entry. It drives field visibility by that kind, filters the app and API
 * pickers, and fills each row's resource id when its app or API changes. On save it checks the
 * global breaker switch, the statistics interval and duplicate resources across strategies. The
 * page cache holds "id@resource" snapshots of both entries taken after load and after each
 * successful save; afterDoOperation hands the older snapshots to LimitFlowRuleConfigUtil before
 * taking new ones, so that order must be kept.
 */
package kd.bos.openapi.form.plugin;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.govern.GovernConfigs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.limit.LimitFlowRuleConfigUtil;
import kd.bos.openapi.base.util.ProductLineUtil;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;

public class OpenApiLimitStrategyPlugin extends AbstractBasePlugIn {
    private static final Log log = LogFactory.getLog(OpenApiLimitStrategyPlugin.class);

    /**
     * 限流类型
     */
    public static final String LIMITTYPE = "resourcetype";
    /**
     * 限流资源明细分录
     */
    public static final String LIMITENTRYENTITY = "limitentryentity";
    /**
     * restApi限流范围明细配置
     */
    public static final String LIMITENTRYENTITY_REST = "limitentryentity_rest";
    /**
     * 第三方应用
     */
    public static final String KEY_THIRD = "third";
    /**
     * 第三方应用名称
     */
    public static final String KEY_THIRDNAME = "thirdname";
    /**
     * API
     */
    public static final String KEY_API = "api";
    /**
     * rest_api
     */
    public static final String KEY_REST_API = "rest_api";
    /**
     * API名称
     */
    public static final String KEY_APINAME = "apiname";
    /**
     * API URL
     */
    public static final String KEY_APIURL = "apiurl";
    /**
     * 高级配置
     */
    public static final String LIMIT_DETAIL = "advconap";
    public static final String SAVE = "save";
    public static final String DEFAULT = "default";
    public static final String RESOURCE = "resource";
    public static final String REST_RESOURCE = "rest_resource";
    public static final String APP_NAME = "appname";
    public static final String LIMIT_APP = "limitapp";
    public static final String REST_APP_NAME = "rest_appname";
    public static final String REST_LIMIT_APP = "rest_limitapp";
    public static final String KEY_ID = "Id";
    public static final String KEY_SEQ = "seq";

    /**
     * Field key of the statistics interval in seconds, checked by isValidStatineval before saving.
     */
    public static final String STATINERVAL = "statinterval";
    /**
     * Page cache key for a comma-joined list of "id@resource" pairs describing the limit entry as
     * last loaded or saved; the REST key below does the same for the REST entry.
     */
    public static final String RULE_DETAIL_SAVE_BEFORE = "RULE_DETAIL_SAVE_BEFORE";
    public static final String RULE_DETAIL_SAVE_BEFORE_REST = "RULE_DETAIL_SAVE_BEFORE_REST";
    public static final String OPENAPI_LIMIT_STRATEGY = "openapi_limit_strategy";
    public static final String TABPAGEAP_REST = "tabpageap_rest";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the API picker filter against the API entry; the REST API picker gets the same
        // filter further down.
        excludePageExist(KEY_API, LIMITENTRYENTITY);

        // 第三方应用选择时排除已选中的应用
        BasedataEdit thirdControl = (BasedataEdit) this.getControl(KEY_THIRD);
        // Runs each time the app picker opens and rebuilds the excluded ids from the current rows,
        // so an app already in the entry cannot be picked again; records whose enable is "0" are
        // also hidden.
        thirdControl.addBeforeF7SelectListener(event -> {
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            List<Object> thirdPks = new ArrayList<>(16);
            DynamicObjectCollection entryentity = this.getView().getModel().getEntryEntity(LIMITENTRYENTITY);
            for (DynamicObject object : entryentity) {
                DynamicObject third = object.getDynamicObject(KEY_THIRD);
                if (third != null) {
                    thirdPks.add(third.getPkValue());
                }
            }
            parameter.getListFilterParameter().setFilter(new QFilter("id", "not in", thirdPks.toArray()).and(new QFilter("enable", "!=", "0")));
        });

        excludePageExist(KEY_REST_API, LIMITENTRYENTITY_REST);
    }


    /**
     * keyRestApi serves both as the picker control key and as the column read from each row of the
     * entry limitentryentityRest, so the two keys must match.
     */
    private void excludePageExist(String keyRestApi, String limitentryentityRest) {
        BasedataEdit restApiControl = (BasedataEdit) this.getControl(keyRestApi);
        restApiControl.addBeforeF7SelectListener(event -> {
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            List<Object> apiPks = new ArrayList<>(16);
            DynamicObjectCollection entryentity = this.getView().getModel().getEntryEntity(limitentryentityRest);
            for (DynamicObject object : entryentity) {
                DynamicObject apiservice = object.getDynamicObject(keyRestApi);
                if (apiservice != null) {
                    apiPks.add(apiservice.getPkValue());
                }
            }
            QFilter qFilter = new QFilter("id", "not in", apiPks.toArray()).and(new QFilter("enable", "!=", "0"));
            // An is_sys_api = 0 condition is added to the filter unless the view reports system
            // APIs as visible, meaning the exact string "true".
            if (!"true".equals(ApiPluginUtil.getVisibleSysApi(this.getView()))) {
                qFilter.and(new QFilter("is_sys_api", "=", "0"));
            }
            parameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record starts with the API columns hidden; afterBindData then sets visibility
        // again from the limit type.
        getView().setVisible(Boolean.FALSE, KEY_API, KEY_APINAME, KEY_APIURL);
    }

    /**
     * 记录下保存之前的变更前的数据
     */
    private void updateChangeBeforeData() {
        // Snapshot key per row: the literal 0 for anonymous type "2", the app id for type "0",
        // otherwise the API id, each joined to the row's resource. For example, type "0" with app
        // id 123 and resource r1 gives "123@r1".
        String resourceType = getModel().getDataEntity().getString(LIMITTYPE);
        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity().getDynamicObjectCollection(LIMITENTRYENTITY);
        // An empty entry removes the cached value, so no earlier snapshot stays in the cache.
        if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
            getPageCache().remove(RULE_DETAIL_SAVE_BEFORE);
        } else {
            List<String> ruleDetailIdList = new ArrayList<>();
            dynamicObjectCollection.forEach(dynamicObject -> {
                if ("2".equalsIgnoreCase(resourceType)) {
                    ruleDetailIdList.add("0" + "@" + dynamicObject.getString("resource"));
                } else {
                    Long ruleDetailId = dynamicObject.getLong("0".equalsIgnoreCase(resourceType) ? KEY_THIRD + ".id" : KEY_API + ".id");
                    ruleDetailIdList.add(ruleDetailId + "@" + dynamicObject.getString("resource"));
                }
            });
            getPageCache().put(RULE_DETAIL_SAVE_BEFORE, Joiner.on(",").join(ruleDetailIdList));
        }
    }


    /**
     * Same snapshot for the REST entry, which always uses the REST API id and rest_resource
     * whatever the limit type is.
     */
    private void updateChangeBeforeDataByRestApi() {
        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity().getDynamicObjectCollection(LIMITENTRYENTITY_REST);
        if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
            getPageCache().remove(RULE_DETAIL_SAVE_BEFORE_REST);
        } else {
            List<String> ruleDetailIdList = new ArrayList<>();
            dynamicObjectCollection.forEach(dynamicObject -> {
                Long ruleDetailId = dynamicObject.getLong(KEY_REST_API + ".id");
                ruleDetailIdList.add(ruleDetailId + "@" + dynamicObject.getString(REST_RESOURCE));
            });
            getPageCache().put(RULE_DETAIL_SAVE_BEFORE_REST, Joiner.on(",").join(ruleDetailIdList));
        }
    }


    public void afterLoadData(EventObject e) {
        // The type is locked on loaded records because changing it clears both entries in
        // propertyChanged.
        getView().setEnable(Boolean.FALSE, LIMITTYPE);
        String limitType = (String) this.getModel().getValue("resourcetype");
        this.setFieldVisibleByLimitType(limitType);
        // 记录修改之前的数据
        this.updateChangeBeforeData();
        this.updateChangeBeforeDataByRestApi();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Mirrors the global breaker switch into the form each time data is bound; the save check
        // reads the switch again and does not rely on this field.
        this.getModel().setValue("flowcontrolenable", GovernConfigs.getBreakerEnable() ? "1" : "0");
        String limitType = (String) this.getModel().getValue("resourcetype");
        this.setFieldVisibleByLimitType(limitType);
        // Runs after setFieldVisibleByLimitType, so on this product line the REST tab stays hidden
        // even for API limits.
        if (ProductLineUtil.isXingKongProductLine()) {
            getView().setVisible(false, TABPAGEAP_REST);
        }
    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing the form never prompts about unsaved changes.
        e.setCheckDataChange(false);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        String newValue = DataUtil.s(changeData.getNewValue());
        if (LIMITTYPE.equals(propertyName)) {
            // Resource ids depend on the limit type, so switching the type clears both entries.
            this.getModel().deleteEntryData(LIMITENTRYENTITY);
            this.getModel().deleteEntryData(LIMITENTRYENTITY_REST);
            this.setFieldVisibleByLimitType(newValue);
        } else {
            DynamicObject third;
            int rowIndex;
            if (KEY_THIRD.equals(propertyName)) {
                third = (DynamicObject) e.getChangeSet()[0].getNewValue();
                rowIndex = e.getChangeSet()[0].getRowIndex();
                if (third != null) {
                    // A cleared app (null new value) leaves the row's resource unchanged.
                    this.updateModel(true, third.getString("Id"), rowIndex);
                }

            } else if (KEY_API.equals(propertyName)) {
                third = (DynamicObject) e.getChangeSet()[0].getNewValue();
                rowIndex = e.getChangeSet()[0].getRowIndex();
                if (third != null) {
                    this.updateModel(false, third.getString("Id"), rowIndex);
                }

            } else if (KEY_REST_API.equals(propertyName)) {
                third = (DynamicObject) e.getChangeSet()[0].getNewValue();
                rowIndex = e.getChangeSet()[0].getRowIndex();
                if (third != null) {
                    this.updateRestModel(third.getString("Id"), rowIndex);
                }
            }
        }

    }

    /**
     * seq is the row index from the change event. appname and limitapp are set on the same row
     * as resource.
     */
    private void updateModel(boolean isThirdApp, String thirdIdOrApiId, int seq) {
        String accountId = RequestContext.get().getAccountId();
        this.getModel().setValue(RESOURCE, isThirdApp ? ApiDataUtil.getResLimitResId(accountId, thirdIdOrApiId) : ApiDataUtil.getApiResLimitResId(accountId, thirdIdOrApiId), seq);
        this.getModel().setValue(APP_NAME, "default", seq);
        this.getModel().setValue(LIMIT_APP, "default", seq);
    }

    private void updateRestModel(String restApiId, int seq) {
        String accountId = RequestContext.get().getAccountId();
        this.getModel().setValue(REST_RESOURCE, ApiDataUtil.getRestApiResLimitResId(accountId, restApiId), seq);
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            // Save checks run in this order: breaker switch, statistics interval, duplicate
            // resources, then the added anonymous row.
            if ("save".equals(operateKey)) {
                boolean flowControlEnable = GovernConfigs.getBreakerEnable();
                if (!flowControlEnable) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("Monitor的限流功能开关未开启，请开启（系统配置-功能开关-限流熔断）后再使用。", "OpenApiLimitStrategyPlugin_4", "bos-open-formplugin", new Object[0]));
                    return;
                }

                // The interval is cast to a primitive int before validation.
                int statineval  = (int)this.getModel().getValue(STATINERVAL);
                if (!isValidStatineval(statineval)){
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("统计时长不能为空且只能为1或者为10的倍数，单位为秒。", "OpenApiLimitStrategyPlugin_5", "bos-open-formplugin", new Object[0]));
                    return;
                }

                checkRepeatEntry(args);
                // 只允许添加1条限流数据
                String limitType = (String) getModel().getValue(LIMITTYPE);
                // An anonymous strategy with no rows gets one row whose resource is the account's
                // anonymous app id, with appname and limitapp set to "default".
                if ("2".equalsIgnoreCase(limitType)) {
                    DynamicObjectCollection detail = getModel().getEntryEntity(LIMITENTRYENTITY);
                    if (null == detail || detail.isEmpty()) {
                        int index = getModel().createNewEntryRow(LIMITENTRYENTITY);
                        String accountId = RequestContext.get().getAccountId();
                        getModel().setValue(RESOURCE, ApiDataUtil.getAnonymousThirdAppId(accountId), index);
                        getModel().setValue(APP_NAME, DEFAULT);
                        getModel().setValue(LIMIT_APP, DEFAULT);
                    }
                }
            }
        }

    }

    /**
     * Zero and null fail. Otherwise 1 passes and so does any multiple of 10: 1, 10 and 60 pass,
     * while 5 and 15 fail.
     */
    public boolean isValidStatineval(Integer number) {
        if (number == null || number == 0) {
            return false;
        }
        // 如果数字是10的倍数或者等于1，则返回true
        return number == 1 || number % 10 == 0;
    }

    /**
     * 判断资源重复
     */
    private void checkRepeatEntry(BeforeDoOperationEventArgs args) {
        // Passing true fetches the whole data entity, entries included, which the duplicate checks
        // below read.
        DynamicObject limitObj = this.getModel().getDataEntity(true);
        if ("2".equalsIgnoreCase(limitObj.getString(LIMITTYPE))) {
            // Any other record of type "2", compared by id so the current one can be re-saved,
            // means an anonymous strategy already exists. Saving is cancelled and each existing
            // one's number is shown.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(OPENAPI_LIMIT_STRATEGY, "name,number", new QFilter("resourcetype", "=", "2").and(new QFilter("id", "!=", this.getModel().getValue("id"))).toArray());
            if (CollectionUtil.isNotEmpty(dynamicObjects)) {
                args.setCancel(true);
                dynamicObjects.stream().forEach(it -> {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("无法新增，匿名限流策略已创建，策略编码：%1$s  。", "OpenApiLimitStrategyPlugin_2", "bos-open-formplugin", new Object[0]), it.getString("number")));
                });
                return;
            }
        }

        DynamicObjectCollection dynamicObjectCollection = limitObj.getDynamicObjectCollection(LIMITENTRYENTITY);
        DynamicObjectCollection dynamicObjectCollectionRest = limitObj.getDynamicObjectCollection(LIMITENTRYENTITY_REST);
        // With both entries empty there is nothing to compare against other strategies.
        if (dynamicObjectCollection.isEmpty() && dynamicObjectCollectionRest.isEmpty()) {
            return;
        }
        if (!dynamicObjectCollection.isEmpty()) {
            checkResource(args, dynamicObjectCollection);
        }
        if (!dynamicObjectCollectionRest.isEmpty()) {
            checkRestResource(args, dynamicObjectCollectionRest);
        }
    }

    /**
     * Maps each REST resource to its row seq so the message can name the row. If one resource
     * appears in two rows, the later row's seq wins.
     */
    private void checkRestResource(BeforeDoOperationEventArgs args, DynamicObjectCollection dynamicObjectCollection) {
        Set<String> restResources = new HashSet<>();
        Map<String, Integer> restMap = new HashMap<>();
        dynamicObjectCollection.stream().forEach(it -> {
            restResources.add(it.getString(REST_RESOURCE));
            restMap.put(it.getString(REST_RESOURCE), it.getInt(KEY_SEQ));
        });
        // Returns one result per matching entry row in other strategies. For example, row seq 3
        // with resource X that already appears in strategy S01 gives a tip naming row 3 and S01.
        DynamicObjectCollection dynamicObjectsRest = QueryServiceHelper.query(OPENAPI_LIMIT_STRATEGY, "name,number," + LIMITENTRYENTITY_REST + "." + REST_RESOURCE, new QFilter(LIMITENTRYENTITY_REST + "." + REST_RESOURCE, "in", restResources).and(new QFilter("id", "!=", this.getModel().getValue("id"))).toArray());
        if (CollectionUtil.isNotEmpty(dynamicObjectsRest)) {
            // 取消保存操作
            args.setCancel(true);
            // 提示前端，告知已存在
            dynamicObjectsRest.stream().forEach(it -> {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("限流清单序号 %1$s该资源已被策略编码为：%2$s  选中。", "OpenApiLimitStrategyPlugin_0", "bos-open-formplugin", new Object[0]), restMap.get(it.getString(LIMITENTRYENTITY_REST + "." + REST_RESOURCE)), it.getString("number")));
            });
        }
    }

    /**
     * Same duplicate check as checkRestResource, but for the limit entry and its resource column.
     */
    private void checkResource(BeforeDoOperationEventArgs args, DynamicObjectCollection dynamicObjectCollection) {
        Set<String> resources = new HashSet<>();
        Map<String, Integer> map = new HashMap<>();
        dynamicObjectCollection.stream().forEach(it -> {
            resources.add(it.getString(RESOURCE));
            map.put(it.getString(RESOURCE), it.getInt(KEY_SEQ));
        });
        // Other strategies are matched through their limit entry's resource column, and the
        // current record is excluded by id.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(OPENAPI_LIMIT_STRATEGY, "name,number," + LIMITENTRYENTITY + "." + RESOURCE, new QFilter(LIMITENTRYENTITY + "." + RESOURCE, "in", resources).and(new QFilter("id", "!=", this.getModel().getValue("id"))).toArray());
        if (CollectionUtil.isNotEmpty(dynamicObjects)) {
            // 取消保存操作
            args.setCancel(true);
            // 提示前端，告知已存在
            dynamicObjects.stream().forEach(it -> {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("限流清单序号 %1$s该资源已被策略编码为：%2$s  选中。", "OpenApiLimitStrategyPlugin_0", "bos-open-formplugin", new Object[0]), map.get(it.getString(LIMITENTRYENTITY + "." + RESOURCE)), it.getString("number")));
            });
        }
    }


    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        try {
            // 保存成功后，更新规则
            if (args.getOperateKey().equals("save") && args.getOperationResult().getSuccessPkIds().size() > 0) {
                String limitResId = ((Long) this.getModel().getValue("id")).toString();
                // Both snapshots are read before the cache is refreshed below, so the background
                // task gets the rows as they were before this save.
                String changeBefore = getPageCache().get(RULE_DETAIL_SAVE_BEFORE);
                String changeBeforeRest = getPageCache().get(RULE_DETAIL_SAVE_BEFORE_REST);
                Runnable runnable = () -> {
                    LimitFlowRuleConfigUtil.updateFlowRule(limitResId, changeBefore);
                    LimitFlowRuleConfigUtil.updateFlowRule(limitResId, changeBeforeRest);
                };
                // The rule update runs on a pool thread and keeps the current request context, so
                // the account stays available there.
                ThreadPools.executeOnceIncludeRequestContext("UpdateFlowRule", runnable);
                // 保存后，更新缓存的数据
                this.updateChangeBeforeData();
                this.updateChangeBeforeDataByRestApi();
            }

        } catch (Exception e) {
            // This failure path only logs and shows a tip; the record was already saved.
            log.error("update flowrule error:", e);
            this.getView().showTipNotification(ResManager.loadKDString("流控策略保存出错，请检查。", "OpenApiLimitStrategyPlugin_1", "bos-open-formplugin", new Object[0]));
        }

    }

    /**
     * "0" shows the app columns and hides the API columns and REST tab. "2" disables the advanced
     * configuration and hides the REST tab, leaving the column visibility as it was. Any other
     * value shows the API columns and REST tab and hides the app columns.
     */
    private void setFieldVisibleByLimitType(String limitType) {
        if (limitType.equals("0")) {
            // 第三方应用限流
            this.getView().setEnable(Boolean.TRUE, LIMIT_DETAIL);
            this.getView().setVisible(Boolean.TRUE, KEY_THIRD, KEY_THIRDNAME);
            this.getView().setVisible(Boolean.FALSE, KEY_API, KEY_APINAME, KEY_APIURL);
            this.getView().setVisible(Boolean.FALSE, TABPAGEAP_REST);
        } else if (limitType.equals("2")) {
            // 匿名限流
            this.getView().setEnable(Boolean.FALSE, LIMIT_DETAIL);
            this.getView().setVisible(Boolean.FALSE, TABPAGEAP_REST);
        } else {
            // API限流
            this.getView().setEnable(Boolean.TRUE, LIMIT_DETAIL);
            this.getView().setVisible(Boolean.FALSE, KEY_THIRD, KEY_THIRDNAME);
            this.getView().setVisible(Boolean.TRUE, KEY_API, KEY_APINAME, KEY_APIURL);
            this.getView().setVisible(Boolean.TRUE, TABPAGEAP_REST);
        }

    }


}
