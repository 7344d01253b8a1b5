/*
 * Exports the SQL of selected API list rows as one zip download. Pressing the exportsql operation
 * checks that no more than 100 rows are selected, then opens the open_export_sql_cfg dialog
 * modally. When that dialog closes, closedCallBack reads the list selection again and calls
 * exportSql with a flag chosen from the dialog's return value. exportSql loads the selected
 * openapi_apilist records and groups their ids by apiservicetype. It asks ApiDataSetOperater for
 * the SQL of each group, saves each script as a temporary file, and compresses them all into one
 * zip that is opened through a one-time URL.
 */
package kd.bos.openapi.form.plugin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.form.util.ApiDataSetOperater;
import kd.bos.openapi.form.util.ExportUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OpenApiExportSqlListPlugin extends AbstractFormPlugin implements ItemClickListener {


    /**
     * Operation key that beforeDoOperation intercepts to start the export flow.
     */
    private static final String EXPORT_SQL = "exportsql";
    private static final Log log = LogFactory.getLog(OpenApiExportSqlListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // 添加控件的按钮监听
        addItemClickListeners("toolbarap");

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Only the exportsql operation is intercepted; other operations pass through untouched.
        if (EXPORT_SQL.equals(operate.getOperateKey())) {
            ListSelectedRowCollection selectedRows = args.getListSelectedData();
            // The cap is a strict greater-than, so exactly 100 rows is allowed and 101 cancels the
            // operation with a tip.
            if (selectedRows.size() > 100) {
                getView().showTipNotification(ResManager.loadKDString("导出数量不能超过100条，请重新选择。", "OpenApiExportSqlListPlugin_2", "bos-open-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                // The dialog only collects the user's choice; the export itself runs later in
                // closedCallBack, which matches on the same callback id used here.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("open_export_sql_cfg");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this, "open_export_sql_cfg"));
                getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Matches the callback id given to CloseCallBack in beforeDoOperation.
        if ("open_export_sql_cfg".equals(actionId)) {
            Object returnData = event.getReturnData();
            BillList billList = this.getControl("billlistap");
            // The selection is read from billlistap at close time rather than carried over, so it
            // reflects the rows selected when the dialog returns.
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // "ok" passes true as isExportOnlyZhCnMul and "full_export" passes false; any other
            // return value, such as simply closing the dialog, exports nothing.
            if ("ok".equals(returnData)) {
                exportSql(selectedRows, true);
            } else if ("full_export".equals(returnData)) {
                exportSql(selectedRows, false);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

    }

    private void exportSql(ListSelectedRowCollection selectedRows, boolean isExportOnlyZhCnMul) {
        try {
            // Loads only the fields needed for grouping and file naming, filtered to the selected
            // primary keys.
            DynamicObject[] apiObjects = BusinessDataServiceHelper.load("openapi_apilist",
                    "id, number, name, apiservicetype",
                    QFilterUtil.builder().put("id", "in", selectedRows.getPrimaryKeyValues()).build());
            // An empty result is turned into an exception so that the shared catch below reports
            // it to the user.
            if (CollectionUtil.isEmpty(apiObjects)) {
                throw new OpenApiException(ApiErrorCode.Data_NotFound,
                        ResManager.loadKDString("未找到要导出的数据。", "OpenApiExportSqlListPlugin_0",
                                ResSystemType.FORM_PLUGIN.getType()), new Object[0]);
            }
            // Maps each record's (id, number) pair to a readable base file name, e.g. display name
            // API, id 42, name Save and number S01 give API_42_Save(S01).
            Map<Pair<String, String>, String> stringMap =
                    Arrays.stream(apiObjects).collect(Collectors.toMap(
                            it -> new Pair<>(it.getString("id"), it.getString("number")),
                            it -> it.getDataEntityType().getDisplayName().getLocaleValue()
                                    + "_" + it.getString("id") + "_"
                                    + it.getString("name") + "(" + it.getString("number") + ")"));
            // Groups record ids by apiservicetype so that one ApiDataSetOperater per service type
            // handles all of its ids in a single call.
            Map<Integer, Set<Object>> apiMap =
                    Arrays.stream(apiObjects).collect(Collectors.groupingBy(it -> it.getInt("apiservicetype"),
                            Collectors.mapping(it -> it.get("id"), Collectors.toSet())));
            List<String> urls = new ArrayList<>(selectedRows.size());
            for (Map.Entry<Integer, Set<Object>> entry : apiMap.entrySet()) {
                // The entity name comes from the ApiServiceType that matches the group's integer
                // code.
                ApiDataSetOperater operater =
                        new ApiDataSetOperater(ApiServiceType.get(entry.getKey()).getEntityName(), isExportOnlyZhCnMul);
                List<Map<String, Object>> sqlList =
                        operater.getExpDataSetSqlWithIds(entry.getValue().stream().map(Object::toString).collect(Collectors.toList()));
                for (Map<String, Object> map : sqlList) {
                    String sql = (String) map.get("sql");
                    String number = (String) map.get("number");
                    // Fallback name, used when no loaded record matches this script.
                    String fileName = System.currentTimeMillis() + ".sql";
                    // A script is attributed to a record when the record's number equals the
                    // script's number and the SQL text contains the record's id; the first match
                    // wins.
                    for (Map.Entry<Pair<String, String>, String> stringEntry : stringMap.entrySet()) {
                        if (stringEntry.getKey().getValue().equals(number) &&
                                sql.contains(stringEntry.getKey().getKey())) {
                            fileName = ExportUtil.removeIllegalChar(stringEntry.getValue()) + ".sql";
                            break;
                        }
                    }
                    // Each script is stored as a UTF-8 temporary file, and its URL is kept so that
                    // all scripts can be zipped together afterwards.
                    String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                            sql.getBytes(StandardCharsets.UTF_8), 300);
                    urls.add(url);
                }
            }
            // The zip is named by ExportUtil from all loaded records, not only from those that
            // matched a script.
            String zipName = ExportUtil.generateFileName(Arrays.stream(apiObjects).
                    collect(Collectors.toList())) + ".zip";
            String zipUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().compress(zipName, urls.toArray(new String[0]), 300);
            // The zip URL is passed through genCustomAttachUrl with true before it is opened in
            // the browser.
            String oneTimeUrl = ExportUtil.genCustomAttachUrl(zipUrl, true);
            getView().openUrl(oneTimeUrl);
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), ResManager
                    .loadKDString("导出SQL失败。", "OpenApiExportSqlListPlugin_1",
                            ResSystemType.FORM_PLUGIN.getType()), e);
        }
    }
}
