/* Stand-in for the form platform: listens to hyperlink cell clicks. */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    default void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}
