/*
 * Lists the APIs published in a resource cloud for the current ISV, filtered by a navigation tree
 * and an optional cloud picker, and lets the user pull selected ones into the local system or diff
 * one against its local copy. A tree click or cloud selection turns the node into a filter map,
 * and queryAllApiInfo resolves it to cloud API ids. findAllIdByCondtion caches those ids in the
 * page cache under the filter's JSON, and the filter itself under "filter". The custom grid and
 * the import close callback both rebuild the rows from those two cache entries. Rows are filled by
 * buildEntity, which also marks each row by comparing cloud and local modification times.
 */
package kd.bos.openapi.form.plugin.cloudUpdate;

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
import kd.bos.open.v3.core.util.DynamicObjectUtil;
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
import kd.bos.openapi.form.util.TreeNodeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpenApiCloudUpdatePlugin extends StandardTreeListPlugin implements TreeNodeClickListener, AfterF7SelectListener {

    private static final Log log = LogFactory.getLog(OpenApiCloudUpdatePlugin.class);

    private static final String KEY_BTN_OK = "btnok";

    private static final String KEY_BTN_CLOSE = "btnclose";

    private static final String KEY_BTN_REFRESH = "btnrefresh";

    /**
     * Key under which the chosen cloud id is kept in the tenant-scoped application cache written
     * by cacheBuilder.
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
     * Used as page size for every cloud page query and grid page, so the whole id list is always
     * fetched as a single page.
     */
    private static final Integer PAGESIZE = Integer.MAX_VALUE;

    private static final String KEY_DIFF_COMP = "diff_comp";

    /**
     * Callback id that ties the over-100-rows confirmation dialog to its handling in
     * confirmCallBack.
     */
    private static final String CALLBACK_CLOUD_UPDATE = "CLOUD_UPDATE";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both button handlers (OK and diff compare) run in beforeClick, while the refresh button
        // is handled in click.
        this.addClickListeners(new String[] { KEY_BTN_OK, KEY_BTN_CLOSE, KEY_BTN_REFRESH, KEY_DIFF_COMP });
        // 注册F7选择事件
        BasedataEdit edit = this.getControl(CH_CLOUD);
        edit.addAfterF7SelectListener(this);

        // 导航树
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);

    }

    @Override
    public void initialize() {
        super.initialize();
        // Declaring the entry grid as a custom control makes the framework ask onGetControl for
        // it, which is where the paging grid is swapped in.
        this.getView().addCustomControls(new String[] { ENTRYENTITY });
    }

    /**
     * Replaces the standard entry grid with MyEntryGridControl, whose page fetches go to the cloud
     * service instead of the local model.
     */
    public void onGetControl(OnGetControlArgs e) {
        if (StringUtils.equals(e.getKey(), ENTRYENTITY)) {
            MyEntryGridControl entryGrid = new MyEntryGridControl();
            entryGrid.setView(this.getView());
            entryGrid.setKey(ENTRYENTITY);
            entryGrid.setEntryKey(ENTRYENTITY);

            // 沿用原表格控件的列配置
            Control oldGrid = e.getControl();
            // The event may arrive without the original control, so the form's control tree is
            // searched by key to recover its column layout.
            if (oldGrid == null) {
                oldGrid = this.findControl(ENTRYENTITY);
            }
            if (oldGrid instanceof EntryGrid) {
                // Without these copied items the replacement grid would have no columns to show.
                entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
            }

            e.setControl(entryGrid);
        }
    }

    // 比较差异
    private void diffCompare(int[] selectRows) {
        // Only the first selected row is compared; beforeClick already limits the caller to
        // exactly one row.
        if (selectRows.length == 0) {
            return;
        }
        long selectId = Long.parseLong(this.getModel().getValue("id", selectRows[0]).toString());
        try {
            ApiInfoResultDto apiInfoResultDto = queryApi(Collections.singletonList(selectId));
            List<String> apiDataList = apiInfoResultDto.getApiDataList();
            if (CollectionUtil.isEmpty(apiDataList)) {
                return;
            }
            // Only the first returned data string is used, holding one record per
            // newline-separated line.
            String dts = apiDataList.get(0);
            String[] readDts = dts.split("\\n");
            // 反序列化
            for (String json : readDts) {
                // Each line is expected as a metadata JSON part and a data JSON part joined by
                // "@ISC@"; only lines whose entityName passes innerGetEntityTitle are compared.
                String[] split = json.split("@ISC@");
                Map<String, Object> content = (Map<String, Object>) Json.toObject(split[0]);
                if (innerGetEntityTitle((String) content.get("entityName"))) {
                    Object jsonData = Json.toObject(split[1]);
                    // 比较和展示
                    Map<String, Object> dataMapCloud = new HashMap<>(50);
                    if (jsonData instanceof Map) {
                        dataMapCloud = (Map<String, Object>) jsonData;
                    } else if (jsonData instanceof List) {
                        // Original对是对象，Modified可能是对象数组
                        dataMapCloud = (Map<String, Object>) ((List<?>) jsonData).get(0);
                    }
                    // Runs once for every matching line, so several lines can open several diff
                    // forms.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectId, "openapi_apilist");
                    Map<String, Object> dataMapLocal = DynamicObjectUtil.object2Map(dynamicObject);
                    String titleLocal = ResManager.loadKDString("本地API", "OpenApiCloudUpdatePlugin_13",
                            "bos-open-formplugin");
                    String titleCloud = ResManager.loadKDString("资源云端API", "OpenApiCloudUpdatePlugin_12",
                            "bos-open-formplugin");
                    String caption = ResManager.loadKDString("差异比较 - OpenAPI", "FormOpener_2", "bos-open-formplugin");
                    FormOpener.showDiffComp(this, "openapi_apilist", dataMapLocal, titleLocal, dataMapCloud, titleCloud,
                            caption);
                }
            }
        } catch (Exception e) {
            //本地不存在的情况，不支持差异比较
            log.error("差异比较异常：", e);
            this.getView().showTipNotification(ResManager.loadKDString("所选API本地不存在，请选择其他数据进行比较。",
                    "OpenApiCloudUpdatePlugin_15", "bos-open-formplugin"));
        }
    }

    /**
     * Returns true when the entity name starts with one of the four API entity prefixes; a null
     * entity throws a NullPointerException, which diffCompare's catch absorbs.
     */
    public boolean innerGetEntityTitle(String entity) {
        if (entity.startsWith("openapi_apilist") || entity.startsWith("openapi_customapi")
                || entity.startsWith("openapi_scriptapi") || entity.startsWith("openapi_customservlet")) {
            return true;
        }
        return false;
    }

    private Control findControl(String key) {
        FormRoot root = this.getView().getRootControl();
        return findControl(key, root.getItems());
    }

    /**
     * Depth-first search: a control's own key is checked before descending into it if it is a
     * container, and the first match wins; returns null when nothing matches.
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化基础数据
        TreeView tv1 = (TreeView) this.getView().getControl(TREE_VIEW);
        // Clearing the stored cloud id makes the new form start on the application tree with no
        // cloud chosen.
        this.getView().getPageCache().remove(CH_CLOUD);
        tv1.deleteAllNodes();
        treeApp();
        // An empty filter map queries every API of the current ISV, so the grid is filled before
        // any tree node is clicked.
        queryApiListByQueryCondtion(new HashMap<>());
    }

    private void treeApp() {
        BillList billList = (BillList) this.getControl(BILL_LIST_STAP);
        TreeNode rootNode = TreeNodeUtil.buildAppTree(this.getView());
        // The current node becomes the root, so refreshList reads a valid node id even before any
        // click.
        this.getTreeModel().setRoot(rootNode);
        this.getTreeModel().setCurrentNodeId(rootNode.getId());
        this.getView().updateView(TREE_VIEW);

        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        final Control control = (Control) evt.getSource();
        if (control.getKey().equals(KEY_BTN_OK)) {
            final EntryGrid entry = (EntryGrid) this.getControl(ENTRYENTITY);
            final int[] selectRows = entry.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择API。", "OpenApiCloudUpdatePlugin_0", "bos-open-formplugin"));
                return;
            }
            // Above 100 rows the sync waits for the user's answer in confirmCallBack, which sends
            // only the first 100 rows.
            if (selectRows.length > 100) {
                ConfirmCallBackListener callbackid = new ConfirmCallBackListener(CALLBACK_CLOUD_UPDATE, this);

                this.getView().showConfirm(ResManager.loadKDString("云更新单次同步限制100条，您的勾选已超量，将先同步前100条数据，是否确定？",
                        "OpenApiCloudUpdatePlugin_11", "bos-open-formplugin"), MessageBoxOptions.YesNo,
                        ConfirmTypes.Default, callbackid);

            } else {
                cloudUpdateData(selectRows);
            }

        } else if (control.getKey().equals(KEY_DIFF_COMP)) {
            final EntryGrid entry = (EntryGrid) this.getControl(ENTRYENTITY);
            final int[] selectRows = entry.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择API。", "OpenApiCloudUpdatePlugin_0", "bos-open-formplugin"));
                return;
            }
            if (selectRows.length > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一条API。", "OpenApiCloudUpdatePlugin_14", "bos-open-formplugin"));
                return;
            }
            diffCompare(selectRows);
        }
    }

    /**
     * Collects the cloud API ids from the selected rows, fetches their full definitions and opens
     * the import form modally with the data. The IMPORT_API close callback lets closedCallBack
     * reload the list after a successful import.
     */
    private void cloudUpdateData(int[] selectRows) {
        List<Long> ids = new ArrayList<>(selectRows.length);
        for (int i = 0; i < selectRows.length; i++) {
            // The grid's "id" column holds the cloud API id written by buildEntity.
            ids.add(Long.parseLong(this.getModel().getValue("id", selectRows[i]).toString()));
        }
        try {
            ApiInfoResultDto data = queryApi(ids);
            if (data == null || data.getApiDataList() == null || data.getApiDataList().size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("云端没有找到API信息。",
                        "OpenApiCloudUpdatePlugin_2", "bos-open-formplugin"));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("openapi_importing");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Only the first data string is passed on, which is expected to cover all requested
            // ids.
            showParameter.setCustomParam("jsonFromResourceCloud", data.getApiDataList().get(0));
            showParameter.setCustomParam("isFromResourceCloud", true);
            showParameter.setCloseCallBack(new CloseCallBack(this, IMPORT_API));
            showParameter.setCaption(ResManager.loadKDString("更新API", "OpenApiCloudUpdatePlugin_3", "bos-open-formplugin"));
            this.getView().showForm(showParameter);
        } catch (IOException e) {
            // IOExceptions are logged and shown as an error notification, as is any other
            // exception.
            log.error(e.getMessage());
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Other confirmation callbacks are left to the superclass.
        if (callBackId.equals(CALLBACK_CLOUD_UPDATE)) {
            if (result.equals(MessageBoxResult.Yes)) {
                // 获取所有选中行
                final EntryGrid entry = (EntryGrid) this.getControl(ENTRYENTITY);
                int[] selectRows = entry.getSelectRows();
                if (selectRows.length > 100) {
                    // Keeps the first 100 entries in the order the grid returned them; for example
                    // 150 selected rows become the first 100 row indexes.
                    selectRows = Arrays.stream(selectRows).limit(100).toArray();
                }
                cloudUpdateData(selectRows);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control control = (Control) evt.getSource();
        if (control.getKey().equals(KEY_BTN_REFRESH)) {
            refreshList();
        }
    }

    /**
     * Rebuilds the cloud tree and replays the last node click so the grid reloads. Does nothing
     * unless a cloud is picked and a current node id exists, except for the allApp branch below.
     */
    private void refreshList() {
        TreeView tv1 = (TreeView) this.getView().getControl(TREE_VIEW);
        // 1、获取导航树当前结点Id
        String treeNodeId = this.getTreeModel().getCurrentNodeId().toString();
        if (null != this.getModel().getValue(CH_CLOUD) && StringUtils.isNotEmpty(treeNodeId)) {
            DynamicObject chcloud = (DynamicObject) this.getModel().getValue(CH_CLOUD);
            tv1.deleteAllNodes();
            buildTreeByCloud(tv1, chcloud.getString(ID));
            // treeNodeClick stored each clicked node's parent id under the node id. When an entry
            // exists, that parent is focused and clicked instead of the node itself.
            if (StringUtils.isNotEmpty(this.getView().getPageCache().get(treeNodeId))) {
                tv1.focusNode(new TreeNode(null, this.getView().getPageCache().get(treeNodeId), null));
                tv1.treeNodeClick("", this.getView().getPageCache().get(treeNodeId));
            } else {
                tv1.treeNodeClick("", treeNodeId);
                tv1.focusNode(new TreeNode(null, treeNodeId, null));
            }
            // Stored after the rebuild because the clicks above run treeNodeClick, which removes
            // this entry.
            this.getView().getPageCache().put(CH_CLOUD, chcloud.getString(ID));
        } else if (null == this.getModel().getValue(CH_CLOUD) && StringUtils.isNotEmpty(treeNodeId)
                && treeNodeId.equals("allApp")) {
            TreeNode root = TreeNodeUtil.buildAppTree(this.getView());
            this.getTreeModel().setRoot(root);
            this.getTreeModel().setCurrentNodeId(root.getId());
            this.getView().updateView(TREE_VIEW);
        }

    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Clears the cloud id in the page cache on every click. refreshList and afterF7Select put
        // it back after their own clicks.
        this.getView().getPageCache().remove(CH_CLOUD);
        // Events without a parent node id are ignored, so no query runs for them.
        if (null != e.getNodeId() && null != e.getParentNodeId()) {
            // The node-to-parent mapping is what refreshList later uses to choose which node to
            // re-click.
            this.getView().getPageCache().put(e.getNodeId().toString(), e.getParentNodeId().toString());
            String nodeId = e.getNodeId().toString();
            Map<String, Object> dataMap = new HashMap<>();
            // An empty node id stands for the cloud root and filters by the picked cloud. Without
            // a picked cloud the click is rejected with a "tree still loading" tip.
            if ("".equalsIgnoreCase(nodeId)) {
                if (this.getModel().getValue(CH_CLOUD) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("应用树正在加载，请稍后再试。",
                            "OpenApiCloudUpdatePlugin_10", "bos-open-formplugin"));
                    return;
                }
                dataMap.put("appid_bizcloud_id", ((DynamicObject) this.getModel().getValue(CH_CLOUD)).getString(ID));
            } else if (!nodeId.equalsIgnoreCase("allApp") && nodeId.contains("app_")) {
                if (nodeId.contains("biz_")) {
                    dataMap.put("appid_id", StringUtils.substringBetween(nodeId, "app_", "_biz"));
                    dataMap.put("bizobject_number", StringUtils.substringAfter(nodeId, "biz_"));
                } else if (nodeId.contains("cus_")) {
                    dataMap.put("appid_id", StringUtils.substringBetween(nodeId, "app_", "_cus"));
                    dataMap.put("customsort_id", StringUtils.substringAfter(nodeId, "cus_"));
                } else {
                    dataMap.put("appid_id", StringUtils.substringAfter(nodeId, "app_"));
                }
            }
            queryApiListByQueryCondtion(dataMap);
        }
    }

    /**
     * Records the filter as JSON under "filter" for paging and reloads, resolves it to ids,
     * fetches all matching APIs in one page and rebuilds the rows. Any failure, such as a lookup
     * with no record, is shown as an error notification.
     */
    private void queryApiListByQueryCondtion(Map<String, Object> dataMap) {
        String filter = JsonUtil.toJsonString(dataMap);
        this.getPageCache().put("filter", filter);
        try {
            List<Long> ids = findAllIdByCondtion(dataMap);
            EntryGrid entry = (EntryGrid) getControl(ENTRYENTITY);
            ApiResourceQueryResultDto resourceQueryResultDto = queryApiListByPage(ids, PAGESIZE, 1);
            buildEntity(resourceQueryResultDto);
            // The grid is reset to page 1 because the rows were just rebuilt from the first page.
            entry.setPageIndex(1);
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * Uses the page cache as a memo keyed by the filter's JSON string. An empty id list is never
     * cached and a cached "[]" is treated as a miss, so empty results are always fetched again
     * from the cloud.
     */
    private List<Long> findAllIdByCondtion(Map<String, Object> dataMap) {
        String filter = JsonUtil.toJsonString(dataMap);
        String idsStr = this.getPageCache().get(filter);
        if (!StringUtil.isNotEmpty(idsStr) || idsStr.equals("[]")) {
            List<Long> ids = queryAllApiInfo(dataMap);
            if (!CollectionUtils.isEmpty(ids)) {
                this.getPageCache().put(filter, JsonUtil.toJsonString(ids));
            }
            return ids;
        }
        return (List<Long>) JSON.parse(idsStr);
    }

    /**
     * Turns the local ids in the filter map into the codes the cloud query expects. Each present
     * key is resolved through its own lookup, which throws when the record is missing. Keys that
     * are absent or empty add no condition, so an empty map queries every API of the current ISV.
     */
    private List<Long> queryAllApiInfo(Map<String, Object> dataMap) {
        List<Long> ids = new ArrayList<>();
        String isvId = ISVServiceHelper.getISVInfo().getId();
        ApiResourceQueryDto apiResourceQueryDto = new ApiResourceQueryDto();
        ApiResourceQueryParamDto paramDto = new ApiResourceQueryParamDto();
        paramDto.setIsvid(isvId);

        if (StringUtil.isNotEmpty(D.s(dataMap.get("appid_bizcloud_id")))) {
            String cloudCode = getCloudCode(D.s(dataMap.get("appid_bizcloud_id")));
            paramDto.setCloudCode(cloudCode);
        }
        if (StringUtil.isNotEmpty(D.s(dataMap.get("bizobject_number")))) {
            paramDto.setObjCode((String) dataMap.get("bizobject_number"));
        }
        if (StringUtil.isNotEmpty(D.s(dataMap.get("customsort_id")))) {
            String customCode = getCustomCode(D.s(dataMap.get("customsort_id")));
            paramDto.setCustomsortCode(customCode);
        }
        if (StringUtil.isNotEmpty(D.s(dataMap.get("appid_id")))) {
            String appCode = getAppCode(D.s(dataMap.get("appid_id")));
            paramDto.setAppCode(appCode);
        }
        apiResourceQueryDto.setData(paramDto);
        apiResourceQueryDto.setPageNo(1);
        // Ids come from a single page of at most 10000 results, so ids past that page are never
        // returned.
        apiResourceQueryDto.setPageSize(10000);
        ApiResourceQueryResultDto resourceQueryResultDto =
                ApiResourceServiceFactory.getApiResourceClientService().findApiByPage(apiResourceQueryDto);
        ids = this.getIdsFilter(resourceQueryResultDto);
        return ids;
    }

    /**
     * getCloudCode, getAppCode and getCustomCode follow the same pattern: load the record by id
     * with only id and number, return its number, and throw OpenApiException with Data_Invalid
     * when no record exists.
     */
    private String getCloudCode(String cloudId) {
        String select = "id,number";
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(cloudId, "bos_devportal_bizcloud", select);
        if (dy != null) {
            return dy.getString("number");
        }
        throw new OpenApiException(ApiErrorCode.Data_Invalid, "cannot load data for cloudId:" + cloudId);
    }

    private String getAppCode(String appId) {
        String select = "id,number";
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp", select);
        if (dy != null) {
            return dy.getString("number");
        }
        throw new OpenApiException(ApiErrorCode.Data_Invalid, "cannot load data for appId:" + appId);
    }

    private String getCustomCode(String customsortId) {
        String select = "id,number";
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(customsortId, "openapi_custom_sort", select);
        if (dy != null) {
            return dy.getString("number");
        }
        throw new OpenApiException(ApiErrorCode.Data_Invalid, "cannot load data for customsortId:" + customsortId);
    }

    /**
     * Keeps the API ids in the order the service listed them; a null API list would throw here.
     */
    private List<Long> getIdsFilter(ApiResourceQueryResultDto resourceQueryResultDto) {
        List<Long> ids = new ArrayList<>();
        resourceQueryResultDto.getApiList().forEach(api -> {
            ids.add(api.getApiId());
        });
        return ids;
    }

    /**
     * Clears and refills the grid's entry rows from a cloud query result. Each row carries display
     * fields, the cloud id, both modification times and a type code from compareTime. The total
     * count is written to the entry state so the pager knows how many rows exist.
     */
    private void buildEntity(ApiResourceQueryResultDto resourceQueryResultDto) {
        DynamicObjectCollection entryEntities =
                this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        entryEntities.clear();

        Integer totalCount = resourceQueryResultDto.getTotalCount().intValue();
        // A zero total leaves the grid empty; queryApiListByPage returns such a result for an
        // empty id list.
        if (totalCount == 0) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        resourceQueryResultDto.getApiList().forEach(api -> {
            ids.add(api.getApiId());
        });
        // APIs that do not exist locally have no entry here, so their local time is null.
        Map<Long, Date> longStringMap = queryLocalApiById(ids);
        (resourceQueryResultDto.getApiList()).forEach(api -> {
            DynamicObject dynamicObject = entryEntities.addNew();
            dynamicObject.set("number", api.getNumber());
            String nameML = "";
            // The name falls back from the user's language to the default language and then to the
            // plain name. If there is no multilingual map at all, the name stays empty.
            if (!CollectionUtil.isEmpty(api.getNameML())) {
                nameML = StringUtil.isEmpty((String) api.getNameML().get(String.valueOf(RequestContext.get().getLang())))
                        ? ((String) api.getNameML().get(String.valueOf(Lang.defaultLang())))
                        : ((String) api.getNameML().get(String.valueOf(RequestContext.get().getLang())));
                nameML = StringUtil.isEmpty(nameML) ? api.getName() : nameML;
            }
            dynamicObject.set("name", nameML);
            dynamicObject.set("app", api.getAppName());
            // An http method of "0" is shown as GET; every other value, null included, is shown as
            // POST.
            dynamicObject.set("httpmethod", "0".equals(api.getHttpmethod()) ? "GET" : "POST");
            dynamicObject.set("url", api.getUrlformat());
            dynamicObject.set("cosmicver", api.getCosmicver());
            dynamicObject.set("apiservicetype", api.getApiservicetype());
            // 实体标识
            dynamicObject.set("bizobject", api.getObjName());
            dynamicObject.set("isvid", api.getIsvid());
            dynamicObject.set("id", api.getApiId());
            try {
                dynamicObject.set("cloudmodifytime", api.getStdmodifytime());
                dynamicObject.set("localmodifytime", longStringMap.get(api.getApiId()));
                dynamicObject.set("type", compareTime(longStringMap.get(api.getApiId()), api.getStdmodifytime()));
            } catch (ParseException e) {
                log.error(e.getMessage());
            }
        });
        // Uses the cloud's total count, not the number of rows added, as the row count.
        this.getModel().getDataEntity(true).getDataEntityState().setEntryRowCount(ENTRYENTITY, totalCount);
    }

    // 比较时间
    private int compareTime(Date localTime, Date cloudTime) throws ParseException {
        long localtime = localTime != null ? localTime.getTime() : 0L;
        long cloudtime = cloudTime != null ? cloudTime.getTime() : 0L;
        int result;
        if (localtime != 0 && cloudtime != 0 && localtime < cloudtime) {
            result = 2;
        } else if (localtime == 0) {
            result = 1;
        } else {
            result = 3;
        }
        return result;
    }

    /**
     * Looks up local modification times for the given ids from openapi_apilist in one query, keyed
     * by id. An empty id list returns null instead of an empty map.
     */
    private Map<Long, Date> queryLocalApiById(List<Long> ids) {
        if (ids.size() == 0) {
            return null;
        }
        DynamicObjectCollection apis = QueryServiceHelper.query("openapi_apilist", "stdmodifytime,id",
                new QFilter[] { new QFilter("id", "in", ids.toArray()) });
        Map<Long, Date> map = new HashMap<>(apis.size());
        for (DynamicObject api : apis) {
            map.put(api.getLong("id"), api.getDate("stdmodifytime"));
        }
        return map;
    }

    /**
     * Runs after the cloud picker changes. With no cloud, the application tree is rebuilt and its
     * first clickable node is clicked. With a cloud, the cloud id is recorded in the tenant app
     * cache and the page cache, and the tree is rebuilt for that cloud.
     */
    public void afterF7Select(AfterF7SelectEvent arg) {
        TreeView tv1 = (TreeView) this.getView().getControl(TREE_VIEW);
        // 选择的云为空时，重建应用导航树
        if (null == this.getModel().getValue(CH_CLOUD)) {
            TreeNode root = TreeNodeUtil.buildAppTree(this.getView());
            this.getTreeModel().setRoot(root);
            this.getTreeModel().setCurrentNodeId(root.getId());
            this.getView().updateView(TREE_VIEW);
            defaultClickFirstNode(root.getChildren());
        } else {
            DynamicObject cloud = (DynamicObject) this.getModel().getValue(CH_CLOUD);
            tv1.deleteAllNodes();
            cacheBuilder(cloud.getString(ID));
            buildTreeByCloud(tv1, cloud.getString(ID));
            // Written after buildTreeByCloud because its default node click runs treeNodeClick,
            // which removes this entry.
            this.getView().getPageCache().put(CH_CLOUD, cloud.getString(ID));
        }
    }

    private void cacheBuilder(String chCloudId) {
        String tenantCode = RequestContext.get().getTenantCode();
        // The cache region name joins the tenant code with the class name, so each tenant keeps
        // its own stored cloud id; getCacheCloud reads the same region.
        IAppCache cache = AppCache.get(tenantCode + getClass().getName());
        cache.put(OPENAPI_CLOUDID, chCloudId);
    }

    private String getCacheCloud() {
        String tenantCode = RequestContext.get().getTenantCode();
        IAppCache cache = AppCache.get(tenantCode + getClass().getName());
        return (String) cache.get(OPENAPI_CLOUDID, String.class);
    }

    // 建立导航树
    private void buildTreeByCloud(TreeView tv1, String cloudID) {
        TreeNode root = TreeNodeUtil.buildTreeByCloud(tv1, cloudID);
        this.getTreeModel().setRoot(root);
        this.getView().updateView(TREE_VIEW);
        defaultClickFirstNode(root.getChildren());
    }

    /**
     * 默认查询并定位到第一个可点击的节点
     */
    private void defaultClickFirstNode(List<TreeNode> nodes) {
        // Looks for the first node that has children and clicks that node's first child, expanding
        // the parent first. If no node has children, the first node itself is clicked; an empty or
        // null list does nothing.
        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }

        TreeView treeView = (TreeView) getView().getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
        for (TreeNode node : nodes) {
            List<TreeNode> childNodes = node.getChildren();
            if (CollectionUtils.isEmpty(childNodes)) {
                continue;
            }

            TreeNode showApiInfoNode = childNodes.get(0);
            treeView.showNode(showApiInfoNode.getParentid());
            treeView.focusNode(showApiInfoNode);
            treeView.treeNodeClick(showApiInfoNode.getParentid(), showApiInfoNode.getId());
            return;
        }

        treeView.focusNode(nodes.get(0));
        treeView.treeNodeClick(nodes.get(0).getParentid(), nodes.get(0).getId());
    }

    private ApiResourceQueryResultDto queryApiListByPage(List<Long> apiIdList, Integer pageSize, Integer pageNo) {
        // An empty id list never reaches the service; it yields a result with total 0, which
        // buildEntity turns into an empty grid.
        if (CollectionUtils.isEmpty(apiIdList)) {
            ApiResourceQueryResultDto resultDto = new ApiResourceQueryResultDto();
            resultDto.setTotalCount(0L);
            return resultDto;
        }

        // API资源查询条件
        ApiResourceQueryDto apiResourceQueryDto = new ApiResourceQueryDto();
        ApiResourceQueryParamDto paramDto = new ApiResourceQueryParamDto();
        paramDto.setApiIdList(apiIdList);
        apiResourceQueryDto.setData(paramDto);
        apiResourceQueryDto.setPageNo(pageNo);
        apiResourceQueryDto.setPageSize(pageSize);

        ApiResourceQueryResultDto resourceQueryResultDto =
                ApiResourceServiceFactory.getApiResourceClientService().findApiByPage(apiResourceQueryDto);
        // A null service response is turned into a business exception, which the callers report or
        // log.
        if (resourceQueryResultDto == null) {
            throw new KDBizException(ResManager.loadKDString("查询云端API数据错误，请联系管理员。", "OpenApiCloudUpdatePlugin_7",
                    "bos-open-formplugin"));
        }

        return resourceQueryResultDto;
    }

    /**
     * Asks the cloud service for full API definitions by id. Exceptions pass to the caller, and
     * the result may be null, which cloudUpdateData checks.
     */
    private ApiInfoResultDto queryApi(List<Long> ids) throws Exception {
        ApiInfoDto apiInfoDto = new ApiInfoDto();
        // 设置需要导入的API ID列表
        apiInfoDto.setApiIdList(ids);
        ApiInfoResultDto resultDto = ApiResourceServiceFactory.getApiResourceClientService().findApi(apiInfoDto);
        return resultDto;
    }

    // 更新API列表
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Reloads only when the import form returned true. The cached ids for the current filter
        // are dropped first, so the list is fetched again from the cloud instead of the page
        // cache.
        if (event.getActionId().equals(IMPORT_API)) {
            // 导入API刷新
            if (null != event.getReturnData() && event.getReturnData().equals(true)) {
                String filter = this.getPageCache().get("filter");
                this.getPageCache().remove(filter);
                Map<String, Object> dataMap = (Map<String, Object>) JSON.parse(filter);
                queryApiListByQueryCondtion(dataMap);
            }
        }
    }

    /**
     * 获取指定云的指定属性值
     */
    @Deprecated
    public static String getCloudValue(String key) {
        String properties =
                "number,name,publickey,status,fileserver,server_accountid,phone,server_url,tenantid,accountid";
        // Loads an iscr_app_apply record with no filter conditions, so no particular record is
        // chosen when several exist.
        DynamicObject apply = BusinessDataServiceHelper.loadSingle("iscr_app_apply", properties, new QFilter[0]);
        if (apply == null) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound,
                    ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。",
                            "OpenApiCloudUpdatePlugin_4", "bos-open-formplugin"));
        }

        // Any status other than "B" is rejected with the same message as a missing record.
        if (!"B".equals(apply.get("status"))) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound,
                    ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。",
                            "OpenApiCloudUpdatePlugin_4", "bos-open-formplugin"));
        }

        if (!isMatchEnvironment(apply)) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound,
                    ResManager.loadKDString("当前环境的租户ID或账套ID与申请信息不匹配，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。",
                            "OpenApiCloudUpdatePlugin_5", "bos-open-formplugin"));
        }
        // Returns the requested property only after the record exists, has status "B" and matches
        // the current environment.
        log.info("load cloud value: " + key);
        return apply.getString(key);
    }

    /**
     * 保存的环境信息和当前环境匹配
     */
    @Deprecated
    public static boolean isMatchEnvironment(DynamicObject apply) {
        String curTenantId = RequestContext.get().getTenantId();
        String curAccountId = RequestContext.get().getAccountId();
        // Compares the current context's tenant and account ids with those saved on the record;
        // both must be equal. A null saved value compares as not equal.
        return curTenantId.equals(apply.getString("tenantid")) && curAccountId.equals(apply.getString("accountid"));
    }

    /**
     * Entry grid whose page fetches rebuild the rows from the cloud, using the filter and id list
     * that queryApiListByQueryCondtion left in the page cache.
     */
    class MyEntryGridControl extends EntryGrid {

        protected boolean onFetchPageData(int pageIndex, int pageRows) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            if (getModel().getDataChanged()) {

            }
            DynamicObjectCollection entryEntities = getModel().getEntryEntity(getKey());
            entryEntities.clear();
            // Start row of the requested page, for example page 3 with 20 rows per page gives (3 -
            // 1) * 20 = 40.
            int startRowIndex = (pageIndex - 1) * pageRows;
            String filter = OpenApiCloudUpdatePlugin.this.getPageCache().get("filter");
            String idsStr = OpenApiCloudUpdatePlugin.this.getPageCache().get(filter);
            // If no ids are cached for the filter, the list is null and queryApiListByPage returns
            // an empty result.
            List<Long> ids = (List<Long>) JSON.parse(idsStr);
            try {
                // The fetch always uses PAGESIZE rather than pageRows, and errors are only logged,
                // leaving the grid cleared.
                ApiResourceQueryResultDto resourceQueryResultDto = queryApiListByPage(ids, PAGESIZE, pageIndex);
                buildEntity(resourceQueryResultDto);
            } catch (Exception e) {
                log.info(e.getMessage(), e);
            }
            dataEntity.getDataEntityState().setEntryStartRowIndex(getKey(), startRowIndex);
            // The page size is forced to PAGESIZE so the grid state matches the single-page fetch
            // above.
            dataEntity.getDataEntityState().setEntryPageSize(getKey(), PAGESIZE);
            return true;
        }

        @Override
        public void setPageRows(int rows) {
            AbstractGrid.GridState entryState = getEntryState();
            // Refetches the current page before the new row count takes effect. onFetchPageData
            // always returns true, so super.setPageRows always runs.
            boolean old = onFetchPageData(entryState.getCurrentPageIndex(), rows);
            if (old) {
                super.setPageRows(rows);
            }
        }
    }
}
