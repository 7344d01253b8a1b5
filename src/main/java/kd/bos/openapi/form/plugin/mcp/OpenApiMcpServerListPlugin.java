/*
 * Backs the list view of MCP service records: it hides or blocks development-only operations
 * outside MCP development mode, checks deletes, exports records as SQL scripts, resets or
 * unshelves registration status, and opens a modal YAML import form. Export starts in
 * afterDoOperation, which exports one selected row directly or asks a yes/no question whose answer
 * comes back through confirmCallBack. Both export paths first run convertOldYamlToJson, which
 * rewrites the four tag columns and their main columns in t_openapi_mcp_server in place, and only
 * then ask ApiDataSetOperater for the SQL. The status actions move SUCCESS to UNSHELVES and FAILED
 * or UNSHELVESED to UNPUBLISH, and they only ever change rows whose current status allows the
 * move.
 */
package kd.bos.openapi.form.plugin.mcp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.form.util.ApiDataSetOperater;
import kd.bos.openapi.form.util.ExportUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * MCP服务列表插件
 */
public class OpenApiMcpServerListPlugin extends AbstractListPlugin {

    /**
     * Shared logger for export and conversion failures, which are logged and then shown to the
     * user instead of being thrown.
     */
    private static final Log log = LogFactory.getLog(OpenApiMcpServerListPlugin.class);

    /**
     * Entity number used by every load, by the import form parameter and by ApiDataSetOperater;
     * its records live in table t_openapi_mcp_server, which the raw SQL below addresses directly.
     */
    private static final String ENTITY_NAME = "open_mcp_ext";
    private static final String IMPORT_YAML = "import_yaml";
    private static final String EXPORT_SQL = "export_sql";
    private static final String CALLBACK_IMPORT_YAML = "callback_import_yaml";
    private static final String RESET_STATUS = "reset_status";
    private static final String UNSHELVES = "unshelves";

    /** 标签文本字段及对应的主字段，用于将YAML格式的配置转换为JSON格式 */
    private static final String[] TAG_FIELDS = {"fsource_yaml_tag", "fbefore_condition_tag", "fafter_condition_tag", "ferr_recovery_tag"};
    /**
     * Index-aligned with TAG_FIELDS: the text in TAG_FIELDS[i] is converted and also written,
     * possibly truncated, to MAIN_COLS[i], so both arrays must keep the same length and order.
     */
    private static final String[] MAIN_COLS = {"fsource_yaml", "fbefore_condition", "fafter_condition", "ferr_recovery"};

    /** 已下架状态 */
    private static final String UNSHELVESED = "UNSHELVESED";

    /** 注册状态常量 */
    private static final String STATUS_FAILED = "FAILED";
    /**
     * Target status written by resetRegisterStatus.
     */
    private static final String STATUS_UNPUBLISH = "UNPUBLISH";
    /**
     * Intermediate status set by unshelvesApi; rows in this state, like SUCCESS rows, cannot be
     * deleted.
     */
    private static final String STATUS_UNSHELVES = "UNSHELVES";
    private static final String STATUS_UNSHELVESED = "UNSHELVESED";
    /**
     * Only rows in this status can be unshelved, and such rows cannot be deleted.
     */
    private static final String STATUS_SUCCESS = "SUCCESS";

    /**
     * Runs after every data bind, so the toolbar items are hidden again whenever the list reloads.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 不允许MCP开发时隐藏相关按钮
        if (!McpDevUtil.isMcpDevAllowed()) {
            // Hiding is cosmetic only; beforeDoOperation still cancels the same operations in case
            // they are triggered another way.
            getView().setVisible(false, IMPORT_YAML, EXPORT_SQL, UNSHELVES, "tblnew", "tbldel", "baritemap");
        }
    }

    /**
     * Validates operations before they run; cancelling here also stops afterDoOperation, so export
     * and delete never start on invalid input.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The event source is cast to FormOperate to read its operation key.
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();
        // The guard covers new, delete and copy as well as the plugin's own operations, and it
        // returns at once so no later check runs.
        if (!McpDevUtil.isMcpDevAllowed()
                && (IMPORT_YAML.equals(opKey)
                || EXPORT_SQL.equals(opKey)
                || UNSHELVES.equals(opKey)
                || "new".equals(opKey)
                || "delete".equals(opKey)
                || "copy".equals(opKey))) {
            getView().showTipNotification(ResManager.loadKDString("生产环境不允许执行此操作。", "OpenApiMcpServerListPlugin_19", "bos-open-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Export selection limits: 0 rows is refused, 1 to 100 rows passes, 101 or more is
        // refused; the method returns here either way, so the delete check is never reached for
        // this key.
        if (EXPORT_SQL.equals(opKey)) {
            ListSelectedRowCollection selectedRows = args.getListSelectedData();
            if (selectedRows == null || selectedRows.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请先选择要导出的数据。", "OpenApiMcpServerListPlugin_0", "bos-open-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Example: selecting 120 rows cancels the operation with a tip, and the user must
            // reselect 100 or fewer.
            if (selectedRows.size() > 100) {
                getView().showTipNotification(ResManager.loadKDString("导出数量不能超过100条，请重新选择。", "OpenApiMcpServerListPlugin_1", "bos-open-formplugin", new Object[0]));
                args.setCancel(true);
            }
            return;
        }
        // Only delete gets the status check; the other operations pass through unchanged.
        if ("delete".equals(opKey)) {
            checkBeforeDelete(args);
        }
    }

    /**
     * 删除前校验：已注册成功或下架中的数据不允许删除
     */
    private void checkBeforeDelete(BeforeDoOperationEventArgs args) {
        // With no selection there is nothing to check, so the operation proceeds and the
        // platform's own delete handles the empty case.
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        if (selectedRows == null || selectedRows.size() == 0) {
            return;
        }
        // Loads only id and register_status to keep the query small, using the list's primary keys
        // as an IN filter.
        DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY_NAME,
                "id,register_status",
                new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
        if (CollectionUtil.isEmpty(records)) {
            return;
        }
        // Cancels on the first blocking row, so one SUCCESS or UNSHELVES row prevents deleting the
        // whole selection, including rows that would otherwise be deletable.
        for (DynamicObject record : records) {
            String status = record.getString("register_status");
            if (STATUS_SUCCESS.equals(status) || STATUS_UNSHELVES.equals(status)) {
                getView().showTipNotification(ResManager.loadKDString("已注册或下架中的数据不允许删除，请先下架完成后再删除。", "OpenApiMcpServerListPlugin_13", "bos-open-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Dispatches the post-operation work by operation key; it runs only when beforeDoOperation did
     * not cancel.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Import is only a modal form here; the list refreshes later in closedCallBack.
        if (IMPORT_YAML.equals(operateKey)) {
            openImportYamlForm();
        } else if (EXPORT_SQL.equals(operateKey)) {
            // Selection is read again from the list control because the after-operation event does
            // not carry it.
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows != null && selectedRows.size() > 0) {
                // One row skips the question and exports directly; two or more rows ask whether to
                // merge by domain, and the answer is handled in confirmCallBack under the id
                // export_sql_confirm.
                if (selectedRows.size() == 1) {
                    exportSqlSingle(selectedRows);
                } else {
                    getView().showConfirm(
                            ResManager.loadKDString("是否按所属领域合并导出SQL脚本？选择「是」将按领域合并为多个文件，选择「否」将每条数据单独导出。",
                                    "OpenApiMcpServerListPlugin_14", "bos-open-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("export_sql_confirm", this));
                }
            }
        } else if (RESET_STATUS.equals(operateKey)) {
            // Reset and unshelve read the current selection themselves and report an empty
            // selection on their own.
            resetRegisterStatus();
        } else if (UNSHELVES.equals(operateKey)) {
            unshelvesApi();
        }
    }

    /**
     * 打开YAML导入表单
     */
    private void openImportYamlForm() {
        // Builds the modal import form and registers a close callback so the list can refresh
        // after a successful import.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("open_mcp_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id ties the form's return value to the branch in closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_IMPORT_YAML));
        Map<String, Object> params = new HashMap<>(1);
        // Tells the import form which main entity it imports into.
        params.put("$IMPORT_MAIN_ENTITY_NUMBER", ENTITY_NAME);
        showParameter.setCustomParams(params);
        getView().showForm(showParameter);
    }

    /**
     * 导出SQL脚本（按领域合并导出）
     * 同一领域下的所有实体SQL合并到一个SQL文件中，不同领域生成独立的文件，多个文件时压缩为zip包
     */
    private void exportSql(ListSelectedRowCollection selectedRows) {
        // Any failure, from loading to compressing, is logged and shown as an error dialog instead
        // of being thrown.
        try {
            // Loads the selected records with their domain so SQL can be grouped by domain.
            DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY_NAME,
                    "id,number,domain,api_id.name,api_id.number",
                    new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
            if (CollectionUtil.isEmpty(records)) {
                getView().showTipNotification(ResManager.loadKDString("未找到要导出的数据。", "OpenApiMcpServerListPlugin_2", "bos-open-formplugin", new Object[0]));
                return;
            }
            // The operater produces the export SQL for the given ids; it is created before
            // conversion but only queried afterwards.
            ApiDataSetOperater operater = new ApiDataSetOperater(ENTITY_NAME, true);
            List<String> ids = new ArrayList<>(records.length);
            for (DynamicObject obj : records) {
                ids.add(obj.getString("id"));
            }
            Map<String, String> idDomainMap = new HashMap<>(records.length);
            for (DynamicObject obj : records) {
                String domain;
                // A failure reading domain is treated like a missing domain, so the record still
                // exports under the localized "unclassified" bucket.
                try {
                    domain = obj.getString("domain");
                } catch (Exception e) {
                    domain = null;
                }
                // Blank and null domains fall back to the same localized default, and the stored
                // key is trimmed, so " A " and "A" merge into one file.
                if (domain == null || domain.trim().isEmpty()) {
                    domain = ResManager.loadKDString("未分类", "OpenApiMcpServerListPlugin_15", "bos-open-formplugin", new Object[0]);
                }
                idDomainMap.put(obj.getString("id"), domain.trim());
            }
            // 将YAML标签的值转换为JSON格式
            convertOldYamlToJson(ids);

            // Called only after convertOldYamlToJson, so the generated SQL carries the rewritten
            // JSON tag values.
            List<Map<String, Object>> sqlList = operater.getExpDataSetSqlWithIds(ids);
            // LinkedHashMap keeps domains in the order they are first met, which sets the order of
            // the files and their URLs.
            Map<String, StringBuilder> domainSqlMap = new LinkedHashMap<>();
            for (int i = 0; i < sqlList.size(); i++) {
                Map<String, Object> map = sqlList.get(i);
                String sql = (String) map.get("sql");
                if (sql == null || sql.trim().isEmpty()) {
                    continue;
                }
                String defaultDomain = ResManager.loadKDString("未分类", "OpenApiMcpServerListPlugin_15", "bos-open-formplugin", new Object[0]);
                // Pairs the i-th SQL entry with the i-th loaded id; entries past the id list, or
                // ids with no recorded domain, go to the default domain.
                String domain = i < ids.size() ? idDomainMap.getOrDefault(ids.get(i), defaultDomain) : defaultDomain;
                // SQL for the same domain is concatenated with a newline between entries; for
                // example three records in domains A, B, A give two builders, A holding two
                // scripts and B one.
                domainSqlMap.computeIfAbsent(domain, k -> new StringBuilder()).append(sql).append("\n");
            }
            List<String> urls = new ArrayList<>(domainSqlMap.size());
            for (Map.Entry<String, StringBuilder> entry : domainSqlMap.entrySet()) {
                String domain = entry.getKey();
                String mergedSql = entry.getValue().toString();
                // The localized file-name pattern takes the domain, and characters that are
                // illegal in file names are stripped from the result.
                String fileName = ExportUtil.removeIllegalChar(
                        String.format(ResManager.loadKDString("MCP服务维护_%1$s.sql", "OpenApiMcpServerListPlugin_16", "bos-open-formplugin", new Object[0]), domain));
                // Each merged script is stored as a temporary file whose URL is collected for
                // download or zipping.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .saveAsUrl(fileName, mergedSql.getBytes(StandardCharsets.UTF_8), 300);
                urls.add(url);
            }
            // Empty when every SQL entry was null or blank.
            if (urls.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("未生成任何SQL脚本。", "OpenApiMcpServerListPlugin_4", "bos-open-formplugin", new Object[0]));
                return;
            }
            // One domain downloads its .sql directly; several domains are compressed into a single
            // zip from the collected temporary URLs.
            if (urls.size() == 1) {
                String oneTimeUrl = ExportUtil.genCustomAttachUrl(urls.get(0), true);
                getView().openUrl(oneTimeUrl);
            } else {
                // The zip name is fixed and localized, independent of the domains it contains.
                String zipName = ResManager.loadKDString("MCP服务维护_SQL导出.zip", "OpenApiMcpServerListPlugin_5", "bos-open-formplugin", new Object[0]);
                String zipUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .compress(zipName, urls.toArray(new String[0]), 300);
                String oneTimeUrl = ExportUtil.genCustomAttachUrl(zipUrl, true);
                getView().openUrl(oneTimeUrl);
            }
        } catch (Exception e) {
            // Both export paths share this message key, so the user sees the same error text
            // whichever mode failed.
            log.error("导出SQL失败", e);
            FormOpener.showErrorMessage(getView(), ResManager.loadKDString("导出SQL失败。", "OpenApiMcpServerListPlugin_6", "bos-open-formplugin", new Object[0]), e);
        }
    }

    /**
     * 下架API：将已注册的选中数据更新为"下架中"
     */
    private void unshelvesApi() {
        // Works on the live selection in the list control.
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择要下架的数据。", "OpenApiMcpServerListPlugin_10", "bos-open-formplugin", new Object[0]));
            return;
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(ENTITY_NAME);
        // Loads full objects from the entity's metadata, not a field subset, because they are
        // saved back through the save operation.
        DynamicObject[] records = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), entityType);
        if (CollectionUtil.isEmpty(records)) {
            return;
        }
        List<DynamicObject> toUpdate = new ArrayList<>();
        // Only SUCCESS rows are changed; rows in any other status are skipped silently as long as
        // at least one row qualifies.
        for (DynamicObject record : records) {
            String status = record.getString("register_status");
            if (STATUS_SUCCESS.equals(status)) {
                record.set("register_status", STATUS_UNSHELVES);
                toUpdate.add(record);
            }
        }
        if (toUpdate.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("所选数据的注册状态不是已注册，无法下架。", "OpenApiMcpServerListPlugin_11", "bos-open-formplugin", new Object[0]));
            return;
        }
        // Saves through the entity's save operation, so its validators and plug-ins run; a
        // failed result is shown instead of the success message.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", ENTITY_NAME, toUpdate.toArray(new DynamicObject[0]), OperateOption.create());
        if (!saveResult.isSuccess()) {
            billList.refresh();
            getView().showOperationResult(saveResult);
            return;
        }
        // Refreshes so the new status shows before the count is reported.
        billList.refresh();
        getView().showSuccessNotification(
                String.format(ResManager.loadKDString("共%1$d条数据注册状态已更新为下架中。", "OpenApiMcpServerListPlugin_12", "bos-open-formplugin", new Object[0]), toUpdate.size()));
    }

    /**
     * 重置注册状态：仅允许「注册失败」或「已下架」状态的数据重置为「未注册」
     */
    private void resetRegisterStatus() {
        // Unlike unshelvesApi, reset is all-or-nothing across the selection.
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择要重置的数据。", "OpenApiMcpServerListPlugin_7", "bos-open-formplugin", new Object[0]));
            return;
        }
        // Loads only the fields that are changed, plus id for the tag cleanup below.
        DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY_NAME,
                "id,register_status,log_err",
                new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
        if (CollectionUtil.isEmpty(records)) {
            return;
        }
        // FAILED and UNSHELVESED rows become UNPUBLISH and have their error log cleared.
        List<DynamicObject> toUpdate = new ArrayList<>();
        for (DynamicObject record : records) {
            String status = record.getString("register_status");
            if (STATUS_FAILED.equals(status)
                    || STATUS_UNSHELVESED.equals(status)) {
                record.set("register_status", STATUS_UNPUBLISH);
                record.set("log_err", "");
                toUpdate.add(record);
            }
        }
        // Saves nothing unless every selected row qualifies; for example 3 selected rows with 2
        // FAILED and 1 SUCCESS give 2 ≠ 3, so a tip is shown and no row changes.
        if (toUpdate.size() != selectedRows.size()) {
            getView().showTipNotification(ResManager.loadKDString("所选数据中仅失败或已下架状态的数据可重置。", "OpenApiMcpServerListPlugin_8", "bos-open-formplugin", new Object[0]));
            return;
        }
        // Persists status and log_err on the partially loaded objects.
        SaveServiceHelper.update(toUpdate.toArray(new DynamicObject[0]));
        // 重置时同步清空flog_err_tag文本字段
        String idStr = toUpdate.stream().map(r -> String.valueOf(r.getLong("id")))
                .collect(Collectors.joining(","));
        // The ids come from numeric long values joined by commas, for example 101 and 102 give
        // "fid IN (101,102)".
        String clearTagSql = "UPDATE t_openapi_mcp_server SET flog_err_tag='' WHERE fid IN (" + idStr + ")";
        // Runs on the sys route after the entity update; the two writes are separate statements.
        DB.execute(DBRoute.of("sys"), clearTagSql, new SqlParameter[0]);
        billList.refresh();
        getView().showSuccessNotification(
                String.format(ResManager.loadKDString("已重置%1$d条数据的注册状态为未注册。", "OpenApiMcpServerListPlugin_9", "bos-open-formplugin", new Object[0]), toUpdate.size()));
    }

    /**
     * 单条导出SQL脚本（不合并）
     */
    private void exportSqlSingle(ListSelectedRowCollection selectedRows) {
        // Exports one file per record instead of one per domain; it serves both the single-row
        // case and the "No" answer.
        try {
            // Loads names and numbers of the linked API to build per-record file names.
            DynamicObject[] load = BusinessDataServiceHelper.load(ENTITY_NAME, "id,number,api_id.name,api_id.number",
                    new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
            // An empty load ends silently, unlike exportSql, which shows a tip.
            if (CollectionUtil.isEmpty(load)) return;
            ApiDataSetOperater operater = new ApiDataSetOperater(ENTITY_NAME, true);
            List<String> ids = new ArrayList<>(load.length);
            for (DynamicObject obj : load) {
                ids.add(obj.getString("id"));
            }
            // 将YAML标签的值转换为JSON格式
            convertOldYamlToJson(ids);
            // As in exportSql, the SQL is requested only after the tag columns have been
            // converted.
            List<Map<String, Object>> sqlList = operater.getExpDataSetSqlWithIds(ids);
            // Maps each id to its API name and number for the file name.
            Map<String, String[]> idNameMap = new HashMap<>(load.length);
            for (DynamicObject obj : load) {
                idNameMap.put(obj.getString("id"), new String[]{obj.getString("api_id.name"), obj.getString("api_id.number")});
            }
            List<String> urls = new ArrayList<>(sqlList.size());
            for (int i = 0; i < sqlList.size(); i++) {
                Map<String, Object> map = sqlList.get(i);
                String sql = (String) map.get("sql");
                if (sql == null || sql.trim().isEmpty()) {
                    continue;
                }
                // Pairs SQL entries with ids by position; an unmatched entry gets no name
                // information.
                String[] nameInfo = i < ids.size() ? idNameMap.get(ids.get(i)) : null;
                String fileName;
                // The file name is API name plus number in brackets, with illegal characters
                // removed.
                if (nameInfo != null) {
                    fileName = ExportUtil.removeIllegalChar(String.format(ResManager.loadKDString("MCP服务维护_%1$s(%2$s).sql", "OpenApiMcpServerListPlugin_17", "bos-open-formplugin", new Object[0]), nameInfo[0], nameInfo[1]));
                } else {
                    // Fallback name uses the current time in milliseconds, so unmatched entries
                    // still get distinct names unless two are made in the same millisecond.
                    fileName = String.format(ResManager.loadKDString("MCP服务维护_%1$s.sql", "OpenApiMcpServerListPlugin_18", "bos-open-formplugin", new Object[0]), String.valueOf(System.currentTimeMillis()));
                }
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .saveAsUrl(fileName, sql.getBytes(StandardCharsets.UTF_8), 300);
                urls.add(url);
            }
            if (urls.isEmpty()) {
                return;
            }
            // One file downloads directly; several are zipped under the shared localized zip name.
            if (urls.size() == 1) {
                getView().openUrl(ExportUtil.genCustomAttachUrl(urls.get(0), true));
            } else {
                String zipName = ResManager.loadKDString("MCP服务维护_SQL导出.zip", "OpenApiMcpServerListPlugin_5", "bos-open-formplugin", new Object[0]);
                String zipUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .compress(zipName, urls.toArray(new String[0]), 300);
                getView().openUrl(ExportUtil.genCustomAttachUrl(zipUrl, true));
            }
        } catch (Exception e) {
            // Same logging and error dialog as the merged export.
            log.error("导出SQL失败", e);
            FormOpener.showErrorMessage(getView(), ResManager.loadKDString("导出SQL失败。", "OpenApiMcpServerListPlugin_6", "bos-open-formplugin", new Object[0]), e);
        }
    }

    /**
     * 将YAML格式的配置转换为JSON格式
     * 只对标签字段（fsource_yaml_tag、fbefore_condition_tag、fafter_condition_tag、ferr_recovery_tag）进行转换，并同步写入主字段
     * 如果值已经是JSON格式，则按字段顺序重新序列化，格式无变化时不更新
     *
     * @param ids 要转换的MCP服务ID列表
     */
    private void convertOldYamlToJson(List<String> ids) {
        // All errors are caught at the outer level too, so a conversion failure never stops the
        // export that called it.
        try {
            // 步骤1: 查询标签文本字段（fxxx_tag）
            String querySql = "SELECT fid, fsource_yaml_tag, fbefore_condition_tag, fafter_condition_tag, ferr_recovery_tag " +
                    "FROM t_openapi_mcp_server WHERE fid IN (" + ids.stream().collect(Collectors.joining(",")) + ")";

            // The handler reads every matching row and issues a separate UPDATE per row while the
            // result set is still open.
            DB.query(DBRoute.of("sys"), querySql, rs -> {
                while (rs.next()) {
                    long fid = rs.getLong("fid");
                    StringBuilder setClauses = new StringBuilder();
                    List<SqlParameter> paramList = new ArrayList<>();
                    // SafeConstructor limits YAML loading to standard types such as maps, lists
                    // and scalars; a new parser is made for each row.
                    Yaml yamlParser = new Yaml(new SafeConstructor(new LoaderOptions()));

                    // Each tag column is handled on its own and a failure in one is only logged,
                    // so the other columns of the same row can still be updated.
                    for (int idx = 0; idx < TAG_FIELDS.length; idx++) {
                        String content = rs.getString(TAG_FIELDS[idx]);
                        if (content == null || content.trim().isEmpty()) {
                            continue;
                        }
                        String trimmed = content.trim();

                        try {
                            String jsonStr;
                            // Text starting with { or [ is treated as JSON; anything else goes
                            // through the YAML parser.
                            if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                                // 已经是 JSON 格式，用 OrderedField 重新序列化
                                Object jsonObj = JSON.parse(trimmed, Feature.OrderedField);
                                // OrderedField keeps the key order while parsing, and
                                // WriteNonStringKeyAsString turns non-string keys into string keys
                                // in the output.
                                String reserialized = JSON.toJSONString(jsonObj, SerializerFeature.WriteNonStringKeyAsString);
                                // 格式无变化则跳过
                                if (reserialized.equals(trimmed)) {
                                    continue;
                                }
                                jsonStr = reserialized;
                            } else {
                                // YAML 格式，转换为 JSON
                                Object yamlObj = yamlParser.load(trimmed);
                                // An empty or null YAML document loads as null and leaves the
                                // column untouched.
                                if (yamlObj == null) {
                                    continue;
                                }
                                // The YAML result is serialized with the same feature as the JSON
                                // branch so both produce the same style of text.
                                jsonStr = JSON.toJSONString(yamlObj, SerializerFeature.WriteNonStringKeyAsString);
                            }

                            // A comma is needed only when an earlier column of this row already
                            // added clauses.
                            if (setClauses.length() > 0) {
                                setClauses.append(", ");
                            }
                            // 步骤2: 将JSON写入标签字段（fxxx_tag）
                            setClauses.append(TAG_FIELDS[idx]).append("=?");
                            // Parameters are bound by position, so each one is added in the same
                            // order as its "?" in setClauses, and fid is added last.
                            paramList.add(new SqlParameter(":" + TAG_FIELDS[idx], Types.VARCHAR, jsonStr));

                            // 步骤3: 同时将JSON写入主字段（fxxx），超过250字节时截断
                            String mainVal = jsonStr;
                            // The limit is measured in UTF-8 bytes, not characters, because
                            // multi-byte characters count for more than one.
                            byte[] bytes = mainVal.getBytes(StandardCharsets.UTF_8);
                            // Values of 250 bytes or fewer are written to the main column
                            // unchanged.
                            if (bytes.length > 250) {
                                // 从第250字节向前搜索安全的 UTF-8 截断点（跳过续字节 0x80-0xBF）
                                int len = 250;
                                // Moves the cut back while byte len is a continuation byte, so the
                                // kept bytes end just before a character's first byte; for a
                                // 3-byte character at bytes 248 to 250, len goes 250, 249, 248 and
                                // 248 bytes are kept.
                                while (len > 0 && (bytes[len] & 0xC0) == 0x80) {
                                    len--;
                                }
                                // Decodes only the kept prefix, which ends on a whole character.
                                mainVal = new String(bytes, 0, len, StandardCharsets.UTF_8);
                            }
                            // The main-column clause always follows a tag clause added in the same
                            // pass, so the comma is always needed.
                            setClauses.append(", ").append(MAIN_COLS[idx]).append("=?");
                            paramList.add(new SqlParameter(":" + MAIN_COLS[idx], Types.VARCHAR, mainVal));
                        } catch (Exception ex) {
                            // Logs the row id and column name, and that column is left out of the
                            // UPDATE.
                            log.error("转换fid=" + fid + "的" + TAG_FIELDS[idx] + "为JSON失败", ex);
                        }
                    }

                    // Rows where no column changed, such as already-normalized JSON, get no UPDATE
                    // at all.
                    if (setClauses.length() > 0) {
                        // fid is bound last to match the WHERE placeholder at the end of the
                        // statement.
                        paramList.add(new SqlParameter(":fid", Types.BIGINT, fid));
                        // Column names come only from the constant arrays; all values are bound as
                        // parameters.
                        String updateSql = "UPDATE t_openapi_mcp_server SET " + setClauses + " WHERE fid=?";
                        DB.execute(DBRoute.of("sys"), updateSql, paramList.toArray(new SqlParameter[0]));
                    }
                }
                // The query result is not used; only the updates made inside the loop matter.
                return null;
            });
        } catch (Exception e) {
            // A failure here leaves the stored text as it was, and export then continues with the
            // existing values.
            log.error("convertOldYamlToJson失败", e);
        }
    }

    /**
     * Receives the answer to the merge question asked in afterDoOperation.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if ("export_sql_confirm".equals(callBackId)) {
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // The selection is read again because it may have changed while the dialog was open.
            if (selectedRows == null || selectedRows.size() == 0) {
                return;
            }
            // Any result other than Yes, including closing the dialog without a choice, leads to
            // per-record export.
            if (event.getResult() == MessageBoxResult.Yes) {
                // 是 - 按所属领域合并导出
                exportSql(selectedRows);
            } else {
                // 否 - 每条数据单独导出
                exportSqlSingle(selectedRows);
            }
        }
    }

    /**
     * Runs when the modal import form closes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (CALLBACK_IMPORT_YAML.equals(event.getActionId())) {
            // Refreshes only when the import form returned Boolean TRUE; any other or missing
            // return value leaves the list as it is.
            if (null != event.getReturnData() && Boolean.TRUE.equals(event.getReturnData())) {
                getView().invokeOperation("refresh");
            }
        }
    }
}
