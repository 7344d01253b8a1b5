/* Stand-in for the form platform: a list with a tree beside it ("treeview"); a node click filters the list, expanding a node calls refreshNode. */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

public class StandardTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener, SearchEnterListener {
    private final ITreeModel treeModel = new ITreeModel() {
        private TreeNode root;
        private Object current = ""; // the root's id until a node is chosen

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public void setRoot(TreeNode root) {
            this.root = root;
        }

        @Override
        public Object getCurrentNodeId() {
            return current;
        }

        @Override
        public void setCurrentNodeId(Object id) {
            current = id;
        }

        @Override
        public QFilter getListFilter() {
            return null;
        }
    };

    /** The tree model of the list view (one per view, shared by its plugins and its tree's clicks). */
    public ITreeModel getTreeModel() {
        if (getView() instanceof kd.bos.mvc.list.ListView) {
            kd.bos.mvc.list.ListView v = (kd.bos.mvc.list.ListView) getView();
            if (v.getTreeModel() == null) {
                v.setTreeModel(treeModel);
            }
            return v.getTreeModel();
        }
        return treeModel;
    }

    @Override
    public void registerListener(EventObject e) {
        TreeView tree = getView().getControl("treeview");
        tree.addTreeNodeClickListener(this);
        // expanding a node asks the tree list for the node's children
        tree.addTreeNodeQueryListener(new TreeNodeQueryListener() {
            @Override
            public void queryTreeNodeChildren(TreeNodeEvent evt) {
                refreshNode(new RefreshNodeEvent(tree, evt.getNodeId()));
            }
        });
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        treeModel.setCurrentNodeId(e.getNodeId());
        BillList list = getView().getControl("billlistap");
        list.refresh();
    }

    @Override
    public void search(SearchEnterEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void treeToolbarClick(EventObject e) {
    }
}
