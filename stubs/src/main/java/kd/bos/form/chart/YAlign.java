/* Stand-in for the form platform: vertical placement in a chart. */
package kd.bos.form.chart;

public enum YAlign {
    top, middle, bottom
}
