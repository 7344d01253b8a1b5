/* Stand-in for the form platform: a line of a chart (name, values, colour, y axis). */
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class LineSeries {
    private final String name;
    private Number[] data = new Number[0];
    private String itemColor;
    private int yAxisIndex;

    public LineSeries(String name) {
        this.name = name;
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    public void setItemColor(String itemColor) {
        this.itemColor = itemColor;
    }

    public void setYAxisIndex(int yAxisIndex) {
        this.yAxisIndex = yAxisIndex;
    }

    Map<String, Object> state() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("data", Arrays.asList(data));
        m.put("color", itemColor);
        m.put("yAxisIndex", yAxisIndex);
        return m;
    }
}
