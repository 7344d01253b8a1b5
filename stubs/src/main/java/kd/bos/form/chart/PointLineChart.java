/* Stand-in for the form platform: a line chart; keeps its axes, series and legend settings. */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class PointLineChart extends Control {
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final List<LineSeries> series = new ArrayList<>();
    private final Map<String, Object> options = new LinkedHashMap<>();
    private boolean bound;

    public void clearData() {
        xAxes.clear();
        yAxes.clear();
        series.clear();
        bound = false;
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        xAxes.add(a);
        return a;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        yAxes.add(a);
        return a;
    }

    public LineSeries createSeries(String name) {
        LineSeries s = new LineSeries(name);
        series.add(s);
        return s;
    }

    public void setShowLegend(boolean show) {
        options.put("showLegend", show);
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        options.put("legendAlign", x + "," + y);
    }

    public void setShowTooltip(boolean show) {
        options.put("showTooltip", show);
    }

    public void setLegendVertical(boolean vertical) {
        options.put("legendVertical", vertical);
    }

    public void setLegendPropValue(String prop, Object value) {
        options.put("legend." + prop, value);
    }

    public void setMargin(Position position, String value) {
        options.put("margin." + position, value);
    }

    /** Sends the chart to the client; context is unused here. */
    public void bindData(Object context) {
        bound = true;
    }

    /**
     * In this stub, refresh only sets the same bound flag that bindData sets, so it draws nothing;
     * the platform's refresh pushes the chart to the client again.
     */
    public void refresh() {
        bound = true;
    }

    @Override
    public Map<String, Object> state() {
        Map<String, Object> m = super.state();
        List<Object> xs = new ArrayList<>();
        for (Axis a : xAxes) {
            xs.add(a.state());
        }
        List<Object> ys = new ArrayList<>();
        for (Axis a : yAxes) {
            ys.add(a.state());
        }
        List<Object> ss = new ArrayList<>();
        for (LineSeries s : series) {
            ss.add(s.state());
        }
        m.put("xAxes", xs);
        m.put("yAxes", ys);
        m.put("series", ss);
        m.put("options", new LinkedHashMap<>(options));
        m.put("bound", bound);
        return m;
    }
}
