/*
 * Backs a tree-and-list form that lists version 3 REST APIs published in a resource cloud,
 * compares them with local open_rest_api records, and sends selected ones to an import form. Tree
 * clicks and cloud selection turn into a filter map. The filter is serialized to JSON and kept in
 * the page cache under "filter". The matching cloud API ids are cached under that JSON string as
 * key. The custom entry grid reads both cache entries when it pages, so
 * queryApiListByQueryCondtion must run before any paging or import callback.
 */
package kd.bos.open.v3.form.restapi.cloudUpdate;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Json;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.core.model.api.OperationType;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.open.v3.core.util.DynamicObjectUtil;
import kd.bos.open.v3.core.util.JacksonHelper;
import kd.bos.open.v3.form.restapi.cloudUpdate.enums.HttpMethodEnum;
import kd.bos.open.v3.form.util.TreeBuildUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiInfoDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiInfoResultDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryParamDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryResultDto;
import kd.bos.openapi.form.plugin.cloudUpdate.service.ApiResourceServiceFactory;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Form plugin that combines the standard tree list with tree node clicks and F7 selection of a
 * cloud, and fills the entry grid from cloud query results rather than from a local query.
 */
public class OpenApiCloudUpdateV3Plugin extends StandardTreeListPlugin implements RestApiCommonConst, TreeNodeClickListener, AfterF7SelectListener {

    /**
     * Shared logger for failures in cloud queries, diff comparison and page fetching.
     */
    private static final Log log = LogFactory.getLog(OpenApiCloudUpdateV3Plugin.class);

    /**
     * Control keys of the toolbar buttons registered in registerListener; beforeClick handles the
     * OK and diff buttons, and click checks only the refresh key.
     */
    private static final String KEY_BTN_OK = "btnok";

    private static final String KEY_BTN_CLOSE = "btnclose";

    private static final String KEY_BTN_REFRESH = "btnrefresh";
    /**
     * Key in the tenant-scoped app cache where cacheBuilder stores the id of the selected cloud.
     */
    private static final String OPENAPI_CLOUDID = "openapi_cloudId";
    private static final String CH_CLOUD = "chcloud";
    private static final String TREE_VIEW = "treeview";
    private static final String ID = "Id";
    public static final String THIRDNUMBER = "apidownid";
    public static final String ENTRYENTITY = "entryentity";
    public static final String IMPORT_API = "importapi";
    private static final String BILL_LIST_STAP = "billlistap";

    /**
     * One page is as large as an Integer can be, so page 1 of queryApiListByPage holds every id in
     * the list.
     */
    private static final Integer PAGESIZE = Integer.MAX_VALUE;

    /**
     * Callback id of the confirm box shown when more than 100 rows are selected; confirmCallBack
     * checks for the same literal value.
     */
    private static final String CALLBACK_CLOUD_UPDATE = "CLOUD_UPDATE";

    /**
     * Page cache key holding the tree node map as JSON, which handleTreeNodeSelection parses to
     * turn a clicked node into a filter.
     */
    private static final String APP_TREE_CACHE_FLAG = "APP_TREE_CACHE_FLAG";

    private static final String KEY_DIFF_COMP = "diff_comp";

    /**
     * Wires the four buttons to the click events, the cloud F7 field to afterF7Select and the tree
     * to treeNodeClick; the casts assume these controls exist on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {
            KEY_BTN_OK,
            KEY_BTN_CLOSE,
            KEY_BTN_REFRESH,
            KEY_DIFF_COMP
        });
        BasedataEdit edit
            = (BasedataEdit)this.getControl(CH_CLOUD);
        edit.addAfterF7SelectListener(this);
        TreeView treeView = (TreeView)this.getView().getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
    }

    /**
     * Declares the entry grid as a custom control so the platform asks onGetControl for it, and
     * the paging subclass can be put in its place.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.getView().addCustomControls(new String[]{ENTRYENTITY});
    }

    /**
     * Swaps the entry grid for MyEntryGridControl. The view, key and entry key are copied, and so
     * are the child items of the original grid. The grid is looked up in the event first, then
     * searched in the form tree. Without the copied items the replacement grid would lose its
     * columns.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (StringUtils.equals(e.getKey(), ENTRYENTITY)) {
            MyEntryGridControl entryGrid = new MyEntryGridControl();
            entryGrid.setView(this.getView());
            entryGrid.setKey(ENTRYENTITY);
            entryGrid.setEntryKey("entryentity");

            Control oldGrid = e.getControl();
            if (oldGrid == null) {
                oldGrid = this.findControl(ENTRYENTITY);
            }
            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems().addAll(((EntryGrid)oldGrid).getItems());
            }
            e.setControl(entryGrid);
        }
    }

    /**
     * Starts a depth-first search for a control key from the form root; returns null when no
     * control matches.
     */
    private Control findControl(String key) {
        FormRoot root = (FormRoot)this.getView().getRootControl();
        return this.findControl(key, root.getItems());
    }

    /**
     * Checks each control's key before going into it as a container, so a container whose own key
     * matches is returned rather than its children; the first match in document order wins.
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container)ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    /**
     * Sets up the used apps and rebuilds the tree with no cloud filter (null cloud id). Then it
     * fills the grid with every API, using an empty filter map.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeBuildUtil.initUsedApp(this.getView());
        // 构建树
        TreeView tv1 = (TreeView)this.getView().getControl(TREE_VIEW);
        tv1.deleteAllNodes();
        TreeBuildUtil.buildTreeByCloud(this.getView(), this.getTreeModel(), null);
        // 查询列表
        queryApiListByQueryCondtion(new HashMap<String, Object>());
    }

    /**
     * Answers lazy tree expansion from the tree model already built. A search up to depth 5 finds
     * the node, and its children are returned, or an empty list when it has none. The grid is then
     * reloaded with the cloud chosen in the F7 field, or with an empty filter when none is.
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);

        // 重新刷新子树
        TreeNode root = (TreeNode)this.getTreeModel().getRoot();
        // The node id is cast to String, so the tree must use string node ids.
        String currNodeId = (String)e.getNodeId();
        // If no node with this id is found within the search depth, currNode is null and the next
        // line throws.
        TreeNode currNode = root.getTreeNode(currNodeId, 5);
        if (currNode.getChildren() != null && !currNode.getChildren().isEmpty()) {
            e.setChildNodes(currNode.getChildren());
        }
        else {
            e.setChildNodes(new ArrayList<TreeNode>());
        }
        // 查询列表
        Map<String, Object> dataMap = new HashMap<>();
        String chCloud = this.getView().getPageCache().get(CH_CLOUD);
        if (StringUtil.isNotEmpty(chCloud)) {
            dataMap.put("appid_bizcloud_id", chCloud);
        }
        queryApiListByQueryCondtion(dataMap);
    }

    /**
     * Clears the list control, then builds a filter map that starts from the cloud chosen in the
     * F7 field, which afterF7Select keeps in the page cache. What happens next depends on which
     * ids the event carries: no ids reloads with the cloud filter alone, both ids means a child
     * node, and only a node id means a top-level node.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        refreshBillList();

        String chCloud = this.getView().getPageCache().get(CH_CLOUD);
        Map<String, Object> dataMap = new HashMap<>();
        if (StringUtil.isNotEmpty(chCloud)) {
            dataMap.put("appid_bizcloud_id", chCloud);
        }

        if (e.getParentNodeId() == null && e.getNodeId() == null) {
            queryApiListByQueryCondtion(dataMap);
            return;
        }
        // 展开子树
        if (e.getNodeId() != null && e.getParentNodeId() != null) {
            handleTreeNodeSelection(e, dataMap, false);
            return;
        }

        // 展开根目录
        if (e.getNodeId() != null) {
            handleTreeNodeSelection(e, dataMap, true);
        }
    }

    /**
     * Turns a clicked node into a filter and reloads the grid. The node map is read from the page
     * cache. Each node id maps to a small map, and the first key of that map is the value used in
     * the filter. The map's values say which kind of node it is. For a child node whose map holds
     * the value "bizobject_id", that key goes in as bizobject_number; otherwise a map holding
     * "app_id" gives appid_id. A missing or empty map on a top-level node only clears the list.
     * The top-level node "0" queries with the cloud filter alone.
     */
    private void handleTreeNodeSelection(TreeNodeEvent e, Map<String, Object> dataMap, boolean isRootLevel) {
        String nodeId = String.valueOf(e.getNodeId());
        String pageCache = this.getPageCache().get(APP_TREE_CACHE_FLAG);
        Map<String, Map<String, String>> treeMap = (Map<String, Map<String, String>>)JacksonHelper.readValue(pageCache, Map.class);

        // With no cached tree map there is nothing to map the node to, so the method returns
        // without querying.
        if (CollectionUtil.isEmpty(treeMap)) {
            // 根节点为空时进行列表刷新
            if (isRootLevel) {
                refreshBillList();
            }
            return;
        }

        // 选中根目录时全量查询
        if (isRootLevel && "0".equalsIgnoreCase(nodeId)) {
            queryApiListByQueryCondtion(dataMap);
            return;
        }

        // 选中其它目录时根据appId查询
        Map<String, String> currentNode = treeMap.get(nodeId);
        // An unknown node adds no filter key but still falls through to the query below with
        // whatever cloud filter dataMap already has.
        if (CollectionUtil.isEmpty(currentNode)) {
            if (isRootLevel) {
                refreshBillList();
            }
        } else {
            // 非根节点获取第一个元素设置为参数
            if (!isRootLevel && currentNode.containsValue("bizobject_id")) {
                dataMap.put("bizobject_number", currentNode.keySet().iterator().next());
            } else if (currentNode.containsValue("app_id")) {
                dataMap.put("appid_id", currentNode.keySet().iterator().next());
            }
        }

        queryApiListByQueryCondtion(dataMap);
    }

    /**
     * Clears the rows and the selection of the bill list control, then refreshes it.
     */
    private void refreshBillList() {
        BillList billList = (BillList) this.getControl(BILL_LIST_STAP);
        billList.clearData();
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Checks the selection before an action runs. OK needs at least one row. More than 100 rows
     * asks for confirmation through CALLBACK_CLOUD_UPDATE, and the update runs later in
     * confirmCallBack; 100 or fewer rows update at once. The diff button needs exactly one row.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        if (control.getKey().equals(KEY_BTN_OK)) {
            EntryGrid entry = (EntryGrid)this.getControl(ENTRYENTITY);
            int[] selectRows = entry.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择API。", "OpenApiCloudUpdatePlugin_0", "bos-open-formplugin", new Object[0]));
                return;
            }
            if (selectRows.length > 100) {
                ConfirmCallBackListener callbackid = new ConfirmCallBackListener(CALLBACK_CLOUD_UPDATE, this);
                this.getView().showConfirm(ResManager.loadKDString("云更新单次同步限制100条，您的勾选已超量，将先同步前100条数据，是否确定？", "OpenApiCloudUpdatePlugin_11", "bos-open-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, callbackid);
            } else {
                cloudUpdateData(selectRows);
            }
        } else if (control.getKey().equals(KEY_DIFF_COMP)) {
            EntryGrid entry = (EntryGrid)this.getControl(ENTRYENTITY);
            int[] selectRows = entry.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择API。", "OpenApiCloudUpdatePlugin_0", "bos-open-formplugin", new Object[0]));
                return;
            }

            if (selectRows.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条API。", "OpenApiCloudUpdatePlugin_14", "bos-open-formplugin", new Object[0]));
                return;
            }

            diffCompare(selectRows);
        }
    }

    private void diffCompare (int[] selectRows) {
        if (selectRows.length == 0) {
            return;
        }
        // The grid row's id field holds the cloud API id, and the same id is used to load the
        // local record.
        long selectId = Long.parseLong(this.getModel().getValue("id", selectRows[0]).toString());
        try {
            // 加载所选中API数据
            ApiInfoResultDto apiInfoResultDto = queryApi(Collections.singletonList(selectId));
            List<String> apiDataList = apiInfoResultDto.getApiDataList();
            if (CollectionUtil.isEmpty(apiDataList)) {
                return;
            }

            String dts = apiDataList.get(0);

            String[] readDts = dts.split("\\n");
            for (String json : readDts) {
                String[] split = json.split("@ISC@");
                Map content = (Map) Json.toObject(split[0]);
                if (content.get("entityName").equals("open_rest_api")) {
                    Object jsonData;
                    // 读取云端Dts数据并转为Map类型 jsonData即为云端的API数据
                    jsonData = Json.toObject(split[1]);

                    // If the cloud part is not a JSON object, the diff uses this empty map on the
                    // cloud side.
                    Map<String, Object> dataMapCloud = new HashMap(50);
                    if (jsonData instanceof Map) {
                        dataMapCloud = (Map<String, Object>)jsonData;
                    }

                    // 查询本地的API
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectId, "open_rest_api");
                    Map<String, Object> dataMapLocal = DynamicObjectUtil.object2Map(dynamicObject);

                    String titleLocal = ResManager.loadKDString("本地API", "OpenApiCloudUpdatePlugin_13", "bos-open-formplugin", new Object[0]);
                    String titleCloud = ResManager.loadKDString("资源云端API", "OpenApiCloudUpdatePlugin_12", "bos-open-formplugin", new Object[0]);
                    String caption = ResManager.loadKDString("差异比较 - RESTful API", "FormOpener_1", "bos-open-formplugin", new Object[0]);
                    FormOpener.showDiffComp(this, "open_rest_api", dataMapLocal, titleLocal, dataMapCloud,
                        titleCloud, caption);
                }
            }
        } catch (Exception e) {
            log.error("差异比较异常：", e);
            this.getView().showTipNotification(ResManager.loadKDString("所选API本地不存在，请选择其他数据进行比较。", "OpenApiCloudUpdatePlugin_15", "bos-open-formplugin", new Object[0]));
        }
    }

    /**
     * Collects the id of each selected row in selection order and fetches their cloud data in one
     * call. It then opens the openapi_importing form modally with the first returned data string
     * and the V3 flag. The IMPORT_API close callback reloads the grid after a successful import.
     * An empty result shows an error and opens nothing; an IOException is logged and shown, and any
     * other exception message is shown to the user.
     */
    private void cloudUpdateData(int[] selectRows) {
        List<Long> ids = new ArrayList<>(selectRows.length);
        for (int i = 0; i<selectRows.length; i++) {
            ids.add(Long.parseLong(this.getModel().getValue("id", selectRows[i]).toString()));
        }
        try {
            //查询云端选中的API数据，待弹窗后同步数据时使用
            ApiInfoResultDto data = queryApi(ids);
            if (data == null || data.getApiDataList() == null || data.getApiDataList().size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("云端没有找到API信息。", "OpenApiCloudUpdatePlugin_2", "bos-open-formplugin", new Object[0]));
                return;
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("openapi_importing");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("jsonFromResourceCloud", data.getApiDataList().get(0));

            showParameter.setCustomParam("isFromResourceCloud_V3",Boolean.TRUE);
            showParameter.setCloseCallBack(new CloseCallBack(this, IMPORT_API));
            showParameter.setCaption(ResManager.loadKDString("更新API", "OpenApiCloudUpdatePlugin_3", "bos-open-formplugin", new Object[0]));
            this.getView().showForm(showParameter);
        } catch (IOException e) {
            log.error(e.getMessage());
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * On Yes for the over-limit confirm, reads the selection again and keeps only its first 100
     * indexes in array order before updating. For example, 130 selected rows send the first 100
     * and drop the last 30.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        if (callBackId.equals("CLOUD_UPDATE") && result.equals(MessageBoxResult.Yes)) {
            EntryGrid entry = (EntryGrid)this.getControl(ENTRYENTITY);
            int[] selectRows = entry.getSelectRows();
            if (selectRows.length > 100) {
                selectRows = Arrays.stream(selectRows).limit(100l).toArray();
            }
            cloudUpdateData(selectRows);
        }
    }

    /**
     * Runs the base click handling; the refresh key is checked here, but its branch has no
     * statements.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if (control.getKey().equals(KEY_BTN_REFRESH)) {
            
        }
    }

    /**
     * Main entry for reloading the grid. The filter map is stored as JSON under "filter" first, so
     * the pager and the close callback can rebuild the same query. Then the matching ids are
     * resolved, page 1 is fetched with PAGESIZE, the rows are rebuilt, and the pager goes back to
     * page 1. Any failure is shown as an error notification, and the rows stay as they were.
     */
    private void queryApiListByQueryCondtion(Map<String,Object> dataMap){

        String filter= JsonUtil.toJsonString(dataMap);
        this.getPageCache().put("filter",filter);
        try {
            // find all ids
            List<Long> ids = findAllIdByCondtion(dataMap);

            EntryGrid entry
                = (EntryGrid)this.getControl("entryentity");

            // paging by ids
            ApiResourceQueryResultDto  resourceQueryResultDto = this.queryApiListByPage(ids, PAGESIZE, 1);
            buildEntity(resourceQueryResultDto);
            entry.setPageIndex(1);
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * Uses the filter JSON itself as the page cache key for the id list, so an empty map is cached
     * under "{}". A missing entry or a cached "[]" always goes back to the cloud. An empty result
     * is not cached, so an empty filter result is queried again on every call.
     */
    private List<Long> findAllIdByCondtion(Map<String,Object> dataMap) {
        // get from cache
        String filter= JsonUtil.toJsonString(dataMap);
        String idsStr =this.getPageCache().get(filter);
        if (!StringUtil.isNotEmpty(idsStr) || idsStr.equals("[]")) {
            // query from cloud
            List<Long> ids = this.queryAllApiInfo(dataMap);
            if (!CollectionUtils.isEmpty(ids)) {
                this.getPageCache().put(filter, JsonUtil.toJsonString(ids));
            }
            return ids;
        }
        List<Long> ids = (List<Long>)JSON.parse(idsStr);
        return ids;
    }

    /**
     * Runs one cloud query, page 1 with up to 10000 rows, for version 3 APIs of the current ISV.
     * Cloud and app ids from the filter are first turned into their numbers. The business object
     * id of the tree node is turned into its number too, and only the API ids of the result are kept.
     */
    private List<Long> queryAllApiInfo(Map<String,Object> dataMap){
        List<Long> ids = new ArrayList<>();
        String isvId=ISVServiceHelper.getISVInfo().getId();
        ApiResourceQueryDto apiResourceQueryDto=new ApiResourceQueryDto();
        ApiResourceQueryParamDto paramDto=new ApiResourceQueryParamDto();
        paramDto.setIsvid(isvId);
        if (StringUtil.isNotEmpty(D.s(dataMap.get("appid_bizcloud_id")))) {
            paramDto.setCloudCode(getCloudCode(D.s(dataMap.get("appid_bizcloud_id"))));
        }
        if (StringUtil.isNotEmpty(D.s(dataMap.get("bizobject_number")))) {
            paramDto.setObjCode(BusinessDataServiceHelper.loadSingle(dataMap.get("bizobject_number"), "bos_entityobject", "id,number").getString("number"));
        }
        if (StringUtil.isNotEmpty(D.s(dataMap.get("appid_id")))) {
            paramDto.setAppCode(getAppCode(D.s(dataMap.get("appid_id"))));
        }
        paramDto.setVersion("3");
        apiResourceQueryDto.setData(paramDto);
        apiResourceQueryDto.setPageNo(1);
        apiResourceQueryDto.setPageSize(10000);
        ApiResourceQueryResultDto resourceQueryResultDto = ApiResourceServiceFactory.getApiResourceClientService().findApiByPage(apiResourceQueryDto);
        ids = getIdsFilter(resourceQueryResultDto);
        return ids;
    }

    /**
     * Looks up the number of a business cloud by id; throws Data_Invalid when no record exists, so
     * a stale cloud id stops the whole query.
     */
    private String getCloudCode(String cloudId){
        DynamicObject dy=BusinessDataServiceHelper.loadSingle(cloudId, "bos_devportal_bizcloud", "id,number");
        if (dy != null) {
            return dy.getString("number");
        }
        throw new OpenApiException(ApiErrorCode.Data_Invalid, "cannot load data for cloudId:" + cloudId);
    }

    /**
     * Looks up the number of a business app by id, with the same Data_Invalid failure when the
     * record is missing.
     */
    private String getAppCode(String appId){
        DynamicObject dy=BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp", "id,number");
        if (dy != null) {
            return dy.getString("number");
        }
        throw new OpenApiException(ApiErrorCode.Data_Invalid, "cannot load data for appId:" + appId);
    }

    /**
     * Copies the apiId of each returned API in result order; a result with a null API list throws
     * here.
     */
    private List<Long> getIdsFilter(ApiResourceQueryResultDto resourceQueryResultDto){
        List<Long> ids = new ArrayList<>(100);
        resourceQueryResultDto.getApiList().forEach(
            api -> {
                ids.add(api.getApiId());
            }
        );
        return ids;
    }

    /**
     * Rebuilds the entry rows from a cloud page. The rows are cleared first, and a total of 0
     * leaves the grid empty. Otherwise the local modify times of all returned ids are loaded in
     * one query. Each API then adds a row with its cloud fields, both times and a compareTime
     * status. The row count is set to the cloud total so the pager can size itself beyond the rows
     * loaded.
     */
    private void buildEntity(ApiResourceQueryResultDto resourceQueryResultDto) {
        DynamicObjectCollection entryEntities = this.getModel()
            .getDataEntity(true).getDynamicObjectCollection("entryentity");
        entryEntities.clear();
        Integer totalCount = resourceQueryResultDto.getTotalCount().intValue();
        if (totalCount == 0) {
            return;
        }
        //封装本地所有需要刷新的资源id 以便批量查出修改时间
        List<Long> ids=new ArrayList<>();
        resourceQueryResultDto.getApiList().forEach(
            api -> {
                ids.add(api.getApiId());
            }
        );
        Map<Long,Date> longStringMap=queryLocalApiById(ids);
        resourceQueryResultDto.getApiList().forEach(
            api -> {
                DynamicObject dynamicObject = entryEntities.addNew();
                dynamicObject.set("number", api.getNumber());
                // The name uses the entry for the request language, then the default language,
                // then the plain name; it stays "" when the API has no multilingual names.
                String nameML = "";
                if (!CollectionUtil.isEmpty(api.getNameML())) {
                    nameML = StringUtil.isEmpty((String) api.getNameML().get(String.valueOf(RequestContext.get().getLang())))
                        ? (String) api.getNameML().get(String.valueOf(Lang.defaultLang()))
                        : (String) api.getNameML().get(String.valueOf(RequestContext.get().getLang()));
                    nameML = StringUtil.isEmpty(nameML) ? api.getName() : nameML;
                } 
                dynamicObject.set("name",  nameML);
                dynamicObject.set("app", api.getAppName());
                // The HTTP method comes as a numeric string, and parseInt throws on anything else,
                // which aborts the remaining rows.
                dynamicObject.set("httpmethod", HttpMethodEnum.fromValue(Integer.parseInt(api.getHttpmethod())));
                dynamicObject.set("url", api.getUrlformat());
                dynamicObject.set("cosmicver", api.getCosmicver());
                dynamicObject.set("apiservicetype", OperationType.getByCode(api.getApiservicetype()).getName());
                dynamicObject.set("bizobject",api.getObjName());
                dynamicObject.set("isvid", api.getIsvid());
                dynamicObject.set("id", api.getApiId());
                // Only the time fields are guarded; a ParseException is logged, and the row keeps
                // whatever fields were already set.
                try {
                    dynamicObject.set("cloudmodifytime", api.getStdmodifytime());
                    dynamicObject.set("localmodifytime", longStringMap.get(api.getApiId()));
                    dynamicObject.set("type",compareTime(longStringMap.get(api.getApiId()),api.getStdmodifytime()));
                } catch (ParseException e) {
                    log.error(e.getMessage());
                }
            }
        );
        this.getModel().getDataEntity(true).getDataEntityState().setEntryRowCount("entryentity", totalCount);
    }

    /**
     * Returns 2 when both times exist and local is older, 1 when there is no local time, and 3
     * otherwise. A missing time counts as 0. Local 1000 and cloud 2000 give 2; local missing gives
     * 1 even if cloud is also missing; local 3000 and cloud 2000 give 3; local set and cloud
     * missing give 3.
     */
    private int compareTime(Date localTime,Date cloudTime) throws java.text.ParseException {
        long localtime=localTime!=null?localTime.getTime():0;
        long cloudtime=cloudTime!=null?cloudTime.getTime():0;
        int result;
        if (localtime!=0&&cloudtime!=0&&localtime<cloudtime){
            result=2;
        }else{
            if(localtime==0){
                result=1;
            }else{
                result=3;
            }
        }
        return result;
    }

    /**
     * 查询本地指定id集合的最后修改时间
     */
    private Map<Long,Date> queryLocalApiById(List<Long> ids){
        // An empty id list returns null rather than an empty map; otherwise one IN query maps each
        // local id to its modify time, and ids not found locally are absent from the map.
        if(ids.size()==0){
            return null;
        }
        DynamicObjectCollection apis= QueryServiceHelper.query("open_rest_api", "modifytime,id", new QFilter[]{new QFilter("id", "in",ids.toArray())});
        Map<Long,Date> map=new HashMap<>(apis.size());
        for(DynamicObject api:apis){
            map.put(api.getLong("id"), api.getDate("modifytime"));
        }
        return map;
    }

    /**
     * Rebuilds the tree when the cloud F7 changes. A cleared field drops the cached cloud id and
     * builds the tree with null. A chosen cloud clears all nodes, stores its id in the tenant app
     * cache and the page cache, and builds the tree for that cloud. The page cache value is what
     * treeNodeClick later adds to the filter.
     */
    public void afterF7Select(AfterF7SelectEvent arg) {
        TreeView tv1 = (TreeView)this.getView().getControl(TREE_VIEW);
        if (null == this.getModel().getValue(CH_CLOUD)) {
            this.getView().getPageCache().remove(CH_CLOUD);
            TreeBuildUtil.buildTreeByCloud(this.getView(), this.getTreeModel(), null);
        } else {
            DynamicObject cloud = (DynamicObject)this.getModel().getValue(CH_CLOUD);
            tv1.deleteAllNodes();
            this.cacheBuilder(cloud.getString(ID));
            this.getView().getPageCache().put(CH_CLOUD, cloud.getString(ID));
            TreeBuildUtil.buildTreeByCloud(this.getView(), this.getTreeModel(), cloud.getString(ID));
        }

    }

    /**
     * Entry grid that gets its pages from the cloud through the id list cached for the current
     * filter, instead of from local data.
     */
    class MyEntryGridControl extends EntryGrid {
        public MyEntryGridControl() {
        }

        @Override
        protected boolean onFetchPageData(int pageIndex, int pageRows) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            if (getModel().getDataChanged()) {
            }

            DynamicObjectCollection entryEntities = getModel().getEntryEntity(getKey());
            entryEntities.clear();
            // 分页开始索引
            int startRowIndex = (pageIndex - 1) * pageRows;

            String filter= getPageCache().get("filter");
            String idsStr = getPageCache().get(filter);
            List<Long> ids = (List<Long>)JSON.parse(idsStr);
            try {
                // The cloud pages by the grid's own page size.
                ApiResourceQueryResultDto resourceQueryResultDto = queryApiListByPage(ids, pageRows, pageIndex);
                buildEntity(resourceQueryResultDto);

            } catch (Exception e) {
                log.info(e.getMessage(),e);
                getView().showErrorNotification(e.getMessage());
                return false;
            }
            // 通知客户端重新加载表体数据
            dataEntity.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
            dataEntity.getDataEntityState().setEntryPageSize(this.getKey(), pageRows);
            return true;
        }

        /**
         * Fetches the current page with the new row count first, and applies the row count only if
         * the fetch reports success.
         */
        @Override
        public void setPageRows(int rows) {
            AbstractGrid.GridState entryState = this.getEntryState();
            if (this.onFetchPageData(entryState.getCurrentPageIndex(), rows)) {
                super.setPageRows(rows);
            }
        }

    }

    /**
     * Stores the cloud id in an app cache named by tenant code plus this class name, so each
     * tenant keeps its own value.
     */
    private void cacheBuilder(String chCloudId) {
        String tenantCode = RequestContext.get().getTenantCode();
        IAppCache cache = AppCache.get(tenantCode + this.getClass().getName());
        cache.put(OPENAPI_CLOUDID, chCloudId);
    }

    /**
     * An empty or null id list returns a result with total 0 and no cloud call, which buildEntity
     * treats as an empty grid. Otherwise it pages over exactly these ids for version 3, and a null
     * service reply becomes a KDBizException.
     */
    private ApiResourceQueryResultDto queryApiListByPage(List<Long> apiIdList, Integer pageSize, Integer pageNo){
        if (CollectionUtils.isEmpty(apiIdList)) {
            ApiResourceQueryResultDto resultDto = new ApiResourceQueryResultDto();
            resultDto.setTotalCount(0l);
            return resultDto;
        }
        ApiResourceQueryDto apiResourceQueryDto=new ApiResourceQueryDto();
        ApiResourceQueryParamDto paramDto=new ApiResourceQueryParamDto();
        paramDto.setApiIdList(apiIdList);
        paramDto.setVersion("3");
        apiResourceQueryDto.setData(paramDto);
        apiResourceQueryDto.setPageNo(pageNo);
        apiResourceQueryDto.setPageSize(pageSize);
        ApiResourceQueryResultDto resourceQueryResultDto = ApiResourceServiceFactory.getApiResourceClientService().findApiByPage(apiResourceQueryDto);
        if(resourceQueryResultDto==null){
            throw new KDBizException(ResManager.loadKDString("查询云端API数据错误，请联系管理员。", "OpenApiCloudUpdatePlugin_7", "bos-open-formplugin", new Object[0]));
        }
        return resourceQueryResultDto;
    }

    /**
     * Fetches the full version 3 data of the given API ids from the cloud service; the result is
     * returned unchecked and may be null.
     */
    private ApiInfoResultDto queryApi(List<Long> ids) throws Exception{
        ApiInfoDto apiInfoDto=new ApiInfoDto();
        apiInfoDto.setApiIdList(ids);
        apiInfoDto.setVersion("3");
        // 查询云端的API数据，然后进行更新
        ApiInfoResultDto resultDto = ApiResourceServiceFactory.getApiResourceClientService().findApi(apiInfoDto);
        return resultDto;
    }

    /**
     * After the import form closes with TRUE, drops the cached id list for the current filter. It
     * then parses the same filter JSON back into a map and queries again, so the grid shows the
     * ids and modify times as they are now.
     */
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (event.getActionId().equals(IMPORT_API) && null != event.getReturnData() && event.getReturnData().equals(Boolean.TRUE)) {
            String filter=getPageCache().get("filter");
            getPageCache().remove(filter);
            Map<String,Object> dataMap= (Map<String, Object>)JSON.parse(filter);
            queryApiListByQueryCondtion(dataMap);
        }
    }

    /**
     * Loads an iscr_app_apply record with no filter conditions. It requires status "B" and a
     * tenant and account that match the current request, and otherwise throws Data_NotFound with a
     * message to apply for the key. It then returns the field named by key, which should be one of
     * the loaded properties.
     */
    @Deprecated
    public static String getCloudValue(String key) {
        String properties = "number,name,publickey,status,fileserver,"
            + "server_accountid,phone,server_url,tenantid,accountid";

        DynamicObject apply = BusinessDataServiceHelper.loadSingle("iscr_app_apply", properties, new QFilter[] {});
        if (apply == null) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound,
                ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。", "OpenApiCloudUpdatePlugin_4", "bos-open-formplugin", new Object[0]));
        }
        if (!"B".equals(apply.get("status"))) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound,
                ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。", "OpenApiCloudUpdatePlugin_4", "bos-open-formplugin", new Object[0]));
        } else if (!OpenApiCloudUpdateV3Plugin.isMatchEnvironment(apply)) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound,
                ResManager.loadKDString("当前环境的租户ID或账套ID与申请信息不匹配，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。", "OpenApiCloudUpdatePlugin_5", "bos-open-formplugin", new Object[0]));
        }
        log.info(key + "===" + apply.getString(key));
        return apply.getString(key);
    }

    @Deprecated
    public static boolean isMatchEnvironment(DynamicObject apply) {
        String curTenantId = RequestContext.get().getTenantId();
        String curAccountId = RequestContext.get().getAccountId();
        return curTenantId.equals(apply.getString("tenantid")) && curAccountId.equals(apply.getString("accountid"));
    }
}
