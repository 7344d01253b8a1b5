/*
 * Builds the application tree shown on the page and records, in the page cache, what each tree
 * node stands for. initUsedApp must run before buildTreeByCloud: it stores the JSON list of app
 * ids that already have REST APIs under "used_app_id", and buildTreeByCloud reads that list back
 * to filter the apps it shows. buildTreeByCloud makes a root node "0" and one child per app, and
 * it calls buildEntityNode for entity children only when a cloud id is given. Both methods share
 * one counter for node ids and one map from node id to its business id and kind. That map is
 * serialized under APP_TREE_CACHE_FLAG.
 */
package kd.bos.open.v3.form.util;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.isc.util.db.DataRow;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.io.ObjectReader;
import kd.bos.isc.util.misc.Json;
import kd.bos.open.v3.core.util.JacksonHelper;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 首页树构建管理类
 */
public class TreeBuildUtil {
    /**
     * Page-cache key for the JSON map from tree node id to a singleton map of business id to kind
     * tag ("app_id" or "bizobject_id").
     */
    private static final String APP_TREE_CACHE_FLAG = "APP_TREE_CACHE_FLAG";


    /**
     * 查询已创建API所属的应用ID，并放入页面缓存
     */
    public static void initUsedApp(IFormView view) {
        // 查询现有API关联的应用ID
        String sql = "select distinct fappid from t_open_rest_api";
        // The connection is closed in the finally block, including when the query throws.
        Connection cn = TX.getConnection("SYS", true, new String[0]);
        ObjectReader<DataRow> reader = null;
        try {
            List<DataRow> rows = DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
            List<String> appids = new ArrayList<>(rows.size());
            for (DataRow row : rows) {
                appids.add(D.s(row.get("fappid")));
            }
            // The list is stored as a JSON string because buildTreeByCloud later reads this key
            // back with Json.toObject.
            view.getPageCache().put("used_app_id", Json.toString(appids));

        } finally {
            DbUtil.close(reader);
            DbUtil.close(cn);
        }
    }

    /**
     * 创建应用的树节点
     */
    @SuppressWarnings("unchecked")
    public static void buildTreeByCloud(IFormView view, ITreeModel treeModel, String cloudId) {
        // The root id is "0" and the counter starts at 1, so no app or entity node can share the
        // root's id.
        long rootId = 0;
        TreeNode rootNode = new TreeNode(null, D.s(rootId), ResManager.loadKDString("全部应用", "OpenApiListPlugin_9", "bos-open-formplugin", new Object[0]), true);
        rootNode.setIsOpened(true);

        QFilter appidFilter = null;
        QFilter cloudFilter = null;
        String appidJson = (String) view.getPageCache().get("used_app_id");
        List<String> appids = (List<String>) Json.toObject(appidJson);
        // With an empty list, appidFilter stays null and is passed to the query as it is, so no id
        // restriction is built.
        if (!appids.isEmpty()) {
            appidFilter = new QFilter("id", "in", appids);
        }
        if (!StringUtil.isEmpty(cloudId)) {
            cloudFilter = new QFilter("bizcloud", "=", cloudId);
        }


        // 应用名称、ID，用于构建树节点
        DynamicObjectCollection apps = QueryServiceHelper.query("bos_devportal_bizapp", "id,name,number,type", new QFilter[]{appidFilter, cloudFilter});
        Map<String, Map<String, String>> treeCacheMap = new HashMap<>();
        // 用递增计数器保证树节点ID唯一
        AtomicInteger nodeIdIdx = new AtomicInteger(1);
        for (DynamicObject app : apps) {
            String appId = app.getString("id");
            String number = app.getString("number");
            String name = app.getString("name");
            // An app with an empty name is labelled by its number.
            String nodeName = StringUtil.isEmpty(name) ? number : name;
            // Apps whose type is "2" get the localized extension suffix appended to their label.
            if ("2".equals(app.getString("type"))) {
                nodeName += ResManager.loadKDString("【扩展】", "TreeNodeUtil_1", "bos-open-formplugin", new Object[]{});
            }
            // App and entity nodes draw ids from the same counter in build order. For example,
            // with a cloud set, app A with two entities gets "1" and its entities get "2" and "3",
            // and the next app gets "4".
            String appNodeId = D.s(nodeIdIdx.getAndIncrement());
            TreeNode appNode = new TreeNode(D.s(rootId), appNodeId, nodeName, false);

            // 构建应用下实体列表，只有在筛选出云时才构建
            if (!StringUtil.isEmpty(cloudId)) {
                List<TreeNode> entityNodes = buildEntityNode(nodeIdIdx, appNode.getId(), appId, treeCacheMap);
                if (!entityNodes.isEmpty()) {
                    appNode.addChildren(entityNodes);
                }
            }

            // 挂到根节点下
            rootNode.addChild(appNode);
            // In each cache entry the business id is the key and the kind tag is the value, so
            // readers must look up by node id and then read the single entry.
            treeCacheMap.put(appNodeId, Collections.singletonMap(appId, "app_id"));
        }
        // 添加到缓存中
        view.getPageCache().put(APP_TREE_CACHE_FLAG, JacksonHelper.writeValueAsString(treeCacheMap));

        TreeView tree = (TreeView) view.getControl("treeview");
        // All existing nodes are removed first, so each call replaces the tree instead of
        // appending to it.
        tree.deleteAllNodes();
        tree.addNode(rootNode);
        tree.focusNode(rootNode);
        // Simulates a click on the root so that the handlers bound to the tree run as if the user
        // had selected "all apps".
        tree.treeNodeClick(null, rootNode.getId());
        // 默认勾选最高节点
        tree.checkNode(rootNode);

        // 更新树模型
        treeModel.setRoot(rootNode);
        treeModel.setCurrentNodeId(rootNode.getId());
        view.updateView("treeview");
    }


    /**
     * 构建实体操作树
     * @param nodeIdIdx 节点ID计数器
     * @param parentId 父节点ID
     * @param appId 应用ID
     * @param treeCacheMap 缓存全局
     * @return 实体节点列表
     */
    public static List<TreeNode> buildEntityNode(AtomicInteger nodeIdIdx, String parentId, String appId, Map<String, Map<String, String>> treeCacheMap) {
        // Only APIs of this app whose type is "entity_action" produce entity nodes.
        QFilter filter = new QFilter("app", "=", appId)
                .and("type", "=", "entity_action");
        DynamicObjectCollection apis = QueryServiceHelper.query("open_rest_api", "bizobject.id,bizobject.name", filter.toArray());
        Map<String, String> entities = new HashMap<>();
        for (DynamicObject api : apis) {
            if (StringUtil.isEmpty(api.getString("bizobject.id"))) {
                continue;
            }
            // Keying by business object id removes duplicates when several APIs share an object,
            // and the name from the last row wins. APIs with no business object are skipped.
            entities.put(api.getString("bizobject.id"), api.getString("bizobject.name"));
        }
        List<TreeNode> entityNodes = new ArrayList<>(entities.size());
        // Node order follows HashMap iteration, not query order. Ids are taken from the shared
        // counter, so they continue the sequence that buildTreeByCloud started.
        for (Map.Entry<String, String> entry : entities.entrySet()) {
            String entityNodeId = D.s(nodeIdIdx.getAndIncrement());
            TreeNode node = new TreeNode(parentId, entityNodeId, entry.getValue(), false);

            treeCacheMap.put(entityNodeId, Collections.singletonMap(entry.getKey(), "bizobject_id"));
            entityNodes.add(node);
        }
        // Returns an empty list when the app has no matching APIs, and the caller then leaves the
        // app node without children.
        return entityNodes;
    }

}
