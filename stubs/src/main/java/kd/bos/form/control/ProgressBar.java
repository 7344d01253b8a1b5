/* Stand-in for the form platform: a progress bar; while started, each tick asks its listeners for the progress. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private int percent;
    private String text;
    private boolean running;
    private final List<ProgresssListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    /** Host: one timer tick of a started bar; listeners may stop it. Returns false when not running. */
    public boolean fireProgress() {
        if (!running) {
            return false;
        }
        ProgressEvent evt = new ProgressEvent(this, percent);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(evt);
        }
        percent = evt.getProgress();
        if (evt.getText() != null) {
            text = evt.getText();
        }
        return true;
    }

    @Override
    public Map<String, Object> state() {
        Map<String, Object> m = super.state();
        m.put("percent", percent);
        m.put("text", text);
        m.put("running", running);
        return m;
    }
}
