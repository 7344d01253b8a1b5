/* Stand-in for the form platform: listens to tree node clicks. */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
