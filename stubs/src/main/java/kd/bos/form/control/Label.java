/* Stand-in for the form platform: a text label; keeps the text set on it. */
package kd.bos.form.control;

import java.util.Map;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public Map<String, Object> state() {
        Map<String, Object> m = super.state();
        m.put("text", text);
        return m;
    }
}
