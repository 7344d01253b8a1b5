/* Stand-in for the form platform: a split container; keeps which panels are hidden. */
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.container.Container;

public class SplitContainer extends Container {
    private final Map<String, Boolean> hidden = new LinkedHashMap<>();

    public void hidePanel(SplitDirection direction, boolean hide) {
        hidden.put(direction.name(), hide);
    }

    @Override
    public Map<String, Object> state() {
        Map<String, Object> m = super.state();
        m.put("hiddenPanels", new LinkedHashMap<>(hidden));
        return m;
    }
}
