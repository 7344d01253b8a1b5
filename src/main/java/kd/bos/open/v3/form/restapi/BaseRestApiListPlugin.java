/*
 * Drives a list page of REST API records whose left tree shows either a cloud-and-app grouping
 * built by TreeBuildUtil or user-maintained groups from open_customgroup. A listbox picks the tree
 * mode, and the choice is kept in the page cache under LISTBOXFLAG, which isCloudAppTree,
 * setFilter and the group buttons all read. setFilter replaces the platform's group filter with
 * one that fits the active tree. Creation operations are cancelled in beforeDoOperation and open a
 * wizard form instead; closedCallBack then takes the map that form returns and opens the real
 * editor. Group add, edit and delete act on the focused tree node, with deletion confirmed through
 * confirmCallBack.
 */
package kd.bos.open.v3.form.restapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.New;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.open.v3.core.util.JacksonHelper;
import kd.bos.open.v3.core.util.KTypeReference;
import kd.bos.open.v3.form.util.RestApiExportUtil;
import kd.bos.open.v3.form.util.RestApiFormUtil;
import kd.bos.open.v3.form.util.TreeBuildUtil;
import kd.bos.openapi.base.util.IsvExtUtil;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.SysUtil;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BaseRestApiListPlugin extends StandardTreeListPlugin implements RestApiCommonConst, ListboxClickListener, SearchEnterListener {

    /**
     * Page-cache key for the active listbox item, "cloud" or "custom"; when the key is absent the
     * page is treated as cloud mode.
     */
    private static final String LISTBOXFLAG = "listBoxFlag";

    /**
     * Page-cache key whose value buildCustomFilterByNodeId parses as JSON, mapping a tree node id
     * to a map whose first entry gives a filter value and a property name.
     */
    private static final String APP_TREE_CACHE_FLAG = "APP_TREE_CACHE_FLAG";
    /**
     * Page-cache key holding the node that was focused when a group add or edit form opened, so
     * closedCallBack can click that node again after rebuilding the tree.
     */
    private static final String CALLBACK_NODE = "callback_node";

    /**
     * Wires the listbox, the search box and the group buttons to this plugin. On a fresh page the
     * cache flag is empty, so isCloudAppTree returns true and the group buttons start hidden,
     * because they only act on the custom tree.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Listbox box = this.getView().getControl("listboxap");
        box.addListboxClickListener(this);
        Search searchap = this.getControl("search_ctrl");
        searchap.addEnterListener(this);
        addClickListeners("group_new", "group_edit", "group_del", "clear_cloud");
        if (isCloudAppTree()) {
            getView().setVisible(Boolean.FALSE, "group_new", "group_edit", "group_del");
        }
    }

    /**
     * Empties the tree, then fills the listbox, which also puts "cloud" in the cache when no mode
     * is stored yet, and builds the tree that matches the cached mode.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeBuildUtil.initUsedApp(this.getView());
        TreeView tv1 = this.getView().getControl("treeview");
        tv1.deleteAllNodes();
        initListbox();
        if (isCloudAppTree()) {
            getView().setVisible(Boolean.FALSE, "group_new", "group_edit", "group_del");
            TreeBuildUtil.buildTreeByCloud(this.getView(), this.getTreeModel(), null);
        } else {
            buildCustomTree();
        }

        // The cloud update action is hidden in OEM environments.
        if (DevVerifyServiceHelper.isOEMEnv()) {
            this.getView().setVisible(false, "cloudupdate");
        }
    }

    /**
     * The API test button shows only when SysUtil does not report a production environment.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (SysUtil.isProdEnv()) {
            this.getView().setVisible(Boolean.FALSE, "api_test");
        } else {
            this.getView().setVisible(Boolean.TRUE, "api_test");
        }
    }

    /**
     * Rebuilds the custom tree from scratch: all groups are read once, nested under a root node
     * made from id 0, and that root becomes the focused, clicked, checked and current node.
     * setFilter drops a group filter whose value is "0", so the list then shows APIs from every
     * group.
     */
    private void buildCustomTree() {
        long rootId = 0;
        TreeNode root = new TreeNode(null, D.s(rootId),
                ResManager.loadKDString("全部", "TreeNodeUtil_0", "bos-open-formplugin"), true);
        root.setIsOpened(true);
        //构建自定义树
        DynamicObjectCollection customGroup = QueryServiceHelper.query("open_customgroup",
                "id,name,parent.id", null, "id desc");
        // With no groups, the root stays without children.
        if (customGroup != null && customGroup.size() > 0) {
            List<TreeNode> children = buildCustomTree(customGroup, D.s(rootId));
            root.setChildren(children);
        }

        // Old nodes are removed before the new root is added, so repeated rebuilds after add, edit
        // or delete never stack duplicate roots.
        TreeView tree = this.getView().getControl("treeview");
        tree.deleteAllNodes();
        tree.addNode(root);
        //默认聚焦
        tree.focusNode(root);
        tree.treeNodeClick(null, root.getId());
        //默认选中多选项
        tree.checkNode(root);
        //设置树根节点
        this.getTreeModel().setRoot(root);
        // The tree model keeps the same root that refreshNode later searches when a node is
        // expanded.
        this.getTreeModel().setCurrentNodeId(root.getId());
        this.getView().updateView("treeview");
    }

    /**
     * Recursive helper: it scans the whole collection for rows whose parent.id equals rootId,
     * makes a node for each and recurses with that row's id. For rows (1, parent 0) and (2, parent
     * 1), a call for "0" returns [1], node 1 gets [2], and node 2 gets null. Each level rescans
     * every row.
     */
    private List<TreeNode> buildCustomTree(DynamicObjectCollection collection, String rootId) {

        List<TreeNode> childNodeList = new ArrayList<>();
        for (DynamicObject item : collection){
            if (item.getString("parent.id").equals(rootId)){
                TreeNode childNode = new TreeNode(rootId,item.getString("id"),item.getString("name"));
                childNode.setChildren(buildCustomTree(collection,item.getString("id")));
                childNodeList.add(childNode);
            }
        }
        // Leaves get null rather than an empty list; refreshNode handles both cases.
        return childNodeList.isEmpty() ? null :childNodeList;
    }
    /**
     * Stores "cloud" as the mode only when none is cached, adds the "cloud" and "custom" items,
     * and always activates "cloud" in the control.
     */
    private void initListbox() {
        String chooseBox = this.getView().getPageCache().get(LISTBOXFLAG);
        if (StringUtil.isEmpty(chooseBox)) {
            chooseBox = "cloud";
            this.getView().getPageCache().put(LISTBOXFLAG, chooseBox);
        }
        Listbox box = this.getView().getControl("listboxap");
        ListboxItem cloudAppListboxItem = new ListboxItem("cloud", ResManager.loadKDString("默认分组", "OpenApiListPlugin_16", "bos-open-formplugin"));
        ListboxItem customListboxItem = new ListboxItem("custom",ResManager.loadKDString("自定义", "OpenApiListPlugin_17", "bos-open-formplugin"));
        box.addItems(Arrays.asList(cloudAppListboxItem, customListboxItem));
        box.activeItem("cloud");
    }

    /**
     * A missing or empty flag counts as cloud mode, which is why callers may run before
     * initListbox.
     */
    private boolean isCloudAppTree() {
        String listBoxFlag = this.getView().getPageCache().get(LISTBOXFLAG);
        if (StringUtil.isNotEmpty(listBoxFlag)) {
            return "cloud".equals(listBoxFlag);
        }
        return true;
    }


    /**
     * Cancels the default hyperlink behaviour and opens RestApiFormUtil's detail form for the
     * primary key of the row the bill list reports as currently selected.
     */
    @SuppressWarnings("unchecked")
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        long id = D.l(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        RestApiFormUtil.showDetailForm(this, id);
    }

    /**
     * Handles operations after they finish, branching on the operation key. Any exception in a
     * branch is shown to the user as an error message and does not propagate.
     */
    @SuppressWarnings("unchecked")
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        try {
            if ("api_test".equals(operateKey)) {
                // Uses only the ids the test operation reported as successful. With 11 ids the
                // user sees a tip and no test form opens; with 10 or fewer showApiTest runs.
                List<Object> ids = args.getOperationResult().getSuccessPkIds();
                if (ids.size() > 10) {
                    this.getView().showTipNotification(ResManager.loadKDString("最多选择10条。", "BaseRestApiListPlugin_2", "bos-open-formplugin"));
                    return;
                }
                showApiTest(this, ids);
                return;
            }
            if ("logs".equals(operateKey)) {
                // Logs need exactly one selected row; the log list opens filtered by api_number
                // equal to that row's number.
                ListSelectedRowCollection selectRows = getSelectRows();
                if (selectRows != null && selectRows.size() == 1) {
                    FormOpener.openBillList(this, "open_rest_api_log_new", Collections.singletonList(new QFilter("api_number", "=",selectRows.get(0).getNumber())), null);
                    return;
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条api。", "BaseRestApiListPlugin_1", "bos-open-formplugin"));
                    return;
                }
            }
            // All four export keys share one path; the key is passed on so RestApiExportUtil can
            // choose the output.
            if ("exportapi".equals(operateKey) || "exportzip".equals(operateKey)
                    || "exportswagger".equals(operateKey) || "exportyaml".equals(operateKey)) {
                exportAsync(args, operateKey);
                return;
            }

            // Opens the import form as a modal. Its close callback "importapi" refreshes the list
            // only when the form returns Boolean.TRUE.
            if ("importapi".equals(operateKey)) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("open_dts_imp");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this, "importapi"));
                Map<String, Object> params = new HashMap<>(1);
                // 此参数跟导入框架逻辑相关
                params.put("$IMPORT_MAIN_ENTITY_NUMBER", ((AbstractOperate) args.getSource()).getEntityId());
                params.put("entity", "open_rest_api");
                params.put("API_VERSION", "V3");
                showParameter.setCustomParams(params);
                this.getView().showForm(showParameter);
                return;
            }
            if ("refresh".equals(operateKey)) {
                TreeBuildUtil.initUsedApp(this.getView());
                return;
            }

            // Opens a group picker; the chosen group comes back through the "batchgroup" callback
            // and is applied by updateGroup.
            if ("batchgroup".equals(operateKey)) {
                this.createShowGroupF7Form();
                return;
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
            return;
        }
    }

    /**
     * Builds a modal, single-select lookup over open_customgroup at 960 by 580 pixels, using the
     * F7 list form configured for that entity. The close callback id "batchgroup" routes the
     * selection to updateGroup.
     */
    private void createShowGroupF7Form() {
        ListShowParameter para = new ListShowParameter();
        para.setLookUp(true);
        para.setBillFormId("open_customgroup");
        para.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        para.getOpenStyle().setInlineStyleCss(css);
        FormConfig formConfig = FormMetadataCache.getListFormConfig("open_customgroup");
        para.setFormId(formConfig.getF7ListFormId());
        para.setF7Style(0);
        para.setMultiSelect(false);
        para.setShowTitle(false);
        para.setHasRight(true);
        para.setCaption(ResManager.loadKDString("批量分组", "OpenApiListPlugin_28", "bos-open-formplugin"));
        para.setCloseCallBack(new CloseCallBack(this, "batchgroup"));
        this.getView().showForm(para);
    }

    /**
     * Exports the rows selected in the bill list, not the operation's result ids. Selected rows
     * are read twice from the same control: once to size the list and once to collect the primary
     * keys.
     */
    private void exportAsync(AfterDoOperationEventArgs args, String operateKey) {
        String entityId = ((AbstractOperate) args.getSource()).getEntityId();
        List<Object> pkIds = new ArrayList<>(getSelectRows().size());
        getSelectRows().forEach(c -> pkIds.add(c.getPrimaryKeyValue()));
        RestApiExportUtil.dispatch(this, operateKey, entityId, pkIds);
    }

    private ListSelectedRowCollection getSelectRows() {
        BillList billList = this.getView().getControl("billlistap");
        return billList.getSelectedRows();
    }

    /**
     * Static so that other form plugins can open the same test tab. It refuses when any of the
     * given ids belongs to a record whose enable flag is false. The caption uses the name of the
     * first id, so callers must pass at least one. When more than one id is passed, "_" plus
     * RestApiFormUtil's generated number is appended.
     */
    public static void showApiTest(AbstractFormPlugin form, List<Object> ids) {
        if (QueryServiceHelper.exists("open_rest_api", new QFilter("id", "in", ids)
                .and("enable", "=", false).toArray())) {
            form.getView().showTipNotification(ResManager.loadKDString("请先启用后再测试。", "RestApiSelectFormPlugin_17", "bos-open-formplugin"));
            return;
        }
        Map<String, Object> params = new HashMap<>(1);
        params.put("apiIds", ids);
        String name = RestApiUtil.get(D.l(ids.get(0))).getName();
        String suffix = ids.size() > 1 ? "_" + RestApiFormUtil.generateNumber(ids) : "";
        String caption = String.format(ResManager.loadKDString("RESTful API文档（%1$s%2$s）", "RestApiSelectFormPlugin_18", "bos-open-formplugin"), name, suffix);
        FormOpener.showTabForm(form, "open_rest_swagger_ui", caption, params, null);
    }

    /**
     * Intercepts creation-style operations before they run. New is tested first, then Copy, and
     * any other AbstractOperate falls through to the key checks. Most branches cancel the
     * operation and open their own form instead.
     */
    @SuppressWarnings("unchecked")
	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof New) {
            New temp = (New) source;
            String operateKey = temp.getOperateKey();
            if ("new".equals(operateKey)) {
                createApi(args, "open_rest_api_select_form");
            }
        } else if (source instanceof Copy) {
            Copy temp = (Copy) source;
            // Only the first selected row is loaded and checked, however many rows were selected
            // for copying.
            DynamicObject res = BusinessDataServiceHelper.loadSingle(temp.getListSelectedData().get(0).getPrimaryKeyValue(),
                    "open_rest_api", "operation_number,type,isv,bizobject_id");
            String type = res.getString("type");
            // Copying a script API is cancelled when ApiPluginUtil does not allow new script APIs
            // for this view.
            if ("udf_script".equals(type) && !ApiPluginUtil.isAllowNewScriptApi(this.getView())) {
                args.setCancel(true);
                return;
            }

            //业务对象不能使用标准对象时，不允许复制该API
            String bizobject = res.getString("bizobject_id");
            // A non-empty bizobject_id for which IsvExtUtil reports that standard objects cannot
            // be used blocks the copy. Otherwise the copy opens in the detail form chosen from the
            // loaded record.
            if (!StringUtil.isEmpty(bizobject) && IsvExtUtil.cannotUseStandard(bizobject)) {
                this.getView().showTipNotification(RestApiFormUtil.getExtendModeTips());
                args.setCancel(true);
            } else {
                temp.setViewBillFormId(RestApiFormUtil.getDetailEntityNumber(res));
            }
        } else if (source instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) source;
            String operateKey = operate.getOperateKey();
            if ("quickcreate".equals(operateKey)) {
                createApi(args, "open_rest_api_quickcreate");
            } else if ("create_script_api".equals(operateKey)) {
                // Script API creation is cancelled outright when script APIs are not allowed;
                // otherwise it goes through showAddNewForm, not the wizard path.
                if (!ApiPluginUtil.isAllowNewScriptApi(this.getView())) {
                    args.setCancel(true);
                    return;
                }
                showAddNewForm(args, "open_rest_script_api");
            } else if ("v2_to_v3".equals(operateKey)) {
                createApi(args, "open_rest_api_v2tov3");
            }else if ("v2_custom_api_to_v3".equals(operateKey)){
                createApi(args,"open_rest_api_by_v2cus");
            }else if ("cloudupdate".equals(operateKey)) {
                // Cloud update is not cancelled here; it opens the update form in a new main tab
                // with the "cloudupdate" callback.
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("open_rest_api");
                showParameter.setFormId("open_cloud_update_v3");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCaption(ResManager.loadKDString("云更新", "OpenApiListPlugin_14", "bos-open-formplugin"));
                showParameter.setCloseCallBack(new CloseCallBack(this, "cloudupdate"));
                this.getView().showForm(showParameter);
            } else if ("upgrade".equals(operateKey)){
                // Upgrade cancels the operation and opens a modal form. When the custom tree is
                // active, the focused group id goes in as "groupId". Its returned map is handled
                // like the wizard results under "upgrade_callback".
                args.setCancel(true);
                Map<String, Object> params = new HashMap<>();
                if (!isCloudAppTree()) {
                    params.put("groupId", getFocusNodeId());
                }
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("open_rest_api_upgrade");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCaption(ResManager.loadKDString("升级到RESTful API", "OpenApiListPlugin_36", "bos-open-formplugin"));
                showParameter.setCloseCallBack(new CloseCallBack(this, "upgrade_callback"));
                showParameter.setCustomParams(params);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * Cancels the triggering operation and opens formId in a new tab in add-new status. In
     * custom-tree mode it passes the focused node id as "groupId", so the new record can start in
     * that group.
     */
    private void showAddNewForm(BeforeDoOperationEventArgs args, String formId) {
        args.setCancel(true);
        Map<String, Object> params = new HashMap<>();
        if (!isCloudAppTree()) {
            params.put("groupId", getFocusNodeId());
        }
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        p.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(p);
    }

    /**
     * Cancels the operation and opens the given wizard form, adding "groupId" in custom mode. The
     * entity key is passed again as the last argument, and closedCallBack matches these same keys
     * as action ids.
     */
    private void createApi(BeforeDoOperationEventArgs args, String entity) {
        args.setCancel(true);
        Map<String, Object> params = new HashMap<>(1);
        if (!isCloudAppTree()) {
            params.put("groupId", getFocusNodeId());
        }
        FormOpener.showForm(this, entity, "", params, entity);
    }

    /**
     * Routes closed-form results by action id. The four wizard forms and the upgrade form each
     * return a map; its "openFormId" names the editor to open, and the whole map becomes that
     * editor's custom parameters. A null return, as when the form is closed without confirming,
     * or a map without "openFormId" (a cancelled v2-to-v3 dialog), opens nothing.
     */
    @SuppressWarnings("unchecked")
	@Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        BillList billList = this.getControl("billlistap");

        String actionId = event.getActionId();
        if ("open_rest_api_select_form".equals(actionId) || "open_rest_api_quickcreate".equals(actionId) || "open_rest_api_v2tov3".equals(actionId) || "open_rest_api_by_v2cus".equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) event.getReturnData();
            if (data != null && data.get("openFormId") != null) {
                BillShowParameter p = new BillShowParameter();
                p.setFormId(D.s(data.get("openFormId")));
                p.setCustomParams(data);
                p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                p.setStatus(OperationStatus.ADDNEW);
                this.getView().showForm(p);
            }
        } else if (StringUtils.equals(actionId, "restApiExportTaskCloseCallBack")) {
            // The export task result goes to RestApiExportUtil, then the list is refreshed.
            RestApiExportUtil.restApiExportTaskCloseCallBack(this, event.getReturnData());
            billList.refresh();
        } else if (actionId.equals("importapi")) {
            if (null != event.getReturnData() && event.getReturnData().equals(Boolean.TRUE)) {
                billList.refresh();
            }
        } else if (actionId.equals("addcustomgroup") || actionId.equals("editcustomgroup")) {
            //刷新父界面树
            buildCustomTree();
            String treeNodeId = this.getPageCache().get(CALLBACK_NODE);
            if (treeNodeId != null && !"0".equals(treeNodeId)) {
                defaultClickNode(treeNodeId);
            }
        } else if (actionId.equals("batchgroup")) {
            Object result = event.getReturnData();
            updateGroup(billList,result);
        } else if ("upgrade_callback".equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) event.getReturnData();
            if (data != null) {
                BillShowParameter p = new BillShowParameter();
                p.setFormId(D.s(data.get("openFormId")));
                p.setCustomParams(data);
                p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                p.setStatus(OperationStatus.ADDNEW);
                this.getView().showForm(p);
            }
        }
    }

    /**
     * Acts only when the lookup returned a row collection with at least one row. It loads the
     * chosen group and the APIs selected in the list, sets group, modify time and current user on
     * each, saves them in one update, then refreshes the list and clears its selection. If the
     * group or the APIs cannot be loaded, nothing is saved and no message appears.
     */
    private void updateGroup(BillList billList, Object result) {
        if ((result instanceof ListSelectedRowCollection)) {
            try {
                ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) result;
                if (!listSelectedRowCollection.isEmpty()) {
                    DynamicObject group = BusinessDataServiceHelper.loadSingle(listSelectedRowCollection.get(0).getPrimaryKeyValue(),"open_customgroup");

                    ListSelectedRowCollection selectedApiRows = getSelectedRows();
                    Object[] apiIds = selectedApiRows.getPrimaryKeyValues();
                    DynamicObject[] apis = BusinessDataServiceHelper.load("open_rest_api","group,modifytime,modifier",new QFilter[]{
                            new QFilter("id","in",apiIds)
                    });

                    if (group != null && CollectionUtil.isNotEmpty(apis)){
                        for (DynamicObject api : apis){
                            api.set("group", group);
                            api.set("modifytime", new Date());
                            api.set("modifier", RequestContext.get().getCurrUserId());
                        }
                        SaveServiceHelper.update(apis);
                        this.getView().showSuccessNotification(ResManager.loadKDString("批量分组成功。", "OpenApiListPlugin_29", "bos-open-formplugin"),2000);
                        billList.refresh();
                        billList.clearSelection();
                    }
                }
            } catch (Exception e) {
                FormOpener.showErrorMessage(this.getView(), e);
            }
        }

    }

    /**
     * Focuses and clicks a node by id alone; the TreeNode built here carries only the id, which
     * the two calls need. An empty id does nothing.
     */
    private void defaultClickNode(String nodeId) {
        if (StringUtil.isEmpty(nodeId)) {
            return;
        }
        TreeView treeView = this.getView().getControl("treeview");
        treeView.focusNode(new TreeNode("", nodeId, ""));
        treeView.treeNodeClick("", nodeId);
    }

    /**
     * Stores the chosen mode in the page cache first, so the isCloudAppTree and setFilter calls
     * that follow see the new mode. It clears the search text, then shows either the group buttons
     * or the cloud picker.
     */
    @Override
    public void listboxClick(ListboxEvent event) {
        //将listbox组件当前选项放入缓存
        this.getView().getPageCache().put(LISTBOXFLAG, event.getItemId());
        Search searchap = this.getControl("search_ctrl");
        searchap.setSearchKey("");

        if ("cloud".equals(event.getItemId())) {
            getView().setVisible(Boolean.FALSE, "group_new", "group_edit", "group_del");
            getView().setVisible(Boolean.TRUE, "chcloud", "flexpanelap_cloud");
            // Switching to cloud resets the cloud picker and rebuilds the unrestricted cloud tree.
            this.getModel().setValue("chcloud", null);
            TreeBuildUtil.buildTreeByCloud(this.getView(), this.getTreeModel(), null);

        } else if ("custom".equals(event.getItemId())) {
            getView().setVisible(Boolean.TRUE, "group_new", "group_edit", "group_del");
            getView().setVisible(Boolean.FALSE, "chcloud", "flexpanelap_cloud");
            buildCustomTree();
        }
        // Clears selection and refreshes last, so the list reloads under the filter for the new
        // mode.
        BillList billList = this.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * A cloud picked in "chcloud" rebuilds the cloud tree restricted to that cloud's id and
     * reloads the list. When the picker is cleared the full tree is rebuilt, but the list is not
     * refreshed here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("chcloud".equals(e.getProperty().getName())) {
            DynamicObject cloud = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (cloud != null) {
                TreeBuildUtil.buildTreeByCloud(this.getView(), this.getTreeModel(), cloud.getString("id"));
                BillList billList = this.getControl("billlistap");
                billList.clearSelection();
                billList.refresh();
            } else {
                TreeBuildUtil.buildTreeByCloud(this.getView(), this.getTreeModel(), null);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        buildCustomerFilter(e);
    }

    /**
     * Rewrites the platform's filters in place. Every "group" filter is removed through the
     * iterator, which allows removal during the loop. A value of null or "0" (the root) adds
     * nothing, so no group restriction applies. In cloud mode a mapped filter replaces it. In
     * custom mode it becomes either the ungrouped filter or the focused subtree.
     */
    private void buildCustomerFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            if ("group".equals(filter.getProperty())) {
                String value = D.s(filter.getValue());
                boolean emptyVal = value == null || "0".equals(value);
                if (emptyVal) {
                    iterator.remove();
                    continue;
                }
                //云与应用对照树
                if (isCloudAppTree()) {
                    QFilter f = buildCustomFilterByNodeId(value);
                    e.addCustomQFilter(f);
                    iterator.remove();
                    continue;
                }

                //自定义树条件
                //判断是否是系统预设
                if (1850849832719633408L == D.l(value) && isPreSetSort(D.l(value))) {
                    //系统预设条件
                    QFilter f = new QFilter("group", "=", 0);
                    e.addCustomQFilter(f);
                    iterator.remove();
                    continue;
                }
                // The subtree comes from the focused tree node, not from the filter value. If node
                // 10 has children 11 and 12, this yields group.id in [10, 11, 12].
                QFilter f = new QFilter("group.id", "in", getAllChildId());
                e.addCustomQFilter(f);
                iterator.remove();
            }
        }
        // In cloud mode, a cloud chosen in the picker further limits the list by app.bizcloud.id.
        if (isCloudAppTree()) {
            addCloudFilter(e);
        }
        // System APIs are hidden unless ApiPluginUtil returns exactly the string "true".
        if (!"true".equals(ApiPluginUtil.getVisibleSysApi(getView()))) {
            qFilters.add(new QFilter("is_sys_api", "=", "0"));
        }
        if (DevVerifyServiceHelper.isOEMEnv()) {
            qFilters.add(new QFilter("bizobject.number", "!=", "openapi_unittest"));
        }
    }

    /**
     * When no cloud is chosen, the value is null and no filter is added.
     */
    private void addCloudFilter(SetFilterEvent e) {
        String cid = D.s(this.getModel().getValue("chcloud_id"));
        if (cid != null) {
            QFilter f = new QFilter("app.bizcloud.id", "=", cid);
            e.addCustomQFilter(f);
        }

    }

    //根据云与应用对照树节点构建过滤条件
    private QFilter buildCustomFilterByNodeId(String nodeId) {
        String json = this.getView().getPageCache().get(APP_TREE_CACHE_FLAG);
        Map<String, Map<String, String>> map = JacksonHelper.readValue(json, new KTypeReference<Map<String, Map<String, String>>>() {
        });
        Map<String, String> pair = map.get(nodeId);
        Map.Entry<String, String> firstEntry = pair.entrySet().iterator().next();
        return new QFilter(firstEntry.getValue(), "=", firstEntry.getKey());
    }

    //获取树焦点节点ID
    private String getFocusNodeId() {
        TreeView treeView = this.getView().getControl("treeview");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        return focusNodeId;
    }

    /**
     * "clear_cloud" resets the picker and rebuilds the full cloud tree. Every other registered
     * click is handed to clickGroupOperation, which ignores keys it does not know.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("clear_cloud".equals(control.getKey())) {
            this.getModel().setValue("chcloud", null);
            TreeBuildUtil.buildTreeByCloud(this.getView(), this.getTreeModel(), null);
        } else {
            clickGroupOperation(control);
        }

    }

    /**
     * Looks up the focused group's number and name, except at the root "0", where both stay null.
     * Each button then checks root and preset rules before opening its form or confirm box, and
     * the focused node is cached for the close callback.
     */
    private void clickGroupOperation(Control control) {
        String currGroupNumber = null;
        String currGroupName = null;

        String focusNodeId = getFocusNodeId();

        if (!"0".equals(focusNodeId)) {
            DynamicObject group = QueryServiceHelper.queryOne("open_customgroup", "number,name",
                    new QFilter("id", "=", D.l(focusNodeId)).toArray());
            currGroupNumber = group.getString("number");
            currGroupName = group.getString("name");
        }

        if (control.getKey().equals("group_new")) {
            // Preset groups cannot get subgroups, and checkGroupLevelIsExceed blocks a new group
            // under a group deeper than level 2.
            if (isPreSetSort(currGroupNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("系统预置分组不能新增。", "OpenApiListPlugin_26", "bos-open-formplugin"));
                return;
            }
            if (checkGroupLevelIsExceed(currGroupNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("分组层级不能超过三级。", "OpenApiListPlugin_31", "bos-open-formplugin"));
                return;
            }
            this.getPageCache().put(CALLBACK_NODE, focusNodeId);
            //弹出自定义分组新增页面
            BillShowParameter param = new BillShowParameter();
            param.setFormId("open_customgroup");
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setStatus(OperationStatus.ADDNEW);
            // The parent group's number is passed as "current_node"; at the root it is null.
            param.setCustomParam("current_node", currGroupNumber);
            param.setCaption(ResManager.loadKDString("新增分组", "OpenApiListPlugin_18", "bos-open-formplugin"));
            param.setCloseCallBack(new CloseCallBack(this, "addcustomgroup"));

            this.getView().showForm(param);
        } else if (control.getKey().equals("group_edit")) {
            // Editing needs a non-root, non-preset group, which opens in edit status by its
            // primary key.
            if ("0".equals(focusNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中非根节点。", "OpenApiListPlugin_25", "bos-open-formplugin"));
                return;
            }
            if (isPreSetSort(currGroupNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("系统预置分组不能编辑。", "OpenApiListPlugin_27", "bos-open-formplugin"));
                return;
            }

            this.getPageCache().put(CALLBACK_NODE, focusNodeId);
            //弹出自定义分组编辑页面
            BillShowParameter param = new BillShowParameter();
            param.setFormId("open_customgroup");
            param.setPkId(focusNodeId);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setStatus(OperationStatus.EDIT);
            param.setCaption(ResManager.loadKDString("编辑分组", "OpenApiListPlugin_19", "bos-open-formplugin"));
            param.setCloseCallBack(new CloseCallBack(this, "editcustomgroup"));

            this.getView().showForm(param);
        } else if (control.getKey().equals("group_del")) {

            if ("0".equals(focusNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "OpenApiListPlugin_21", "bos-open-formplugin"));
                return;
            }

            if (isPreSetSort(currGroupNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("系统预置分组不能删除。", "OpenApiListPlugin_22", "bos-open-formplugin"));
                return;
            }

            // Checks whether any API belongs to the focused group or its descendants, only to
            // choose the confirm text. Both texts lead to the same "deletecustomgroup" callback.
            boolean existsApi = QueryServiceHelper.exists("open_rest_api",
                    new QFilter[]{
                            new QFilter("group.id", "in", getAllChildId())
                    });

            if (existsApi) {
                this.getView().showConfirm(String.format(ResManager.loadKDString("分组“%1$s”存在关联API，删除后该分组下的API会归并到未分组里，是否继续？", "OpenApiListPlugin_20", "bos-open-formplugin"), currGroupName), MessageBoxOptions.YesNo, new ConfirmCallBackListener("deletecustomgroup"));
            } else {
                this.getView().showConfirm(String.format(ResManager.loadKDString("是否删除分组“%1$s”？", "OpenApiListPlugin_24", "bos-open-formplugin"), currGroupName), MessageBoxOptions.YesNo, new ConfirmCallBackListener("deletecustomgroup"));
            }
        }

    }

    /**
     * Deletes only when the user answered Yes to the "deletecustomgroup" confirm box.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (MessageBoxResult.Yes == evt.getResult() && StringUtils.equals(evt.getCallBackId(), "deletecustomgroup")) {

            deleteGroup();
        }
    }

    /**
     * Recomputes the subtree from the current focus, clears the group on every API in it and saves
     * them, then deletes all the groups. APIs are cleared first so no saved API still points at a
     * deleted group; if any group remains afterwards, the APIs get their groups back and an error
     * is shown. The custom tree is rebuilt at the end.
     */
    private void deleteGroup() {
        List<Long> allChildId = getAllChildId();
        DynamicObject[] apis = BusinessDataServiceHelper.load("open_rest_api", "group", new QFilter[]{new QFilter("group.id", "in", allChildId)});
        Object[] oldGroups = null;
        if (CollectionUtil.isNotEmpty(apis)) {
            oldGroups = new Object[apis.length];
            for (int i = 0; i < apis.length; i++) {
                oldGroups[i] = apis[i].get("group");
                apis[i].set("group", null);
            }
            SaveServiceHelper.save(apis);
        }
        deleteChildrenGroup(allChildId);
        if (CollectionUtil.isNotEmpty(allChildId) && QueryServiceHelper.exists("open_customgroup",
                new QFilter[]{new QFilter("id", "in", allChildId)})) {
            if (oldGroups != null) {
                for (int i = 0; i < apis.length; i++) {
                    apis[i].set("group", oldGroups[i]);
                }
                SaveServiceHelper.save(apis);
            }
            this.getView().showErrorNotification(ResManager.loadKDString("删除失败", "BaseRestApiListPlugin_3", "bos-open-formplugin"));
            buildCustomTree();
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "OpenApiListPlugin_35", "bos-open-formplugin"));
        buildCustomTree();
    }

    private void deleteChildrenGroup(List<Long> allChildId) {
        if (CollectionUtil.isNotEmpty(allChildId)) {
            // Groups are removed through the standard "delete" operation with default options, so
            // that operation's own rules run.
            OperationServiceHelper.executeOperate("delete", "open_customgroup", allChildId.toArray(), OperateOption.create());
        }
    }

    /**
     * Returns the focused id followed by all descendant ids in depth-first order; for focus 10
     * with child 11, which has child 13, the result is [10, 11, 13].
     */
    private List<Long> getAllChildId() {
        String focusNodeId = getFocusNodeId();
        List<Long> ids = new ArrayList<>();
        getSonId(ids, focusNodeId);
        return ids;

    }

    //递归查询分组下的所有子分组id
    private void getSonId(List<Long> ids, String groupId) {
        ids.add(D.l(groupId));
        DynamicObjectCollection objects = QueryServiceHelper.query("open_customgroup", "id,parent_id", new QFilter("parent_id", "=", D.l(groupId)).toArray());
        for (DynamicObject obj : objects) {
            getSonId(ids, obj.getString("id"));
        }
    }

    /**
     * 是否是系统预设分组
     */
    private boolean isPreSetSort(String number) {
        QFilter[] qFilters = QFilterUtil.builder()
                .put("number", "=", number).build();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("open_customgroup", "is_preset", qFilters);
        return dynamicObject != null && dynamicObject.getBoolean("is_preset");
    }

    /**
     * 是否是系统预设分组
     */
    private boolean isPreSetSort(long id) {
        QFilter[] qFilters = QFilterUtil.builder()
                .put("id", "=", id).build();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("open_customgroup", "is_preset", qFilters);
        return dynamicObject != null && dynamicObject.getBoolean("is_preset");
    }
    /**
     * 检测分组层级是否超出
     */
    private boolean checkGroupLevelIsExceed(String number) {
        QFilter[] qFilters = QFilterUtil.builder()
                .put("number", "=", number).build();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("open_customgroup", "level", qFilters);
        return dynamicObject != null && dynamicObject.getInt("level") > 2;
    }

    /**
     * When a node is expanded, hands the client the children already held in the in-memory tree
     * instead of querying again. The search depth is capped at 5. Null or empty children become an
     * empty list.
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        //树对象要设置childNodes子节点为全部数据
        TreeNode root = this.getTreeModel().getRoot();
        String currNodeId = (String) e.getNodeId();
        TreeNode currNode = root.getTreeNode(currNodeId, 5);
        if (currNode.getChildren() != null && !currNode.getChildren().isEmpty()) {
            e.setChildNodes(currNode.getChildren());
        } else {
            e.setChildNodes(new ArrayList<>());
        }
    }

    /**
     * Only delegates to the parent search handling; filtering changes come through setFilter.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        super.search(evt);
    }
}
