/* Stand-in for the form platform: listens to searches in a search box. */
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
