/* Stand-in for the form platform: a markdown viewer; keeps its text. */
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.form.control.Control;

public class Markdown extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public Map<String, Object> state() {
        Map<String, Object> m = super.state();
        m.put("text", text);
        return m;
    }
}
