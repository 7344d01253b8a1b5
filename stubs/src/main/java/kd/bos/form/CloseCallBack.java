/* Stand-in for the form platform: names the plugin (class) and action that a child form's close reports to. */
package kd.bos.form;

public class CloseCallBack {
    private transient Object plugin;
    private String className;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    /** The plugin instance, when the callback was made in this run (not read back from JSON). */
    public Object plugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }
}
