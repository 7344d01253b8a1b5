/*
 * Drives an API call statistics board form. Building the statistics is handed to
 * StatDataBuildHelper on first load, on tab switch and after the query operation. Tab switch and
 * query are first checked against the custom date range. Clicks on summary panels and on
 * hyperlinks in the count, failure and cost grids open the API call log list in a new tab. That
 * list is filtered by the clicked condition plus the board's current time and third-party app
 * selections, and panel clicks also apply the selected APIs.
 */
package kd.bos.open.v3.form.restapi.stat;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.list.ListShowParameter;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.orm.query.QFilter;

public class RestApiStatBoardPlugin extends AbstractFormPlugin implements TabSelectListener, HyperLinkClickListener {

    /**
     * The largest allowed span, in whole days, between a custom start date and end date.
     * checkDateRange rejects anything above it.
     */
    private static final int MAX_DATA_RANGE = 31;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //histogramchartap 标签
        addClickListeners("histogramchartap");
        addClickListeners("clear_filter");
        addClickListeners("success_count_flex", "client_error_count_flex", "server_error_count_flex");
        addClickListeners("total_count_flex", "fail_count_flex");

        //监听标签切换事件
        Tab tab = (Tab) this.getView().getControl("tabap");
        tab.addTabSelectListener(this);

        //hyperLinkClick
        EntryGrid countEntryentity = (EntryGrid) this.getControl("count_entry");
        countEntryentity.addHyperClickListener(this);
        EntryGrid failEntryentity = (EntryGrid) this.getControl("fail_entry");
        failEntryentity.addHyperClickListener(this);
        EntryGrid costEntryentity = (EntryGrid) this.getControl("cost_entry");
        costEntryentity.addHyperClickListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // When the custom range is invalid, switching tabs keeps the old data and only shows the
        // tip.
        if (checkDateRange()) {
            return;
        }
        this.buildStatData();
    }

    /**
     * Returns true when the selection cannot be used, so callers treat true as "stop". Only the
     * custom time mode is checked, and both dates are required. A span above MAX_DATA_RANGE days
     * also clears enddate, so the user must pick it again. For example, a start on day 1 and an
     * end on day 33 gives 32 and is rejected, while a 31-day span passes.
     */
    private boolean checkDateRange() {
        Object value = this.getModel().getValue("invoke_time");
        if (!"custom".equals(D.s(value))) {
            return false;
        }
        Object startDate = this.getModel().getValue("startdate");
        Object endDate = this.getModel().getValue("enddate");
        if (startDate == null || endDate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择开始日期和结束日期",
                    "RestApiStatBoardPlugin_0", "bos-open-formplugin"));
            return true;
        }
        LocalDateTime startLocalDate = ((java.util.Date) startDate).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        LocalDateTime endLocalDate = ((java.util.Date) endDate).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();

        long between = ChronoUnit.DAYS.between(startLocalDate, endLocalDate);
        if (between > MAX_DATA_RANGE) {
            this.getModel().setValue("enddate", null);
            this.getView().showTipNotification(ResManager.loadKDString("日期范围跨度过大，不能超过一个月",
                    "RestApiStatBoardPlugin_1", "bos-open-formplugin"));
            return true;
        }
        return false;
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Sets the MODEL_BOSENTRYSERVERFILTERSORT context variable on the model before the first
        // build, so it is already in place when the statistics are built.
        this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);

        this.buildStatData();
    }

    private void buildStatData() {
        StatDataBuildHelper helper = new StatDataBuildHelper(this.getView(), this.getModel());
        // A new helper is created for each call, bound to the current view and model, so the
        // plugin keeps no statistics state between builds.
        helper.buildStatData();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("query".equals(operateKey)) {
            // Cancels the query operation when checkDateRange reports an unusable range. The
            // rebuild itself happens only in afterDoOperation.
            args.setCancel(checkDateRange());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        if ("query".equals(operateKey)) {
            this.buildStatData();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String operateKey = control.getKey();
        if ("clear_filter".equals(operateKey)) {
            this.clearFilter();
        } else if ("total_count_flex".equals(operateKey)) {
            // A condition that always holds. It serves as a base, so the app, API and time
            // conditions can be ANDed onto it for the all-calls view.
            QFilter filter = new QFilter("1", "=", 1);
            openFormWithFilter(filter);
        } else if ("fail_count_flex".equals(operateKey)) {
            QFilter filter = new QFilter("status", "=", "false");
            openFormWithFilter(filter);
        } else if ("success_count_flex".equals(operateKey)) {
            QFilter filter = new QFilter("status", "=", "true");
            openFormWithFilter(filter);
        } else if ("client_error_count_flex".equals(operateKey)) {
            // The ranges are half-open: client errors are statuses 400 to 499, and server errors
            // are 500 to 599.
            QFilter filter = new QFilter("http_status", ">=", 400).and("http_status", "<", 500);
            openFormWithFilter(filter);
        } else if ("server_error_count_flex".equals(operateKey)) {
            QFilter filter = new QFilter("http_status", ">=", 500).and("http_status", "<", 600);
            openFormWithFilter(filter);
        }

    }

    /**
     * Adds the board's selected APIs, selected third-party apps and time range to the clicked
     * filter before opening the log list.
     */
    private void openFormWithFilter(QFilter filter) {
        this.addMulBdIdsFilter(filter, "rest_api", "api_id");
        this.addMulBdIdsFilter(filter, "third_app", "thirdappname.id");
        this.addTimeRangeFilter(filter);
        openRestApiLogListForm(Collections.singletonList(filter));
    }

    private void clearFilter() {
        IDataModel model = this.getModel();
        model.setValue("third_app", null);
        model.setValue("rest_api", null);
        model.setValue("invoke_time", null);
        model.setValue("startdate", null);
        model.setValue("enddate", null);
    }


    /**
     * Skips the condition when the multi-select field is empty. No selection therefore means no
     * restriction on that id column, rather than matching nothing.
     */
    private void addMulBdIdsFilter(QFilter filter, String mulBdkey, String idKey) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection restApiCollection = dataEntity.getDynamicObjectCollection(mulBdkey);
        if (!CollectionUtils.isEmpty(restApiCollection)) {
            filter.and(idKey, "in", getMulBdIds(restApiCollection));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        // Row values live in fields named after the grid's entry key, for example
        // count_entry_rest_api. When that field holds no DynamicObject, the plain
        // count_entry_api_id field is used instead. A row without an id opens nothing. The board's
        // selected-API condition is not added on this path.
        Object value = this.getModel().getValue(entryKey + "_rest_api");
        Object apiId;
        if (value instanceof DynamicObject) {
            DynamicObject api = (DynamicObject) value;
            apiId = api.getPkValue();
        } else {
            apiId = this.getModel().getValue(entryKey + "_api_id");
        }
        if (apiId != null) {
            QFilter filter = new QFilter("api_id", "=", apiId);
            this.addTimeRangeFilter(filter);
            this.addMulBdIdsFilter(filter, "third_app", "thirdappname.id");
            this.openRestApiLogListForm(Collections.singletonList(filter));
        }
    }

    private void addTimeRangeFilter(QFilter filter) {
        Object invokeTime = this.getModel().getValue("invoke_time");
        // Only the custom mode adds explicit dates here. Other modes add no time condition in this
        // method; the mode is instead passed as logTimeFilter when the list opens.
        if ("custom".equals(D.s(invokeTime))) {
            Object startDate = this.getModel().getValue("startdate");
            Object endDate = this.getModel().getValue("enddate");
            if (startDate instanceof Date && endDate instanceof Date) {
                // The end is moved by DateUtil.getDateAdd(endDate, 6, 1) and used as an exclusive
                // bound, so the whole end day is included, also when start equals end.
                Date dateAdd = DateUtil.getDateAdd((Date) endDate, 6, 1);
                filter.and("start_time", ">=", startDate).and("start_time", "<", dateAdd);
            }
        }
    }

    private void openRestApiLogListForm(List<QFilter> qFilter) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("open_rest_api_log_new");
        param.setFormId("BOS_LIST");
        param.getListFilterParameter().setQFilters(qFilter);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("showFromRestApiStatBoard", "true");
        // The list receives the time mode as an enum code from RestApiTimeFilterEnum, alongside
        // the marker showing it was opened from this board.
        param.setCustomParam("logTimeFilter", this.getTimeFilterEnumValue());
        getView().showForm(param);
    }

    private String getTimeFilterEnumValue() {
        Object value = this.getModel().getValue("invoke_time");
        // When no time mode is selected, it counts as last 30 days.
        if (value == null) {
            return RestApiTimeFilterEnum.LAST_30_DAYS.getValue();
        }
        String timeType = D.s(value);
        return RestApiTimeFilterEnum.getValueByName(timeType);
    }

    private List<Object> getMulBdIds(DynamicObjectCollection collection) {
        List<Object> ids = new ArrayList<>(collection.size());
        for (int i = 0; i < collection.size(); i++) {
            // Each row of a multi-select base data collection holds the referenced id in
            // fbasedataid_id. The ids are collected in row order.
            Object pk = ((DynamicObject) collection.get(i)).get("fbasedataid_id");
            ids.add(pk);
        }
        return ids;
    }

}
