/*
 * Background job that parses the .dts files uploaded to a resource-import bill (open_dts_imp):
 * every record line becomes a row of the bill's main resources (t_open_dts_imp_mrs: records of
 * the main entity) or referenced resources (t_open_dts_imp_rrs), with its content, the time of
 * the same record stored here (local time) and the fields the record names that the local
 * business object lacks. The outcome is fed back as buildPraseResult / buildJobResultDesc, or
 * buildFail when the files cannot be read.
 */
package kd.bos.open.v3.core.dts.task;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.openapi.base.dts.DtsUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;

public class RestApiPraseTask extends AbstractTask {
    /**
     * These constants are package-visible so that OpenDtsImportTask reads the same tables.
     */
    static final String MAIN_TABLE = "t_open_dts_imp_mrs";
    static final String REF_TABLE = "t_open_dts_imp_rrs";
    /**
     * The table name fills %s. The 13 placeholders must match, in order, the SqlParameter array
     * built in insert.
     */
    private static final String INSERT = "INSERT INTO %s (fentryid, fid, fseq, fname, fnumber, fres_pk, ftype, fcontent,"
            + " fsource_trace_tag, fstate, flocal_time, fres_time, fimporting_operation) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        long id = Long.parseLong(String.valueOf(params.get("id")));
        // Each file map's "url" is a key into the temp file cache, read by readLines.
        List<Map<String, Object>> files = (List<Map<String, Object>>) params.get("files");
        Map<String, Object> externInfo = (Map<String, Object>) params.get("externInfo");
        Object mainEntity = externInfo == null ? null : externInfo.get("$IMPORT_MAIN_ENTITY_NUMBER");
        boolean v2 = externInfo != null && "V2".equals(externInfo.get("API_VERSION")); // the v2 bill imports openapi_apilist
        // A non-empty $IMPORT_MAIN_ENTITY_NUMBER wins. Otherwise API_VERSION "V2" selects
        // openapi_apilist and anything else selects open_rest_api.
        String main = mainEntity == null || "".equals(mainEntity) ? (v2 ? "openapi_apilist" : "open_rest_api") : mainEntity.toString();
        Map<String, Object> result = new HashMap<>();
        try {
            // The bill's earlier rows are deleted first, so that a re-parse replaces them rather
            // than adding to them.
            for (String table : new String[]{MAIN_TABLE, REF_TABLE}) {
                DB.execute(DBRoute.basedata, "DELETE FROM " + table + " WHERE fid = ?",
                        new SqlParameter[]{new SqlParameter(":fid", Types.BIGINT, id)});
            }
            int mains = 0;
            int refs = 0;
            // A null file list gives a total of 0. The loop is then skipped and 0 main and 0
            // referenced resources are reported.
            int total = files == null ? 0 : files.size();
            for (int i = 0; i < total; i++) {
                if (isStop()) {
                    stop();
                    return;
                }
                Map<String, Object> file = files.get(i);
                // The percentage is taken before each file is read. With 3 files this gives 0, 33
                // and 66.
                feedbackProgress(i * 100 / total, String.format(ResManager.loadKDString("正在解析第 %1$s / 共 %2$s 个文件。",
                        "RestApiPraseTask_0", "bos-open-v3-core"), i + 1, total), null);
                for (String line : readLines(String.valueOf(file.get("url")))) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    // The limit of 2 keeps any later occurrence of the separator inside the body.
                    // A line with no separator has no parts[1], and the resulting exception fails
                    // the whole parse.
                    String[] parts = line.split(DtsUtil.SEPARATOR, 2);
                    // The header is trimmed because the export pads it with spaces.
                    Map<String, Object> header = (Map<String, Object>) JSON.parse(parts[0].trim());
                    Object body = JSON.parse(parts[1]);
                    // When the body is an array, only its first element is used as the record.
                    Map<String, Object> record = (Map<String, Object>) (body instanceof List ? ((List<?>) body).get(0) : body);
                    String entity = String.valueOf(header.get("entityName"));
                    // A record of the main entity that the header flags as ref is still stored as
                    // a referenced resource.
                    boolean isMain = main.equals(entity) && !Boolean.TRUE.equals(header.get("ref"));
                    // Each table has its own counter, so fseq runs from 1 within each table. Main
                    // rows carry the missing fields as the trace and "UPDATE". Referenced rows
                    // carry "INSERT", which the import task treats as keep-existing.
                    insert(isMain ? MAIN_TABLE : REF_TABLE, id, isMain ? mains++ : refs++, entity, record, line,
                            isMain ? missingFields(record) : null, isMain ? "UPDATE" : "INSERT");
                }
            }
            feedbackProgress(100, ResManager.loadKDString("解析完成", "RestApiPraseTask_1", "bos-open-v3-core"), null);
            result.put("buildPraseResult", String.format(ResManager.loadKDString("解析完成：主资源%1$s个，依赖资源%2$s个。",
                    "RestApiPraseTask_2", "bos-open-v3-core"), mains, refs));
            result.put("buildJobResultDesc", "");
        } catch (Exception e) {
            if (isStop()) {
                stop();
            }
            result.put("buildFail", "true");
            result.put("buildFaild", "true");
            result.put("buildResult", ResManager.loadKDString("解析失败", "RestApiPraseTask_3", "bos-open-v3-core"));
            result.put("buildJobResultDesc", e.getMessage() == null ? e.getClass().getName() : e.getMessage());
        }
        feedbackCustomdata(result);
    }

    private static List<String> readLines(String url) throws Exception {
        List<String> lines = new ArrayList<>();
        // The file is decoded as UTF-8. Both the stream and the reader are closed even when
        // reading fails.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static void insert(String table, long id, int seq, String entity, Map<String, Object> record, String line,
                               String trace, String operation) {
        Object pk = record.get("id");
        Object number = record.get("number");
        Timestamp local = localTime(entity, pk, number);
        Object name = record.get("name");
        // A multilingual name map is reduced to its first value in the map's iteration order. An
        // empty map gives null.
        if (name instanceof Map) {
            name = ((Map<?, ?>) name).values().isEmpty() ? null : ((Map<?, ?>) name).values().iterator().next();
        }
        // Every row gets a freshly generated entry id, and a one-based fseq from the zero-based
        // counter.
        SqlParameter[] p = {
                new SqlParameter(":fentryid", Types.BIGINT, ID.genLongId()),
                new SqlParameter(":fid", Types.BIGINT, id),
                new SqlParameter(":fseq", Types.INTEGER, seq + 1),
                new SqlParameter(":fname", Types.VARCHAR, name == null ? null : name.toString()),
                new SqlParameter(":fnumber", Types.VARCHAR, number == null ? null : number.toString()),
                new SqlParameter(":fres_pk", Types.VARCHAR, pk == null ? null : pk.toString()),
                new SqlParameter(":ftype", Types.VARCHAR, entityTitle(entity)),
                new SqlParameter(":fcontent", Types.CLOB, line),
                new SqlParameter(":fsource_trace_tag", Types.CLOB, trace),
                new SqlParameter(":fstate", Types.VARCHAR, "READY"),
                new SqlParameter(":flocal_time", Types.TIMESTAMP, local),
                new SqlParameter(":fres_time", Types.TIMESTAMP, resTime(record.get("modifytime"))),
                new SqlParameter(":fimporting_operation", Types.VARCHAR, operation)};
        DB.execute(DBRoute.basedata, String.format(INSERT, table), p);
    }

    /** "display name(number)" of the entity; the number alone when it is not known here. */
    private static String entityTitle(String entity) {
        try {
            // Gives, for example, "display name(entity)". When the metadata lookup throws, the
            // entity number stands in for the display name.
            return EntityMetadataCache.getDataEntityType(entity).getDisplayName().toString() + "(" + entity + ")";
        } catch (Exception e) {
            return entity + "(" + entity + ")";
        }
    }

    /** When the same record (by id, else by number) is stored here, its modify time (or now). */
    private static Timestamp localTime(String entity, Object pk, Object number) {
        try {
            // Any runtime failure in this lookup, including an unknown entity, gives null.
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            boolean hasTime = type.getProperties().containsKey("modifytime");
            String select = hasTime ? "id,modifytime" : "id";
            // The pk is converted to the primary key's type, String or Long. A non-numeric pk for
            // a Long key throws, which is caught below and gives null.
            DynamicObject row = pk == null ? null : QueryServiceHelper.queryOne(entity, select,
                    new QFilter[]{new QFilter("id", "=", type.getPrimaryKey().getPropertyType() == String.class ? pk.toString() : Long.valueOf(pk.toString()))});
            // The fallback lookup by number runs only when the entity has a number property.
            if (row == null && number != null && type.getProperties().containsKey("number")) {
                row = QueryServiceHelper.queryOne(entity, select, new QFilter[]{new QFilter("number", "=", number.toString())});
            }
            if (row == null) {
                return null;
            }
            Date time = hasTime ? row.getDate("modifytime") : null;
            // When a match is found but there is no modifytime, the current time marks that the
            // record exists.
            return new Timestamp(time == null ? System.currentTimeMillis() : time.getTime());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Timestamp resTime(Object time) {
        // A number is read as epoch milliseconds.
        if (time instanceof Number) {
            return new Timestamp(((Number) time).longValue());
        }
        if (time instanceof Date) {
            return new Timestamp(((Date) time).getTime());
        }
        try {
            // A string must be in JDBC timestamp form, such as "2000-01-01 10:00:00". Other text
            // gives null.
            return time == null ? null : Timestamp.valueOf(time.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Top-level body and response fields of an entity-operation API that its business object lacks. */
    @SuppressWarnings("unchecked")
    private static String missingFields(Map<String, Object> record) {
        // bizobject may be a map that holds the number, or the number itself.
        Object bizobject = record.get("bizobject");
        if (bizobject instanceof Map) {
            bizobject = ((Map<String, Object>) bizobject).get("number");
        }
        // Only records of type entity_action are checked. Any other type gives null.
        if (bizobject == null || !"entity_action".equals(record.get("type"))) {
            return null;
        }
        MainEntityType type;
        try {
            type = EntityMetadataCache.getDataEntityType(bizobject.toString());
        } catch (RuntimeException e) {
            return null;
        }
        if (type == null) {
            return null;
        }
        Set<String> missing = new LinkedHashSet<>();
        // Each pair holds a child-entry key of the record and the field of that entry which holds
        // the dotted full name.
        String[][] entries = {{"open_rest_req_body", "req_body_full_name"}, {"open_rest_resp_body", "resp_body_full_name"}};
        for (String[] entry : entries) {
            Object rows = record.get(entry[0]);
            if (!(rows instanceof List)) {
                continue;
            }
            for (Object row : (List<Object>) rows) {
                Object fullName = row instanceof Map ? ((Map<String, Object>) row).get(entry[1]) : null;
                // Only the first segment is checked, so "billentry.qty" is tested as "billentry".
                String first = fullName == null ? "" : fullName.toString().split("\\.")[0];
                // Names starting with "#" are skipped, and a name counts as present when it is a
                // property or an entity. The LinkedHashSet drops duplicates and keeps first-seen
                // order, and at most 20 names are collected.
                if (!first.isEmpty() && !first.startsWith("#") && !type.getProperties().containsKey(first)
                        && !type.getAllEntities().containsKey(first) && missing.size() < 20) {
                    missing.add(first);
                }
            }
        }
        // The names are joined with commas, for example "a,b". When none are missing the trace
        // stays null.
        return missing.isEmpty() ? null : String.join(",", missing);
    }
}
