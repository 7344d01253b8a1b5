/* Stand-in for the form platform: listens after rows were picked in a lookup. */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
