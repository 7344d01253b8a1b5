/* Stand-in for the form platform: the buttons of a confirmation. */
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, OKCancel
}
