/* Stand-in for the form platform: one page of a tab control. */
package kd.bos.form.container;

public class TabPage extends Container {
}
