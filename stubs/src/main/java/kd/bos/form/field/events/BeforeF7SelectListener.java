/* Stand-in for the form platform: listens before a basedata field's lookup opens. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
