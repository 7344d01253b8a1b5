/*
 * Fills a REST API statistics board form from the t_open_rest_api_stat_sum table. buildStatData
 * first turns the form's API, third-party app and time selections into a shared SQL fragment with
 * positional parameters. It then writes overall totals into header fields, then fills whichever
 * tab is current: a trend chart or one of three per-API ranking grids. Every query picks row types
 * by whether only today is shown and whether API or app filters are set, and the trend and total
 * queries may add an OR clause for today's hourly summary rows. Filter text, parameters, the date
 * range and that flag are instance state built during buildStatData.
 */
package kd.bos.open.v3.form.restapi.stat;

import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.core.util.CollectionUtils;

/**
 * The type Stat data build helper.
 */
public class StatDataBuildHelper {

    /**
     * Control key of the trend chart, used both to fetch the control and to refresh it after
     * drawing.
     */
    private static final String KEY_POINTLINECHARTAP = "pointlinechartap";
    /**
     * Upper bound of the time filter as chosen, before truncation to midnight; set by
     * builTimeFilterSql and handed to the chart. Stays null when a custom range lacks either date.
     */
    private LocalDateTime endDate;
    /**
     * Lower bound as chosen, not truncated; e.g. for the last 30 days it keeps the current time of
     * day.
     */
    private LocalDateTime startDate;
    /**
     * Shared condition fragment concatenated after the ftype condition of every query; it holds
     * only ' and ' clauses and ends with a space so the next clause stays separated.
     */
    private StringBuilder filterSql = new StringBuilder();
    /**
     * Values for the placeholders in filterSql, in the order they were appended: API ids, app ids,
     * then the two time bounds. buildParams copies it; the ranking queries pass it directly.
     */
    private List<Object> parameters = new ArrayList<>(4);

    private IFormView view;
    private IDataModel model;

    /**
     * Set when no API or app filter is given, the range is not today only, and the current time
     * falls inside it; makes the summary and trend queries also read today's hour_sum rows and
     * adds two parameters for them.
     */
    private boolean needAppendTodayHourSum;

    /**
     * Instantiates a new Stat data build helper.
     *
     * @param view  the view
     * @param model the model
     */
    public StatDataBuildHelper(IFormView view, IDataModel model) {
        this.view = view;
        this.model = model;
    }

    /**
     * Build stat data.
     */
    public void buildStatData(){
        // The current tab decides which section is rebuilt; an unknown key still refreshes the
        // header totals. Filter text and parameters are appended and never reset, so each build
        // needs a new helper.
        Tab tab = (Tab)view.getControl("tabap");
        String tabKey = tab.getCurrentTab();
        //获取通用过滤条件
        initFilterSql();

        // Must follow initFilterSql, which fills the filter text, parameters and today flag that
        // this query reads.
        setApiInvokeInfo();

        //根据tab页构建不同数据
        if("invoke_trend_tab".equals(tabKey)){
            buildPointLineChart();
        }else if("total_count_rank_tap".equals(tabKey)){
            buildCountEntryentity();
        }else if("fail_count_rand_tap".equals(tabKey)){
            buildFailEntryentity();
        }else if("cost_rank_tap".equals(tabKey)){
            buildCostEntryentity();
        }
    }

    /**
     * Build point line chart.
     */
    private void buildPointLineChart() {
        PointLineChart customchart = (PointLineChart)view.getControl(KEY_POINTLINECHARTAP);
        PointLineChartHelper pointLineChartHelper = new PointLineChartHelper();
        // Draws from the per-time data and the untruncated range set by the time filter, then the
        // chart control is updated in the view.
        pointLineChartHelper.drawChart(customchart, getInvokeTrendDatas(), startDate, endDate, isOnlyQueryTodayData());
        view.updateView(KEY_POINTLINECHARTAP);
    }

    /**
     * Gets invoke trend datas.
     *
     * @return the invoke trend datas
     */
    private Map<Long, Map<String, Long>> getInvokeTrendDatas() {

        // Placeholders come in order: those in filterSql, then the two in the optional extend
        // clause, matching buildParams. Because AND binds tighter than OR, the extend clause adds
        // today's hour_sum rows as a separate alternative, not limited by the ftype, API, app or
        // range conditions before it.
        String sql = "select sum(ftotal_count) as total_count, sum(fsuccess_count) as success_count, sum(ftotal_cost) as total_cost, ftime from t_open_rest_api_stat_sum "
                + getStatTypeSqlForInvokeInfo() + filterSql + getExtendFilter() + "group by ftime";

        List<Object> params = buildParams();
        Map<Long, Map<String, Long>> dataMap = new HashMap<>();
        try (DataSet dataSet = DB.queryDataSet("RestApiStatBoard", DBRoute.basedata, sql, params.toArray())) {
            for (Row row : dataSet) {
                Map<String, Long> statMap = new HashMap<>();
                long total_count = D.l(row.get("total_count"));
                long success_count = D.l(row.get("success_count"));
                long total_cost = D.l(row.get("total_cost"));
                statMap.put("total_count", total_count);
                statMap.put("success_count", success_count);
                statMap.put("total_cost", total_cost);
                // Average cost uses integer division and fail count is the difference; e.g. 7
                // calls, 5 successes and cost 1000 give avg 142 and 2 failures. With no calls both
                // are 0.
                if (total_count > 0) {
                    long avg_cost = total_cost / total_count;
                    statMap.put("avg_cost", avg_cost);
                    long fail_count = total_count - success_count;
                    statMap.put("fail_count", fail_count);
                } else {
                    statMap.put("avg_cost", 0L);
                    statMap.put("fail_count", 0L);
                }
                Object time = row.get("ftime");
                // Rows whose ftime is not a Timestamp are dropped.
                if (time instanceof Timestamp) {
                    // For today-only views the key is the exact row time in epoch millis, so
                    // hourly points stay separate.
                    if (isOnlyQueryTodayData()) {
                        dataMap.put(((Timestamp) time).getTime(), statMap);
                        continue;
                    }
                    LocalDateTime dateTime = ((Timestamp) time).toLocalDateTime();
                    // Otherwise the key is local midnight of the row's day, e.g. a row at 02:30
                    // maps to 00:00 of that day, and the rows of one day are summed.
                    LocalDateTime truncated = dateTime.withHour(0).withMinute(0).withSecond(0).withNano(0);
                    long day = Timestamp.valueOf(truncated).getTime();
                    Map<String, Long> old = dataMap.get(day);
                    if (old != null) {
                        total_count += old.get("total_count");
                        success_count += old.get("success_count");
                        total_cost += old.get("total_cost");
                        statMap.put("total_count", total_count);
                        statMap.put("success_count", success_count);
                        statMap.put("total_cost", total_cost);
                        statMap.put("fail_count", total_count - success_count);
                        statMap.put("avg_cost", total_count > 0 ? total_cost / total_count : 0L);
                    }
                    dataMap.put(day, statMap);
                }
            }
        }
        return dataMap;
    }

    /**
     * Build params list.
     *
     * @return the list
     */
    private List<Object> buildParams() {
        // Copies the shared list so the two extra values never enter parameters, which the ranking
        // queries reuse as is.
        List<Object> params = new ArrayList<>(parameters);

        // 判断是否需要追加 hour_sum 子查询
        if (needAppendTodayHourSum) {
            // Today's bounds, midnight to next midnight, for the extend clause; they go after the
            // filter values because that clause follows filterSql in the SQL.
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime tomorrow = now.plusDays(1);
            params.add(Timestamp.valueOf(now.toLocalDate().atStartOfDay())); // from
            params.add(Timestamp.valueOf(tomorrow.toLocalDate().atStartOfDay())); // to
        }
        return params;
    }

    /**
     * Sets api invoke info.
     */
    private void setApiInvokeInfo() {

        // No group by, so the aggregate yields a single row and the loop writes the header fields
        // once.
        String sql = "select sum(ftotal_count) as total_count, sum(fsuccess_count) as success_count,sum(fclient_error_count) as client_error_count, sum(fserver_error_count) as server_error_count, sum(ftotal_cost) as total_cost from t_open_rest_api_stat_sum "
                + getStatTypeSqlForInvokeInfo() + filterSql + getExtendFilter();

        List<Object> params = buildParams();

        try(DataSet dataSet = DB.queryDataSet("RestApiStatBoard", DBRoute.basedata, sql, params.toArray())){
            IDataModel model = this.model;
            for(Row row : dataSet){
                // 总调用次数
                long total_count = D.l(row.get("total_count"));
                // 成功次数
                long success_count = D.l(row.get("success_count"));

                model.setValue("total_count", total_count);
                model.setValue("success_count", success_count);
                model.setValue("fail_count", total_count - success_count);
                model.setValue("client_error_count", row.getLong("client_error_count"));
                model.setValue("server_error_count", row.getLong("server_error_count"));

                long total_cost = D.l(row.get("total_cost"));
                if(total_count > 0){
                    // Success rate is a percentage, e.g. 45 of 60 gives 75.0; avg cost is integer
                    // division, e.g. cost 1000 over 3 calls gives 333.
                    model.setValue("success_rate", (double)success_count / total_count * 100);
                    model.setValue("avg_cost", total_cost / total_count);
                }else {
                    model.setValue("success_rate", 0);
                    model.setValue("avg_cost", 0);
                }
            }
        }
    }

    /**
     * Build count entryentity.
     */
    private void buildCountEntryentity(){
        // Ranking queries group per API over detail rows only and pass parameters directly,
        // without the extend clause or its two values, so the placeholder count matches filterSql
        // alone.
        String sql= "select frest_api, sum(ftotal_count) as total_count, sum(fsuccess_count) as success_count from t_open_rest_api_stat_sum "
                + getStatTypeSqlForEntry() + filterSql + "group by frest_api";
        try (DataSet dataSet = DB.queryDataSet("RestApiStatBoard", DBRoute.basedata, sql, parameters.toArray())){
            // Clears earlier rows so repeated builds do not pile up entries.
            model.deleteEntryData("count_entry");
            for(Row row : dataSet){
                int index = model.createNewEntryRow("count_entry");
                model.setValue("count_entry_total_count", row.getLong("total_count"), index);

                Long apiId = row.getLong("frest_api");
                model.setValue("count_entry_rest_api", apiId, index);
                model.setValue("count_entry_api_id", apiId, index);
            }

            EntryGrid entryGrid = view.getControl("count_entry");
            // Resets the changed flag after filling rows in code, then returns the grid to its
            // first page and sorts it by total count with sort mode 2.
            model.setDataChanged(false);
            entryGrid.setPageIndex(1);
            entryGrid.setRowSort("count_entry_total_count", 2);
        }
    }

    /**
     * Build fail entryentity.
     */
    private void buildFailEntryentity(){
        // Same columns as the count ranking; the fail figures are derived in code.
        String sql= "select frest_api, sum(ftotal_count) as total_count, sum(fsuccess_count) as success_count from t_open_rest_api_stat_sum "
                + getStatTypeSqlForEntry() + filterSql + "group by frest_api";

        try (DataSet dataSet = DB.queryDataSet("RestApiStatBoard", DBRoute.basedata, sql, parameters.toArray())){
            model.deleteEntryData("fail_entry");
            for(Row row : dataSet){
                int index = model.createNewEntryRow("fail_entry");
                Long restApi = row.getLong("frest_api");
                model.setValue("fail_entry_rest_api", restApi, index);
                model.setValue("fail_entry_api_id", restApi, index);

                long total_count = D.l(row.get("total_count"));
                // A row is still created for an API with no calls, but its count and rate fields
                // are left unset.
                if(total_count <= 0){// 跳过分母为0的情况
                    continue;
                }
                model.setValue("fail_entry_total_count", total_count, index);
                long success_count = D.l(row.get("success_count"));
                model.setValue("fail_entry_fail_count", total_count - success_count, index);
                // Fail rate is a fraction, not a percentage: 8 successes of 10 give 0.8 and a fail
                // rate of 0.2.
                double success_rate = (double)success_count / total_count;
                model.setValue("fail_entry_fail_rate", 1 - success_rate, index);
            }

            EntryGrid entryGrid = view.getControl("fail_entry");
            model.setDataChanged(false);
            entryGrid.setPageIndex(1);
            // Sorted by fail rate with the same sort mode as the other grids.
            entryGrid.setRowSort("fail_entry_fail_rate", 2);
        }
    }

    /**
     * Build cost entryentity.
     */
    private void buildCostEntryentity(){
        // Reads total cost instead of success count, to rank by average cost.
        String sql= "select frest_api, sum(ftotal_count) as total_count, sum(ftotal_cost) as total_cost from t_open_rest_api_stat_sum "
                + getStatTypeSqlForEntry() + filterSql + "group by frest_api;";

        try (DataSet dataSet = DB.queryDataSet("RestApiStatBoard", DBRoute.basedata, sql, parameters.toArray())){
            model.deleteEntryData("cost_entry");
            for(Row row : dataSet){
                int index = model.createNewEntryRow("cost_entry");
                Long restApi = row.getLong("frest_api");
                model.setValue("cost_entry_rest_api", restApi, index);
                model.setValue("cost_entry_api_id", restApi, index);

                long total_count = D.l(row.get("total_count"));
                long total_cost = D.l(row.get("total_cost"));
                model.setValue("cost_entry_total_count", total_count, index);
                model.setValue("cost_entry_total_cost", total_cost, index);
                // Integer division, left unset when there were no calls; e.g. cost 500 over 4
                // calls gives 125.
                if(total_count > 0){
                    model.setValue("cost_entry_avg_cost", total_cost / total_count, index);
                }
            }

            EntryGrid entryGrid = view.getControl("cost_entry");
            model.setDataChanged(false);
            entryGrid.setPageIndex(1);
            entryGrid.setRowSort("cost_entry_avg_cost", 2);
        }
    }

    /**
     * Init filter sql.
     */
    private void initFilterSql() {
        // Order matters: placeholders and values are appended together, API ids first, then app
        // ids, then the time bounds.
        initMulBdFilter("rest_api", " and frest_api in (");
        initMulBdFilter("third_app", " and fthird_app in (");
        initTimeFilter();
        // Trailing space separates the fragment from whatever clause is concatenated after it.
        filterSql.append(" ");
    }

    /**
     * Init mul bd filter.
     *
     * @param entityName the entity name
     * @param sql        the sql
     */
    private void initMulBdFilter(String entityName, String sql) {
        // Reads the multi-select base data entries of the named property; each entry's
        // fbasedataid_id holds the referenced primary key.
        DynamicObjectCollection collection = model.getDataEntity(true).getDynamicObjectCollection(entityName);
        // Nothing is appended for an empty selection, so that property does not narrow the query.
        if (!CollectionUtils.isEmpty(collection)) {
            filterSql.append(sql);
            for (int i = 0; i < collection.size(); i++) {
                Object pk = collection.get(i).get("fbasedataid_id");
                parameters.add(pk);
                // One placeholder per entry; e.g. three entries give ' and frest_api in (?,?,?)'
                // with three values added.
                if (i > 0) {
                    filterSql.append(",?");
                } else {
                    filterSql.append("?");
                }
            }
            filterSql.append(")");
        }
    }

    /**
     * Init time filter.
     */
    private void initTimeFilter() {
        // A missing time type falls back to the last 30 days, like the default branch.
        String timeType = D.s(model.getValue("invoke_time"));
        LocalDateTime now = LocalDateTime.now();
        // Every preset ends at this moment tomorrow, which builTimeFilterSql truncates to next
        // midnight, so today is always included.
        LocalDateTime endDate = now.plusDays(1);
        if (timeType == null) {
            builTimeFilterSql(now.minusDays(30), endDate); // 默认值
            return;
        }
        switch (timeType) {
            case "today":// 今天
                builTimeFilterSql(now, endDate);
                break;
            case "this_week":// 本周
                // Weeks start on Sunday; on a Sunday the start is today itself.
                LocalDateTime startOfWeek = now.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
                builTimeFilterSql(startOfWeek, endDate);
                break;
            case "this_month":// 本月
                // Keeps the time of day, but the bound is later truncated to midnight of day 1.
                LocalDateTime startOfMonth = now.withDayOfMonth(1); // 本月第一天
                builTimeFilterSql(startOfMonth, endDate);
                break;
            case "custom":// 自定义
                // When either custom date is missing, no time condition is added and the range
                // fields stay null.
                handleCustomDateRange();
                break;
            case "last_30_days":// 最近30天
            default:
                builTimeFilterSql(now.minusDays(30), endDate);
                break;
        }
    }

    /**
     * Handle custom date range.
     */
    private void handleCustomDateRange() {
        Object startDate = model.getValue("startdate");
        Object endDate = model.getValue("enddate");
        // Dates are read in the system default zone; the end is made inclusive by moving one day
        // ahead before truncation, so an end date admits rows until the following midnight.
        if (startDate instanceof Date && endDate instanceof Date) {
            LocalDateTime startLocalDate = ((Date) startDate).toInstant().atZone(ZoneId.systemDefault())
                    .toLocalDateTime();
            LocalDateTime endLocalDate = ((Date) endDate).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            builTimeFilterSql(startLocalDate, endLocalDate.plusDays(1));
        }
    }

    /**
     * Buil time filter sql.
     *
     * @param startDate the start date
     * @param endDate   the end date
     */
    private void builTimeFilterSql(LocalDateTime startDate, LocalDateTime endDate) {
        // Half-open range at day granularity: both bounds are truncated to midnight, so the last
        // 30 days at 15:00 covers from 00:00 thirty days ago to 00:00 tomorrow.
        filterSql.append(" and ftime >= ? and ftime < ?");
        parameters.add(Timestamp.valueOf(startDate.toLocalDate().atStartOfDay()));
        parameters.add(Timestamp.valueOf(endDate.toLocalDate().atStartOfDay()));

        // Untruncated values are kept for the chart.
        this.startDate = startDate;
        this.endDate = endDate;

        // 是否需要加上今天实时数据
        if (isOnlyQueryByTime() && !isOnlyQueryTodayData()) {
            LocalDateTime now = LocalDateTime.now();
            // Strict comparisons: the flag stays false when now is outside the range, e.g. a
            // custom range that ends before today.
            if (now.isAfter(startDate) && now.isBefore(endDate)) {
                needAppendTodayHourSum = true;
            }
        }
    }

    /**
     * Is only query by time boolean.
     *
     * @return the boolean
     */
    private boolean isOnlyQueryByTime(){
        // True only when neither an API nor a third-party app is selected; reads the same
        // collections that initMulBdFilter turns into conditions.
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection restApis = dataEntity.getDynamicObjectCollection("rest_api");
        DynamicObjectCollection thirdApp = dataEntity.getDynamicObjectCollection("third_app");
        return restApis.isEmpty() && thirdApp.isEmpty();
    }

    /**
     * Is only query today data boolean.
     *
     * @return the boolean
     */
    private boolean isOnlyQueryTodayData() {
        // A start date field holding a date decides alone: true only when it is today in the
        // system zone, and false for any other date even if invoke_time is 'today'. Only without
        // such a date does invoke_time decide.
        Object startDate = model.getValue("startdate");

        if (startDate instanceof Date) {
            LocalDate startLocalDate = ((Date) startDate).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate today = LocalDate.now(ZoneId.systemDefault());
            return today.equals(startLocalDate);
        }

        Object value = model.getValue("invoke_time");
        String timeType = D.s(value);
        if("today".equals(timeType)){
            return true;
        }
        return false;
    }

    /**
     * Gets stat type sql for invoke info.
     *
     * @return the stat type sql for invoke info
     */
    private StringBuilder getStatTypeSqlForInvokeInfo() {
        // Chooses the row type: today without filters reads hour_sum, today with filters
        // hour_detail, a longer range without filters day_sum, and with filters both day_detail
        // and hour_detail.
        boolean isOnlyToday = isOnlyQueryTodayData();
        boolean isOnlyByTime = isOnlyQueryByTime();

        if (isOnlyToday) {
            return isOnlyByTime
                    ? new StringBuilder(" where ftype = 'hour_sum'")
                    : new StringBuilder(" where ftype = 'hour_detail'");
        } else {
            return isOnlyByTime
                    ? new StringBuilder(" where ftype = 'day_sum'")
                    : new StringBuilder(" where ftype in ('day_detail','hour_detail')");
        }
    }

    /**
     * Gets extend filter.
     *
     * @return the extend filter
     */
    private String getExtendFilter() {
        // Reads the same flag as buildParams, so the two placeholders here are always matched by
        // the two values added there.
        if (needAppendTodayHourSum) {
            return " or (ftype = 'hour_sum' and ftime >= ? and ftime < ?)";
        }

        return "";
    }

    /**
     * Gets stat type sql for entry.
     *
     * @return the stat type sql for entry
     */
    private StringBuilder getStatTypeSqlForEntry(){
        // Per-API rankings read detail rows only: hour_detail for today, otherwise day_detail and
        // hour_detail together.
        if(isOnlyQueryTodayData()){
            return new StringBuilder(" where ftype = 'hour_detail'");
        }

        return new StringBuilder(" where ftype in ('day_detail','hour_detail')");
    }
}
