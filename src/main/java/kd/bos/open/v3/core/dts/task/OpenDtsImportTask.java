/*
 * Background job that imports the resources a parse put into a resource-import bill: first the
 * referenced resources (t_open_dts_imp_rrs; INSERT keeps an existing record, UPDATE overwrites
 * it), then the main resources (t_open_dts_imp_mrs, always overwritten). Each row gets its state
 * (SUCCESS, FAILED, IGNORED), the error or ignore reason, and its new local time. The counts of
 * main resources are fed back as buildResult, failures and ignores as buildJobResultDesc; an
 * interrupted run feeds back buildFail.
 */
package kd.bos.open.v3.core.dts.task;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.exception.KDException;
import kd.bos.isc.service.dts.bean.ImportStatus;
import kd.bos.open.v3.core.dts.RestApiImport;
import kd.bos.open.v3.core.dts.RestApiImportResponse;
import kd.bos.openapi.base.dts.ImportMode;
import kd.bos.schedule.executor.AbstractTask;

public class OpenDtsImportTask extends AbstractTask {

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        // The id is parsed from its text form, so either a Long or a String value works.
        long id = Long.parseLong(String.valueOf(params.get("id")));
        Map<String, Object> result = new HashMap<>();
        try {
            // Both lists are read before any import so that the total is known for progress.
            List<Object[]> refs = rows(RestApiPraseTask.REF_TABLE, id);
            List<Object[]> mains = rows(RestApiPraseTask.MAIN_TABLE, id);
            // The floor of 1 keeps the progress division defined for a bill with no rows.
            int total = Math.max(1, refs.size() + mains.size());
            int done = 0;
            int success = 0;
            int failed = 0;
            int ignored = 0;
            StringBuilder desc = new StringBuilder();
            for (Object[] row : refs) {
                // When the job is asked to stop, the return also skips feedbackCustomdata. Rows
                // imported before the stop keep their new state.
                if (isStop()) {
                    stop();
                    return;
                }
                // done++ yields its old value to the percentage, and the incremented value goes to
                // the text. With 4 rows, the first row reports 0% and "1 / 4".
                feedbackProgress(done++ * 100 / total, progressText(done, total), null);
                // The parse writes "INSERT" for referenced rows. Any operation other than "UPDATE"
                // becomes IGNORED, which leaves a record that already exists.
                ImportMode mode = "UPDATE".equals(row[2]) ? ImportMode.OVERWRITE : ImportMode.IGNORED;
                RestApiImportResponse r = importRow(RestApiPraseTask.REF_TABLE, row, mode, true);
                // Only failures of referenced resources are described. Successes and ignores among
                // them are not counted in buildResult.
                if (r.getStatus() == ImportStatus.FAILED) {
                    desc.append(describe(r));
                }
            }
            for (Object[] row : mains) {
                if (isStop()) {
                    stop();
                    return;
                }
                feedbackProgress(done++ * 100 / total, progressText(done, total), null);
                // The stored fimporting_operation is not read for main rows.
                RestApiImportResponse r = importRow(RestApiPraseTask.MAIN_TABLE, row, ImportMode.OVERWRITE, false);
                if (r.getStatus() == ImportStatus.SUCCESS) {
                    success++;
                } else if (r.getStatus() == ImportStatus.IGNORED) {
                    ignored++;
                    desc.append(describe(r));
                } else {
                    failed++;
                    desc.append(describe(r));
                }
            }
            feedbackProgress(100, ResManager.loadKDString("导入完成", "OpenDtsImportTask_1", "bos-open-v3-core"), null);
            result.put("buildResult", String.format(ResManager.loadKDString("成功：%1$d，失败：%2$d，忽略：%3$d",
                    "OpenDtsImportTask_2", "bos-open-v3-core"), success, failed, ignored));
            result.put("buildJobResultDesc", desc.toString());
        } catch (Exception e) {
            // A stop request that ends in an exception still calls stop(), and the run is then
            // reported as failed.
            if (isStop()) {
                stop();
            }
            result.put("buildFail", "true");
            result.put("buildFaild", "true");
            result.put("buildResult", ResManager.loadKDString("导入发生错误", "OpenDtsImportTask_3", "bos-open-v3-core"));
            // The class name stands in when the exception carries no message.
            result.put("buildJobResultDesc", e.getMessage() == null ? e.getClass().getName() : e.getMessage());
        }
        feedbackCustomdata(result);
    }

    private static String progressText(int current, int total) {
        return String.format(ResManager.loadKDString("正在处理第 %1$s / 共 %2$s 个资源。", "OpenDtsImportTask_0",
                "bos-open-v3-core"), current, total);
    }

    private static String describe(RestApiImportResponse r) {
        // Gives, for example, "[Title]number：message" followed by a newline.
        return "[" + r.getEntityTitle() + "]" + r.getNumber() + "：" + r.getMessage() + "\n";
    }

    /** fentryid, fcontent, fimporting_operation of the bill's rows in order. */
    private static List<Object[]> rows(String table, long id) {
        // Ordering by fseq imports rows in the order the parse read them from the files. Each row
        // holds the long entry id, the stored .dts line and the operation, at indexes 0 to 2.
        return DB.query(DBRoute.basedata, "SELECT fentryid, fcontent, fimporting_operation FROM " + table
                + " WHERE fid = ? ORDER BY fseq", new Object[]{id}, new ResultSetHandler<List<Object[]>>() {
            @Override
            public List<Object[]> handle(ResultSet rs) throws Exception {
                List<Object[]> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(new Object[]{rs.getLong(1), rs.getString(2), rs.getString(3)});
                }
                return list;
            }
        });
    }

    private static RestApiImportResponse importRow(String table, Object[] row, ImportMode mode, boolean ref) {
        RestApiImportResponse r = RestApiImport.importLine((String) row[1], mode, ref);
        // On success the trace is set to null, which clears an earlier error on a re-run.
        String trace = r.getStatus() == ImportStatus.SUCCESS ? null : r.getMessage();
        // Only a success updates flocal_time. A null here makes COALESCE keep the column's old
        // value.
        Timestamp now = r.getStatus() == ImportStatus.SUCCESS ? new Timestamp(System.currentTimeMillis()) : null;
        // fstate receives the status name, for example SUCCESS, FAILED or IGNORED.
        DB.execute(DBRoute.basedata, "UPDATE " + table + " SET fstate = ?, fsource_trace_tag = ?,"
                + " flocal_time = COALESCE(?, flocal_time) WHERE fentryid = ?", new SqlParameter[]{
                new SqlParameter(":fstate", Types.VARCHAR, r.getStatus().name()),
                new SqlParameter(":fsource_trace_tag", Types.CLOB, trace),
                new SqlParameter(":flocal_time", Types.TIMESTAMP, now),
                new SqlParameter(":fentryid", Types.BIGINT, row[0])});
        return r;
    }
}
