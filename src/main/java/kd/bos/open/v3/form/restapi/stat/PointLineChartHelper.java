/*
 * Draws a point-line chart of API call trends. Total calls and failed calls are plotted against a
 * count axis, and average response time against a second axis. drawChart stores its arguments in
 * fields, then runs fixed steps that share that state: compute the day span, build the x axis with
 * a map from bucket timestamps to labels, set the y axes and chart options, and fill the three
 * series by looking up each timestamp in the trend data. A bucket is either an hour of today or a
 * whole day, depending on the flag passed in.
 */
package kd.bos.open.v3.form.restapi.stat;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;

public class PointLineChartHelper {

    /**
     * Insertion-ordered map from each bucket's start time (epoch millis in the system zone) to its
     * x-axis label. Its order sets the order of every series' values.
     */
    private LinkedHashMap<Long, String> xAxisKeysMap = new LinkedHashMap<>();

    private List<Long> totalCountList = new ArrayList<>(30);
    private List<Long> failCountList = new ArrayList<>(30);
    private List<Long> avgCostList = new ArrayList<>(30);

    private boolean isOnlyQueryTodayData = false;

    private LocalDateTime endDate;
    private LocalDateTime startDate;
    private Map<Long,Map<String,Long>> trendDatas;
    private int daysBetween;
    private PointLineChart customchart;

    /**
     * trendDatas must be keyed by the same bucket-start millis that setXAxis produces, with inner
     * keys total_count, fail_count and avg_cost. Keys that don't match simply plot as zero. A null
     * end date defaults to now, and a null start date to thirty days before the end.
     */
    public void drawChart(PointLineChart customchart,Map<Long,Map<String,Long>> trendDatas,
                          LocalDateTime startDate,
                          LocalDateTime endDate,boolean isOnlyQueryTodayData) {
        customchart.clearData();
        this.isOnlyQueryTodayData = isOnlyQueryTodayData;
        this.trendDatas = trendDatas;
        this.endDate = endDate != null ? endDate : LocalDateTime.now();
        this.startDate = startDate != null? startDate : this.endDate.minusDays(30);
        this.customchart = customchart;
        // The call order matters. setXAxis fills xAxisKeysMap, which setChartData reads through
        // getTrendChartData, and the series refer to the axes created in setYAxis.
        initDaysBetween();
        setXAxis();
        setYAxis();
        setCustomchartProp();
        setChartData();
    }

    /**
     * Counts whole days between the two dates. A same-day range yields zero, which is raised to
     * one so the day axis shows at least one bucket.
     */
    private void initDaysBetween() {
        daysBetween = (int) ChronoUnit.DAYS.between(startDate, endDate);
        if(daysBetween == 0){
            daysBetween = 1;
        }
    }

    private Axis setXAxis() {
        List<String> xDimensions = new ArrayList<>();
        LinkedHashMap<Long, String> xAxisKeysMap = new LinkedHashMap<>();
        ZoneId zoneId = ZoneId.systemDefault();
        LocalDateTime nowTime = LocalDateTime.now();

        Axis xAxis;
        if(isOnlyQueryTodayData){
            xAxis = customchart.createXAxis(ResManager.loadKDString("时", "PointLineChartHelper_0", "bos-open-formplugin"), AxisType.category);
            LocalDateTime startOfDay = nowTime.with(LocalTime.MIN);
            // In hour mode the buckets run from midnight up to the last full hour before now. At
            // 14:25, hoursBetween is 14, and i counting from 14 down to 1 gives labels 00:00
            // through 13:00, so the current hour is left out.
            long hoursBetween = ChronoUnit.HOURS.between(startOfDay, nowTime);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:00");
            for (long i = hoursBetween; i > 0; i--) {
                LocalDateTime minusHours = nowTime.minusHours(i);
                String format = minusHours.format(formatter);
                // Truncating makes the key the exact start of the hour, so it can match a bucket
                // timestamp whatever the minutes in nowTime.
                long timestamp = minusHours.truncatedTo(ChronoUnit.HOURS).atZone(zoneId).toInstant().toEpochMilli();
                xAxisKeysMap.put(timestamp,format);
                xDimensions.add(format);
            }
        }else{
            xAxis = customchart.createXAxis(ResManager.loadKDString("日", "PointLineChartHelper_1", "bos-open-formplugin"), AxisType.category);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM.dd");
            // In day mode the buckets run from endDate minus daysBetween days up to endDate minus
            // one day. With a 30-day span this gives 30 labels ending the day before endDate, so
            // the end day itself is not plotted.
            for (long i = daysBetween; i > 0; i--) {
                LocalDateTime minusDays = endDate.minusDays(i);
                String format = minusDays.format(formatter);
                long timestamp = minusDays.truncatedTo(ChronoUnit.DAYS).atZone(zoneId).toInstant().toEpochMilli();
                xAxisKeysMap.put(timestamp,format);
                xDimensions.add(format);
            }
        }

        this.xAxisKeysMap = xAxisKeysMap;
        Map<String, Object> axisTick;
        if (xAxis != null) {
            xAxis.setCategorys(xDimensions);
            axisTick = new HashMap<>();
            axisTick.put("interval", 0);
            axisTick.put("show", false);
            xAxis.setPropValue("axisTick", axisTick);
            setLineColor(xAxis, "#999999");
        }
        return xAxis;
    }

    private void setChartData() {
        LineSeries totalSeries = customchart.createSeries(ResManager.loadKDString("API调用总次数", "PointLineChartHelper_2", "bos-open-formplugin"));
        totalSeries.setItemColor("#2386EE");
        // This must run before any setData below, since it fills the three lists in the order of
        // xAxisKeysMap.
        getTrendChartData();
        totalSeries.setData(totalCountList.toArray(new Long[daysBetween]));
        LineSeries failSeries = customchart.createSeries(ResManager.loadKDString("API调用失败次数", "PointLineChartHelper_3", "bos-open-formplugin"));
        failSeries.setItemColor("#D9001B");
        failSeries.setData(failCountList.toArray(new Long[daysBetween]));
        LineSeries avgCostSeries = customchart.createSeries(ResManager.loadKDString("API平均响应时间", "PointLineChartHelper_4", "bos-open-formplugin"));
        // Index 1 binds average cost to the second y axis created in setYAxis, which is labelled
        // in milliseconds. The two count series use the first axis.
        avgCostSeries.setYAxisIndex(1);
        avgCostSeries.setItemColor("#66CC83");
        avgCostSeries.setData(avgCostList.toArray(new Long[daysBetween]));
    }

    private void setCustomchartProp() {
        customchart.setShowLegend(true);
        customchart.setLegendAlign(XAlign.right, YAlign.top);
        //tooltip设置显示
        customchart.setShowTooltip(true);
        customchart.setLegendVertical(false);
        customchart.setLegendPropValue("padding", new int[]{10, 100, 0, 0});
        customchart.setMargin(Position.right, "30px");
        customchart.setMargin(Position.top,"90px");
        customchart.bindData(null);
    }

    private Axis setYAxis() {
        Axis yAxis = customchart.createYAxis(ResManager.loadKDString("数量/次", "PointLineChartHelper_5", "bos-open-formplugin"),AxisType.value);
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("show", false);
        yAxis.setPropValue("axisTick", axisTick);
        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        yAxis.setPropValue("splitLine", splitLine);
        setLineColor(yAxis, "#999999");

        // This second value axis is created after the count axis, so it gets index 1. Its
        // axisLabel is switched on so its scale is visible.
        Axis  y1Axis = customchart.createYAxis(ResManager.loadKDString("平均响应时间/ms", "PointLineChartHelper_6", "bos-open-formplugin"),AxisType.value);
        Map<String, Object> axisLabel = new HashMap<>();
        axisLabel.put("show", true);
        y1Axis.setPropValue("axisLabel", axisLabel);
        setLineColor(y1Axis, "#999999");

        return yAxis;
    }

    private void getTrendChartData() {
        totalCountList.clear();
        failCountList.clear();
        avgCostList.clear();
        for(Map.Entry<Long,String> entry : xAxisKeysMap.entrySet()) {
            Long key = entry.getKey();
            // A bucket with no entry in trendDatas gets zero in all three lists, so every list
            // stays aligned with the x categories. Inside a bucket that is present, any missing
            // metric also defaults to zero.
            if(trendDatas.containsKey(key)){
                Map<String, Long> map = trendDatas.getOrDefault(key, new HashMap<>());
                Long total_count = map.getOrDefault("total_count", 0L);
                Long fail_count = map.getOrDefault("fail_count", 0L);
                Long avg_cost = map.getOrDefault("avg_cost", 0L);

                totalCountList.add(total_count);
                failCountList.add(fail_count);
                avgCostList.add(avg_cost);
                continue;
            }
            totalCountList.add(0L);
            failCountList.add(0L);
            avgCostList.add(0L);
        }
    }

    private void setLineColor(Axis axix, String color) {
        Map<String, Object> axisLineMap = new HashMap<>();
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }
}
