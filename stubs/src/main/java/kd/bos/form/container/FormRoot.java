/* Stand-in for the form platform: the root container of a form's controls. */
package kd.bos.form.container;

public class FormRoot extends Container {
}
