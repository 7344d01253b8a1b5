/* Stand-in for the form platform: the sides of a chart. */
package kd.bos.form.chart;

public enum Position {
    left, right, top, bottom
}
