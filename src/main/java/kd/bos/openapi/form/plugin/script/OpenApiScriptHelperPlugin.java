/*
 * Runs a script help browser on a list form: a category tree, a bill list of help items and a
 * Markdown pane that shows the selected item's help text. When a new page is created, the tree is
 * built from isc_help_category rows plus OpenAPI script nodes from ShowScriptHelpUtil, and
 * categories and items are cached in the page cache as JSON maps for searching. Tree clicks, node
 * expansion and searches all lead to refreshBillList, which builds a QFilter and reloads the list;
 * row clicks load one item and render it as markdown. The page cache keys "categoriesCache",
 * "itemCache", "group" and "scriptNode" carry state between these calls.
 */
package kd.bos.openapi.form.plugin.script;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Json;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.SysUtil;
import kd.bos.openapi.form.plugin.script.util.ScriptCategory;
import kd.bos.openapi.form.plugin.script.util.ScriptItemEnum;
import kd.bos.openapi.form.plugin.script.util.ShowScriptHelpUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * OpenAPI脚本编写助手
 */
public class OpenApiScriptHelperPlugin extends AbstractListPlugin implements ClickListener, ListRowClickListener,
        TreeNodeClickListener, SearchEnterListener, TreeNodeQueryListener {
    /**
     * Control keys on the form; registerListener, the event handlers and the helpers look the
     * controls up by these keys.
     */
    private static final String KEY_TREEVIEW = "treeviewap";
    private static final String KEY_BILLLIST = "billlistap";
    private static final String KEY_SEARCH = "searchap";
    private static final String BTNNEW = "btnnew";
    private static final String BTNEDIT = "btnedit";
    private static final String BTNDEL = "btndel";
    private static final String REFRESH = "refresh";
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String BOS_OPEN_FORMPLUGIN = "bos-open-formplugin";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 提示区仅在中文环境下可见
        getView().setVisible(Lang.zh_CN.equals(Lang.get()), "flex_tips");
        // 设置界面其他语言中不可见
        getView().setVisible(Lang.zh_CN.equals(Lang.get()), "toolbarap", "splitcontainerap");
        // Lang values are compared by identity here; the notice inserts the current Lang into the
        // %s placeholder.
        if (Lang.zh_CN != Lang.get()) {
            getView().showTipNotification(String.format(
                    ResManager.loadKDString("当前环境语言配置为：%s,非中文环境下该功能暂不支持使用。", "OpenApiScriptHelperPlugin_5",
                            BOS_OPEN_FORMPLUGIN, new Object[0]),
                    Lang.get()));
        }
    }

    /**
     * 当创建新单据页面后触发
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initTree();
        // "0" is the root node id, and mode 1 with a null keyword lists every item not removed by
        // the exclude filter.
        this.refreshBillList("0", 1, null);
        // The author field is hidden only in a production environment.
        if(SysUtil.isProdEnv()){
            getView().setVisible(Boolean.FALSE,"author");
        }
        // 加上防范免责声明
        setDisclaimer();
    }
    /**
     * 防范免责声明
     */
    private void setDisclaimer() {
        // The same markdownap control later shows the help of a clicked row, so the disclaimer
        // stays visible only until a row is selected.
        Markdown mk = (Markdown) this.getView().getControl("markdownap");
        String disclaimer = ScriptItemEnum.getFileContent("Disclaimer");
        mk.setText(disclaimer);
    }

    private void initTree() {
        // 初始化树形控件
        TreeView tree = (TreeView) this.getControl(KEY_TREEVIEW);
        // Clears existing nodes so that a repeated initialisation does not add the root and
        // categories twice.
        tree.deleteAllNodes();
        // The root has id "0" and an empty parent id; getChildNodes("0") then loads the categories
        // whose parent is 0.
        TreeNode rootNode = new TreeNode("", "0", ResManager.loadKDString("全部", "OpenApiScriptHelperPlugin_0",
                BOS_OPEN_FORMPLUGIN, new Object[0]));
        tree.addNode(rootNode);
        tree.focusNode(rootNode);
        FormShowParameter param = getView().getFormShowParameter();
        // Read from the caller's show parameter; only the text "true", in any case, takes the
        // filtered branch below.
        String isfiltervalue = (String) param.getCustomParam("isfiltervalue");
        List<TreeNode> nodes = getChildNodes("0", "-");
        tree.addNodes(nodes);
        if ("true".equalsIgnoreCase(isfiltervalue)) {
            tree.expand("OpenScript-4");
            List<TreeNode> cs = this.getChildNodes("OpenScript", "-");
            // Focuses the fourth child of "OpenScript", so that node needs at least four children.
            tree.focusNode(cs.get(3));
            this.loadCategories(); // the search reads these caches
            this.loadItems();
        } else {
            // 展开“全部”节点
            tree.expand("0");
            // 展开“通用脚本”节点
            tree.expand(this.getPageCache().get("scriptNode"));
            this.loadCategories();
            this.loadItems();
        }

    }

    private void loadItems() {

        // Items are sorted by number and filtered by the same exclude filter that refreshBillList
        // applies to the list.
        DynamicObjectCollection items = QueryServiceHelper.query("isc_help_item", "id,group,number,name",
                new QFilter[] { ShowScriptHelpUtil.getExcludeItemFilter() }, "number");
        Map<String, String> cache = new HashMap();
        String title;
        String number;
        String id;
        for (DynamicObject item : items) {
            String parent = item.getString("group");
            id = String.valueOf(item.get("id"));
            number = item.getString("number");
            title = item.getString("name");
            // Each value is "name:number:group"; searchAndShowEntry takes the last ':' segment as
            // the group. For example, "Print:P01:123" gives group "123", even if the name itself
            // contains ':'.
            cache.put(id, title + ":" + number + ":" + parent);
        }
        // OpenAPI script items are merged into the same map before it is stored, so the search
        // covers them as well.
        ShowScriptHelpUtil.addAllOpenApiScriptItem(cache);
        // Stored as a JSON string because the page cache holds strings; search parses it back into
        // a map.
        this.getPageCache().put("itemCache", Json.toString(cache));
    }

    private void loadCategories() {
        DynamicObjectCollection categories = QueryServiceHelper.query("isc_help_category",
                "id,parent,name, number", new QFilter[] { ShowScriptHelpUtil.getExcludeCategoryFilter() });
        Map<String, String> cache = new HashMap();
        String title;
        String number;
        for (DynamicObject category : categories) {
            long parent = category.getLong("parent");
            String id = String.valueOf(category.get("id"));
            title = category.getString("name");
            number = category.getString("number");
            title = changeCategoryName(parent, title, number);
            // Category values are "name:parent"; the search matches keywords against this whole
            // string.
            cache.put(id, title + ":" + parent);
        }
        ShowScriptHelpUtil.addAllOpenApiScriptCategory(cache);
        this.getPageCache().put("categoriesCache", Json.toString(cache));
    }

    private String changeCategoryName(long parent, String title, String number) {
        // 顶层的 SCRIPT 分类使用多语言资源中的名称
        if (parent == 0 && "SCRIPT".equals(number)) {
            title = ResManager.loadKDString("通用脚本", "OpenApiScriptHelperPlugin_1", BOS_OPEN_FORMPLUGIN, new Object[0]);
        }
        return title;
    }

    /**
     * 树形点击事件
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Control c = (Control) evt.getSource();
        if (KEY_TREEVIEW.equals(c.getKey())) {
            // A tree click always uses mode 1 with no keyword, so the "group" cache from an
            // earlier search is ignored.
            this.refreshBillList(DataUtil.s(evt.getNodeId()), 1, null);
        }
    }

    /**
     * 切换单据列表
     *
     * @param nodeId
     * @param mode   1-树形切换引起的变化,2-输入关键字查询
     */
    private void refreshBillList(String nodeId, int mode, String keyword) {
        BillList billList = (BillList) this.getControl(KEY_BILLLIST);
        // ShowScriptHelpUtil handles OpenAPI node ids itself; when it returns true, no database
        // filter is built.
        if (ShowScriptHelpUtil.addOpenApiScript(nodeId, mode, billList)) {
            return;
        }
        FilterParameter fp = new FilterParameter();
        QFilter filter;
        // Comma-separated item ids left by the last item search; they are read only in mode 2.
        String group = this.getPageCache().get("group");
        // An empty id and "0" both mean the root, which has no group condition.
        if (StringUtil.isEmpty(nodeId) || "0".equals(nodeId)) {
            // 根节点
            filter = null;
            if (mode == 2) {
                if (!StringUtil.isEmpty(group)) {
                    List<Long> asList = this.getIDList(group);
                    filter = new QFilter("id", "in", asList);
                }
            }
        } else {
            // The chosen category and all its descendants, so items in sub-categories are listed
            // too.
            List<Object> nodes = this.findChildrenNodes(DataUtil.l(nodeId));
            // 分组过滤条件
            filter = new QFilter("group", "in", nodes);
            if (mode == 2) {
                if (!StringUtil.isEmpty(group)) {
                    List<Long> asList = this.getIDList(group);
                    // In keyword mode the list is narrowed to the matched item ids within the
                    // chosen category subtree.
                    filter.and(new QFilter("id", "in", asList));
                }
            }
        }
        // The exclude filter is always applied, either alone or combined with the group or id
        // conditions.
        if (filter == null) {
            filter = ShowScriptHelpUtil.getExcludeItemFilter();
        } else {
            filter.and(ShowScriptHelpUtil.getExcludeItemFilter());
        }
        fp.setFilter(filter);
        billList.setFilterParameter(fp);
        // 监听列表数据加载事件
        QFilter finalFilter1 = filter;
        // On each list load, the listener appends the filter to the query filters the list is
        // about to use.
        billList.addSetFilterListener((setFilterEvent) -> {
            List<QFilter> filters = setFilterEvent.getQFilters();
            filters.add(finalFilter1);
        });

        // 当查询树形根节点或者节点为全部的时候添加监听事件
        if ((StringUtil.isEmpty(nodeId) || "0".equals(nodeId)) && mode == 1) {
            ShowScriptHelpUtil.addCreateListDataProviderListener(billList, nodeId, mode, keyword);
        }
        billList.refresh();
        // Clears the selection after the reload so that no row from the previous view stays
        // selected.
        billList.clearSelection();
    }

    private List<Long> getIDList(String group) {
        // For example, "101,205" gives [101, 205]; entries starting with the OpenAPI root prefix
        // are skipped because they are not numeric ids.
        String[] array = group.split(",");
        List<Long> ids = new ArrayList(array.length);
        for (String s : array) {
            if (!ScriptCategory.isStartsWithOpenRoot(s)) {
                ids.add(Long.parseLong(s));
            }
        }
        return ids;
    }

    /**
     * 查询节点自身及所有子孙节点ID
     *
     * @param id
     * @return 分类主键列表
     */
    private List<Object> findChildrenNodes(long id) {
        // Looks up the category's longnumber, which encodes its path in the category hierarchy.
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject object = QueryServiceHelper.queryOne("isc_help_category", "longnumber",
                new QFilter[] { filter });
        // This check runs only when assertions are enabled; otherwise a missing category fails at
        // getString.
        assert object != null;
        String longnumber = object.getString("longnumber");
        // 根据longnumber 查询子孙节点
        QFilter qFilter = new QFilter("longnumber", "like", longnumber + ".%");
        qFilter.or(new QFilter("longnumber", "=", longnumber));
        return QueryServiceHelper.queryPrimaryKeys("isc_help_category", new QFilter[] { qFilter }, null, 1000);
    }

    /**
     * 注册监听事件
     *
     * @param args
     */
    @Override
    public void registerListener(EventObject args) {
        super.registerListener(args);
        BillList list = (BillList) this.getControl(KEY_BILLLIST);
        list.addListRowClickListener(this);
        TreeView treeView = (TreeView) this.getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeQueryListener(this);
        Search search = (Search) this.getControl(KEY_SEARCH);
        search.addEnterListener(this);
        // The button keys are registered as click listeners, but this class overrides no click
        // handler.
        addClickListeners(BTNNEW, BTNEDIT, BTNDEL, REFRESH);
    }

    /**
     * 列表行点击事件处理
     *
     * @param evt
     */

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        BillList list = (BillList) this.getView().getControl(KEY_BILLLIST);
        // Returns null when no row is current, and then nothing is rendered.
        ListSelectedRow info = list.getCurrentSelectedRowInfo();
        if (info != null) {
            Object pk = info.getPrimaryKeyValue();
            DynamicObject item;
            String content;
            String scens;
            String number;

            // A positive key is a stored help item; otherwise the row is an OpenAPI script whose
            // content and number come from the row number.
            if (DataUtil.l(pk) > 0) {
                item = BusinessDataServiceHelper.loadSingle(pk, "isc_help_item",
                        "number,target_scens,help_text, help_content_tag");
                content = item.getString("help_content_tag");
                scens = item.getString("target_scens");
                number = item.getString("number");
            } else {
                item = BusinessDataServiceHelper.newDynamicObject("isc_help_item");
                content = ShowScriptHelpUtil.getScriptContent(info.getNumber());
                scens = ",ALL,";
                number = info.getNumber();
            }
            Markdown mk = (Markdown) this.getView().getControl("markdownap");
            String[] strings = scens.split(",");
            StringBuilder sbuffer = new StringBuilder(strings.length);
            // sbuffer holds the "\n#### " heading marker that is inserted into the content.
            sbuffer.append("\n#### ");
            // Falls back to help_text, and shows the in-development message when both fields are
            // empty.
            if (StringUtil.isEmpty (content)) {
                content = item.getString("help_text");
                if (StringUtil.isEmpty (content)) {
                    mk.setText(ResManager.loadKDString("该插件正在快马加鞭的开发中......", "OpenApiScriptHelperPlugin_2",
                            BOS_OPEN_FORMPLUGIN, new Object[0]));
                    return;
                }
            }
            // Adds a title heading if none exists; for example, "abc\nxyz" with number N1 becomes
            // "# N1\nabc\nxyz".
            if (!content.trim().startsWith("#")) content = "# " + number + "\n" + content;
            // Searches for the localized "基本用法" heading text.
            int index = content.indexOf(ResManager.loadKDString("基本用法", "OpenApiScriptHelperPlugin_3", BOS_OPEN_FORMPLUGIN, new Object[0]));
            StringBuilder builder = new StringBuilder();
            if (index != -1) {
                // 在“基本用法”之前插入四级标题标记
                String str = content.substring(0, index);
                builder.append(str).append(sbuffer).append(content.substring(index));
            } else {
                // 在第一行之后插入四级标题标记
                index = content.indexOf('\n');
                String str = index < 0 ? content : content.substring(0, index);
                builder.append(str).append(sbuffer).append(index < 0 ? "" : content.substring(index));
            }
            mk.setText(builder.toString());
        }
    }

    /**
     * 文本框回车事件
     * 搜索调用指定API的说明
     *
     * @param evt
     */
    @Override
    public void search(SearchEnterEvent evt) {
        String text = evt.getText();
        if (StringUtils.isNotEmpty(text)) {
            String category = this.getPageCache().get("categoriesCache");
            Map<String, String> categoriesCache = (Map) Json.toObject(category);
            Iterator<Map.Entry<String, String>> it = getEntryIterator(categoriesCache);
            // Categories are searched first in mode 1, and items are searched in mode 2 only when
            // no category matches.
            boolean find = searchKeywords(text, it, 1);
            if (!find) {
                String item = this.getPageCache().get("itemCache");
                Map<String, String> itemCache = (Map) Json.toObject(item);
                it = getEntryIterator(itemCache);
                // The failed category search has already reloaded the root list, and the item
                // search reloads it again.
                find = searchKeywords(text, it, 2);
                if (!find) {
                    // 没有数据
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("很抱歉没有找到匹配的帮助信息。",
                                   "OpenApiScriptHelperPlugin_4", BOS_OPEN_FORMPLUGIN, new Object[0]));
                }
            }
        }
    }

    private Iterator<Map.Entry<String, String>> getEntryIterator(Map<String, String> cache) {
        return cache.entrySet().iterator();
    }


    /**
     * 搜索分类和文本项
     *
     * @param text 要搜索的文本
     * @return boolean 是否找到数据
     */
    private boolean searchKeywords(String text, Iterator<Map.Entry<String, String>> it, int mode){
        // The list is reloaded even when nothing matches; an empty node id is then treated as the
        // root.
        String nodeId = searchAndShowEntry(it, text, mode);
        refreshBillList(nodeId, mode, text);
        // An empty node id is the only result that means nothing was found.
        return !"".equals(nodeId);
    }

    private String searchAndShowEntry(Iterator<Map.Entry<String, String>> it, String text, int mode) {
        // Keywords are split on whitespace, and each must appear in the entry, ignoring case.
        String[] keywords = text.split("\\s+");
        int flag = 0;
        String nodeId = "0";
        StringBuilder buf = new StringBuilder();
        // Clears ids from the previous search, so refreshBillList never filters by a stale group.
        this.getPageCache().put("group", "");
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String value = entry.getValue();
            if (containsAll(value, keywords)) {
                // For categories, the first match in the map's iteration order is shown, and the
                // search stops there.
                nodeId = entry.getKey(); //  要查找的节点的key
                if (mode != 1) {
                    // 条目值的最后一段为所属分组
                    String[] split = value.split(":");
                    // For items, every match is collected, and the tree target becomes the item's
                    // group.
                    String group = split[split.length - 1];
                    buf.append(nodeId).append(',');
                    nodeId = group;
                    flag++;
                } else {
                    showEntry(nodeId);
                    return nodeId;
                }
            }
        }
        // No matching item: the empty string tells searchKeywords that nothing was found.
        if (flag == 0) {
            return "";
        }
        // Several matches go to the root even if they share a group; for example, items 5 and 9 in
        // group 12 give node "0" with "group" set to "5,9".
        if (flag > 1) {
            nodeId = "0";
        }

        String s = buf.toString();
        // Removes the trailing comma that the loop leaves after the last id.
        String substring = s.substring(0, s.length() - 1);
        this.getPageCache().put("group", substring);
        showEntry(nodeId);
        return nodeId;
    }

    /**
     * 检查目标字符串中是否包含所有关键字
     *
     * @param topic 要检查的目标字符串
     * @param keywords       要查找的关键字数组
     * @return 如果目标字符串包含所有关键字，则返回true，否则返回false
     */
    private boolean containsAll(String topic, String[] keywords) {
        String lowerCase = topic.toLowerCase();
        for (String key : keywords) {
            if (!lowerCase.contains(key.toLowerCase())) return false;
        }
        return true;
    }

    /**
     * 显示条目
     * @param nodeId 树上搜索的节点ID
     */
    private void showEntry(String nodeId) {
        // 显示指定节点的API说明
        TreeView tree = (TreeView) this.getControl(KEY_TREEVIEW);
        tree.showNode(nodeId);
        // A stub TreeNode carrying only the id is enough to focus the node shown by showNode.
        tree.focusNode(new TreeNode("", nodeId, ""));
    }


    /**
     * 当展开树形节点时触发
     *
     * @param evt
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
        String pNodeId = evt.getNodeId().toString();
        // A "root" id only reloads the list and adds no child nodes.
        if ("root".equals(pNodeId)) {
            refreshBillList(pNodeId,1,null);
            return;
        }
        List<TreeNode> nodes = this.getChildNodes(pNodeId, "-");
        treeView.addNodes(nodes);
    }

    private List<TreeNode> getChildNodes(String pNodeId, String pLongNumber) {
        List<TreeNode> nodes = new ArrayList<>(16);
        // OpenAPI node ids are resolved by ShowScriptHelpUtil and not by a category query.
        if (ScriptCategory.isStartsWithOpenRoot(pNodeId)) {
            nodes.addAll(ShowScriptHelpUtil.getOpenApiTreeNode(pNodeId));
        } else {
            QFilter qFilter2 = ShowScriptHelpUtil.getExcludeCategoryFilter();
             DynamicObjectCollection categories = QueryServiceHelper.query("isc_help_category",
                    "id,parent,name, number, longnumber", new QFilter[] { new QFilter("parent", "=", D.l(pNodeId))
                            .and(qFilter2) });
            for (DynamicObject category : categories) {
                long pid = category.getLong("parent");
                String id = String.valueOf(category.get("id"));
                String title = category.getString("name");
                String number = category.getString("number");
                title = changeCategoryName(pid, title, number);
                TreeNode node = new TreeNode(D.s(pid), id, title);
                if (pid == 0) {
                    this.getPageCache().put("scriptNode", id);
                }
                // Each category that has children is expanded at once by recursion, so the whole
                // subtree is built in a single pass.
                if (QueryServiceHelper.exists("isc_help_category", new QFilter[] { new QFilter("parent", "=", D.l(id)) })) {
                    node.setChildren(this.getChildNodes(id, category.getString("longnumber")));
                }
                nodes.add(node);
            }
        }
        if ("0".equals(pNodeId)) {
            // At the root, the OpenAPI top-level nodes are added after the database categories.
            nodes.addAll(ShowScriptHelpUtil.getOpenApiTreeNode());

        }
        return nodes;
    }


}
