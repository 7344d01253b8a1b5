/* Stand-in for the form platform: the edit of a text field (its button click reaches click listeners). */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
