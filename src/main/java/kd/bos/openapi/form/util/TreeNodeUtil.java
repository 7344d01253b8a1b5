/*
 * Builds TreeNode hierarchies for tree views. It makes script-category and custom-group trees from
 * flat rows that carry a level and a parent number, a per-cloud tree of applications with children
 * shaped by service type, and a flat list of all applications. fillTree attaches rows level by
 * level by matching each row's parent number to the current node id. addScriptIntoTree then hangs
 * script leaves under the bottom-most categories, using the map that getAllScript builds by
 * category number. getTreeNodeById and getAllChildId walk a finished tree depth first, so the
 * category tree must be built before scripts are added.
 */
package kd.bos.openapi.form.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;

public class TreeNodeUtil {
	
	/** 脚本分类 */
	private static final String FORM_SCRIPT_SORT = "openapi_script_sort";
	private static final String OPENAPI_SCRIPT = "openapi_script";
	/**
	 * Prefixed to a script's Id to form its leaf node id in addScriptIntoTree, e.g. Id 42 gives
	 * "leaf_42".
	 */
	public static final String TAG_LEAF = "leaf_";
	/**云树 */
	private static final String TREE_VIEW= "treeview";
	private static final String NODE_CLOUD = "cloud_";
	/**
	 * Application node ids are this prefix plus the app Id. Business-object and custom-sort node
	 * ids start with the owning app's id, then "_", then NODE_BIZ or NODE_CUS, e.g. "app_7_biz_9".
	 */
	private static final String NODE_APP ="app_";
	private static final String NODE_BIZ ="biz_";
	private static final String NODE_CUS ="cus_";
	private static final String NODE_AI ="ai_";
	private static final String APPID = "appid";
	private static final String BIZID = "bizid";
	private static final String CUSID = "cusid";
	
	private static final String KEY_API_SERVICE_TYPE = "apiservicetype";
	private static final String ID = "Id";
	//服务形式
	private static final String FORM_APISERVICE = "openapi_apilist";
	/**
	 * 通过节点id找节点对象
	 * @param node
	 * @param nodeId
	 * @return
	 */
	public static TreeNode getTreeNodeById(TreeNode node,String nodeId) {
		if (node == null) {
			return null;
		}
		// nodeId must not be null, because equals is called on it. The search is pre-order, so
		// with duplicate ids the first node reached is returned.
		if (nodeId.equals(node.getId())) {
			return node;
		}
		if (node.getChildren() != null && node.getChildren().size() > 0) {
			for (TreeNode childNode : node.getChildren()) {
				// Returns the first subtree hit at once instead of searching the remaining
				// siblings.
				TreeNode target = getTreeNodeById(childNode, nodeId);
				if (target != null) {
					return target;
				}
			}
		}
		return null;
	}
	
	/**
	 * 获取所有子女节点
	 * @param target
	 * @param node
	 */
	public static void getAllChildId(List<String> target, TreeNode node) {
		// A null list makes the call do nothing. The node itself must not be null. Its own id is
		// added before its children, so the list holds the subtree in pre-order, starting node
		// included.
		if (target == null) {
			return;
		}
		target.add(node.getId());
		if (node.getChildren() != null) {
			for (TreeNode n : node.getChildren()) {
				getAllChildId(target, n);
			}
		}
	}
	
	/**
	 * 构建分类树
	 * @return
	 */
	public static TreeNode buildScriptSortTree() {
		// 根节点
		TreeNode root = new TreeNode();
		root.setText(ResManager.loadKDString("全部","TreeNodeUtil_0","bos-open-formplugin",new Object[0]));
		// Top-level categories are the rows whose parent number equals this root's id in fillTree.
		root.setParentid("");
		root.setIsOpened(true);
		// 通过数据库中的脚本分类构建
		DynamicObjectCollection scriptSort = QueryServiceHelper.query(FORM_SCRIPT_SORT, "name,number,level,isleaf,parent.number", null);
		// With no category rows, fillTree is never called for the root.
		if (scriptSort != null && scriptSort.size() > 0) {
			// 根节点的子节点层级为1
			fillTree(root, scriptSort, 1);
		}
		return root;
	}
	
	/**
	 * 把脚本添加到树的相应分类上
	 * @param root
	 * @param scriptMap
	 */
	public static void addScriptIntoTree(TreeNode root, Map<String, List<DynamicObject>> scriptMap) {
		// Without scripts the tree is left exactly as built.
		if (scriptMap == null || scriptMap.size() == 0) {
			return;
		}
		// Scripts attach only where the children list is null. fillTree sets a list, possibly
		// empty, on every node it recurses into, so a non-leaf category with no sub-categories
		// receives no scripts.
		if (root.getChildren() == null) {
			// 如果到了最下层则检查是否有脚本在此分类里面
			List<TreeNode> childNodeList = new ArrayList<>();
			// The node id is the category number set by fillTree, which matches the
			// script_sort.number key used by getAllScript(collection).
			List<DynamicObject> script = scriptMap.get(root.getId());
			if (script != null) {
				script.stream().forEach(it -> {
					TreeNode node = new TreeNode();
					node.setText("✎ " + it.getString("name"));
					node.setId( TAG_LEAF + it.getString("Id"));
					childNodeList.add(node);
				});
				// The list is set only when this category has scripts, so categories without
				// scripts keep no children list.
				root.setChildren(childNodeList);
			}
		} else {
			// 如果有子节点则逐节点做处理
			for (TreeNode node : root.getChildren()) {
				addScriptIntoTree(node, scriptMap);
			}
		}
	}
	
	/**
	 * 把所有的脚本依据其分类group
	 * @param scriptSort
	 * @return
	 */
	public static Map<String, List<DynamicObject>> getAllScript(DynamicObjectCollection scriptSort) {
		Map<String, List<DynamicObject>> map = new HashMap<String, List<DynamicObject>>();
		if (scriptSort != null && scriptSort.size() > 0) {
			scriptSort.stream().forEach(it -> {
				// Rows are grouped by category number in query order. Rows without a category all
				// share the null key.
				String key = it.getString("script_sort.number");
				if (map.containsKey(key)) {
					map.get(key).add(it);
				} else {
					List<DynamicObject> list = new ArrayList<DynamicObject>();
					list.add(it);
					map.put(key, list);
				}
			});
		}
		return map;
	}
	
	/**
	 * 获取所有脚本
	 * @return
	 */
	public static DynamicObjectCollection getAllScript() {
		// Selects exactly what the grouping and leaf-building steps read: the category number to
		// group by, and name and Id for each leaf.
		DynamicObjectCollection scriptSort = QueryServiceHelper.query(OPENAPI_SCRIPT, "name,script_sort.number,Id", null);
		return scriptSort;
	}
	
	
	/**
	 * 构建分类树
	 * @param root
	 * @param collection
	 * @param level
	 */
	private static void fillTree(TreeNode root, DynamicObjectCollection  collection, int level) {
		// The whole flat collection is scanned once per node visited, so the cost grows with rows
		// times nodes. A row is kept only when both level and parent match, e.g. with level 2, a
		// row of level 2 and parent.number "A" becomes a child of node "A".
		List<TreeNode> childNodeList = new ArrayList<>();
		for (DynamicObject dynamicObject : collection) {
			int dyLevel = dynamicObject.getInt("level");
			// Top-level rows have no parent, so a null parent number is compared as an empty
			// string.
			String parentNumber = dynamicObject.getString("parent.number") == null ? "" : dynamicObject.getString("parent.number");
			if (dyLevel == level && root.getId().equals(parentNumber)) {
				String childId = dynamicObject.getString("number");
				String childName = dynamicObject.getString("name");
				// 填充子节点
				TreeNode childNode = new TreeNode(root.getId(), childId, childName);
				childNodeList.add(childNode);
				// Leaf rows are not recursed into, so their children list stays unset and
				// addScriptIntoTree can attach scripts there.
				if (!dynamicObject.getBoolean("isleaf")) {
					// 处理树叉
					fillTree(childNode, collection, level + 1);
				}
			}
		}
		// The list is set even when empty, replacing any children the node already had.
		root.setChildren(childNodeList);
	}
	

	/**
	 * 构建TreeVIew节点
	 */
	public static TreeNode buildTreeByCloud(TreeView tv1,String cloudID) {
		// Applications are filtered by their own bizcloud field, while services are filtered by
		// their app's cloud Id and limited to version "2".
		QFilter bizCloudFilter = new QFilter("bizcloud", "=", cloudID);
		TreeNode tnApp = null;
		TreeNode tn2 = null;
		TreeNode tnCus = null;
		TreeNode tnAi = null;
		Set<String> bizids = new HashSet<>();
		Set<String> cusids =new HashSet<>();
		// 按云加载应用
		DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "Id,name,type", bizCloudFilter.toArray());
		QFilter filter = new QFilter("appid.bizcloud.Id", "=", cloudID).and(new QFilter("version", "=", "2"));
		// In an OEM environment, services whose business object number is openapi_unittest are
		// excluded.
		if (DevVerifyServiceHelper.isOEMEnv()) {
			filter.and(new QFilter("bizobject.number", "!=", "openapi_unittest"));
		}
		DynamicObject[] apis = BusinessDataServiceHelper.load(FORM_APISERVICE, ID + ",name," + KEY_API_SERVICE_TYPE+ ",bizobject.Id,bizobject.name,appid.Id,customsort.Id,customsort.name", filter.toArray());
		// 根节点
		TreeNode root = new TreeNode();
		root.setText(ResManager.loadKDString("全部","TreeNodeUtil_0","bos-open-formplugin",new Object[0]));
		root.setParentid("");
		root.setIsOpened(true);
		boolean hasChild = false;
		// hasChild depends only on whether any service was loaded for the whole cloud, not on this
		// app, and it is never reset between apps.
		for (DynamicObject app : apps) {
			// 填充子节点
			if(apis.length>0) {
				hasChild = true;
			}
			String appName = app.getString("name");
			// Unnamed apps get a localized placeholder, and apps of type "2" get a localized
			// extension suffix appended.
			StringBuilder builder = new StringBuilder(StringUtil.isNotEmpty(appName) ? appName : ResManager.loadKDString("未命名","TreeNodeUtil_2","bos-open-formplugin",new Object[0]));
			if ("2".equals(app.getString("type"))) {
				builder.append(ResManager.loadKDString("【扩展】","TreeNodeUtil_1","bos-open-formplugin",new Object[0]));
			}
			tnApp = new TreeNode(null, NODE_APP + app.getString(ID), builder.toString(), hasChild);
			for (DynamicObject api : apis) {
				// Each app scans every loaded service and matches on app Id, so the work grows
				// with apps times services.
				if (api.getString("appid.Id").equals(app.getString(ID))) {
					//根据服务形式构建相应层级
					if("0".equals(api.getString(KEY_API_SERVICE_TYPE))) {
						tn2 = new TreeNode(NODE_APP + app.getString(ID), NODE_APP + app.getString(ID) + "_" + NODE_BIZ + api.getString("bizobject.Id"), api.getString("bizobject.name"), false);
						if(!bizids.contains(api.getString("bizobject.Id"))) {
							tnApp.addChild(tn2);
							bizids.add(api.getString("bizobject.Id"));
						}
					}else if("2".equals(api.getString(KEY_API_SERVICE_TYPE)) || "3".equals(api.getString(KEY_API_SERVICE_TYPE))) {
						// Types "2" and "3" are grouped by custom sort, and a missing sort Id
						// becomes "0". The dedup key joins the app node id directly to the sort
						// Id, e.g. "app_7" and "12" give "app_712".
						String customsortId = StringUtil.isEmpty(api.getString("customsort.Id")) ? "0":  api.getString("customsort.Id");
						tnCus = new TreeNode(NODE_APP + app.getString(ID), NODE_APP + app.getString(ID) + "_" + NODE_CUS + customsortId, api.getString("customsort.name"), false);
						if(!cusids.contains(NODE_APP + app.getString(ID)+ customsortId)) {
							tnApp.addChild(tnCus);
							cusids.add(NODE_APP + app.getString(ID)+ customsortId);
						}
					}else if("1".equals(api.getString(KEY_API_SERVICE_TYPE))) {
						if(!cusids.contains(NODE_APP + app.getString(ID)+ api.getString("customsort.Id"))) {
							tnAi = new TreeNode(NODE_APP + app.getString(ID), NODE_APP + app.getString(ID) + "_" + NODE_AI + api.getString("customsort.Id"), api.getString("customsort.name"), false);
							tnApp.addChild(tnAi);
							cusids.add(NODE_APP + app.getString(ID)+ api.getString("customsort.Id"));
						}
					}
				}
			}
			
			root.addChild(tnApp);
		}
		// 填充根节点
		tv1.addNode(root);
		return root;
	} 
	
	/**
	 * Loads every application unfiltered, clears the view, and puts one childless node per app
	 * under an "allApp" root.
	 */
	public static TreeNode buildAppTree(IFormView formView) {
		TreeNode rootNode = new TreeNode(null, "allApp",ResManager.loadKDString("全部应用", "OpenApiListPlugin_9", "bos-open-formplugin",new Object[0]), true);
		rootNode.setIsOpened(true);
		
		DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "name,type", null);
		TreeView tv1 = (TreeView) formView.getControl(TREE_VIEW);
		tv1.deleteAllNodes();
		TreeNode tnApp;
		for (DynamicObject app : apps) {
			String appName = app.getString("name");
			StringBuilder builder = new StringBuilder(StringUtil.isNotEmpty(appName) ? appName : ResManager.loadKDString("未命名","TreeNodeUtil_2","bos-open-formplugin",new Object[0]));
			if ("2".equals(app.getString("type"))) {
				builder.append(ResManager.loadKDString("【扩展】","TreeNodeUtil_1","bos-open-formplugin",new Object[0]));
			}
			// Uses the same "app_" id format as buildTreeByCloud, so app node ids match across
			// both trees.
			tnApp = new TreeNode("allApp", NODE_APP + app.getString("Id"), builder.toString(), false);
			rootNode.addChild(tnApp);
		}
		tv1.addNode(rootNode);
		// The click is fired on "allApp" and the root is then checked, both only after the root
		// has been added to the view.
		tv1.treeNodeClick(null, "allApp");
		tv1.checkNode(rootNode);
		
		return rootNode;
	}
	
	
	
	/**
	 * 初始化定制分组树
	 * @return
	 */
	public static TreeNode initCustomGroupTree() {
		//根目录
		TreeNode root = new TreeNode();
		root.setText(ResManager.loadKDString("全部", "TreeNodeUtil_0", "bos-open-formplugin", new Object[0]));
		root.setParentid("");
		root.setIsOpened(true);
		
		// Groups are read in descending id order, and fillTree keeps row order, so siblings appear
		// with higher ids first.
		DynamicObjectCollection customgroup = QueryServiceHelper.query("open_customgroup", "name,number,level,isleaf,parent.number", null, "id desc");
		if(customgroup != null && customgroup.size() > 0) {
			//0代表根节点,1代表根节点的子节点
			fillTree(root,customgroup,1);
		}
		return root;
	}
}
