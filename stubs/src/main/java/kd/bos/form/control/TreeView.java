/* Stand-in for the form platform: a tree; keeps its nodes, the focused, checked and expanded nodes, and calls its listeners on clicks and expands. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final Set<String> shown = new LinkedHashSet<>();
    private boolean multi;
    private boolean rootVisible = true;
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener l) {
        if (!clickListeners.contains(l)) {
            clickListeners.add(l);
        }
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener l) {
        if (!queryListeners.contains(l)) {
            queryListeners.add(l);
        }
    }

    /** Adds a node (with its children) under the node named by its parent id, or as a root. */
    public void addNode(TreeNode node) {
        TreeNode parent = node.getParentid() == null ? null : findNode(node.getParentid());
        if (parent != null && parent != node) {
            if (parent.getChildren() == null || !parent.getChildren().contains(node)) {
                parent.addChild(node);
            }
        } else if (!nodes.contains(node)) {
            nodes.add(node);
        }
    }

    public void addNodes(List<TreeNode> list) {
        if (list != null) {
            for (TreeNode n : list) {
                addNode(n);
            }
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        expanded.clear();
        checked.clear();
        treeState.focusNode = null;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void showNode(String nodeId) {
        shown.add(nodeId);
    }

    public void checkNode(TreeNode node) {
        checked.add(node.getId());
    }

    public void focusNode(TreeNode node) {
        TreeNode known = node == null ? null : findNode(node.getId());
        treeState.focusNode = known != null ? known : node;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** A click on node nodeId: the node gets the focus and the click listeners are called (the platform does so too). */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode n = findNode(nodeId);
        treeState.focusNode = n != null ? n : new TreeNode(parentId, nodeId, null);
        if (getView() instanceof kd.bos.mvc.list.ListView && ((kd.bos.mvc.list.ListView) getView()).getTreeModel() != null) {
            ((kd.bos.mvc.list.ListView) getView()).getTreeModel().setCurrentNodeId(nodeId); // the tree list's current node
        }
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        Runnable click = () -> new ArrayList<>(clickListeners).forEach(l -> l.treeNodeClick(evt));
        if (getView() instanceof kd.bos.mvc.list.ListView) { // the list reloads after the click
            getView().<kd.bos.list.BillList>getControl(kd.bos.mvc.list.ListView.BILL_LIST).afterEvent(click);
        } else {
            click.run();
        }
    }

    /** Host: the user clicks node nodeId. */
    public void fireNodeClick(String nodeId) {
        TreeNode n = findNode(nodeId);
        treeNodeClick(n == null ? null : n.getParentid(), nodeId);
    }

    /** Host: the user expands node nodeId; query listeners add its children. */
    public void fireExpand(String nodeId) {
        expanded.add(nodeId);
        TreeNode n = findNode(nodeId);
        TreeNodeEvent evt = new TreeNodeEvent(this, n == null ? null : n.getParentid(), nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(evt);
        }
    }

    private TreeNode findNode(String id) {
        return id == null ? null : find(nodes, id);
    }

    private static TreeNode find(List<TreeNode> list, String id) {
        if (list == null) {
            return null;
        }
        for (TreeNode n : list) {
            if (id.equals(n.getId())) {
                return n;
            }
            TreeNode c = find(n.getChildren(), id);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    private static List<Object> dump(List<TreeNode> list) {
        List<Object> out = new ArrayList<>();
        for (TreeNode n : list) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", n.getId());
            m.put("text", n.getText());
            if (n.getChildren() != null && !n.getChildren().isEmpty()) {
                m.put("children", dump(n.getChildren()));
            }
            out.add(m);
        }
        return out;
    }

    @Override
    public Map<String, Object> state() {
        Map<String, Object> m = super.state();
        m.put("nodes", dump(nodes));
        m.put("focusNodeId", treeState.getFocusNodeId());
        m.put("expanded", new ArrayList<>(expanded));
        m.put("checked", new ArrayList<>(checked));
        m.put("multi", multi);
        m.put("rootVisible", rootVisible);
        return m;
    }

    /** What the client reports of the tree: the focused node. */
    public static class TreeState {
        private TreeNode focusNode;

        public String getFocusNodeId() {
            return focusNode == null ? null : focusNode.getId();
        }

        /** The focused node as the client sends it: id, parentid, text; null when none. */
        public Map<String, Object> getFocusNode() {
            if (focusNode == null) {
                return null;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", focusNode.getId());
            m.put("parentid", focusNode.getParentid());
            m.put("text", focusNode.getText());
            return m;
        }
    }
}
