/*
 * Imports MCP tool metadata from uploaded OpenAPI YAML files into open_mcp_ext records, as a
 * scheduled task. execute reads each temp-cache file and rewrites some YAML forms through
 * preprocessYaml. It parses the text with SnakeYAML, then rejects files with non-string keys or
 * content the Swagger parser can't read, and walks every path and method. processApiOperation
 * classifies each operation as V2 or V3 by its path, finds the matching API record, validates the
 * x-ai fields and creates or updates the extension record. updateLargeTextTags then writes the
 * untruncated texts by SQL, and success, failure and ignore counts, split by version, are reported
 * through feedbackCustomdata.
 */
package kd.bos.openapi.form.plugin.mcp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.oas.models.OpenAPI;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Runs inside the scheduler: progress goes out through feedbackProgress, cancellation is polled
 * with isStop, and the final outcome is sent once through feedbackCustomdata.
 */
public class McpImportTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(McpImportTask.class);
    /**
     * Entity that holds the MCP extension records. Its api_type field stores V2_API_ENTITY or
     * V3_API_ENTITY to tell which API table api_id points into.
     */
    private static final String ENTITY_NAME = "open_mcp_ext";
    /**
     * Entity searched by urlformat for paths classified as V2.
     */
    private static final String V2_API_ENTITY = "openapi_apilist";
    /**
     * Entity searched by route_unique_key for paths classified as V3.
     */
    private static final String V3_API_ENTITY = "open_rest_api";

    /**
     * The six ? markers are filled from the SqlParameter array in updateLargeTextTags in array
     * order, so that array must follow this column list and end with fid.
     */
    private static final String SQL_UPDATE_LARGE_TEXT_TAGS =
            "UPDATE t_openapi_mcp_server SET fbefore_condition_tag=?, fafter_condition_tag=?, ferr_recovery_tag=?, fsource_yaml_tag=?, fmodifytime=? WHERE fid=?";

    /**
     * Values of the V2 operation field that mark an API as sensitive; checkIsSensitiveOp matches
     * them exactly and case-sensitively.
     */
    private static final List<String> V2_API_SENSITIVE_OPS =
            Arrays.asList("delete", "unaudit");
    /**
     * Values of the V3 operation_number field that mark an API as sensitive, matched the same
     * exact way.
     */
    private static final List<String> V3_API_SENSITIVE_OPS =
            Arrays.asList("delete_one", "unaudit", "delete_one_entry", "delete_batch", "delete_batch_entry", "unaudit_batch");

    // description最大长度限制
    private static final int MAX_DESCRIPTION_LENGTH = 1000;

    /**
     * params must hold total, which is parsed from its string form, and fileUrls and fileNames
     * lists with at least total entries each; externInfo is optional. A failure outside the
     * per-file handling, such as a non-numeric total, lands in the final catch and reports
     * buildFaild.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("MCP YAML开始导入...", "McpImportTask_1", "bos-open-formplugin", new Object[0]), null);
        StringBuilder detailDesc;
        StringBuilder loopErrors;
        int successCount;
        int failCount;
        int ignoreCount;
        int v2SuccessCount;
        int v3SuccessCount;
        int v2FailCount;
        int v3FailCount;
        int v2IgnoreCount;
        int v3IgnoreCount;
        String importMode;
        List<String> fileUrls;
        List<String> fileNames;
        int total;
        // Sent only at the end, holding either the summary or the failure entry; a stop request
        // returns before it is ever sent.
        Map<String, Object> result = new HashMap<>();
        try {
            total = Integer.parseInt(String.valueOf(params.get("total")));
            fileUrls = (List) params.get("fileUrls");
            fileNames = (List) params.get("fileNames");

            Map<String, Object> externInfo = (Map) params.get("externInfo");
            // The default mode overwrites existing records. Only an IMPORT_MODE of IGNORED, in any
            // case, switches to ignore, which skips both unknown APIs and APIs that already have
            // an extension record.
            importMode = "override";
            if (externInfo != null) {
                Object mode = externInfo.get("IMPORT_MODE");
                if (mode != null && "IGNORED".equalsIgnoreCase(mode.toString())) {
                    importMode = "ignore";
                }
            }
            successCount = 0;
            failCount = 0;
            ignoreCount = 0;
            v2SuccessCount = 0;
            v3SuccessCount = 0;
            v2FailCount = 0;
            v3FailCount = 0;
            v2IgnoreCount = 0;
            v3IgnoreCount = 0;
            detailDesc = new StringBuilder();
            loopErrors = new StringBuilder();

            // Each per-file failure (missing paths, a numeric key, invalid OpenAPI or a parse
            // error) adds one to failCount but not to the V2 or V3 counters, so those subtotals
            // can sum to less than the total.
            for (int i = 0; i < total; i++) {
                // Cancellation is checked before each file and before each operation. Returning
                // here skips feedbackCustomdata, so no summary is produced for the work already
                // done.
                if (isStop()) {
                    stop();
                    return;
                }
                String url = fileUrls.get(i);
                String fileName = fileNames.get(i);
                // Guards the division; with total 4, file index 2 reports 2*100/4 = 50 percent.
                int safeTotal = Math.max(total, 1);
                feedbackProgress(i * 100 / safeTotal,
                        String.format(ResManager.loadKDString("正在处理文件「%1$s」", "McpImportTask_21", "bos-open-formplugin", new Object[0]), fileName), null);
                // The stream is closed after each file. An exception from reading, preprocessing
                // or a failed cast of a node below ends only this file and is reported by the
                // catch at the bottom.
                try (InputStream inputStream = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
                    String rawContent = readStreamAsString(inputStream);
                    // Parsing and the OpenAPI check use the rewritten text, while the JSON
                    // fallback below uses the raw text.
                    String fixedContent = preprocessYaml(rawContent);
                    Map<String, Object> yamlData = yamlLoad(fixedContent);
                    // yamlLoad returns null both for unreadable text and for a top level that
                    // isn't a mapping, so both cases end up here.
                    if (yamlData == null || !yamlData.containsKey("paths")) {
                        failCount++;
                        detailDesc.append(String.format(ResManager.loadKDString("「%1$s」YAML文件格式错误，缺少paths节点", "McpImportTask_3", "bos-open-formplugin", new Object[0]), fileName)).append('\n');
                    } else {
                        // Any non-string key fails the whole file before a record is written, and
                        // the first offending path, e.g. paths./x.post.responses.200, goes into
                        // the message. The continue leaves the try-with-resources, closing the
                        // stream, and moves on to the next file.
                        String numKeyPath = findNumericKey(yamlData, "");
                        if (numKeyPath != null) {
                            failCount++;
                            detailDesc.append(
                                    String.format(ResManager.loadKDString("「%1$s」YAML中存在数字类型的key「%2$s」，请将其改为字符串格式（加引号）后重新导入。", "McpImportTask_28", "bos-open-formplugin", new Object[0]),
                                            fileName, numKeyPath))
                                    .append('\n');
                            continue;
                        }
                        try {
                            // The parsed model is discarded. The call only checks that the rewritten
                            // content deserializes as an OpenAPI document, and its message is
                            // shown when it doesn't.
                            parseOpenApiFromSwaggerContent(fixedContent);
                        } catch (Exception e) {
                            failCount++;
                            detailDesc.append(String.format(ResManager.loadKDString("「%1$s」OpenAPI格式校验失败：%2$s", "McpImportTask_26", "bos-open-formplugin", new Object[0]), fileName, e.getMessage())).append('\n');
                            continue;
                        }
                        String sourceYamlJson;
                        try {
                            // This JSON copy of the whole file is stored as source_yaml on every
                            // operation of the file; if serialization throws, the raw YAML text is
                            // stored instead.
                            sourceYamlJson = JSON.toJSONString(yamlData, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteNonStringKeyAsString);
                        } catch (Exception ex) {
                            log.info("YAML转JSON失败: " + ex.getMessage());
                            sourceYamlJson = rawContent;
                        }
                        // Domain and module under info are the file-wide defaults that
                        // processApiOperation uses when an operation lacks its own values.
                        Map<String, Object> infoMap = (Map) yamlData.get("info");
                        String globalDomain = null;
                        String globalModule = null;
                        if (infoMap != null) {
                            globalDomain = getStringValue(infoMap, "x-ai-domain");
                            globalModule = getStringValue(infoMap, "x-ai-module");
                        }
                        Map<String, Object> paths = (Map) yamlData.get("paths");
                        if (paths == null || paths.isEmpty()) {
                            failCount++;
                            detailDesc.append(String.format(ResManager.loadKDString("「%1$s」paths节点为空", "McpImportTask_4", "bos-open-formplugin", new Object[0]), fileName)).append('\n');
                            continue;
                        }
                        // pathIndex counts only non-null operations across the whole file, while
                        // totalPaths counts every method entry, so the displayed x/y can finish
                        // below y.
                        int pathIndex = 0;
                        int totalPaths = countTotalApis(paths);
                        for (Map.Entry<String, Object> pathEntry : paths.entrySet()) {
                            String pathKey = pathEntry.getKey();
                            Map<String, Object> methods = (Map) pathEntry.getValue();
                            if (methods != null) {
                                String parsedMethod = null;
                                String apiPath;
                                // A key like "POST /kapi/v3/a/b" carries the method itself. Its
                                // first word becomes the method for every entry under it and the
                                // rest is the path; otherwise each entry's key, uppercased, is the
                                // method.
                                if (pathKey.contains(" ")) {
                                    String[] parts = pathKey.trim().split("\\s+", 2);
                                    parsedMethod = parts[0].toUpperCase();
                                    apiPath = parts[1];
                                } else {
                                    apiPath = pathKey;
                                }
                                for (Map.Entry<String, Object> methodEntry : methods.entrySet()) {
                                    if (isStop()) {
                                        stop();
                                        return;
                                    }
                                    String httpMethod = parsedMethod != null ? parsedMethod : methodEntry.getKey().toUpperCase();
                                    Map<String, Object> operation = (Map) methodEntry.getValue();
                                    if (operation != null) {
                                        pathIndex++;
                                        int safeTotalPaths = Math.max(totalPaths, 1);
                                        // Adds this operation's share to the file's starting
                                        // point. With 2 files, file i=1 and 4 operations, the
                                        // second operation gives 50 + 200/8 = 75. The cap of 99
                                        // keeps 100 for the completion message.
                                        int progress = Math.min(i * 100 / safeTotal + pathIndex * 100 / (safeTotal * safeTotalPaths), 99);
                                        feedbackProgress(progress,
                                                String.format(ResManager.loadKDString("正在处理 %1$s [%2$s] (%3$d/%4$d)", "McpImportTask_5", "bos-open-formplugin", new Object[0]),
                                                        apiPath, httpMethod, Integer.valueOf(pathIndex), Integer.valueOf(totalPaths)),
                                                null);
                                        try {
                                            // The version only picks which counter receives the
                                            // result; processApiOperation derives it again from
                                            // the same path.
                                            String apiVersion = detectApiVersion(apiPath);
                                            // Returns 1 when saved, 0 when skipped in ignore mode,
                                            // and -1 when no API matches in override mode.
                                            // Validation failures and the developer check throw
                                            // and are counted in the catch below.
                                            int importResult = processApiOperation(apiPath, httpMethod, operation, importMode, globalDomain, globalModule, sourceYamlJson);
                                            if (importResult == 1) {
                                                successCount++;
                                                if ("V2".equals(apiVersion)) {
                                                    v2SuccessCount++;
                                                } else {
                                                    v3SuccessCount++;
                                                }
                                            } else if (importResult == 0) {
                                                ignoreCount++;
                                                if ("V2".equals(apiVersion)) {
                                                    v2IgnoreCount++;
                                                } else {
                                                    v3IgnoreCount++;
                                                }
                                                detailDesc.append(String.format(ResManager.loadKDString("「%1$s」%2$s已忽略", "McpImportTask_6", "bos-open-formplugin", new Object[0]), apiPath, httpMethod)).append('\n');
                                            } else if (importResult == -1) {
                                                failCount++;
                                                if ("V2".equals(apiVersion)) {
                                                    v2FailCount++;
                                                } else {
                                                    v3FailCount++;
                                                }
                                                detailDesc.append(String.format(ResManager.loadKDString("「%1$s」%2$s API地址在系统中不存在，无法导入", "McpImportTask_7", "bos-open-formplugin", new Object[0]), apiPath, httpMethod)).append('\n');
                                            }
                                        } catch (Exception e) {
                                            // A thrown error fails only this operation, and the
                                            // loop goes on with the next method. The message is
                                            // also collected so all such errors are logged
                                            // together after the last file.
                                            failCount++;
                                            String ver = detectApiVersion(apiPath);
                                            if ("V2".equals(ver)) {
                                                v2FailCount++;
                                            } else {
                                                v3FailCount++;
                                            }
                                            detailDesc.append('[').append(apiPath).append("] ").append(httpMethod).append('：').append(e.getMessage()).append('\n');
                                            loopErrors.append(String.format(ResManager.loadKDString("处理API「%1$s」失败：%2$s", "McpImportTask_19", "bos-open-formplugin", new Object[0]), apiPath, e.getMessage())).append('\n');
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    failCount++;
                    detailDesc.append(String.format(ResManager.loadKDString("「%1$s」%2$s：解析失败，%3$s", "McpImportTask_23", "bos-open-formplugin", new Object[0]), fileName, "", e.getMessage())).append('\n');
                    loopErrors.append(String.format(ResManager.loadKDString("解析YAML文件「%1$s」失败：%2$s", "McpImportTask_20", "bos-open-formplugin", new Object[0]), fileName, e.getMessage())).append('\n');
                }
            }
            if (loopErrors.length() > 0) {
                log.info(loopErrors.toString());
            }
            StringBuilder buildResult = new StringBuilder();
            // The overall counts always appear; each V2 or V3 segment is added only when that
            // version saw at least one operation.
            buildResult.append(String.format(ResManager.loadKDString("成功：%1$d，失败：%2$d，忽略：%3$d", "McpImportTask_8", "bos-open-formplugin", new Object[0]), Integer.valueOf(successCount), Integer.valueOf(failCount), Integer.valueOf(ignoreCount)));
            if (v2SuccessCount + v2FailCount + v2IgnoreCount > 0) {
                buildResult.append(' ').append(String.format(ResManager.loadKDString("| API服务：成功%1$d 失败%2$d 忽略%3$d", "McpImportTask_9", "bos-open-formplugin", new Object[0]), Integer.valueOf(v2SuccessCount), Integer.valueOf(v2FailCount), Integer.valueOf(v2IgnoreCount)));
            }
            if (v3SuccessCount + v3FailCount + v3IgnoreCount > 0) {
                buildResult.append(' ').append(String.format(ResManager.loadKDString("| RESTful API：成功%1$d 失败%2$d 忽略%3$d", "McpImportTask_10", "bos-open-formplugin", new Object[0]), Integer.valueOf(v3SuccessCount), Integer.valueOf(v3FailCount), Integer.valueOf(v3IgnoreCount)));
            }
            result.put("buildResult", buildResult.toString());
            result.put("buildJobResultDesc", detailDesc.toString());
            feedbackProgress(100, ResManager.loadKDString("导入完成", "McpImportTask_11", "bos-open-formplugin", new Object[0]), null);
            feedbackCustomdata(result);
        } catch (Exception e) {
            log.info("McpImportTask导入任务执行失败: " + e.getMessage());
            result.put("buildResult", ResManager.loadKDString("导入发生错误", "McpImportTask_12", "bos-open-formplugin", new Object[0]));
            result.put("buildFaild", "true");
            result.put("buildJobResultDesc", e.getMessage());
            feedbackCustomdata(result);
            return;
        }
    }

    /**
     * Counts method entries, including null operations that the main loop skips; the result is
     * used only as the progress denominator and the y in x/y. A path value that isn't a map throws
     * ClassCastException into the per-file catch.
     */
    private int countTotalApis(Map<String, Object> paths) {
        int count = 0;
        for (Map.Entry<String, Object> pathEntry : paths.entrySet()) {
            Map<String, Object> methods = (Map) pathEntry.getValue();
            if (methods != null)
                count += methods.size();
        }
        return count;
    }

    /**
     * setLargeText keeps at most 250 UTF-8 bytes in the entity fields; this stores the full
     * trimmed texts in the *_tag columns, keyed by the record's id. Null becomes an empty string,
     * and the current time goes into fmodifytime.
     */
    private void updateLargeTextTags(long fid, String beforeCondition, String afterCondition, String errRecovery, String sourceYaml) {
        SqlParameter[] params = new SqlParameter[6];
        params[0] = new SqlParameter(":fbefore_condition_tag", Types.VARCHAR, beforeCondition != null ? beforeCondition.trim() : "");
        params[1] = new SqlParameter(":fafter_condition_tag", Types.VARCHAR, afterCondition != null ? afterCondition.trim() : "");
        params[2] = new SqlParameter(":ferr_recovery_tag", Types.VARCHAR, errRecovery != null ? errRecovery.trim() : "");
        params[3] = new SqlParameter(":fsource_yaml_tag", Types.VARCHAR, sourceYaml != null ? sourceYaml.trim() : "");
        params[4] = new SqlParameter(":fmodifytime", Types.TIMESTAMP, new Timestamp(System.currentTimeMillis()));
        params[5] = new SqlParameter(":fid", Types.BIGINT, fid);
        DB.execute(DBRoute.of("sys"), SQL_UPDATE_LARGE_TEXT_TAGS, params);
    }


    /**
     * Order matters. The API lookup comes first, so an unknown API is ignored or failed without
     * its fields being checked. Validation comes before the existing-record check, so in ignore
     * mode an incomplete operation still throws even when a record already exists.
     */
    private int processApiOperation(String apiPath, String httpMethod, Map<String, Object> operation, String importMode, String globalDomain, String globalModule, String sourceYaml) {
        String apiVersion = detectApiVersion(apiPath);
        String apiEntity = "V2".equals(apiVersion) ? V2_API_ENTITY : V3_API_ENTITY;
        DynamicObject apiObj = findApiByUrl(apiPath, httpMethod, apiEntity, apiVersion);
        // No matching API gives 0 in ignore mode and -1 otherwise; a lookup error inside
        // findApiByUrl also arrives here as null.
        if (apiObj == null) {
            if ("ignore".equalsIgnoreCase(importMode))
                return 0;
            return -1;
        }
        String description = getStringValue(operation, "description");
        String actionType = getStringValue(operation, "x-ai-action-type");
        String domain = getStringValue(operation, "x-ai-domain");
        String module = getStringValue(operation, "x-ai-module");
        // These three are stored as the JSON text of whatever YAML structure they hold: a list
        // becomes ["a","b"], and a plain string becomes a quoted JSON string.
        String preconditions = convertToJson(operation.get("x-ai-preconditions"));
        String postconditions = convertToJson(operation.get("x-ai-postconditions"));
        String errRecovery = convertToJson(operation.get("x-ai-error-recovery"));
        // Operation-level domain and module take priority, with the file's info values as
        // fallback; of the two, only domain is required afterwards.
        if (domain == null || domain.isEmpty())
            domain = globalDomain;
        if (module == null || module.isEmpty())
            module = globalModule;
        // Every missing field is collected so that one message lists them all; each label ends
        // with a single separator character.
        StringBuilder missing = new StringBuilder();
        if (description == null || description.trim().isEmpty())
            missing.append(ResManager.loadKDString("描述(description)、", "McpImportTask_13", "bos-open-formplugin", new Object[0]));
        if (preconditions == null || preconditions.trim().isEmpty())
            missing.append(ResManager.loadKDString("前置条件(x-ai-preconditions)、", "McpImportTask_14", "bos-open-formplugin", new Object[0]));
        if (postconditions == null || postconditions.trim().isEmpty())
            missing.append(ResManager.loadKDString("后置条件(x-ai-postconditions)、", "McpImportTask_15", "bos-open-formplugin", new Object[0]));
        if (errRecovery == null || errRecovery.trim().isEmpty())
            missing.append(ResManager.loadKDString("错误恢复(x-ai-error-recovery)、", "McpImportTask_16", "bos-open-formplugin", new Object[0]));
        if (domain == null || domain.trim().isEmpty())
            missing.append(ResManager.loadKDString("所属领域(x-ai-domain)、", "McpImportTask_17", "bos-open-formplugin", new Object[0]));
        if (missing.length() > 0) {
            // Drops the separator after the last label.
            missing.setLength(missing.length() - 1);
            throw new RuntimeException(String.format(ResManager.loadKDString("缺少必填字段「%1$s」", "McpImportTask_22", "bos-open-formplugin", new Object[0]), missing));
        }
        // Length is counted in Java chars, not bytes, and on the untrimmed text: 1000 chars passes
        // and 1001 fails, even though the stored value is trimmed.
        if (description != null && description.length() > MAX_DESCRIPTION_LENGTH) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("描述(description)长度为%1$d字符，超过最大限制1000字符，请精简后重新导入。", "McpImportTask_29", "bos-open-formplugin", new Object[0]), description.length()));
        }
        // An existing record is matched by api_type and api_id. In override mode it is refilled
        // and updated; in ignore mode it is left as is.
        DynamicObject existingMcp = findExistingMcpExt(apiObj, apiEntity);
        if (existingMcp != null) {
            if ("ignore".equalsIgnoreCase(importMode))
                return 0;
            setMcpFields(existingMcp, apiObj, apiEntity, description, actionType, domain, module, preconditions, postconditions, errRecovery, sourceYaml);
            SaveServiceHelper.update(new DynamicObject[]{existingMcp});
            updateLargeTextTags(existingMcp.getLong("id"), preconditions, postconditions, errRecovery, sourceYaml);
            return 1;
        }
        // No record exists yet, so a new one is created even in ignore mode, because ignore only
        // skips existing records and unknown APIs.
        DynamicObject mcpExt = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        setMcpFields(mcpExt, apiObj, apiEntity, description, actionType, domain, module, preconditions, postconditions, errRecovery, sourceYaml);
        SaveServiceHelper.save(new DynamicObject[]{mcpExt});
        // Uses the record's id after the save so the SQL update targets that same row.
        updateLargeTextTags(mcpExt.getLong("id"), preconditions, postconditions, errRecovery, sourceYaml);
        return 1;
    }

    /**
     * Fills one record from an operation. register_status is reset to UNPUBLISH on every import,
     * updates included, while blank optional values such as operate type or module leave any
     * earlier value in place because the setters skip them.
     */
    private void setMcpFields(DynamicObject mcpExt, DynamicObject apiObj, String apiEntity, String description, String operate, String domain, String module, String preconditions,
                              String postconditions, String errRecovery, String sourceYaml) {
        mcpExt.set("api_type", apiEntity);
        mcpExt.set("api_id", apiObj);
        trySet(mcpExt, "register_status", "UNPUBLISH");
        setIfNotEmpty(mcpExt, "description", description);
        setIfNotEmpty(mcpExt, "operate_type", operate);
        setIfNotEmpty(mcpExt, "domain", domain);
        setIfNotEmpty(mcpExt, "module", module);
        setLargeText(mcpExt, "before_condition", preconditions);
        setLargeText(mcpExt, "after_condition", postconditions);
        setLargeText(mcpExt, "err_recovery", errRecovery);
        setLargeText(mcpExt, "source_yaml", sourceYaml);
        // Sensitivity is recomputed from the API record on every import, replacing any earlier
        // value.
        mcpExt.set("is_sensitive_operate", checkIsSensitiveOp(apiObj, apiEntity));
        fillCloudAndApp(mcpExt, apiObj.getLong("id"), apiEntity);
    }

    /**
     * Only exact, case-sensitive members of the two lists count; an unknown entity, a missing
     * value or a read error all give false.
     */
    private boolean checkIsSensitiveOp(DynamicObject apiObj, String apiEntity) {
        // 进行敏感接口判断
        if (apiObj == null || apiEntity == null)
            return false;

        try {
            if (V2_API_ENTITY.equals(apiEntity)) {
                // openapi_apilist: 通过operation字段判断
                String operation = apiObj.getString("operation");
                if (operation != null && V2_API_SENSITIVE_OPS.contains(operation))
                    return true;
                return false;
            } else if (V3_API_ENTITY.equals(apiEntity)) {
                // open_rest_api: 通过operation_number字段判断
                String operationNumber = apiObj.getString("operation_number");
                if (operationNumber != null && V3_API_SENSITIVE_OPS.contains(operationNumber))
                    return true;
                return false;
            }
            return false;
        } catch (Exception e) {
            log.info("checkIsSensitiveOp error: " + e.getMessage());
            return false;
        }
    }

    /**
     * 查询所属云和所属应用，并拼接工具名称，填入MCP扩展记录中。
     * 对openapi_apilist（V2）和open_rest_api（V3）两种实体均支持。
     * 查询不到所属云或所属应用时不影响导入，仅记录日志。
     */
    private void fillCloudAndApp(DynamicObject mcpExt, long apiId, String apiEntity) {
        // Reads the API again by id through QueryServiceHelper to get the app and cloud numbers.
        // Any failure is only logged and leaves the tool-name, app and cloud fields unset.
        try {
            if (V2_API_ENTITY.equals(apiEntity)) {
                DynamicObject api = QueryServiceHelper.queryOne(V2_API_ENTITY, "appid.number,appid.bizcloud.number,urlformat,httpmethod", new QFilter[] {new QFilter("id", "=", Long.valueOf(apiId))});
                if (api != null) {
                    String cloud = api.getString("appid.bizcloud.number");
                    String app = api.getString("appid.number");
                    String uri = api.getString("urlformat");
                    // For V2, a stored httpmethod of "0" means GET, and every other value,
                    // including null, means POST.
                    String method = "0".equals(api.getString("httpmethod")) ? "GET" : "POST";
                    // tool_name leaves out cloud and app, while tool_name_new prefixes them: cloud
                    // fi, app gl, POST and /v2/gl/save give post_v2_gl_save and
                    // fi_gl_post_v2_gl_save.
                    trySet(mcpExt, "tool_name", buildToolName(null, null, method, uri));
                    trySet(mcpExt, "tool_name_new", buildToolName(cloud, app, method, uri));
                    trySet(mcpExt, "app", app);
                    trySet(mcpExt, "cloud", cloud);
                }
            } else if (V3_API_ENTITY.equals(apiEntity)) {
                DynamicObject api = QueryServiceHelper.queryOne(V3_API_ENTITY, "app.number,app.bizcloud.number,route_unique_key", new QFilter[] {new QFilter("id", "=", Long.valueOf(apiId))});
                if (api != null) {
                    String cloud = api.getString("app.bizcloud.number");
                    String app = api.getString("app.number");
                    String routeKey = api.getString("route_unique_key");
                    String method = null;
                    String uri = routeKey;
                    // route_unique_key has the form "METHOD pattern", as built in findApiByUrl.
                    // Without a space the whole key is taken as the URI, and the method segment is
                    // left out of both names.
                    if (routeKey != null && routeKey.contains(" ")) {
                        String[] parts = routeKey.trim().split("\\s+", 2);
                        method = parts[0];
                        uri = parts[1];
                    }
                    trySet(mcpExt, "tool_name", buildToolName(null, null, method, uri));
                    trySet(mcpExt, "tool_name_new", buildToolName(cloud, app, method, uri));
                    trySet(mcpExt, "app", app);
                    trySet(mcpExt, "cloud", cloud);
                }
            }
        } catch (Exception e) {
            log.info("获取所属云和应用失败: " + e.getMessage());
        }
    }

    /**
     * 安全设置字段值：先判空，再 trim，最后用 obj.set 写入。
     */
    private void trySet(DynamicObject obj, String key, String value) {
        // Blank values are skipped, so an earlier value survives. A failing set, such as one on a
        // field the entity doesn't have, is only logged.
        if (value == null || value.trim().isEmpty())
            return;
        try {
            obj.set(key, value.trim());
        } catch (Exception e) {
            log.info("设置字段" + key + "失败: " + e.getMessage());
        }
    }

    /**
     * 按规则拼接工具名称：
     * 云小写 + "_" + 应用小写 + "_" + 接口方式小写 + "_" + URI按"/{}空格"替换为_后去首尾前后多余的"_"并小写
     * 缺少某段时跳过该段，有值段之间用"_"连接，不加首尾多余下划线。
     */
    private String buildToolName(String cloud, String app, String method, String uri) {
        // Example: cloud FI, app GL, method POST and uri /v2/gl/{id}/save give
        // fi_gl_post_v2_gl_id_save; with a null cloud and app the result is post_v2_gl_id_save.
        StringBuilder sb = new StringBuilder();
        if (cloud != null && !cloud.trim().isEmpty())
            sb.append(cloud.trim().toLowerCase());
        if (app != null && !app.trim().isEmpty()) {
            if (sb.length() > 0)
                sb.append('_');
            sb.append(app.trim().toLowerCase());
        }
        if (method != null && !method.trim().isEmpty()) {
            if (sb.length() > 0)
                sb.append('_');
            sb.append(method.trim().toLowerCase());
        }
        if (uri != null && !uri.trim().isEmpty()) {
            // Each run of slashes, braces and whitespace becomes one underscore, so "/{id}/" turns
            // into "_id_". The second replace then merges underscores that were already in the
            // path.
            String normalized = uri.trim().replaceAll("[/{}\\s]+", "_").replaceAll("_+", "_");
            // After the merge at most one underscore can sit at each end, so one strip per side is
            // enough.
            if (normalized.startsWith("_"))
                normalized = normalized.substring(1);
            if (normalized.endsWith("_"))
                normalized = normalized.substring(0, normalized.length() - 1);
            if (!normalized.isEmpty()) {
                if (sb.length() > 0)
                    sb.append('_');
                sb.append(normalized.toLowerCase());
            }
        }
        return sb.toString();
    }

    /**
     * The entity copy is trimmed and cut to 250 UTF-8 bytes; the full text reaches the tag columns
     * through updateLargeTextTags.
     */
    private void setLargeText(DynamicObject obj, String key, String value) {
        if (value == null || value.trim().isEmpty())
            return;
        String trimmed = value.trim();
        try {
            obj.set(key, truncateByBytes(trimmed, 250));
        } catch (Exception e) {
            log.info("设置大文本字段" + key + "失败: " + e.getMessage());
        }
    }

    private String truncateByBytes(String str, int maxBytes) {
        if (str == null)
            return null;
        // Example: with maxBytes 250, 240 ASCII chars followed by 3-byte chars starting at bytes
        // 240, 243, 246, 249 and 252 give a continuation byte at bytes[250]. len steps back to
        // 249, leaving the ASCII text plus three whole chars.
        byte[] bytes = str.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        if (bytes.length <= maxBytes)
            return str;
        // bytes[len] is the first byte left out. Stepping back while it is a continuation byte
        // (10xxxxxx) puts the cut on a character boundary.
        int len = maxBytes;
        while (len > 0 && (bytes[len] & 0xC0) == 0x80)
            len--;
        return new String(bytes, 0, len, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Unlike trySet, a failing set is not caught here and propagates to the caller.
     */
    private void setIfNotEmpty(DynamicObject obj, String key, String value) {
        if (value != null && !value.trim().isEmpty())
            obj.set(key, value.trim());
    }

    /**
     * Only the first matching record is used. The IllegalStateException for another developer is
     * rethrown so execute reports it; any other lookup error is logged and treated as not found.
     */
    private DynamicObject findApiByUrl(String apiPath, String httpMethod, String apiEntity, String apiVersion) {
        try {
            if ("V3".equals(apiVersion)) {
                // Example: GET /kapi/v3/gl/voucher/{id} gives /gl/voucher/{id}.
                // RestApiUtil.generatePattern turns that into a pattern, and "GET " plus the
                // pattern is matched against route_unique_key.
                String relativePath = extractV3RelativePath(apiPath);
                if (relativePath == null)
                    return null;
                String pattern = RestApiUtil.generatePattern(relativePath);
                String routeUniqueKey = httpMethod.toUpperCase() + " " + pattern;
                QFilter qFilter = new QFilter("route_unique_key", "=", routeUniqueKey);
                DynamicObject[] apiObjArray = BusinessDataServiceHelper.load(apiEntity, "id,number,name,route_unique_key,operation_number,isv", new QFilter[] {qFilter});
                if (apiObjArray == null || apiObjArray.length == 0)
                    return null;
                // The developer field must equal the single accepted value exactly; a null value
                // also fails and throws.
                if (!"kingdee".equals(apiObjArray[0].getString("isv"))) {
                    throw new IllegalStateException(
                            String.format(ResManager.loadKDString("开发商标识为「%1$s」，仅允许导入kingdee开发商的API。", "McpImportTask_27", "bos-open-formplugin", new Object[0]), apiObjArray[0].getString("isv")));
                }
                return apiObjArray[0];
            } else {
                // V2 matches urlformat exactly against the version-prefixed path, e.g.
                // /kapi/v2/gl/voucher/save becomes /v2/gl/voucher/save. The HTTP method plays no
                // part in this lookup.
                String normalizedPath = normalizeApiPath(apiPath);
                QFilter qFilter = new QFilter("urlformat", "=", normalizedPath);
                DynamicObject[] apiObjArray = BusinessDataServiceHelper.load(apiEntity, "id,number,name,urlformat,operation,isvid", new QFilter[] {qFilter});
                if (apiObjArray == null || apiObjArray.length == 0)
                    return null;
                if (!"kingdee".equals(apiObjArray[0].getString("isvid"))) {
                    throw new IllegalStateException(
                            String.format(ResManager.loadKDString("开发商标识为「%1$s」，仅允许导入kingdee开发商的API。", "McpImportTask_27", "bos-open-formplugin", new Object[0]), apiObjArray[0].getString("isvid")));
                }
                return apiObjArray[0];
            }
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            log.info("查找API记录失败: " + apiPath + " entity: " + apiEntity + " - " + e.getMessage());
            return null;
        }
    }

    /**
     * Strips a /kapi/v3 or /v3 prefix but keeps the slash after it; any other path, such as
     * /x/v3/y, passes through unchanged.
     */
    private String extractV3RelativePath(String apiPath) {
        if (apiPath == null || apiPath.isEmpty())
            return null;
        if (apiPath.startsWith("/kapi/v3/"))
            return apiPath.substring("/kapi/v3".length());
        if (apiPath.startsWith("/v3/"))
            return apiPath.substring("/v3".length());
        return apiPath;
    }

    /**
     * Cuts the path at the first /v2/ segment, else /v3/, else /v1/, wherever it occurs. If none
     * is found, a /kapi/ prefix loses its first five chars, so /kapi/a/b becomes /a/b.
     */
    private String normalizeApiPath(String apiPath) {
        if (apiPath == null || apiPath.isEmpty())
            return apiPath;
        int idx = apiPath.indexOf("/v2/");
        if (idx < 0)
            idx = apiPath.indexOf("/v3/");
        if (idx < 0)
            idx = apiPath.indexOf("/v1/");
        if (idx >= 0)
            return apiPath.substring(idx);
        if (apiPath.startsWith("/kapi/"))
            return apiPath.substring(5);
        return apiPath;
    }

    /**
     * Null and anything not identified as V3 default to V2. Apart from the /kapi/v3 prefix, a /v3/
     * segment anywhere makes the path V3, e.g. /x/v3/y. normalizeApiPath tries /v2/ first, though,
     * so /a/v2/b/v3/c is V2.
     */
    private String detectApiVersion(String apiPath) {
        if (apiPath == null)
            return "V2";
        if (apiPath.startsWith("/kapi/v3"))
            return "V3";
        if (apiPath.startsWith("/kapi/v2"))
            return "V2";
        String normalized = normalizeApiPath(apiPath);
        if (normalized != null && normalized.startsWith("/v3/"))
            return "V3";
        return "V2";
    }

    /**
     * Returns the first record for this API type and id. A load error is logged and treated as no
     * record, so processApiOperation then creates a new one.
     */
    private DynamicObject findExistingMcpExt(DynamicObject apiObj, String apiEntity) {
        try {
            QFilter filter1 = new QFilter("api_type", "=", apiEntity);
            QFilter filter2 = new QFilter("api_id", "=", apiObj.get("id"));
            DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_NAME, "id,api_type,source_yaml,api_id,operate_type,description,before_condition,after_condition,err_recovery,domain,module,register_status,tool_name,tool_name_new,is_sensitive_operate,app,cloud",
                    new QFilter[] {filter1, filter2});
            if (objs != null && objs.length > 0)
                return objs[0];
        } catch (Exception e) {
            log.info("查找MCP扩展记录失败: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the toString of any value, so numbers and booleans come back as text and nested maps
     * as their map text; an absent or null entry gives null.
     */
    private String getStringValue(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return (value != null) ? value.toString() : null;
    }

    private String convertToYamlString(Object obj) {
        if (obj == null)
            return null;
        try {
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            options.setAllowUnicode(true);
            Yaml yaml = new Yaml(options);
            String result = yaml.dump(obj);
            return (result != null) ? result.trim() : null;
        } catch (Exception e) {
            log.info("转换YAML失败: " + e.getMessage());
            return obj.toString();
        }
    }

    /**
     * WriteNonStringKeyAsString writes non-string map keys as JSON strings. If fastjson throws,
     * the object's toString is returned instead.
     */
    private String convertToJson(Object obj) {
        if (obj == null)
            return null;
        try {
            return JSON.toJSONString(obj, SerializerFeature.WriteNonStringKeyAsString);
        } catch (Exception e) {
            log.info("转换JSON失败: " + e.getMessage());
            return obj.toString();
        }
    }

    /**
     * SafeConstructor limits the result to standard YAML types such as maps, lists and scalars.
     * The cast still checks for Map, so a list or scalar at the top level throws
     * ClassCastException and, like a syntax error, gives null.
     */
    private Map<String, Object> yamlLoad(String content) {
        try {
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            return (Map<String, Object>) yaml.load(content);
        } catch (Exception e) {
            log.info("YAML解析失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * Used only as a validator. A leading byte-order mark survives trim, so it is removed
     * separately, and the first character then picks the JSON or YAML mapper. Empty or mark-only
     * input returns null without an error, and execute treats that as passing.
     */
    private OpenAPI parseOpenApiFromSwaggerContent(String content) {
        if (content == null)
            return null;
        String trimmed = content.trim();
        if (trimmed.isEmpty())
            return null;
        if (trimmed.charAt(0) == '\uFEFF') {
            trimmed = trimmed.substring(1).trim();
            if (trimmed.isEmpty())
                return null;
        }
        boolean isJson = (trimmed.charAt(0) == '{' || trimmed.charAt(0) == '[');
        try {
            if (isJson)
                return Json.mapper().readValue(trimmed, OpenAPI.class);
            return io.swagger.v3.core.util.Yaml.mapper().readValue(trimmed, OpenAPI.class);
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse as OpenAPI (" + (isJson ? "JSON" : "YAML") + "): " + e.getMessage(), e);
        }
    }

    /**
     * Decodes the whole stream as UTF-8 in 4096-char chunks; closing the reader also closes the
     * stream.
     */
    private String readStreamAsString(InputStream inputStream) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            char[] buf = new char[4096];
            int len;
            while ((len = reader.read(buf)) != -1)
                sb.append(buf, 0, len);
        }
        return sb.toString();
    }

    /**
     * Block scalars are flattened first, so their text is already quoted and fixYamlLine leaves it
     * alone; in the reverse order, lines inside a block could be quoted one by one.
     */
    private String preprocessYaml(String raw) {
        String cleaned = convertBlockScalars(raw);
        cleaned = quoteProblematicValues(cleaned);
        return cleaned;
    }

    /**
     * Example: a line "description: |" followed by indented lines "Saves it." and "Returns: id"
     * becomes description: "Saves it. Returns: id". Only lines ending exactly in ": |" or ": >"
     * qualify, so forms like |- or >+ pass unchanged.
     */
    private String convertBlockScalars(String content) {
        String[] lines = content.split("\n", -1);
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < lines.length) {
            String line = lines[i];
            String trimmed = line.trim();
            boolean isBlockScalar = false;
            String keyPart = null;
            if (trimmed.endsWith(": |") || trimmed.endsWith(": >")) {
                isBlockScalar = true;
                // keyPart keeps everything up to and including the last ": ", with the indentation
                // and key.
                keyPart = line.substring(0, line.lastIndexOf(": ") + 2);
            }
            if (isBlockScalar) {
                int keyIndent = getIndent(line);
                StringBuilder blockContent = new StringBuilder();
                int j = i + 1;
                while (j < lines.length) {
                    String nextLine = lines[j];
                    // Blank lines inside the block are skipped. The first line indented no deeper
                    // than the key ends the block, and indentation counts spaces only.
                    if (nextLine.trim().isEmpty()) {
                        j++;
                        continue;
                    }
                    if (getIndent(nextLine) <= keyIndent) {
                        break;
                    } else {
                        if (blockContent.length() > 0)
                            blockContent.append(' ');
                        blockContent.append(nextLine.trim());
                        j++;
                    }
                }
                // Block lines are joined with single spaces, losing their line breaks. A newline
                // is always appended here, while the else branch omits it after the last line, so
                // the text keeps its own ending.
                result.append(keyPart).append('"').append(blockContent.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
                result.append('\n');
                i = j;
            } else {
                result.append(line);
                if (i < lines.length - 1)
                    result.append('\n');
                i++;
            }
        }
        return result.toString();
    }

    /**
     * Applies fixYamlLine to each line and rejoins them with the same line count; the trailing
     * empty element that split(-1) leaves keeps a final newline.
     */
    private String quoteProblematicValues(String content) {
        String[] lines = content.split("\n", -1);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            result.append(fixYamlLine(lines[i]));
            if (i < lines.length - 1)
                result.append('\n');
        }
        return result.toString();
    }

    /**
     * Counts leading spaces only; a tab counts as content.
     */
    private int getIndent(String line) {
        int indent = 0;
        while (indent < line.length() && line.charAt(indent) == ' ')
            indent++;
        return indent;
    }

    /**
     * Quotes an unquoted value containing ": ", which YAML would otherwise read as a nested
     * mapping: summary: Save: order becomes summary: "Save: order". Comments, blank lines, lines
     * without ": ", and quoted, block-indicator or flow values come back unchanged.
     */
    private String fixYamlLine(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty())
            return line;
        if (trimmed.startsWith("#"))
            return line;
        int indent = getIndent(line);
        String indentStr = line.substring(0, indent);
        String content = line.substring(indent);
        boolean isList = content.startsWith("- ");
        String workContent = isList ? content.substring(2) : content;
        // The key ends at the first ": ", so any later one belongs to the value; "- a: b: c"
        // becomes - a: "b: c".
        int colonIdx = workContent.indexOf(": ");
        if (colonIdx < 0)
            return line;
        String key = workContent.substring(0, colonIdx);
        String value = workContent.substring(colonIdx + 2).trim();
        if (value.isEmpty())
            return line;
        if (value.startsWith("\"") || value.startsWith("'"))
            return line;
        if (value.equals("|") || value.equals(">"))
            return line;
        if (value.startsWith("[") || value.startsWith("{"))
            return line;
        if (value.contains(": ")) {
            String prefix = isList ? (indentStr + "- ") : indentStr;
            return prefix + key + ": \"" + value + "\"";
        }
        return line;
    }

    /**
     * Depth-first search for the first map key that isn't a String, such as an unquoted 200 that
     * SafeConstructor loads as an Integer. It returns that key's dotted path, with [i] for list
     * items, e.g. paths./a.get.responses.200, or null when every key is a String.
     */
    @SuppressWarnings("unchecked")
    private String findNumericKey(Object obj, String path) {
        if (obj instanceof java.util.Map) {
            java.util.Map<?, ?> map = (java.util.Map<?, ?>) obj;
            for (java.util.Map.Entry<?, ?> entry : map.entrySet()) {
                Object key = entry.getKey();
                String currentPath = path.isEmpty() ? String.valueOf(key) : (path + "." + key);
                if (!(key instanceof String))
                    return currentPath;
                String found = findNumericKey(entry.getValue(), currentPath);
                if (found != null)
                    return found;
            }
        } else if (obj instanceof java.util.List) {
            java.util.List<?> list = (java.util.List<?>) obj;
            for (int i = 0; i < list.size(); i++) {
                String found = findNumericKey(list.get(i), path + "[" + i + "]");
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
