/* Stand-in for the form platform: asked for the children of a tree node being expanded. */
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    default void queryTreeNodeChildren(TreeNodeEvent evt) {
    }
}
