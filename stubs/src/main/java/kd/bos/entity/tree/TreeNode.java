/* Stand-in for the form platform: a node of a tree view (id, parent id, text, children). */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String parentid;
    private String id = ""; // a root made with no id has the empty id
    private String text;
    private String type;
    private boolean isOpened;
    private boolean expend;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    /** hasChildren: the node starts with an empty child list, so the view shows it expandable. */
    public TreeNode(String parentid, String id, String text, boolean hasChildren) {
        this(parentid, id, text);
        if (hasChildren) {
            children = new ArrayList<>();
        }
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            addChild(n);
        }
    }

    /** This node or a descendant with that id, searched at most depth levels down; else null. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (id != null && id.equals(nodeId)) {
            return this;
        }
        if (children != null && depth > 0) {
            for (TreeNode c : children) {
                TreeNode hit = c.getTreeNode(nodeId, depth - 1);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }
}
