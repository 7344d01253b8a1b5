/* Stand-in for the form platform: a custom (script-rendered) control; keeps the data sent to it. */
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public Map<String, Object> state() {
        Map<String, Object> m = super.state();
        m.put("data", data);
        return m;
    }
}
