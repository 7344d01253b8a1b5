/*
 * Drives the list form of OpenAPI definitions. A side tree shows either clouds, apps and business
 * objects or user-defined custom groups, and a listbox switches between the two. Page-cache keys
 * hold what the user has picked: the active dimension, the chosen cloud, the clicked group,
 * node-to-parent links, and the group being added, edited or deleted. setFilter turns that state
 * into QFilters each time the list refreshes. Toolbar operations open modal or tab forms, and
 * closedCallBack or confirmCallBack finish the work: group maintenance, status change, import,
 * cloud update, batch grouping, async copies and JSON, zip, PDF and Swagger exports.
 */
package kd.bos.openapi.form.plugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.Tips;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Listbox;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.core.swagger.OpenAPIBuilder;
import kd.bos.open.v3.form.util.RestApiFormUtil;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.util.ApiUriModelCacheUtil;
import kd.bos.openapi.base.util.IsvExtUtil;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.ApiStatus;
import kd.bos.openapi.common.constant.AsyncTypeEnum;
import kd.bos.openapi.common.constant.Version;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.SysUtil;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.openapi.form.util.ExportUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.openapi.form.util.IsvControlUtil;
import kd.bos.openapi.form.util.LangUtil;
import kd.bos.openapi.form.util.TreeNodeUtil;
import kd.bos.openapi.form.util.pdf.ExportAndDownloadUtil;
import kd.bos.openapi.form.util.pdf.ExportPdfForMetaSchemaAPI;
import kd.bos.openapi.form.util.swagger.SwaggerUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Implements the confirm, F7, tree-node and listbox listener interfaces so that the registrations
 * in registerListener and defaultClickNode send those events back to this same instance.
 */
public class OpenApiListPlugin extends StandardTreeListPlugin implements IConfirmCallBack, AfterF7SelectListener, TreeNodeClickListener, ListboxClickListener {

    /**
     * logger
     **/
    private static final Log log = LogFactory.getLog(OpenApiListPlugin.class);

    /**
     * 列表
     */
    private static final String BILL_LIST_STAP = "billlistap";

    /**
     * 视图树
     */
    private static final String TREE_VIEW = "treeview";

    /**
     * 授权
     */
    private static final String KEY_AUTHORIZE = "baritemap_authorize";

    /**
     * Serves both as the toolbar operation key and as the confirm callback id, so
     * beforeDoOperation and confirmCallBack can recognise the same PDF export request.
     */
    private static final String KEY_EXPORTPDF = "exportpdf";

    /**
     * 状态
     */
    private static final String KEY_STATUSCH = "statusch";

    /**
     * Tree node ids are built from these prefixes. rebuildNodeToMap and the app_authorize branch
     * test them with contains and cut ids out with substring calls. For example, "app_A1_biz_B2"
     * gives appId "A1" and bizId "B2".
     */
    private static final String NODE_CLOUD = "cloud_";

    private static final String NODE_APP = "app_";

    private static final String NODE_BIZ = "biz_";

    private static final String NODE_CUS = "cus_";
    /**
     * Every app-node test excludes ids that contain this prefix, so such a node is never handled
     * as a plain app node.
     */
    private static final String NODE_AI = "ai_";

    private static final String APPID = "appid";

    private static final String BIZID = "bizid";

    private static final String CUSID = "cusid";

    private static final String APPNAME = "appName";

    private static final String ENABLE = "enable";

    private static final String STATUS = "status";

    private static final String FILTER = "filter";

    private static final String OPENAPI_CLOUDID = "openapi_cloudId";

    private static final String ID = "Id";

    private static final String FIELD_VERSION = "version";

    private static final String KEY_API_SERVICE_TYPE = "apiservicetype";

    /**
     * 动态api form id
     **/
    private static final String FORM_APISERVICE = "openapi_apilist";

    /**
     * 动态api form id
     **/
    private static final String FORM_APISERVICE_1 = "open_apiservice_new";

    /**
     * 动态api指南
     **/
    private static final String FORM_APIQUIDE = "openapi_apiquide";

    private static final String FORM_AI = "open_apiservice";

    /**
     * 授权
     **/
    private static final String FORM_APPAUTHORIZE = "openapi_appauthorize";

    private static final String FORM_STATUS = "openapi_apilist_status";

    private static final String FORM_OPEN_API_NEW = "openapi_apilist";

    private static final String FORM_OPEN_API_CUSTOMAPI = "openapi_customapi";

    private static final String FORM_OPEN_API_SCRIPTAPI = "openapi_scriptapi";

    private static final String FORM_OPEN_API_SERVLET = "openapi_customservlet";

    private static final String TYPE_CLOUD = "cloud";

    private static final String TYPE_APP = "app";

    private static final String BTN_NEW = "btnnew";

    private static final String BTN_EDIT = "btnedit";

    private static final String BTN_DEL = "btndel";

    /**
     * 日志
     **/
    private static final String FORM_LOG = "openapi_log_data";

    /**
     * 刷新按钮
     **/
    private static final String TBL_REF = "tblrefresh";

    private static final String TBL_OPE = "tblope";

    private static final String TBL_CUS = "tblcus";

    /**
     * 智能api
     **/
    private static final String TBL_AI = "tblai";

    /**
     * 新增按钮
     **/
    private static final String TBL_NEW = "tblnew";

    /**
     * 云切换
     **/
    private static final String CH_CLOUD = "chcloud";

    private static final String URL_FORMAT = "urlformat";

    /**
     * 日志
     **/
    private static final String KEY_LOG = "log";

    /**
     * 导出api
     **/
    public static final String EXPORT_API = "exportapi";

    public static final String EXPORT_ZIP = "exportzip";

    /**
     * 导入api
     **/
    public static final String IMPORT_API = "importapi";

    /**
     * 云更新
     **/
    public static final String CLOUD_UPDATE = "cloudupdate";

    public static final String EXPORT_SWAGGER = "exportswagger";

    public static final String EXPORT_SWAGGER_NEW = "exportswaggernew";

    /**
     * 云
     */
    private static final String LISTBOXITEM_CLOUDAPP = "cloudApp";
    /**
     * 分组
     */
    private static final String LISTBOXITEM_CUSTOM = "custom";

    /**
     * Page cache key for the active tree dimension, LISTBOXITEM_CLOUDAPP or LISTBOXITEM_CUSTOM.
     * isCloudAppTreeDimension treats a missing value as the cloud/app dimension.
     */
    private static final String LISTBOXFLAG = "listBoxFlag";

    private static final String LISTBOXAP = "listboxap";

    private static final String CHCLOUD = "chcloud";

    private static final String ADDCUSTOMGROUP = "addcustomgroup";

    private static final String EDITCUSTOMGROUP = "editcustomgroup";

    private static final String DELETECUSTOMGROUP = "deletecustomgroup";

    /**
     * Custom parameter name used to hand the currently selected tree node id to the
     * open_customgroup form when a group is added.
     */
    public static final String CURRENT_NODE = "current_node";

    /**
     * Page cache key for the node that was selected when the add or edit group dialog opened.
     * closedCallBack reads it to click that node again after the tree is rebuilt.
     */
    private static final String CALLBACK_NODE = "callback_node";

    /**
     * Page cache key that carries the group number chosen for deletion from click to
     * confirmCallBack, because the Yes/No answer arrives in a separate callback.
     */
    private static final String DEL_NODE = "del_node";

    private static final String IS_PRESET = "is_preset";

    //暂存当前分组树节点
    private static final String CURRENT_GROUP_TREENODE = "current_group_treenode";

    private static final String BATCH_GROUP = "batchgroup";

    private static final String OPENAPI_BATCHGROUP = "openapi_batchgroup";

    /**
     * Node id compared in setFilter. When it is the stored group node, the list is filtered by a
     * fixed list of group ids instead of by child group numbers.
     */
    private static final String CUSTOMGROUP_SYS = "customgroup-sys";

    private static final String BTN_QUICKCREATE = "quickcreate";

    private static final String FORM_QUCIK_CREATE_SYNCAPI = "quick_create_syncapi";

    /**
     * Has two uses. As a custom parameter key, its mere presence marks the async API page. As a
     * list field, setFilter filters on it: "1" on the async page, "0" or a blank otherwise.
     */
    public static final String ISASYNC = "isasync";

    private static final String BTN_ASYNCNEW = "asyncnew";

    private static final String BTN_OPERATIONNEW = "operationnew";

    private static final String BTN_PLUGINNEW = "pluginnew";

    private static final String BTN_SCRIPTNEW = "scriptnew";

    /**
     * The value is spelled "aysnccopy", the same literal that beforeDoOperation compares operation
     * keys against.
     */
    private static final String BTN_ASYNCCOPY = "aysnccopy";

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
    }


    /**
     * Swaps in OpenApiListDataProvider, so every load of this list goes through that provider
     * instead of the default one.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new OpenApiListDataProvider());
    }

    /**
     * Event handlers in this class receive nothing unless they are registered here. The custom
     * group buttons start hidden whenever the cloud/app dimension is active.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addItemClickListeners("toolbarap");

        // Assumes the chcloud control is a basedata field; afterF7Select rebuilds the tree when a
        // cloud is picked there.
        BasedataEdit edit = (BasedataEdit) this.getControl(CHCLOUD);
        edit.addAfterF7SelectListener(this);

        TreeView treeView = (TreeView) getView().getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);

        Listbox box = (Listbox) getView().getControl(LISTBOXAP);
        box.addListboxClickListener(this);

        // These three buttons exist only for the custom group tree; click acts only on these keys.
        OpenApiListPlugin.this.addClickListeners(BTN_NEW, BTN_EDIT, BTN_DEL);

        if (isCloudAppTreeDimension()) {
            getView().setVisible(false, BTN_NEW, BTN_EDIT, BTN_DEL);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeView tv1 = (TreeView) getView().getControl(TREE_VIEW);
        tv1.deleteAllNodes();

        // initListbox restores the dimension kept in the page cache, or seeds cloudApp on first
        // use, before the check below decides which tree to build.
        initListbox();
        //初始化树
        if (isCloudAppTreeDimension()) {
            getView().setVisible(false, BTN_NEW, BTN_EDIT, BTN_DEL);
            //初始化云应用
            treeApp();
        } else {
            //初始化自定义分组树
            initCustomGroupTree();
        }

        //判断是否异步api
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_STAP);
        // The page counts as the normal API page only when custom parameters exist and lack the
        // isasync key. Otherwise the async layout in the else branch is used.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null && !customParams.containsKey(ISASYNC)) {
            this.getView().setVisible(false, BTN_QUICKCREATE,BTN_ASYNCNEW,BTN_ASYNCCOPY);
            List<ListField> listFields = billList.getListFields();
            // The isasync column is hidden only when the list actually defines a field with that
            // name.
            for (ListField fieldEdit : listFields) {
                if (fieldEdit.getFieldName().equals(ISASYNC)) {
                    billList.getView().setVisible(false, ISASYNC);
                }
            }
            //oem环境不显示云更新
            if (DevVerifyServiceHelper.isOEMEnv()) {
                this.getView().setVisible(false, CLOUD_UPDATE);
            }
        } else {//异步api页面：隐藏“新增、云更新”按钮，并显示提示
            // On the async page a text tip explaining async APIs is added to the filter container,
            // and the new and cloud-update buttons are hidden.
            FilterContainer filterGrid = (FilterContainer) this.getControl("filtercontainerap");
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(ResManager.loadKDString("异步API采用异步传输方式，接口调用方无需等待API执行结果，可以继续执行其他任务，不会造成主流程阻塞，适用于大数据量查询或同步场景。",
                    "OpenApiListPlugin_34", "bos-open-formplugin", new Object[]{})));
            filterGrid.addTips(tips);
            this.getView().setVisible(false, TBL_NEW, CLOUD_UPDATE);
        }
        // PDF export is shown only when LangUtil does not report an Arabic language context.
        getView().setVisible(!LangUtil.isArab(), KEY_EXPORTPDF);
    }

    /**
     * Rebuilds the custom group tree from TreeNodeUtil, makes its root the current node and pushes
     * the change to the client. Callers that need another node selected must click it afterwards,
     * as closedCallBack and deleteGroup do.
     */
    private void initCustomGroupTree() {
        TreeView treeView = (TreeView) getView().getControl(TREE_VIEW);
        treeView.deleteAllNodes();
        TreeNode root = TreeNodeUtil.initCustomGroupTree();
        treeView.addNode(root);
        getTreeModel().setRoot(root);
        getTreeModel().setCurrentNodeId(root.getId());
        getView().updateView(TREE_VIEW);
    }

    /**
     * Reusing the cached dimension keeps the listbox on the same item when the page is rebuilt.
     * With nothing cached, cloudApp is stored and activated.
     */
    private void initListbox() {
        String dimension = (String) getView().getPageCache().get(LISTBOXFLAG);
        if (StringUtil.isEmpty(dimension)) {
            dimension = LISTBOXITEM_CLOUDAPP;
            getView().getPageCache().put(LISTBOXFLAG, LISTBOXITEM_CLOUDAPP);
        }
        Listbox box = (Listbox) getView().getControl(LISTBOXAP);
        ListboxItem cloudAppListboxItem =
                new ListboxItem(LISTBOXITEM_CLOUDAPP, ResManager.loadKDString("默认分组", "OpenApiListPlugin_16", "bos-open-formplugin", new Object[]{}));
        ListboxItem customListboxItem =
                new ListboxItem(LISTBOXITEM_CUSTOM, ResManager.loadKDString("自定义", "OpenApiListPlugin_17", "bos-open-formplugin", new Object[]{}));
        box.addItems(Arrays.asList(cloudAppListboxItem, customListboxItem));
        box.activeItem(dimension);
    }

    /**
     * Overrides the inherited handler with an empty body, so tree toolbar clicks trigger nothing
     * here.
     */
    @Override
    public void treeToolbarClick(EventObject e) {

    }

    /**
     * Switches the tree dimension. It stores the choice in the page cache, rebuilds the matching
     * tree, then clears the selection and refreshes the list so setFilter applies the new state.
     */
    @Override
    public void listboxClick(ListboxEvent event) {
        TreeView treeView = (TreeView) getView().getControl(TREE_VIEW);
        BillList billList = (BillList) this.getControl(BILL_LIST_STAP);
        // The search key is reset first, so text typed under one dimension does not keep filtering
        // the list under the other.
        Search searchap = (Search) getControl("searchap");
        //先重置searchKey
        searchap.setSearchKey("");
        if (event.getItemId().equals(LISTBOXITEM_CLOUDAPP)) {
            //把点击默认分组的当前节点清空
            getView().getPageCache().remove(CURRENT_GROUP_TREENODE);
            getView().getPageCache().put(LISTBOXFLAG, LISTBOXITEM_CLOUDAPP);
            // After these two calls the cloud picker is visible and the new, edit and delete group
            // buttons are hidden.
            getView().setVisible(true, CH_CLOUD, BTN_NEW, BTN_EDIT, BTN_DEL);
            getView().setVisible(false, BTN_NEW, BTN_EDIT, BTN_DEL);
            treeView.deleteAllNodes();
            // With no cloud picked, the full cloud/app tree is built. Otherwise only the picked
            // cloud's tree is built, and its id is cached in both the app cache and the page
            // cache, which setFilter reads.
            TreeView tv1 = (TreeView) this.getView().getControl(TREE_VIEW);
            //未选择云时tree为云应用树
            if (null == this.getModel().getValue(CH_CLOUD)) {
                treeApp();
            } else {
                DynamicObject cloud = (DynamicObject) this.getModel().getValue(CH_CLOUD);
                tv1.deleteAllNodes();
                cacheBuilder(cloud.getString(ID));
                buildTreeByCloud(tv1, cloud.getString(ID));
                getView().getPageCache().put(CH_CLOUD, cloud.getString(ID));
            }
        } else if (event.getItemId().equals(LISTBOXITEM_CUSTOM)) {
            getView().setVisible(true, BTN_NEW, BTN_EDIT, BTN_DEL);
            getView().setVisible(false, CH_CLOUD);

            // CH_CLOUD may remain in the page cache, but setFilter applies the cloud filter only
            // in the cloud/app dimension, so it has no effect here.
            getView().getPageCache().put(LISTBOXFLAG, LISTBOXITEM_CUSTOM);
            initCustomGroupTree();
        }
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Handles only the custom group buttons. The current tree node id is used as the group number
     * for every open_customgroup lookup below.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String currGroupNumber = this.getTreeModel().getCurrentNodeId().toString();
        if (control.getKey().equals(BTN_NEW)) {//系统预置分组不允许新增
            // The preset check runs before the depth check. checkGroupLevelIsExceed refuses when
            // the current group's level is above 2: a level-3 group cannot get a child, while a
            // level-2 group can get one at level 3.
            if (isPreSetSort(currGroupNumber)) {
                getView().showTipNotification(ResManager.loadKDString("系统预置分组不能新增。", "OpenApiListPlugin_26", "bos-open-formplugin", new Object[]{}));
                return;
            }
            if (checkGroupLevelIsExceed(currGroupNumber)) {
                getView().showTipNotification(ResManager.loadKDString("分组层级不能超过三级。", "OpenApiListPlugin_31", "bos-open-formplugin", new Object[]{}));
                return;
            }
            // The node is remembered so that closedCallBack for ADDCUSTOMGROUP can select it again
            // after the tree is rebuilt.
            this.getPageCache().put(CALLBACK_NODE, this.getTreeModel().getCurrentNodeId().toString());

            BillShowParameter param = new BillShowParameter();
            // 设置类型
            param.setFormId("open_customgroup");
            param.getOpenStyle().setShowType(ShowType.Modal);
            // 设置参数
            param.setStatus(OperationStatus.ADDNEW);
            param.setCustomParam(CURRENT_NODE, this.getTreeModel().getCurrentNodeId().toString());
            // 设置标题名称
            param.setCaption(ResManager.loadKDString("新增分组", "OpenApiListPlugin_18", "bos-open-formplugin", new Object[]{}));
            // 关闭回调
            param.setCloseCallBack(new CloseCallBack(this, ADDCUSTOMGROUP));
            this.getView().showForm(param);
        } else if (control.getKey().equals(BTN_EDIT)) {//编辑
            // An empty current node id is rejected before any database lookup.
            if ("".equals(this.getTreeModel().getCurrentNodeId().toString())) {
                getView().showTipNotification(ResManager.loadKDString("请选中非根节点。", "OpenApiListPlugin_25", "bos-open-formplugin", new Object[]{}));
                return;
            }
            if (isPreSetSort(currGroupNumber)) {
                getView().showTipNotification(ResManager.loadKDString("系统预置分组不能编辑。", "OpenApiListPlugin_27", "bos-open-formplugin", new Object[]{}));
                return;
            }
            this.getPageCache().put(CALLBACK_NODE, this.getTreeModel().getCurrentNodeId().toString());

            BillShowParameter param = new BillShowParameter();
            // The group record is opened by primary key, looked up by number; the lookup gives
            // null when no group has that number.
            param.setFormId("open_customgroup");
            //设置pkId
            param.setPkId(getCustomGroupPkIdByNumber(this.getTreeModel().getCurrentNodeId().toString()));
            // 设置类型
            param.getOpenStyle().setShowType(ShowType.Modal);
            // 设置参数
            param.setStatus(OperationStatus.EDIT);
            // 设置标题名称
            param.setCaption(ResManager.loadKDString("编辑分组", "OpenApiListPlugin_19", "bos-open-formplugin", new Object[]{}));
            // 关闭回调
            param.setCloseCallBack(new CloseCallBack(this, EDITCUSTOMGROUP));
            this.getView().showForm(param);
        } else if (control.getKey().equals(BTN_DEL)) {
            // An empty node id is refused before any lookup; only non-empty group numbers reach
            // the preset check and deletion.
            if ("".equals(currGroupNumber)) {
                getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "OpenApiListPlugin_21", "bos-open-formplugin", new Object[]{}));
                return;
            }
            if (isPreSetSort(currGroupNumber)) {
                getView().showTipNotification(ResManager.loadKDString("系统预置分组不能删除。", "OpenApiListPlugin_22", "bos-open-formplugin", new Object[]{}));
                return;
            }
            // Stored before the confirm box opens, because confirmCallBack has only the page cache
            // from which to learn which group to delete.
            this.getPageCache().put(DEL_NODE, currGroupNumber);
            // The existence check covers every number that getAllChildNumber collects from the
            // tree under this group. Only the message text depends on the result; both
            // confirmations use DELETECUSTOMGROUP and lead to the same deletion.
            boolean exists = QueryServiceHelper.exists(FORM_APISERVICE
                    , new QFilter[]{new QFilter("group.number", "in", getAllChildNumber(currGroupNumber))});
            DynamicObject group = QueryServiceHelper.queryOne("open_customgroup", "name",
                    new QFilter[]{new QFilter("number", "=", currGroupNumber)});
            String groupName = group.getString("name");
            if (exists) {
                this.getView().showConfirm(String.format(ResManager
                                        .loadKDString("分组“%1$s”存在关联API，删除后该分组下的API会归并到未分组里，是否继续？",
                                                "OpenApiListPlugin_20",
                                                "bos-open-formplugin", new Object[]{})
                                , groupName)
                        , MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETECUSTOMGROUP));
            } else {
                this.getView().showConfirm(String.format(ResManager.loadKDString("是否删除分组“%1$s”？",
                        "OpenApiListPlugin_24", "bos-open-formplugin", new Object[]{})
                        , groupName), MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETECUSTOMGROUP));
            }
        }
    }

    /**
     * Runs on every list load and adds filters built from custom parameters and page-cache state.
     * When the form has no parent form id, it stops after the inherited filters.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (getView().getFormShowParameter().getParentFormId() == null) {
            return;
        }
        e.getQFilters();

        // System APIs are excluded unless ApiPluginUtil returns exactly "true" for this view.
        if (!"true".equals(ApiPluginUtil.getVisibleSysApi(getView()))) {
            e.getQFilters().add(new QFilter("is_sys_api", "=", "0"));
        }

        //处理异步api过滤条件
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // On the async page only rows with isasync "1" show. Otherwise rows with "0" or a single
        // space show, which covers records whose field is blank.
        if (customParams != null && customParams.containsKey(ISASYNC)) {
            e.getQFilters().add(new QFilter(ISASYNC, "=","1"));
        } else {
            e.getQFilters().add(new QFilter(ISASYNC, "=","0").or(new QFilter(ISASYNC, "="," ")));
        }

        // The cloud filter applies only in the cloud/app dimension. The cloud id cached in the
        // page cache wins; failing that, the F7 value is used. Either is matched against
        // appid.bizcloud.Id.
        if (null != this.getView().getPageCache().get(CH_CLOUD) && isCloudAppTreeDimension()) {
            String chcloud = this.getView().getPageCache().get(CH_CLOUD);
            e.getQFilters().add(new QFilter(APPID + ".bizcloud." + ID, "=", chcloud));
        } else if (null == this.getView().getPageCache().get(CH_CLOUD) && null != this.getModel().getValue(CH_CLOUD) && isCloudAppTreeDimension()) {
            String chcloud = ((DynamicObject) this.getModel().getValue(CH_CLOUD)).getString(ID);
            e.getQFilters().add(new QFilter(APPID + ".bizcloud." + ID, "=", chcloud));
        }

        // Set only by treeNodeClick in the custom dimension, so this group filter never applies to
        // the cloud/app tree.
        String curGroupTreeNode = getView().getPageCache().get(CURRENT_GROUP_TREENODE);
        if (null != curGroupTreeNode) {
            if (CUSTOMGROUP_SYS.equals(curGroupTreeNode)) {
                // A fixed list of group ids, 0 among them, used when the special node is the
                // stored group.
                e.getQFilters().add(new QFilter("group.id", "in",Arrays.asList(0L,1850849832719633408L)));
            } else {
                List<String> allChildId = getAllChildNumber(curGroupTreeNode);
                // When the tree yields no numbers for the group, no group filter is added.
                if (allChildId.size() > 0) {
                    e.getQFilters().add(new QFilter("group.number", "in", allChildId.toArray()));
                }
            }
        }

        // A non-empty current node adds the app, business-object or custom-sort filter that
        // rebuildNodeToMap derives from the node id.
        String treeNodeId = this.getTreeModel().getCurrentNodeId().toString();
        if (StringUtils.isNotEmpty(treeNodeId)) {
            Map<String, Object> nodeMap = rebuildNodeToMap();
            QFilter qFilter = (QFilter) nodeMap.get(FILTER);
            e.getQFilters().add(qFilter);
        }
        // In an OEM environment, APIs on the openapi_unittest business object are always hidden.
        if(DevVerifyServiceHelper.isOEMEnv()){
            e.getQFilters().add(new QFilter("bizobject.number", "!=", "openapi_unittest"));
        }

    }

    /**
     * Finishes work started in child forms; the action id tells which child form closed.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        BillList billList = (BillList) getControl(BILL_LIST_STAP);
        if (event.getActionId().equals(FORM_STATUS)) {
            // The status form returns Boolean.TRUE when something changed. The cached ACL info of
            // the selected rows is then removed before the list refresh.
            if (null != event.getReturnData() && event.getReturnData().equals(Boolean.TRUE)) {
                getView().showSuccessNotification(ResManager.loadKDString("状态转换成功。", "OpenApiListPlugin_0", "bos-open-formplugin", new Object[]{}), 2000);
                //刷新api权限
                ApilAclManager.removeApiAclInfoModel(this.getSelectRows());
                billList.refresh();
            } else {
                getView().showTipNotification(ResManager.loadKDString("无状态变更。", "OpenApiListPlugin_1", "bos-open-formplugin", new Object[]{}), 2000);
            }
        } else if (event.getActionId().equals("refresh")) {
            // Return values for "refresh": "norefresh" or null do nothing, "refresh" reloads only
            // the list, and any other value runs refreshList, which also rebuilds the cloud tree.
            if (null != event.getReturnData() && event.getReturnData().equals("norefresh")) {
                return;
            }
            if (null != event.getReturnData() && event.getReturnData().equals("refresh")) {
                billList.refresh();
                return;
            }
            if (null == event.getReturnData()) {
                return;
            }
            this.refreshList();
        } else if (event.getActionId().equals("importapi")) {
            // After a successful import, both the tree and the list are reloaded.
            if (null != event.getReturnData() && event.getReturnData().equals(Boolean.TRUE)) {
                this.refreshList();
                billList.refresh();
            }
        } else if (event.getActionId().equals("cloudupdate")) {
            this.refreshList();
        } else if (event.getActionId().equals(ADDCUSTOMGROUP) || event.getActionId().equals(EDITCUSTOMGROUP)) {
            // The tree is rebuilt before the lookup so the remembered node is found in the new
            // root. defaultClickNode then fires treeNodeClick, which stores the group and
            // refreshes the list.
            initCustomGroupTree();
            String treeNodeId = this.getPageCache().get(CALLBACK_NODE);
            if(treeNodeId == null || "".equals(treeNodeId)){
                return;
            }
            TreeNode treeNode = TreeNodeUtil.getTreeNodeById(this.getTreeModel().getRoot(), treeNodeId);
            defaultClickNode(treeNode);
        } else if (event.getActionId().equals(BATCH_GROUP)) {// 批量分组
            // The return value is the group picked in the lookup opened by createShowGroupF7Form;
            // updateGroup ignores anything that is not a row collection.
            Object result = event.getReturnData();
            updateGroup(billList , result);
        } else if (event.getActionId().equals(FORM_QUCIK_CREATE_SYNCAPI)) {//快速新增按钮回调
            // Quick create copies the picked synchronous API into a new async API, using only the
            // first returned row. The same script and standard-API gates used elsewhere are
            // checked before the form opens.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
            if (returnData != null) {
                Object primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
                DynamicObject api = QueryServiceHelper.queryOne(FORM_APISERVICE, "apiservicetype,bizobject", new QFilter[]{
                        new QFilter("id", "=", primaryKeyValue)
                });
                if (api != null) {
                    int apiServiceTypeCode = api.getInt(KEY_API_SERVICE_TYPE);
                    if (ApiServiceType.SCRIPT.getCode() == apiServiceTypeCode) {//检测脚本api
                        // In production, a script API is blocked while system parameter
                        // scriptapi_allow_operation is "false", which is also its default here.
                        boolean isProdEnv = SysUtil.isProdEnv();
                        String scriptApiAllowOperation = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("scriptapi_allow_operation", "false");
                        if (isProdEnv && "false".equals(scriptApiAllowOperation)) {
                            this.getView().showTipNotification(ResManager.loadKDString("生产环境不允许“新增/复制”脚本API，请通过导入API方式进行操作。",
                                    "OpenApiGuidePlugin_5", "bos-open-formplugin", new Object[]{}));
                            return;
                        }
                    }

                    // With ISV control on, a standard API whose business object IsvExtUtil marks
                    // as unusable shows the extend-mode tip instead of opening.
                    if (ApiServiceType.OPERATION.getCode() == apiServiceTypeCode && IsvExtUtil.isNeedIsvControl()) {//检测标准api
                        String bizObjectNum = api.getString("bizobject");
                        if (bizObjectNum != null && IsvExtUtil.cannotUseStandard(bizObjectNum)) {
                            this.getView().showTipNotification(RestApiFormUtil.getExtendModeTips());
                            return;
                        }
                    }
                    // The form comes from the type's entity name. The custom parameter carries the
                    // type's ordinal as text, plus copy and async flags, and pkId makes the form
                    // load the picked API as the source.
                    ApiServiceType apiServiceType = ApiServiceType.get(apiServiceTypeCode);
                    BaseShowParameter showParameter = new BaseShowParameter();
                    showParameter.setFormId(apiServiceType.getEntityName());
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam(KEY_API_SERVICE_TYPE, String.valueOf(apiServiceType.ordinal()));
                    showParameter.setCustomParam("iscopy", true);
                    showParameter.setCustomParam(ISASYNC, "true");
                    showParameter.setPkId(primaryKeyValue);
                    this.getView().showForm(showParameter);
                }
            }
        } else if (StringUtils.equals(event.getActionId(), "openExportTaskCloseCallBack")) {
            // Hands the export task result to ExportUtil and then reloads the list.
            ExportUtil.openExportTaskCloseCallBack(this, event.getReturnData());
            billList.refresh();
        }
    }

    /**
     * Focuses a node and fires a click from code, adding this listener again first so the click
     * reaches treeNodeClick. A null node, for example one missing after a rebuild, is ignored.
     */
    private void defaultClickNode(TreeNode node){
        if(node == null){
            return;
        }
        TreeView treeView = (TreeView) getView().getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
        treeView.focusNode(node);
        treeView.treeNodeClick(node.getParentid(),node.getId());
    }

    /**
     * Handles two confirmations: deleting a custom group, and choosing between a merged and a
     * per-row PDF export.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (MessageBoxResult.Yes == evt.getResult() && StringUtils.equals(evt.getCallBackId(),DELETECUSTOMGROUP)) {
            String number = this.getPageCache().get(DEL_NODE);
            deleteGroup(number);
        }

        if(StringUtils.equals(evt.getCallBackId(),KEY_EXPORTPDF)){
            ListSelectedRowCollection selectRows = this.getSelectRows();
            // The limit of 500 rows is checked before the answer is read, so it applies whether
            // the user chose Yes or No.
            if(selectRows.size() > 500){
                getView().showTipNotification(ResManager.loadKDString("导出数量不能超过500条，请重新选择。", "OpenApiListPlugin_33", "bos-open-formplugin", new Object[]{}));
                return;
            }
            String filePath = null;
            // Yes builds one merged PDF, named after the current time in milliseconds.
            if (MessageBoxResult.Yes == evt.getResult()) {
                try {
                    Object[] ids = selectRows.getPrimaryKeyValues();
                    filePath = ExportPdfForMetaSchemaAPI.batchGeneratePdf(ids);
                    ExportAndDownloadUtil.download(getView(), filePath, System.currentTimeMillis() + ".pdf", true);
                } catch (Throwable e) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("导出pdf异常 ，%1$s", "OpenApiListPlugin_6", "bos-open-formplugin", new Object[]{}), e.getMessage()));
                }
            }else {
                // No builds one PDF per row, named after the row. An error on one row shows a tip
                // and the loop goes on with the next row.
                for(ListSelectedRow selectRow : selectRows){
                    try {
                        String name = selectRow.getName();
                        filePath = ExportPdfForMetaSchemaAPI.generateSinglePdf((Long) selectRow.getPrimaryKeyValue());
                        ExportAndDownloadUtil.download(getView(), filePath, name + ".pdf", true);
                    } catch (Throwable e) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("导出pdf异常 ，%1$s", "OpenApiListPlugin_6", "bos-open-formplugin", new Object[]{}), e.getMessage()));
                    }
                }
            }
        }
    }

    /**
     * APIs in the group subtree are detached, their group set to null, and saved before the groups
     * are deleted. Then the tree is rebuilt and its root clicked. getAllChildNumber reads the
     * current tree model, so both lookups must run before initCustomGroupTree.
     */
    private void deleteGroup(String number) {
        List<String> allChildNumber = getAllChildNumber(number );
        DynamicObject[] apis = BusinessDataServiceHelper.load(FORM_APISERVICE, "group",
                new QFilter[]{new QFilter("group.number" , "in" , allChildNumber) });
        if(CollectionUtil.isNotEmpty(apis)){
            for (DynamicObject api : apis) {
                api.set("group" , null);
            }
            // Only the group field was loaded, so only that field is changed before the save.
            SaveServiceHelper.save(apis);
        }
        deleteChildrenGroup(number);
        initCustomGroupTree();
        defaultClickNode(this.getTreeModel().getRoot());
    }

    /**
     * Finds the node by id in the current tree model and lets TreeNodeUtil collect the ids under
     * it. The result reflects the tree as it is loaded, not the database.
     */
    private List<String> getAllChildNumber(String number) {
        TreeNode root = this.getTreeModel().getRoot();
        TreeNode targetNode = TreeNodeUtil.getTreeNodeById(root, number);
        List<String> allChildNumber = new ArrayList<String>();
        TreeNodeUtil.getAllChildId(allChildNumber , targetNode);
        return allChildNumber;
    }

    /**
     * A group number with no matching record counts as not preset, so the caller carries on.
     */
    private boolean isPreSetSort(String number) {
        QFilter[] qFilters = QFilterUtil.builder().put("number", "=", number).build();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("open_customgroup", IS_PRESET, qFilters);
        return dynamicObject == null ? false : dynamicObject.getBoolean(IS_PRESET);
    }

    /**
     * True only when the group exists and its level is above 2. A missing group gives false.
     */
    private boolean checkGroupLevelIsExceed(String number) {
        QFilter[] qFilters = QFilterUtil.builder().put("number", "=", number).build();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("open_customgroup", "level", qFilters);
        return dynamicObject == null ? false : dynamicObject.getInt("level") > 2 ;
    }

    /**
     * Gives null when no open_customgroup record has this number.
     */
    private Long getCustomGroupPkIdByNumber(String number) {
        QFilter[] qFilters = QFilterUtil.builder().put("number", "=", number).build();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("open_customgroup", ID, qFilters);
        if (dynamicObject != null) {
            return dynamicObject.getLong(ID);
        }
        return null;
    }

    /**
     * Depth-first: it recurses into every collected number except the node itself, then deletes
     * this group through the delete operation. Descendants are therefore deleted before their
     * ancestors.
     */
    private void deleteChildrenGroup(String number) {
        List<String> childNumbers = getAllChildNumber(number);
        if(CollectionUtil.isNotEmpty(childNumbers)){
            for (String childNumber : childNumbers) {
                if(childNumber.equals(number)){
                    continue;
                }
                deleteChildrenGroup(childNumber);
            }
        }
        OperationServiceHelper.executeOperate("delete","open_customgroup",new Object[] { getCustomGroupPkIdByNumber(number) },OperateOption.create());
    }

    /**
     * Sends the opening of an API record to the form that matches its type. "2" opens
     * openapi_customapi, the SCRIPT ordinal opens openapi_scriptapi and the CUSTSERVLET ordinal
     * opens openapi_customservlet. Other types keep the default form.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent arg) {
        super.beforeShowBill(arg);
        BaseShowParameter showParameter = arg.getParameter();
        DynamicObject dynamicObject = BusinessDataServiceHelper
                .loadSingleFromCache(showParameter.getPkId(),
                        showParameter.getFormId(),
                        FIELD_VERSION + "," + KEY_API_SERVICE_TYPE);
        // The type is compared as text, so the ordinals are turned into strings before comparing.
        if ("2".equalsIgnoreCase(dynamicObject.getString(KEY_API_SERVICE_TYPE))) {
            showParameter.setFormId(FORM_OPEN_API_CUSTOMAPI);
        } else if ((ApiServiceType.SCRIPT.ordinal() + "").equalsIgnoreCase(dynamicObject.getString(KEY_API_SERVICE_TYPE))) {
            showParameter.setFormId(FORM_OPEN_API_SCRIPTAPI);
        } else if ((ApiServiceType.CUSTSERVLET.ordinal() + "").equalsIgnoreCase(dynamicObject.getString(KEY_API_SERVICE_TYPE))) {
            showParameter.setFormId(FORM_OPEN_API_SERVLET);
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent arg) {
        super.beforeItemClick(arg);
        // 判断是否选择数据
        if (KEY_STATUSCH.equals(arg.getItemKey())
                || EXPORT_SWAGGER.equals(arg.getItemKey())
                || EXPORT_SWAGGER_NEW.equals(arg.getItemKey())) {
            // Status change and both Swagger exports are cancelled before they run when no row is
            // selected.
            ListSelectedRowCollection rows = this.getSelectRows();
            if (rows.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "OpenApiListPlugin_2", "bos-open-formplugin", new Object[]{}));
                arg.setCancel(true);
            }
        }

    }

    /**
     * Handles operations whose work begins after the framework has run them: batch grouping, new
     * async APIs, quick create and JSON/zip export.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            // Batch grouping opens the group lookup; its result is applied in closedCallBack
            // through updateGroup.
            if(BATCH_GROUP.equals(operateKey)) {
                createShowGroupF7Form();
            }else if(BTN_OPERATIONNEW.equals(operateKey)){//新增标准API
                String entityName = ApiServiceType.OPERATION.getEntityName();
                String apiservicetype = String.valueOf(ApiServiceType.OPERATION.ordinal());
                showAsyncForm(entityName,apiservicetype);
            }
            else if(BTN_PLUGINNEW.equals(operateKey)){//新增插件API
                String entityName = ApiServiceType.CUSTOM.getEntityName();
                String apiservicetype = String.valueOf(ApiServiceType.CUSTOM.ordinal());
                showAsyncForm(entityName,apiservicetype);
            }
            else if(BTN_SCRIPTNEW.equals(operateKey)){//新增脚本API
                String entityName = ApiServiceType.SCRIPT.getEntityName();
                String apiservicetype = String.valueOf(ApiServiceType.SCRIPT.ordinal());
                showAsyncForm(entityName,apiservicetype);
            }
            else if (BTN_QUICKCREATE.equals(operateKey)) {//快速新增按钮
                // The lookup lists only non-async APIs of version two; its close callback lets
                // closedCallBack open the copy.
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(FORM_APISERVICE,false,0);
                ListFilterParameter filterParameter = new ListFilterParameter();
                QFilterUtil.FilterSet filterSet = QFilterUtil.builder().
                        put(ISASYNC, "!=", AsyncTypeEnum.ASYNC.getValue())
                        .put(Version.VERSION, "=", Version.TWO.getVer());
                // With ISV control, only standard APIs that have an isvid other than the built-in
                // value, or any custom or script API, can be picked. Without it, all three types
                // can be picked.
                if(IsvExtUtil.isNeedIsvControl()){
                    QFilter filter = new QFilter("apiservicetype", "=", ApiServiceType.OPERATION.getCodeString())
                            .and("isvid", "is not null", null)
                            .and("isvid", "!=", "kingdee");
                    filter.or(new QFilter("apiservicetype", "in", Arrays.asList(ApiServiceType.CUSTOM.getCodeString(),ApiServiceType.SCRIPT.getCodeString())));
                    filterSet.add(filter);
                }else{
                    filterSet.put(KEY_API_SERVICE_TYPE, "in",
                            Arrays.asList(ApiServiceType.OPERATION.getCodeString(),ApiServiceType.CUSTOM.getCodeString(),ApiServiceType.SCRIPT.getCodeString()));
                }

                QFilter[] qFilter = filterSet.build();
                filterParameter.setQFilters(Arrays.asList(qFilter));
                listShowParameter.setListFilterParameter(filterParameter);
                listShowParameter.setCloseCallBack(new CloseCallBack(this,FORM_QUCIK_CREATE_SYNCAPI));
                this.getView().showForm(listShowParameter);
            }
            // 导出api
            else if (EXPORT_API.equals(operateKey) || EXPORT_ZIP.equals(operateKey)) {
                try {
                    // Up to 100 selected rows export synchronously; more rows go through
                    // exportAsync and appear in the export task bar. The zip variant also passes
                    // the name of the focused app.
                    if (EXPORT_API.equals(operateKey)) {
                        if(getSelectRows().size() <= 100){
                            ExportUtil.export(this.getView(), getSelectRows() , false);
                        }else{
                            this.exportAsync(args, operateKey);
                        }
                    } else {
                        String appName = this.getCurAppName();
                        if(getSelectRows().size() <= 100){
                            ExportUtil.export(this.getView(), getSelectRows(), true, appName);
                        }else{
                            this.exportAsync(args, operateKey);
                        }
                    }
                } catch (Exception e) {
                    // Any export failure is wrapped in an OpenApiException with
                    // ApiErrorCode.ERROR.
                    throw new OpenApiException(e, ApiErrorCode.ERROR,
                            ResManager.loadKDString("导出API异常 ，异常信息%s", "OpenApiListPlugin_11", "bos-open-formplugin", e.getMessage()));
                }
            }


        }

    }

    /**
     *  超过100条走导出异步，查看导出任务栏
     *
     */
    private void exportAsync(AfterDoOperationEventArgs args, String operateKey){
        // The entity id comes from the operation itself, and the primary keys of all selected rows
        // are handed to ExportUtil.dispatch.
        String entityId = ((AbstractOperate) args.getSource()).getEntityId();
        List<Object> pkIds = new ArrayList<>(200);
        this.getSelectRows().forEach(c -> {
            pkIds.add(c.getPrimaryKeyValue());
        });
        ExportUtil.dispatch(this, operateKey, entityId, pkIds);
    }

    /**
     * Opens a blank API form in a new tab with the given type and the async flag; all three "new
     * async API" operations use it.
     */
    private void showAsyncForm(String entityName,String apiservicetype){
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(entityName);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam(KEY_API_SERVICE_TYPE, apiservicetype);
        showParameter.setCustomParam(ISASYNC, "true");
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        // When IsvControlUtil rejects the operation, none of the checks below run.
        if(!IsvControlUtil.checkOperation(this.getView() , args)){
            return;
        }

        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate)args.getSource();
            String operateKey = operate.getOperateKey();
            ListSelectedRowCollection listSelectedRows = args.getListSelectedData();
            // On delete, callback records are removed only when every selected API is disabled.
            // Only if that removal deleted rows are the URI model caches of those APIs evicted.
            // One enabled API skips both steps.
            if (ApiOperationType.DELETE.getOp().equalsIgnoreCase(operateKey)) {
                Object[] idList = listSelectedRows.getPrimaryKeyValues();
                QFilter[] qFilters = new QFilter[]{
                        new QFilter("id", "in", idList)
                };
                DynamicObjectCollection dys = QueryServiceHelper.query(FORM_APISERVICE,
                        "id," + URL_FORMAT + "," + STATUS, qFilters);
                boolean flag = true;
                for (DynamicObject dy : dys) {
                    if (ApiStatus.DISABLE.getCode().equals(dy.getString(STATUS))) {
                        continue;
                    }
                    flag = false;
                }
                if (flag) {
                    //删除回调数据
                    int delete = DeleteServiceHelper.delete("openapi_callback", new QFilter[]{
                            new QFilter("apiid", "in", idList)
                    });
                    // The loop checks the disabled status again, so only disabled APIs have their
                    // cache entries evicted.
                    if (delete > 0) {
                        //删除缓存
                        for (DynamicObject dy : dys) {
                            if (ApiStatus.DISABLE.getCode().equals(dy.getString(STATUS))) {
                                ApiUriModelCacheUtil.removeApiModelCache(dy.getString(URL_FORMAT));
                            }
                        }
                    }

                }
            } else if (KEY_STATUSCH.equalsIgnoreCase(operateKey)) {
                // Status change needs all selected APIs to share one status. The first non-empty
                // status is taken as the reference; for statuses A, A, B the tip is shown when B
                // is reached and the dialog does not open.
                List<Long> ids = new ArrayList<>();
                for (ListSelectedRow row : listSelectedRows) {
                    ids.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
                }
                DynamicObjectCollection apis = QueryServiceHelper.query(FORM_APISERVICE,
                        ID + "," + STATUS,
                        new QFilter(ID, "in", ids).toArray());
                String status = "";

                for (DynamicObject api : apis) {
                    if (StringUtil.isEmpty(status)) {
                        status = api.getString(STATUS);
                        continue;
                    }
                    if (!status.equals(api.getString(STATUS))) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("请选择状态相同的数据。", "OpenApiListPlugin_3", "bos-open-formplugin", new Object[]{}));
                        return;
                    }
                }
                // The status form gets the ids and the shared status, and closes back with
                // FORM_STATUS.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(FORM_STATUS);
                showParameter.setCustomParam("pks", ids);
                showParameter.setCustomParam(STATUS, status);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this, FORM_STATUS));
                this.getView().showForm(showParameter);


            } else if (IMPORT_API.equals(operateKey)) {
                // Opens the generic import form for this entity, marked as an API_VERSION V2
                // import; success comes back through the IMPORT_API close callback.
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("open_dts_imp");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);

                showParameter.setCloseCallBack(new CloseCallBack(this, IMPORT_API));
                Map<String, Object> params = new HashMap<>(1);
                params.put("$IMPORT_MAIN_ENTITY_NUMBER", ((AbstractOperate) args.getSource()).getEntityId());
                params.put("entity", "openapi_apilist");
                params.put("API_VERSION", "V2");
                showParameter.setCustomParams(params);
                this.getView().showForm(showParameter);
            } else if (CLOUD_UPDATE.equals(operateKey)) {
                // Opens the cloud update page in a new tab for the API entity; closedCallBack
                // always refreshes the tree when it closes.
                ListShowParameter showParameter = new ListShowParameter();

                showParameter.setBillFormId(FORM_APISERVICE);
                showParameter.setFormId("openapi_cloud_update");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCaption(ResManager.loadKDString("云更新", "OpenApiListPlugin_14", "bos-open-formplugin", new Object[]{}));

                showParameter.setCloseCallBack(new CloseCallBack(this, CLOUD_UPDATE));
                this.getView().showForm(showParameter);

            }else if(KEY_EXPORTPDF.equals(operateKey)){
                // Exactly one row is exported to PDF at once. Any other count, zero included, asks
                // whether to merge, and confirmCallBack finishes the work.
                ListSelectedRowCollection selectRows = this.getSelectRows();
                if(selectRows.size() == 1) {
                    try {
                        String name = selectRows.get(0).getName();
                        String filePath = ExportPdfForMetaSchemaAPI.generateSinglePdf((Long) selectRows.get(0).getPrimaryKeyValue());
                        ExportAndDownloadUtil.download(getView(), filePath, name + ".pdf", true);
                    } catch (Throwable e) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("导出pdf异常 ，%1$s", "OpenApiListPlugin_6", "bos-open-formplugin", new Object[]{}), e.getMessage()));
                    }
                }else {
                    this.getView().showConfirm(ResManager.loadKDString("是否合并导出勾选的API文档？","OpenApiListPlugin_32",
                            "bos-open-formplugin",new Object[]{}),MessageBoxOptions.YesNo,new ConfirmCallBackListener(KEY_EXPORTPDF));
                }
            } else if (EXPORT_SWAGGER.equals(operateKey)) {
                ListSelectedRowCollection selectRows = this.getSelectRows();
                if (selectRows.isEmpty()) {
                    this.getView()
                            .showTipNotification(ResManager
                                    .loadKDString("请选择要导出的数据。", "OpenApiListPlugin_5", "bos-form-business", new Object[]{}));
                    return;
                }
                // The Swagger JSON is written to a local file by exportSwagger and then offered
                // for download as openApi_swagger.json.
                String filePath = null;
                List<Long> apiIds = new ArrayList<>();
                selectRows.forEach(selectRow -> {
                    apiIds.add((Long)selectRow.getPrimaryKeyValue());
                });
                try {
                    String name =  "openApi_swagger";
                    filePath = exportSwagger(apiIds);
                    ExportAndDownloadUtil.download(getView(), filePath, name + ".json", true);
                } catch (Exception e) {
                    this.getView()
                            .showErrorNotification(String.format(ResManager.loadKDString("导出swagger异常 ，异常信息{%s}"
                                    , "OpenApiListPlugin_15"
                                    , "bos-open-formplugin", new Object[]{}), e));
                }
            } else if (EXPORT_SWAGGER_NEW.equals(operateKey)) {
                ListSelectedRowCollection selectRows = this.getSelectRows();
                if (selectRows.isEmpty()) {
                    this.getView()
                            .showTipNotification(ResManager
                                    .loadKDString("请选择要导出的数据。", "OpenApiListPlugin_5", "bos-form-business", new Object[]{}));
                    return;
                }
                // Same flow as the Swagger export above, but the document is built with
                // OpenAPIBuilder and downloaded as openApi_swagger_v2.json.
                List<Long> apiIds = new ArrayList<>();
                selectRows.forEach(selectRow -> {
                    apiIds.add((Long)selectRow.getPrimaryKeyValue());
                });
                try {
                    String filePath = exportNewSwagger(apiIds);
                    ExportAndDownloadUtil.download(getView(), filePath,"openApi_swagger_v2.json", true);
                } catch (Exception e) {
                    this.getView()
                            .showErrorNotification(String.format(ResManager.loadKDString("导出swagger异常 ，异常信息{%s}"
                                    , "OpenApiListPlugin_15"
                                    , "bos-open-formplugin", new Object[]{}), e));
                }
            } else if ("app_authorize".equals(operateKey)) {
                // Authorization needs a plain app node, whose id contains app_ and none of cus_,
                // ai_ or biz_.
                String nodeId = this.getTreeModel().getCurrentNodeId().toString();
                if (StringUtils.isEmpty(nodeId)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择一个应用节点。", "OpenApiListPlugin_10", "bos-open-formplugin", new Object[]{}));
                    return;
                }
                if (!(nodeId.contains(NODE_APP) && !nodeId.contains(NODE_CUS) && !nodeId.contains(NODE_AI) && !nodeId.contains(NODE_BIZ))) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("只允许对应用进行操作。", "OpenApiListPlugin_4", "bos-open-formplugin", new Object[]{}));
                    return;
                }

                TreeNode node = this.getTreeModel().getRoot().getTreeNode(nodeId, 2);
                String appName = node.getText();
                List<String> appIds = new ArrayList<>();
                BaseShowParameter formShowParameter = new BaseShowParameter();
                formShowParameter.setFormId("openapi_appauthorize");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam(APPNAME, appName);
                // For a cloud node every child app id is sent; for an app node only its own id.
                // Ids are the text after the first underscore, so "app_123" gives "123".
                String type = "";
                //全部云应用或某个云应用
                if (nodeId.contains(NODE_CLOUD)) {
                    type = TYPE_CLOUD;
                    List<TreeNode> apps = node.getChildren();
                    for (TreeNode app : apps) {
                        String appId = StringUtils.substringAfter(app.getId(), "_");
                        appIds.add(appId);
                    }
                    //某个应用
                } else if (nodeId.contains(NODE_APP)) {
                    type = TYPE_APP;
                    String appId = StringUtils.substringAfter(nodeId, "_");
                    appIds.add(appId);
                    //从数据库查应用id
                    Long pkId = this.getPkIdByNumber(appId);
                    // If an authorization record already exists for the app, its primary key is
                    // set so the form opens that record.
                    if (pkId != null) {
                        formShowParameter.setPkId(pkId);
                    }
                }
                formShowParameter.setCustomParam("appIds", appIds);
                formShowParameter.setCustomParam("type", type);
                this.getView().showForm(formShowParameter);
            } else if ("copy".equals(operateKey) || "aysnccopy".equals(operateKey)) {
                // On copy, only the first selected row's type is read. A script API is cancelled
                // when ApiPluginUtil does not allow creating script APIs.
                ListSelectedRowCollection selectRows = this.getSelectRows();
                DynamicObject res = BusinessDataServiceHelper
                        .loadSingle(selectRows.get(0).getPrimaryKeyValue(), FORM_APISERVICE, KEY_API_SERVICE_TYPE);
                String apiservicetype = res.getString(KEY_API_SERVICE_TYPE);
                if (ApiServiceType.SCRIPT.getCodeString().equals(apiservicetype)) {
                    if (!ApiPluginUtil.isAllowNewScriptApi(this.getView())) {
                        args.setCancel(true);
                    }
                }
            }else if(BTN_SCRIPTNEW.equals(operateKey)){
                if(!ApiPluginUtil.isAllowNewScriptApi(this.getView())) {
                    args.setCancel(true);
                }
            }

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 操作内容
        if (KEY_AUTHORIZE.equals(evt.getItemKey())) {


        } else if (TBL_NEW.equals(evt.getItemKey())) {
            // Opens the API creation guide with the current node's app, business object, sort or
            // group ids as custom parameters.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORM_APIQUIDE);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            Map<String, Object> creMap = rebuildNodeToMap();
            showParameter.setCustomParams(creMap);
            // The guide dialog is made 900 wide whenever system parameter isallowservletapi is
            // anything other than "false".
            if(!"false".equals(OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("isallowservletapi", "false"))){
                StyleCss css = new StyleCss();
                css.setWidth("900");
                showParameter.getOpenStyle().setInlineStyleCss(css);
            }
            this.getView().showForm(showParameter);

            // 刷新
        } else if (TBL_REF.equals(evt.getItemKey())) {
            // Refresh rebuilds whichever tree is active and clicks the current node again before
            // reloading the list.
            if(isCloudAppTreeDimension()){
                refreshList();
            }else{
                refreshListByGroup();
            }
        } else if (KEY_LOG.equals(evt.getItemKey())) {
            // Opens the call log list for exactly one selected API, filtered by its id.
            ListSelectedRowCollection selectRows = this.getSelectRows();
            if (selectRows == null || selectRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条api。", "OpenApiListPlugin_7", "bos-open-formplugin", new Object[]{}));
                return;
            }
            Object keyValue = selectRows.get(0).getPrimaryKeyValue();
            List<QFilter> filters = QFilterUtil.builder("apiid"
                    , "=", keyValue.toString()).buildList();
            openBillList(this, FORM_LOG, filters,
                    ResManager.loadKDString("API调用日志",
                            "OpenApiListPlugin_8",
                            "bos-open-formplugin", new Object[]{}));
        }


    }

    @Override
    public void afterF7Select(AfterF7SelectEvent arg) {
        // Runs after a cloud is picked in chcloud. With the picker cleared, the full cloud/app
        // tree returns; otherwise the picked cloud's tree is built and its id cached.
        BillList billList = (BillList) this.getControl("billlistap");
        TreeView tv1 = (TreeView) this.getView().getControl(TREE_VIEW);
        if (null == this.getModel().getValue(CH_CLOUD)) {
            treeApp();
        } else {
            DynamicObject cloud = (DynamicObject) this.getModel().getValue(CH_CLOUD);
            tv1.deleteAllNodes();
            cacheBuilder(cloud.getString(ID));
            buildTreeByCloud(tv1, cloud.getString(ID));
            getView().getPageCache().put(CH_CLOUD, cloud.getString(ID));
        }
        billList.clearSelection();
        billList.refresh();

    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Removing the cached cloud id makes setFilter fall back to the chcloud field value.
        getView().getPageCache().remove(CH_CLOUD);
        // Maps the clicked node id to its parent id; refreshList later reads this to click the
        // parent again.
        if(null != e.getNodeId() && null != e.getParentNodeId()){
            getView().getPageCache().put(e.getNodeId().toString(), e.getParentNodeId().toString());
        }
        //树节点改变则删除树分组暂存的值
        getView().getPageCache().remove(CURRENT_GROUP_TREENODE);

        // In the custom dimension, a non-empty node id is stored as the current group; setFilter
        // reads it. The root, with an empty id, leaves no group stored and so no group filter.
        if(!isCloudAppTreeDimension()){
            if(null != e.getNodeId() && !("".equals(e.getNodeId().toString()))){
                getView().getPageCache().put(CURRENT_GROUP_TREENODE,e.getNodeId().toString());
            }
            this.getTreeModel().getListFilter();
        }
        BillList billList = (BillList) this.getControl("billlistap");
        billList.refresh();

    }

    /**
     * Selection of the main API list; every export, status and copy operation reads its rows from
     * here.
     */
    private ListSelectedRowCollection getSelectRows() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // 得到选择的行
        return billList.getSelectedRows();
    }

    /**
     * 缓存当前选择的云
     */
    private void cacheBuilder(String chCloudId) {
        // The app cache is keyed by tenant code plus class name, so the stored cloud id is shared
        // across pages of the same tenant, not only this one.
        String tenantCode = RequestContext.get().getTenantCode();
        IAppCache cache = AppCache.get(tenantCode + this.getClass().getName());
        cache.put(OPENAPI_CLOUDID, chCloudId);
    }

    /**
     * Reads the cloud id that cacheBuilder stored under the same tenant-scoped key.
     */
    private String getCacheCloud() {
        String tenantCode = RequestContext.get().getTenantCode();
        IAppCache cache = AppCache.get(tenantCode + this.getClass().getName());
        return cache.get(OPENAPI_CLOUDID, String.class);
    }

    /**
     * Rebuilds the tree only when a cloud is picked and a node is current. It then clicks the
     * parent stored for that node, if any, else the node itself. For example, after clicking
     * "app_1_biz_2" under "app_1", the refresh clicks "app_1".
     */
    private void refreshList() {
        BillList billList = (BillList) this.getControl("billlistap");
        TreeView tv1 = (TreeView) this.getView().getControl(TREE_VIEW);
        String treeNodeId = this.getTreeModel().getCurrentNodeId().toString();
        if (null != this.getModel().getValue(CH_CLOUD) && StringUtils.isNotEmpty(treeNodeId)) {
            DynamicObject chcloud = (DynamicObject) this.getModel().getValue(CH_CLOUD);
            tv1.deleteAllNodes();
            buildTreeByCloud(tv1, chcloud.getString(ID));
            if (StringUtils.isNotEmpty(getView().getPageCache().get(treeNodeId))) {
                tv1.focusNode(new TreeNode(null, getView().getPageCache().get(treeNodeId), null));
                tv1.treeNodeClick("", getView().getPageCache().get(treeNodeId));
            } else {
                tv1.treeNodeClick("", treeNodeId);
                tv1.focusNode(new TreeNode(null, treeNodeId, null));
            }
            getView().getPageCache().put(CH_CLOUD, chcloud.getString(ID));
        } else if (null == this.getModel().getValue(CH_CLOUD) && StringUtils.isNotEmpty(treeNodeId) && treeNodeId.equals("allApp")) {
            treeApp();
        }
        billList.clearSelection();
        billList.refresh();
    }

    private void refreshListByGroup(){
        BillList billList = (BillList) this.getControl("billlistap");
        TreeView treeView = (TreeView) this.getView().getControl(TREE_VIEW);
        String treeNodeId = getTreeModel().getCurrentNodeId().toString();
        // The current id is read before the rebuild resets the current node to the root, so that
        // node can be clicked again afterwards.
        initCustomGroupTree();
        if(StringUtils.isNotEmpty(treeNodeId)){
            treeView.treeNodeClick("", treeNodeId);
            treeView.focusNode(new TreeNode(null,treeNodeId,null));
        }
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 是否云应用分组
     */
    private boolean isCloudAppTreeDimension() {
        // Returns whether the cloud/app tree, not the custom group tree, is active; anything other
        // than cloudApp in the cache means custom groups.
        String listBoxFlag = (String) getView().getPageCache().get(LISTBOXFLAG);
        if (StringUtil.isNotEmpty(listBoxFlag)) {
            return LISTBOXITEM_CLOUDAPP.equals(listBoxFlag);
        }
        //默认是云应用分组
        return true;
    }

    private Long getPkIdByNumber(String appId) {
        // A parameterised query on the basedata route; it gives the first matching FID, or null
        // when the app has no authorization row.
        String sql = "SELECT FID FROM T_OPEN_APPAUTHORIZE WHERE FBIZAPP = ? ";
        Long pkId = DB.query(DBRoute.basedata, sql, new Object[]{appId}, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getLong("fid");
                }
                return null;
            }
        });
        return pkId;
    }

    private void treeApp() {
        // TreeNodeUtil builds the full cloud/app tree; its root becomes the current node, so
        // rebuildNodeToMap adds no node filter until another node is clicked.
        TreeNode rootNode = TreeNodeUtil.buildAppTree(this.getView());
        getTreeModel().setRoot(rootNode);
        getTreeModel().setCurrentNodeId(rootNode.getId());
        getView().updateView(TREE_VIEW);
    }

    private Map<String, Object> rebuildNodeToMap() {
        // Turns the current node id into app, business-object or custom-sort ids plus a matching
        // QFilter. setFilter uses the filter and the creation guide uses the map.
        String treeNodeId = this.getTreeModel().getCurrentNodeId().toString();

        Map<String, Object> nodeMap = new HashMap<>(5);

        String appId = null;
        String bizId = null;
        String cusId = null;
        QFilter qFilter = null;
        // A plain app node such as "app_7" gives appId "7" and the filter appid.id = 7.
        if (treeNodeId.contains(NODE_APP) && !treeNodeId.contains(NODE_BIZ) && !treeNodeId.contains(NODE_CUS) && !treeNodeId.contains(NODE_AI)) {
            appId = StringUtils.substringAfter(treeNodeId, NODE_APP);
            nodeMap.clear();
            nodeMap.put(APPID, appId);
            qFilter = new QFilter(APPID + ".id", "=", appId);
            nodeMap.put(FILTER, qFilter);
        } else if (treeNodeId.contains(NODE_BIZ)) {
            // A business-object node such as "app_7_biz_9" gives appId "7" from between "app_" and
            // "_biz", bizId "9", and both conditions.
            appId = StringUtils.substringBetween(treeNodeId, NODE_APP, "_biz");
            bizId = StringUtils.substringAfter(treeNodeId, NODE_BIZ);
            nodeMap.clear();
            nodeMap.put(APPID, appId);
            nodeMap.put(BIZID, bizId);
            qFilter = new QFilter(APPID + ".id", "=", appId).and(new QFilter("bizobject." + ID, "=", bizId));
            nodeMap.put(FILTER, qFilter);
        } else if (treeNodeId.contains(NODE_CUS) && !treeNodeId.contains("cus_api1.0")) {
            // A custom-sort node gives the id after "cus_", parsed with Long.valueOf, so it must
            // be numeric. Ids containing "cus_api1.0" take no branch and get no filter.
            appId = StringUtils.substringBetween(treeNodeId, NODE_APP, "_cus");
            cusId = StringUtils.substringAfter(treeNodeId, NODE_CUS);
            nodeMap.clear();
            nodeMap.put(APPID, appId);
            nodeMap.put(CUSID, cusId);
            qFilter = new QFilter(APPID + ".id", "=", appId).and(new QFilter("customsort." + ID, "=", Long.valueOf(cusId)));
            nodeMap.put(FILTER, qFilter);
        }
        // In the custom dimension the raw node id is also passed on as groupId.
        if(!isCloudAppTreeDimension()){
            nodeMap.put("groupId" , treeNodeId);
        }

        return nodeMap;
    }

    private void buildTreeByCloud(TreeView tv1, String cloudID) {
        // 创建默认根节点
        TreeNode root = TreeNodeUtil.buildTreeByCloud(tv1, cloudID);
        // The root becomes the current node and the view is pushed before the first child is
        // clicked from code.
        getTreeModel().setRoot(root);
        getTreeModel().setCurrentNodeId(root.getId());
        getView().updateView(TREE_VIEW);
        // Clicking a default node right away makes the list show that node's APIs as soon as a
        // cloud is picked.
        defaultClickFirstNode(root.getChildren());

    }

    private void defaultClickFirstNode(List<TreeNode> nodes){
        // Finds the first top-level node that has children and clicks its first child, expanding
        // the parent first so the focused node is visible. Nodes with no children are skipped.
        if(CollectionUtils.isEmpty(nodes)){
            return;
        }
        for(TreeNode node: nodes){
            List<TreeNode> childNodes = node.getChildren();
            if(CollectionUtils.isEmpty(childNodes)){
                continue;
            }
            TreeNode showApiInfoNode = childNodes.get(0);
            TreeView treeView = (TreeView) getView().getControl(TREE_VIEW);
            treeView.addTreeNodeClickListener(this);
            treeView.showNode(showApiInfoNode.getParentid());
            treeView.focusNode(showApiInfoNode);
            treeView.treeNodeClick(showApiInfoNode.getParentid(),showApiInfoNode.getId());
            return;
        }
    }


    /**
     * 打开界面
     */
    public static void openBillList(AbstractFormPlugin form, String entity, List<QFilter> filters, String caption) {
        // Opens the given entity in a new tab through the generic BOS_LIST form, with the filters
        // and caption given; the log button uses it.
        ListShowParameter param = getListShowParameter(entity, filters);
        param.setCaption(caption);
        form.getView().showForm(param);
    }


    /**
     * 获取查看列表界面参数
     */
    private static ListShowParameter getListShowParameter(String entity, List<QFilter> filters) {
        // The entity goes in as the bill form, while BOS_LIST is the form that shows it.
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        param.setFormId("BOS_LIST");
        param.getListFilterParameter().setQFilters(filters);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return param;
    }

    private String getCurAppName() {
        // Uses the tree's client-side focus state, not the tree model's current node, to find the
        // app name for a zip export.
        TreeView treeView = (TreeView) this.getControl(TREE_VIEW);
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        String appName = "";
        // With no focused node, or an empty id, the name stays empty.
        if (CollectionUtil.isEmpty(focusNode) || StringUtil.isEmpty((String) focusNode.get("id"))) {
            return appName;
        }
        // A focused node without a parent gives its own text; otherwise the parent node's text is
        // used.
        if (StringUtil.isEmpty((String) focusNode.get("parentid"))) {
            appName = (String) focusNode.get("text");
        } else {
            TreeNode root = this.getTreeModel().getRoot();
            TreeNode node = TreeNodeUtil.getTreeNodeById(root, (String) focusNode.get("parentid"));
            appName = node.getText();
        }
        return appName;
    }
    private String exportSwagger(List<Long> ids) {
        // The file goes into the process working directory, named after the current milliseconds,
        // and is opened for writing before the Swagger JSON is built.
        String filePath = "." + File.separator + System.currentTimeMillis() + ".txt";
        File file = new File(filePath);
        try (
                FileWriter fileWriter = new FileWriter(file);
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
        ) {
            // FileWriter has already created the file by this point, so exists() is normally true
            // and the creation branch is not reached.
            if (file.exists() || file.createNewFile()) {
                String swaggerJson = SwaggerUtil.genSwaggerJson(ids);
                bufferedWriter.write(swaggerJson);
            } else {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, "An error occurred while creating the file");
            }
        } catch (IOException e) {
            // An IOException is logged and passed on to the caller.
            log.error("export swagger error", e);
            throw new OpenApiException(e, ApiErrorCode.ERROR, "An error occurred while writing the file");
        }
        return filePath;
    }

    private String exportNewSwagger(List<Long> ids) {
        // Same write pattern as exportSwagger, with a .json suffix and JSON from OpenAPIBuilder
        // over all given ids.
        String filePath = "." + File.separator + System.currentTimeMillis() + ".json";
        File file = new File(filePath);
        try (
                FileWriter fileWriter = new FileWriter(file);
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
        ) {
            if (file.exists() || file.createNewFile()) {
                // Builds a grouped OpenAPI document with the server root domain and one V2 path
                // item per API id, then turns it into JSON.
                String json = OpenAPIBuilder
                        .build(OpenAPIBuilder.GroupType.group)
                        .serversRootDomain()
                        .addV2PathItemsWithKapi(ids.toArray(new Long[0])).toJson();
                bufferedWriter.write(json);
            } else {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, "An error occurred while creating the file");
            }
        } catch (IOException e) {
            log.error("export new swagger error", e);
            throw new OpenApiException(e, ApiErrorCode.ERROR, "An error occurred while writing the file");
        }
        return filePath;
    }

    /**
     * 批量分组选择-弹框
     */
    private void createShowGroupF7Form() {
        // Opens a single-select modal lookup of custom groups, using the F7 list form configured
        // for open_customgroup; the pick returns through the BATCH_GROUP close callback.
        ListShowParameter para = new ListShowParameter();
        para.setLookUp(true);
        para.setBillFormId("open_customgroup");
        para.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        para.getOpenStyle().setInlineStyleCss(css);
        // The F7 list form id is read from form metadata rather than fixed here.
        FormConfig formConfig = FormMetadataCache.getListFormConfig("open_customgroup");
        String f7ListFormId = formConfig.getF7ListFormId();
        para.setFormId(f7ListFormId);
        para.setF7Style(0);
        para.setMultiSelect(false);
        para.setShowTitle(false);
        para.setHasRight(true);
        para.setCaption(ResManager.loadKDString("批量分组", "OpenApiListPlugin_28", "bos-open-formplugin", new Object[] {}));
        para.setCloseCallBack(new CloseCallBack(this, BATCH_GROUP));
        this.getView().showForm(para);
    }


    private void updateGroup(BillList billList, Object result) {
        // Anything other than a row collection, such as a null return from a cancelled dialog,
        // leaves the APIs unchanged.
        if(result instanceof ListSelectedRowCollection) {
            try {
                ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) result;
                if(!listSelectedRowCollection.isEmpty()) {
                    DynamicObject group = BusinessDataServiceHelper.loadSingle(listSelectedRowCollection.get(0).getPrimaryKeyValue(), "open_customgroup");
                    // The APIs to regroup are the rows still selected in the main list when the
                    // lookup closes.
                    ListSelectedRowCollection selectedApiRows = this.getSelectedRows();
                    Object[] apiIds = selectedApiRows.getPrimaryKeyValues();
                    DynamicObject[] apis = BusinessDataServiceHelper.load(FORM_APISERVICE, "group,modifytime,modifier",
                            new QFilter[]{ new QFilter("id", "in", apiIds) });
                    // Each API gets the group, the current time and the current user id; the
                    // update runs only when the group loaded and at least one API was found.
                    if(group != null && CollectionUtil.isNotEmpty(apis)){
                        for (DynamicObject api : apis){
                            api.set("group" , group);
                            api.set("modifytime", new Date());
                            api.set("modifier", RequestContext.get().getCurrUserId());
                        }
                        // After the update, success is shown and the list reloaded before the
                        // selection is cleared; any exception is shown through FormOpener.
                        SaveServiceHelper.update(apis);
                        getView().showSuccessNotification(ResManager.loadKDString("批量分组成功。", "OpenApiListPlugin_29", "bos-open-formplugin", new Object[] {}), 2000);
                        billList.refresh();
                        billList.clearSelection();
                    }
                }
            }catch (Exception e) {
                FormOpener.showErrorMessage(this.getView(), e);
            }
        }
    }
}
