/* Stand-in for the form platform: kinds of confirmation. */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
