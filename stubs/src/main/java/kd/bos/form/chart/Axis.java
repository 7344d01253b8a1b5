/* Stand-in for the form platform: an axis of a chart (name, type, categories, display properties). */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private final String name;
    private final AxisType type;
    private List<String> categorys = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = categorys;
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    /**
     * Only the name, type and categories reach this state. Values given to setPropValue are stored
     * but never shown, whereas the platform applies them to the drawn axis.
     */
    Map<String, Object> state() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("type", type.name());
        m.put("categorys", categorys);
        return m;
    }
}
