/*
 * Drives an OpenAPI call statistics page over the openapi_statdata form. It shows call totals for
 * today, the last 7 days, the last 30 days and the year in four labels. It also draws a point-line
 * chart that switches between hourly data for the last 24 hours and daily data for the last 30
 * days. get30DayAnd24HourAndYearData refills three instance fields that every event then draws
 * from, so a reload has to come before a redraw. The page cache carries the chosen listbox item
 * and the fast search text between events, and that text is added to later hourly and daily
 * queries.
 */
package kd.bos.openapi.form.plugin;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.CustomChartHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpenApiReportPlugin extends AbstractListPlugin implements ListboxClickListener {
    private static final Log log =LogFactory.getLog(OpenApiReportPlugin.class);
    //统计次数次
    private static final String CNT="cnt";
    //统计类型 1:24小时 2：30天 9：年统计
    public static final String TYPE = "type";
    //统计的起始时间：24小时为 小时  30天为天
    public static final String TIME = "time";
    // 表单标识
    private static final String FORM_LOG="openapi_statdata";
    // 控件--今天
    private static final String KEY_LAB_TODAY = "labtoday";
    // 控件--本周
    private static final String KEY_LAB_WEEK = "labweek";
    // 控件--30天
    private static final String KEY_LAB_MONTH = "labmonth";
    // 控件--年
    private static final String KEY_LAB_YEAR = "labyear";
    // 控件--chart图
    private static final String KEY_POINTLINECHARTAP = "pointlinechartap";
    // 控件--单选按钮（日，时）
    private static final String KEY_LISTBOXAP = "listboxap";
    // 月
    private static final String MONTH = "month";
    // 日
    private static final String DAY = "day";
    // 时
    private static final String HOUR = "hour";
    // 30天数据
    private List<DynamicObject> API_DATA_30Day = new ArrayList<DynamicObject>(1);
    // 24小时数据
    private List<DynamicObject> API_DATAS_24Hour = new ArrayList<DynamicObject>(1);
    // 年统计数据
    private DynamicObject API_DATAS_Year =null;
    /**
     * Page cache key holding the chosen chart mode, day or hour; listboxClick writes it and
     * setFilter reads it.
     */
    private final String LISTBOX = "listbox";
    /**
     * Page cache key holding the fast search value; filterContainerSearchClick writes it and it is
     * read whenever the hourly and daily queries are built.
     */
    private final String FASTQFILTER = "fastQfilter";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Listbox box = this.getView().getControl(KEY_LISTBOXAP);
        // The plugin itself handles the listbox clicks, in listboxClick.
        box.addListboxClickListener(this);
    }

    /**
     * 加载界面数据（当天、本周、30天、年数据，及24小时chart图）
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Load failures are logged rather than thrown so the labels and chart still render, using
        // whatever the data fields already hold.
        try {
            //获取30天和24小时数据List
            get30DayAnd24HourAndYearData(null);
        } catch (Exception ex) {
            log.error("error:",  ex);
        }
        // Each count starts at 0 and stays 0 if its query fails. All three sums share one try
        // block, so a failure in the week sum also leaves month at 0.
        int today = 0, week = 0, month = 0, year = 0;
        try {
            // The offsets of -6 and -29 days include today in each window: -6 gives today plus six
            // earlier days, 7 in all, and -29 gives 30 days. Each sum runs from that day onward to
            // the latest row.
            today = getSumDayByDate(new Date());
            //本周
            week = getSumDayByDate(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -6));
            //30天
            month = getSumDayByDate(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -29));
        } catch (Exception ex) {
           log.error("error:", ex);
        }
        //年统计数据单独set
        if (API_DATAS_Year!=null){
            // Only the cnt of the single year row is used; when queryOne finds no row, year stays
            // 0.
            year=Integer.valueOf(API_DATAS_Year.getInt(CNT));
        }
        //今天
        Label labtoday = this.getView().getControl(KEY_LAB_TODAY);
        labtoday.setText(today + "");
        //本周
        Label labweek = this.getView().getControl(KEY_LAB_WEEK);
        labweek.setText(week + "");
        //30天
        Label labmonth = this.getView().getControl(KEY_LAB_MONTH);
        labmonth.setText(month + "");
        //年
        Label labyear = this.getView().getControl(KEY_LAB_YEAR);
        labyear.setText(year + "");
        //显示24小时chart图
        PointLineChart customchart = (PointLineChart) getControl(KEY_POINTLINECHARTAP);
        CustomChartHelper chartHelper = new CustomChartHelper();
        // The first view always charts the 24-hour data; throughout this class, 1 is passed to
        // drawChart with the hourly list and 7 with the daily list.
        chartHelper.drawChart(customchart, API_DATAS_24Hour, 1);
        Listbox box = this.getView().getControl(KEY_LISTBOXAP);
        ListboxItem dayItem = new ListboxItem( DAY ,ResManager.loadKDString("日", "OpenApiReportPlugin_0", "bos-open-formplugin", new Object[0]));
        ListboxItem hourItem = new ListboxItem( HOUR ,ResManager.loadKDString("时", "OpenApiReportPlugin_1", "bos-open-formplugin", new Object[0]));
        List<ListboxItem> itemlist = new ArrayList<ListboxItem>(2);
        itemlist.add(dayItem);
        itemlist.add(hourItem);
        // The day and hour items are added in code on each new data load, with localized captions.
        box.addItems(itemlist);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        List<QFilter> fastQFilters = args.getFastQFilters();
        if (CollectionUtil.isNotEmpty(fastQFilters)) {
            // Only the first fast filter's value is kept, as a string. Clearing the search removes
            // the cache entry, so later queries drop the ftlike condition.
            QFilter qFilter = fastQFilters.get(0);
            //临时存放起来
            this.getPageCache().put(FASTQFILTER, qFilter.getValue().toString());
        } else {
            this.getPageCache().remove(FASTQFILTER);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // An empty filter list becomes a null argument, so both branches run the same base queries
        // and differ only in the added page filters.
        QFilter[] qfs = e.getQFilters().toArray(new QFilter[e.getQFilters().size()]);
        if (qfs.length > 0) {
            try {
                get30DayAnd24HourAndYearData(qfs);
            } catch (Exception ex) {
                log.error("error:",  ex);
            }
        } else {
            try {
                get30DayAnd24HourAndYearData(null);
            } catch (Exception ex) {
                log.error("error:",  ex);
            }
        }
        //显示24小时chart图
        PointLineChart customchart = (PointLineChart) getControl(KEY_POINTLINECHARTAP);
        CustomChartHelper chartHelper = new CustomChartHelper();
        //判断当前选中是24时还是30天
        String listbox = this.getPageCache().get(LISTBOX);
        Listbox box = this.getView().getControl(KEY_LISTBOXAP);
        // No cached choice counts as hour, matching the first view, and in that case the hour item
        // is also activated in the listbox.
        if (StringUtil.isEmpty(listbox) || HOUR.equals(listbox)) {
            chartHelper.drawChart(customchart, API_DATAS_24Hour, 1);
            box.activeItem(HOUR);
        } else if (DAY.equals(listbox)) {
            chartHelper.drawChart(customchart, API_DATA_30Day, 7);
        }
    }

    /**
     * 单选按钮点击事件
     *
     * @param arg 单选按钮的值
     */
    @Override
    public void listboxClick(ListboxEvent arg) {
        PointLineChart customchart = (PointLineChart) getControl(KEY_POINTLINECHARTAP);
        CustomChartHelper chartHelper = new CustomChartHelper();
        // 按当前过滤条件重新加载数据
        try {
            // The data is reloaded with the current control filter before redrawing, so the chart
            // follows whatever filter is set at click time.
            ControlFilter currentControlFilter = getControlFilters().getCurrentControlFilter();
            if (currentControlFilter == null) {
                get30DayAnd24HourAndYearData(null);
            } else {
                List<Long> thirdIds = new ArrayList<>(2);
                // Filter values are collected as ids: Long values are taken as they are, non-empty
                // strings are parsed with Long.parseLong, and other types are ignored. For
                // example, the values 12L and "34" give [12, 34].
                for (Object o : currentControlFilter.getValue()) {
                    if (o instanceof Long) {
                        thirdIds.add((Long) o);
                    }
                    if (o instanceof String) {
                        String idStr = (String) o.toString();
                        if (StringUtil.isNotEmpty(idStr)) {
                            thirdIds.add(Long.parseLong(idStr));
                        }
                    }
                }
                // The in filter is built before the emptiness check but is used only when at least
                // one id was collected; with none, the data loads unfiltered.
                QFilter[] qFilters = new QFilter(currentControlFilter.getFieldName(), "in", thirdIds).toArray();
                if (CollectionUtil.isEmpty(thirdIds)) {
                    get30DayAnd24HourAndYearData(null);
                } else {
                    get30DayAnd24HourAndYearData(qFilters);
                }
            }
        } catch (ParseException e) {
            log.error("error:",  e);
        }
        // The chosen item is stored in the page cache so that a later setFilter redraws the same
        // series.
        if (arg.getItemId().equals(DAY)) {
            chartHelper.drawChart(customchart, API_DATA_30Day, 7);
            this.getPageCache().put(LISTBOX, DAY);
        } else if (arg.getItemId().equals(HOUR)) {
            chartHelper.drawChart(customchart, API_DATAS_24Hour, 1);
            this.getPageCache().put(LISTBOX, HOUR);
        }
        customchart.refresh();
    }

    /**
     * 获取30天、24小时及年统计数据
     *
     * @param qfs FilterContainer 查询条件
     */
    private void get30DayAnd24HourAndYearData(QFilter[] qfs) throws ParseException {
        // 24小时数据
        Date timeBefore24Hour = DateUtil.getDateWithoutMinute(DateUtil.getDateAdd(new Date(), Calendar.HOUR, -23));
        // Hourly rows are type 1 with time at or after a point 23 hours back. Using -23 rather
        // than -24 means the window spans 24 hours once the current hour is counted. Time is
        // compared as epoch milliseconds via getTime.
        QFilterUtil.FilterSet qFilters = QFilterUtil.builder().put(TYPE, "=", 1).put(TIME, ">=", timeBefore24Hour.getTime());
        if (qfs != null && qfs.length > 0) {
            for (QFilter qFilter : qfs) {
                qFilters.put(qFilter);
            }
        }
        String fastQfilter = (String) this.getPageCache().get(FASTQFILTER);
        if (StringUtil.isNotEmpty(fastQfilter)) {
            // The cached fast search text is added as an ftlike filter on the field named "1", in
            // both the hourly and the daily query.
            qFilters.put(new QFilter("1", "ftlike", fastQfilter));
        }
        QFilter[] qFilters24Hour = qFilters.build();
        DynamicObjectCollection datas = QueryServiceHelper.query(FORM_LOG, "time,cnt,type,successcnt,cost", qFilters24Hour, "time desc");
        // The field is replaced with a new list rather than filled in place, so an exception
        // thrown before this point leaves the previous hourly data as it was.
        API_DATAS_24Hour = datas.stream().collect(Collectors.toList());
        // 30天数据
        Date timeBefore30Day = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -29));
        // Daily rows are type 2 from the day 29 days back, which together with today makes a
        // 30-day window.
        QFilterUtil.FilterSet qFiltersOf30Day = QFilterUtil.builder().put(TYPE, "=", 2).put(TIME, ">=", timeBefore30Day.getTime());
        if (qfs != null && qfs.length > 0) {
            for (QFilter qFilter : qfs) {
                qFiltersOf30Day.put(qFilter);
            }
        }
        if (StringUtil.isNotEmpty(fastQfilter)) {
            qFiltersOf30Day.put(new QFilter("1", "ftlike", fastQfilter));
        }
        QFilter[] qFilters30Day = qFiltersOf30Day.build();
        datas = QueryServiceHelper.query(FORM_LOG, "time,cnt,type,successcnt,cost", qFilters30Day, "time desc");
        API_DATA_30Day = datas.stream().collect(Collectors.toList());
        // 年数据
        QFilter[] qFiltersYear = QFilterUtil.builder().put(TYPE, "=", 9).put(TIME, "=", 0).build();
        API_DATAS_Year = QueryServiceHelper.queryOne(FORM_LOG, "time,cnt,type,successcnt,cost", qFiltersYear);
    }

    /**
     * 根据date求得数据的总次数
     */
    private int getSumDayByDate(Date date) throws ParseException {
        // Sums cnt over every type 7 row from the given day onward, so the window always runs up
        // to the latest row. Page filters and the fast search are not applied here.
        Long curDay = DateUtil.getDateWithoutHour(date).getTime();
        QFilterUtil.FilterSet qFilter = QFilterUtil.builder().put(TYPE, "=", 7).put(TIME, ">=", curDay);
        QFilter[] qFilters = qFilter.build();
        DynamicObjectCollection datas = QueryServiceHelper.query(FORM_LOG, "time,cnt", qFilters, "time desc");
        if (CollectionUtil.isNotEmpty(datas)) {
            // The sum is taken as an int; an empty result skips the stream and returns 0.
            return datas.stream().mapToInt(it -> it.getInt(CNT)).sum();
        }
        return 0;
    }


}
