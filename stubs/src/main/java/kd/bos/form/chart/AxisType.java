/* Stand-in for the form platform: the kind of a chart axis. */
package kd.bos.form.chart;

public enum AxisType {
    category, value
}
