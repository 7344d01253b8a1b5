/* Stand-in for the form platform: the tree beside a tree list (its root and the focused node). */
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object id);

    QFilter getListFilter();
}
