/* Stand-in for the form platform: horizontal placement in a chart. */
package kd.bos.form.chart;

public enum XAlign {
    left, center, right
}
