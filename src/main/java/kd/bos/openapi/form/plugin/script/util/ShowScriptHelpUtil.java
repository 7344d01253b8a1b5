/*
 * Puts the OpenAPI script help beside the stored (general script) help of the script helper: tree
 * nodes of the OpenAPI categories, their items as extra list rows (negative ids, looked up by
 * number), the search caches, and the filters that keep the stored help to the general script
 * category subtree.
 */
package kd.bos.openapi.form.plugin.script.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class ShowScriptHelpUtil {
    /** Number of the stored category whose subtree is the general script help. */
    private static final String SCRIPT_CATEGORY = "SCRIPT";
    /** Per list: the OpenAPI node whose items its data provider appends. */
    private static final Map<BillList, String[]> NODES = Collections.synchronizedMap(new WeakHashMap<BillList, String[]>());

    private ShowScriptHelpUtil() {
    }

    public static QFilter getExcludeCategoryFilter() {
        return new QFilter("longnumber", "=", SCRIPT_CATEGORY).or(new QFilter("longnumber", "like", SCRIPT_CATEGORY + ".%"));
    }

    public static QFilter getExcludeItemFilter() {
        return new QFilter("group.longnumber", "=", SCRIPT_CATEGORY)
                .or(new QFilter("group.longnumber", "like", SCRIPT_CATEGORY + ".%"));
    }

    /** Adds the OpenAPI items to the search cache: id -> "name:number:category". */
    public static void addAllOpenApiScriptItem(Map<String, String> cache) {
        for (ScriptItemEnum item : ScriptItemEnum.values()) {
            cache.put(item.getNumber(), item.getName() + ":" + item.getNumber() + ":" + item.getCategory().getId());
        }
    }

    /** Adds the OpenAPI categories to the search cache: id -> "name:parent". */
    public static void addAllOpenApiScriptCategory(Map<String, String> cache) {
        for (ScriptCategory category : ScriptCategory.values()) {
            cache.put(category.getId(), category.getName() + ":" + category.getParentId());
        }
    }

    /** The top OpenAPI node, added under the root "0". */
    public static List<TreeNode> getOpenApiTreeNode() {
        List<TreeNode> nodes = new ArrayList<>(1);
        TreeNode root = new TreeNode(ScriptCategory.ROOT.getParentId(), ScriptCategory.ROOT.getId(), ScriptCategory.ROOT.getName());
        root.setChildren(getOpenApiTreeNode(ScriptCategory.ROOT.getId()));
        nodes.add(root);
        return nodes;
    }

    /** The OpenAPI categories under the node pNodeId. */
    public static List<TreeNode> getOpenApiTreeNode(String pNodeId) {
        List<TreeNode> nodes = new ArrayList<>(4);
        for (ScriptCategory category : ScriptCategory.values()) {
            if (category.getParentId().equals(pNodeId)) {
                nodes.add(new TreeNode(pNodeId, category.getId(), category.getName()));
            }
        }
        return nodes;
    }

    /**
     * For an OpenAPI node the list shows only the OpenAPI items of that node (no stored rows) and
     * true is returned; any other node is left to the stored help (without OpenAPI items).
     */
    public static boolean addOpenApiScript(String nodeId, int mode, BillList billList) {
        if (!ScriptCategory.isStartsWithOpenRoot(nodeId)) {
            show(billList, null);
            return false;
        }
        FilterParameter none = new FilterParameter();
        none.setFilter(new QFilter("id", "=", 0L));
        billList.setFilterParameter(none);
        show(billList, nodeId);
        billList.refresh();
        billList.clearSelection();
        return true;
    }

    /** At the root the list also shows every OpenAPI item after the stored rows. */
    public static void addCreateListDataProviderListener(BillList billList, String nodeId, int mode, String keyword) {
        show(billList, ScriptCategory.ROOT.getId());
    }

    /** Help text of the OpenAPI item with this number ("" if none). */
    public static String getScriptContent(String number) {
        for (ScriptItemEnum item : ScriptItemEnum.values()) {
            if (item.getNumber().equals(number)) {
                return ScriptItemEnum.getFileContent(item.getFile());
            }
        }
        return "";
    }

    /** Makes the list append the items of OpenAPI node nodeId (none for null) on each load. */
    private static void show(BillList billList, String nodeId) {
        String[] node = NODES.get(billList);
        if (node == null) {
            if (nodeId == null) {
                return;
            }
            final String[] current = new String[1];
            node = current;
            NODES.put(billList, node);
            billList.addCreateListDataProviderListener(args -> args.setListDataProvider(new ListDataProvider() {
                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    DynamicObjectCollection rows = super.getData(start, limit);
                    if (limit > 0 && rows.size() >= limit) {
                        return rows;
                    }
                    String shown = current[0];
                    long id = 0;
                    for (ScriptItemEnum item : ScriptItemEnum.values()) {
                        id--;
                        if (shown != null && (shown.equals(item.getCategory().getId()) || ScriptCategory.ROOT.getId().equals(shown))) {
                            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                            row.set("id", id);
                            row.set("number", item.getNumber());
                            row.set("name", item.getName());
                            rows.add(row);
                        }
                    }
                    return rows;
                }
            }));
        }
        node[0] = nodeId;
    }
}
