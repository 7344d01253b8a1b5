/*
 * Draws the API call statistics of the last 24 hours (one point an hour) or the last 30 days (one
 * point a day) on a point-line chart: calls, failed calls, and average cost on a second axis.
 * Each statistics row holds its bucket start (time, epoch millis), cnt, successcnt and cost.
 */
package kd.bos.openapi.form.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;

public class CustomChartHelper {
    private static final String RES = "bos-open-formplugin";

    /** flag 1: the 24 hours up to the current one; any other flag: the 30 days up to today. */
    public void drawChart(PointLineChart chart, List<DynamicObject> datas, int flag) {
        boolean hourly = flag == 1;
        int buckets = hourly ? 24 : 30;
        LocalDateTime last = LocalDateTime.now().truncatedTo(hourly ? ChronoUnit.HOURS : ChronoUnit.DAYS);
        DateTimeFormatter format = DateTimeFormatter.ofPattern(hourly ? "HH:00" : "MM.dd");
        Map<Long, long[]> sums = new HashMap<>();
        for (DynamicObject row : datas) {
            long[] sum = sums.computeIfAbsent(row.getLong("time"), k -> new long[3]);
            sum[0] += row.getLong("cnt");
            sum[1] += row.getLong("successcnt");
            sum[2] += row.getLong("cost");
        }
        List<String> labels = new ArrayList<>(buckets);
        Long[] total = new Long[buckets];
        Long[] failed = new Long[buckets];
        Long[] avgCost = new Long[buckets];
        for (int i = 0; i < buckets; i++) {
            LocalDateTime start = hourly ? last.minusHours(buckets - 1 - i) : last.minusDays(buckets - 1 - i);
            labels.add(start.format(format));
            long[] sum = sums.get(start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            total[i] = sum == null ? 0L : sum[0];
            failed[i] = sum == null ? 0L : Math.max(0L, sum[0] - sum[1]);
            avgCost[i] = sum == null || sum[0] == 0 ? 0L : sum[2] / sum[0];
        }
        chart.clearData();
        chart.createXAxis(hourly ? ResManager.loadKDString("时", "CustomChartHelper_0", RES)
                : ResManager.loadKDString("日", "CustomChartHelper_1", RES), AxisType.category).setCategorys(labels);
        chart.createYAxis(ResManager.loadKDString("数量/次", "CustomChartHelper_2", RES), AxisType.value);
        chart.createYAxis(ResManager.loadKDString("平均响应时间/ms", "CustomChartHelper_3", RES), AxisType.value);
        LineSeries series = chart.createSeries(ResManager.loadKDString("API调用总次数", "CustomChartHelper_4", RES));
        series.setItemColor("#2386EE");
        series.setData(total);
        series = chart.createSeries(ResManager.loadKDString("API调用失败次数", "CustomChartHelper_5", RES));
        series.setItemColor("#D9001B");
        series.setData(failed);
        series = chart.createSeries(ResManager.loadKDString("API平均响应时间", "CustomChartHelper_6", RES));
        series.setYAxisIndex(1);
        series.setItemColor("#66CC83");
        series.setData(avgCost);
        chart.setShowLegend(true);
        chart.setShowTooltip(true);
        chart.bindData(null);
    }
}
