/* Stand-in for the form platform: the button the user pressed in a confirmation. */
package kd.bos.form;

public enum MessageBoxResult {
    OK(1), Cancel(2), Yes(6), No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
