/*
 * Background job that imports the v2 resources parsed into a resource import bill (open_dts_imp,
 * param "id"). The parse job left one .dts line per resource in fcontent of t_open_dts_imp_rrs
 * (referenced resources) and t_open_dts_imp_mrs (main resources). Referenced resources go first,
 * each replaced or only added as its row's ref_importing_operation says (UPDATE / INSERT); main
 * resources are always replaced. Each row gets its state (SUCCESS, FAILED, IGNORED) and, when not
 * imported, the reason in fsource_trace_tag; the bill gets progress IMPORTED with state SUCCESS, or
 * READY with state FAILED when something failed. The outcome goes out as OpenImportTask's does.
 */
package kd.bos.openapi.base.task.importTask;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.exception.KDException;
import kd.bos.isc.service.dts.bean.ImportStatus;
import kd.bos.openapi.base.dts.DtsUtil;
import kd.bos.openapi.base.dts.ImportMode;
import kd.bos.openapi.base.dts.bean.OpenImportResponse;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpenImportTask2 extends OpenImportTask {

    private static final String BILL = "open_dts_imp";

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        Object id = params.get("id");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, BILL);
        Map<Object, DynamicObject> refRows = rows(bill, "ref_resources");
        Map<Object, DynamicObject> mainRows = rows(bill, "main_resources");
        List<Object[]> refs = contents("t_open_dts_imp_rrs", bill.getPkValue());
        List<Object[]> mains = contents("t_open_dts_imp_mrs", bill.getPkValue());
        int total = refs.size() + mains.size();
        List<OpenImportResponse> result = new ArrayList<>(total);
        List<Object[]> traces = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            if (isStop()) {
                stop();
                return;
            }
            feedbackProgress(100 * i / total, String.format(ResManager.loadKDString("正在导入第 %1$s / 共 %2$s 个资源。",
                    "OpenImportTask2_0", "bos-open-base"), i + 1, total), null);
            boolean isRef = i < refs.size();
            Object[] content = isRef ? refs.get(i) : mains.get(i - refs.size());
            DynamicObject row = (isRef ? refRows : mainRows).get(String.valueOf(content[0]));
            ImportMode mode = ImportMode.OVERWRITE;
            if (isRef && row != null && "INSERT".equals(row.getString("ref_importing_operation"))) {
                mode = ImportMode.IGNORED;
            }
            OpenImportResponse response = DtsUtil.INSTANCE.importLine((String) content[1], mode, isRef);
            result.add(response);
            if (row != null) {
                row.set(isRef ? "ref_state" : "main_state", response.getStatus().name());
            }
            if (response.getStatus() != ImportStatus.SUCCESS) {
                String trace = response.getErr() == null ? response.getMessage() : DataUtil.toString(response.getErr());
                traces.add(new Object[]{isRef ? "t_open_dts_imp_rrs" : "t_open_dts_imp_mrs", content[0], trace});
            }
        }
        boolean failed = result.stream().anyMatch(it -> it.getStatus() == ImportStatus.FAILED);
        bill.set("progress", failed ? "READY" : "IMPORTED");
        bill.set("state", failed ? "FAILED" : "SUCCESS");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // after the bill's save, which would write back the trace columns it loaded
        for (Object[] trace : traces) {
            DB.execute(DBRoute.basedata, "UPDATE " + trace[0] + " SET fsource_trace_tag = ? WHERE fentryid = ?",
                    new SqlParameter[]{new SqlParameter(":fsource_trace_tag", Types.VARCHAR, trace[2]),
                            new SqlParameter(":fentryid", Types.BIGINT, trace[1])});
        }
        publish(result);
    }

    /** The bill's rows of an entry by their id (as text). */
    private static Map<Object, DynamicObject> rows(DynamicObject bill, String entry) {
        Map<Object, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            rows.put(String.valueOf(row.getPkValue()), row);
        }
        return rows;
    }

    /** (entry id, .dts line) of each parsed resource of the bill, in row order. */
    private static List<Object[]> contents(String table, Object billId) {
        return DB.query(DBRoute.basedata, "SELECT fentryid, fcontent FROM " + table + " WHERE fid = ? ORDER BY fseq",
                new Object[]{billId}, rs -> {
                    List<Object[]> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new Object[]{rs.getLong(1), rs.getString(2)});
                    }
                    return list;
                });
    }
}
