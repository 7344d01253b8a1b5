/* Stand-in for the form platform: listens to item clicks of a listbox. */
package kd.bos.form.control.events;

public interface ListboxClickListener {
    void listboxClick(ListboxEvent evt);
}
