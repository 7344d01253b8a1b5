/* Stand-in for the form platform: an operation column of a list or grid; its links are clicked by row. */
package kd.bos.form.control;

public class OperationColumn extends Control {
}
