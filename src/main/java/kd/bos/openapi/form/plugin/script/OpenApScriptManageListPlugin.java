/*
 * Manages script sorts and their scripts. A tree of sorts, whose node ids are sort numbers,
 * filters a bill list of openapi_script rows. Clicking a node stores its number in the page cache
 * and refreshes the list, and setFilter turns that number into an in filter over the ids collected
 * under the node. The new, edit and delete buttons open or remove openapi_script_sort records;
 * through close or confirm callbacks they then rebuild the tree and click again a node cached
 * before the dialog opened. An empty node id is treated as the root, which can be neither edited
 * nor deleted.
 */
package kd.bos.openapi.form.plugin.script;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.form.util.TreeNodeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 	脚本分类管理列表插件
 */
public class OpenApScriptManageListPlugin extends StandardTreeListPlugin implements IConfirmCallBack, TreeNodeClickListener {
	private static final Log log = LogFactory.getLog(OpenApScriptManageListPlugin.class);
	/** billlistap 列表控件 */
	private static final String BILL_LIST_STAP = "billlistap";
	/** treeview 树 */
	private static final String TREE_VIEW = "treeview";
	/** version 版本 */
	private static final String FIELD_VERSION = "version";
	/** openapi_script_sort 脚本分类表单 */
	private static final String FORM_SCRIPT_SORT = "openapi_script_sort";
	/** openapi_script 脚本表单 */
	private static final String FORM_SCRIPT = "openapi_script";
	/** new 新增按钮 */
	private static final String BTN_NEW = "new";
	/** edit 编辑按钮 */
	private static final String BTN_EDIT = "edit";
	/** del  删除按钮 */
	private static final String BTN_DEL = "del";
	/** tblnew 工具栏新增按钮 */
	private static final String TBL_NEW = "tblnew";
	/** tblrefresh 工具栏刷新按钮 */
	private static final String TBL_REFRESH = "tblrefresh";
	/** scriptSortNumber 脚本分类编码缓存 */
	private static final String SCRIPT_SORT_NUMBER = "scriptSortNumber";

	/** addscriptsort 脚本分类添加返回事件*/
	private static final String ADD_SCRIPT_SORT = "addscriptsort";
	/** editscriptsort 脚本分类编辑返回事件*/
	private static final String EDIT_SCRIPT_SORT = "editscriptsort";
	/** 脚本分类删除确认回调标识*/
	private static final String DEL_SCRIPT_SORT = "editscriptsort";

	/** 返回列表以后 focus 的节点缓存 */
	public final static String CALLBACK_NODE = "callback_node";
	/** 要删除的树节点编码 */
	public final static String DEL_NODE = "del_node";
	/** 脚本分类是否是预置的 */
	public final static String IS_PRESET = "is_preset";

	/**
	 * Custom parameter key under which the selected node's number is passed to the script and sort
	 * forms opened from this list.
	 */
	public final static String CURRENT_NODE = "current_node";

	/**
	 * Close callback id for the new-script dialog; closing it only refreshes the list and leaves
	 * the tree as it is.
	 */
	public final static String ADD_SCRIPT = "add_script";


	/**
	 * 资源文件路径
	 */
	private static final String BOS_OPEN_FORMPLUGIN = "bos-open-formplugin";

	/**
	 * OpenApi open 列表初始化
	 */
	@Override
	public void initialize() {
		super.initialize();
	}


	/**
	 * 注册监听事件
	 *
	 * @param e 事件对象
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
		this.addClickListeners(BTN_NEW, BTN_EDIT, BTN_DEL);
		TreeView treeView = this.getView().getControl(TREE_VIEW);
		treeView.addTreeNodeClickListener(this);
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// The tree is first rebuilt from storage, then its root is clicked so that treeNodeClick
		// sets up the list for it.
		buildTree();
		defaultClickNode(this.getTreeModel().getRoot());
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

		// Without a parent form id no sort filter is added at all, so the list shows every script
		// whatever node is selected.
		if (getView().getFormShowParameter().getParentFormId() == null) {
			return;
		}

		// The key literal equals SCRIPT_SORT_NUMBER, the entry written by treeNodeClick; it is
		// absent after a click on a node with an empty id.
		if (null != this.getView().getPageCache().get("scriptSortNumber")) {
			String nodeId = this.getView().getPageCache().get("scriptSortNumber");
			TreeNode root = this.getTreeModel().getRoot();
			TreeNode targetNode = TreeNodeUtil.getTreeNodeById(root, nodeId);
			List<String> allChildId = new ArrayList<String>();
			TreeNodeUtil.getAllChildId(allChildId, targetNode);
			// If nothing is collected, no filter is added and all rows stay visible; e.g. for node
			// S01 the filter becomes script_sort.number in the ids collected under S01.
			if (allChildId.size() > 0) {
				e.getQFilters().add(new QFilter("script_sort.number", "in", allChildId.toArray()));
			}
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent arg) {
		super.beforeItemClick(arg);
	}

	public void treeToolbarClick(EventObject e) {
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Opens openapi_script modally in add mode, carrying the selected node's number; its
		// ADD_SCRIPT close callback only refreshes the list.
		if (TBL_NEW.equals(evt.getItemKey())) {
			BillShowParameter param = new BillShowParameter();
			param.setFormId(FORM_SCRIPT);
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setStatus(OperationStatus.ADDNEW);
			param.setCustomParam(CURRENT_NODE, getTreeModel().getCurrentNodeId().toString());
			param.setCloseCallBack(new CloseCallBack(this, ADD_SCRIPT));
			param.setCaption(ResManager.loadKDString("新增代码片段", "OpenApScriptManageListPlugin_0", BOS_OPEN_FORMPLUGIN));
			this.getView().showForm(param);
		} else if (TBL_REFRESH.equals(evt.getItemKey())) {
			refreshList();
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent arg) {
		super.beforeShowBill(arg);

		// Every row opened from the list is shown as openapi_script in a modal window, whatever
		// form the list would otherwise use.
		BaseShowParameter showParameter = (BaseShowParameter) arg.getParameter();
		showParameter.setFormId(FORM_SCRIPT);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		// Adding a sort caches the selected node in CALLBACK_NODE so that closedCallBack can click
		// it again once buildTree has reset the current node to the root.
		if (control.getKey().equals(BTN_NEW)) {
			// 选中节点Id
			this.getPageCache().put(CALLBACK_NODE, getTreeModel().getCurrentNodeId().toString());
			BillShowParameter param = new BillShowParameter();
			param.setFormId(FORM_SCRIPT_SORT);
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setStatus(OperationStatus.ADDNEW);
			param.setCustomParam(CURRENT_NODE, getTreeModel().getCurrentNodeId().toString());
			param.setCaption(ResManager.loadKDString("新增代码片段分类", "OpenApScriptManageListPlugin_1", BOS_OPEN_FORMPLUGIN));

			param.setCustomParam(CURRENT_NODE, getTreeModel().getCurrentNodeId().toString());
			getTreeModel().getCurrentNodeId();
			param.setCloseCallBack(new CloseCallBack(this, ADD_SCRIPT_SORT));
			this.getView().showForm(param);
		} else if (control.getKey().equals(BTN_EDIT)) {
			// An empty current node id is the root, which is not an editable sort, so the user is
			// asked to pick a node.
			if ("".equals(getTreeModel().getCurrentNodeId().toString())) {
				this.getView().showTipNotification(ResManager.loadKDString("请选中节点。", "OpenApScriptManageListPlugin_2", BOS_OPEN_FORMPLUGIN));
				return;
			}
			// Preset status is read from storage before the dialog opens, so a preset sort never
			// reaches the edit form from here.
			if (isPreSetSort(getTreeModel().getCurrentNodeId().toString())) {
				this.getView().showTipNotification(ResManager.loadKDString("预置的脚本分类不能修改。", "OpenApScriptManageListPlugin_3", BOS_OPEN_FORMPLUGIN));
				return;
			}
			this.getPageCache().put(CALLBACK_NODE, getTreeModel().getCurrentNodeId().toString());
			BillShowParameter param = new BillShowParameter();
			param.setFormId(FORM_SCRIPT_SORT);
			param.setPkId(getPkIdByNumber(getTreeModel().getCurrentNodeId().toString()));
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setStatus(OperationStatus.EDIT);
			param.setCaption(ResManager.loadKDString("编辑脚本分类", "OpenApScriptManageListPlugin_4", BOS_OPEN_FORMPLUGIN));
			param.setCloseCallBack(new CloseCallBack(this, EDIT_SCRIPT_SORT));
			this.getView().showForm(param);
		} else if (control.getKey().equals(BTN_DEL)) {
			// The number is cached because the confirm box answers later; confirmCallBack reads it
			// back from DEL_NODE.
			this.getPageCache().put(DEL_NODE, getTreeModel().getCurrentNodeId().toString());
			this.getView().showConfirm(ResManager.loadKDString("确定删除分类？", "OpenApScriptManageListPlugin_5", BOS_OPEN_FORMPLUGIN), MessageBoxOptions.YesNo, new ConfirmCallBackListener(DEL_SCRIPT_SORT));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		if (MessageBoxResult.Yes == evt.getResult() && StringUtils.equals(evt.getCallBackId(), DEL_SCRIPT_SORT)) {
			String number = this.getPageCache().get(DEL_NODE);
			// An empty cached number means the root was selected, and it is refused before any
			// lookup.
			if ("".equals(number)) {
				this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "OpenApScriptManageListPlugin_6", BOS_OPEN_FORMPLUGIN));
			} else {
				delScriptSort(number);
			}
		}
	}

	/**
	 * Refuses preset sorts, then runs the delete operation on the sort's primary key. On success
	 * it rebuilds the tree and clicks the root again, so the list stops using the removed number.
	 * Any failure is reported as the sort still being referenced.
	 */
	private void delScriptSort(String number) {
		if (isPreSetSort(number)) {
			this.getView().showTipNotification(ResManager.loadKDString("预置的脚本分类不能删除", "OpenApScriptManageListPlugin_7", BOS_OPEN_FORMPLUGIN));
			return;
		}

		OperationResult result = OperationServiceHelper.executeOperate("delete", FORM_SCRIPT_SORT, new Object[]{getPkIdByNumber(number)}, OperateOption.create());
		if (result.isSuccess()) {
			buildTree();
			defaultClickNode(this.getTreeModel().getRoot());
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "OpenApScriptManageListPlugin_8", BOS_OPEN_FORMPLUGIN));
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("数据存在引用不能被删除。", "OpenApScriptManageListPlugin_9", BOS_OPEN_FORMPLUGIN));
		}
	}

	/**
	 * Resolves a sort number, taken from a tree node id, to the Id of the openapi_script_sort row
	 * that queryOne returns for it.
	 */
	private Long getPkIdByNumber(String number) {
		QFilter[] qFilters = QFilterUtil.builder().put("number", "=", number).build();
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(FORM_SCRIPT_SORT, "Id", qFilters);
		Long id = dynamicObject.getLong("Id");
		return id;
	}

	/**
	 * Reads only the is_preset field of the sort with this number; the result decides whether edit
	 * and delete go ahead.
	 */
	private boolean isPreSetSort(String number) {
		QFilter[] qFilters = QFilterUtil.builder().put("number", "=", number).build();
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(FORM_SCRIPT_SORT, IS_PRESET, qFilters);
		return dynamicObject.getBoolean(IS_PRESET);
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Adding or editing a sort rebuilds the tree, which moves the current node to the root.
		// The cached CALLBACK_NODE is therefore looked up in the new tree and clicked again. If it
		// is not found, defaultClickNode gets null and does nothing.
		if (StringUtils.equals(evt.getActionId(), ADD_SCRIPT_SORT) || StringUtils.equals(evt.getActionId(), EDIT_SCRIPT_SORT)) {
			buildTree();
			String treeNodeId = this.getPageCache().get(CALLBACK_NODE);
			if (treeNodeId != null && !"".equals(treeNodeId)) {
				TreeNode treeNode = TreeNodeUtil.getTreeNodeById(this.getTreeModel().getRoot(), treeNodeId);
				defaultClickNode(treeNode);
			}
		} else if (StringUtils.equals(evt.getActionId(), ADD_SCRIPT)) {
			refreshList();
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// The old number is removed first, so a click on a node with an empty id leaves no stale
		// entry and setFilter adds no sort filter.
		this.getView().getPageCache().remove(SCRIPT_SORT_NUMBER);
		if (null != e.getNodeId() && !"".equals(e.getNodeId().toString())) {
			this.getView().getPageCache().put(SCRIPT_SORT_NUMBER, e.getNodeId().toString());
		}
		this.getTreeModel().getListFilter();
		BillList billList = this.getControl(BILL_LIST_STAP);
		billList.refresh();
	}

	/**
	 * The selection is cleared before the reload so that no earlier row selection carries over.
	 */
	private void refreshList() {
		BillList billList = this.getControl(BILL_LIST_STAP);
		billList.clearSelection();
		billList.refresh();
	}

	/**
	 * 构建树
	 */
	private void buildTree() {
		TreeView treeView = (TreeView) this.getView().getControl(TREE_VIEW);
		/** 先删除所有节点 */
		treeView.deleteAllNodes();
		TreeNode root = TreeNodeUtil.buildScriptSortTree();
		/** 构造根节点 */
		treeView.addNode(root);
		/** 设置树模型根节点 */
		this.getTreeModel().setRoot(root);
		// Because the current node is set to the root here, any node a caller wants selected must
		// be clicked again afterwards, as closedCallBack and delScriptSort do.
		this.getTreeModel().setCurrentNodeId(root.getId());
		/** 刷新树视图 */
		this.getView().updateView(TREE_VIEW);
	}

	/**
	 * 默认点击节点
	 *
	 * @param node 节点
	 */
	private void defaultClickNode(TreeNode node) {
		// A null node arrives when a cached node id is no longer found in the rebuilt tree.
		if (node == null) {
			return;
		}

		TreeView treeView = (TreeView) this.getView().getControl(TREE_VIEW);
		treeView.addTreeNodeClickListener(this);

		treeView.focusNode(node);
		// Firing the click with the node's parent and id runs treeNodeClick, which caches the
		// number and refreshes the list.
		treeView.treeNodeClick(node.getParentid(), node.getId());
	}
}
