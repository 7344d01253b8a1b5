/*
 * Builds SQL scripts that recreate, for chosen record ids, every database row of a form's entity.
 * getTableInfo reads the form and entity metadata, sets the DB route, and gathers each table
 * (base, split, group, multi-language, multi-select basedata) with a column-role map and a
 * column-type map. getExpDataSetSqlWithIds then walks all tables per id, and
 * getOneTableSetSqlAndContextWithIds appends delete-then-insert statements to a context map shared
 * by those tables under the keys "sql", "exp", "number" and "xml". getTableInfo must run before
 * any row query, because it is the only place dbRoute is assigned.
 */
package kd.bos.openapi.form.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.baserecordset.exportandimport.BaseDataSetDao;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataColumnCollection;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.designer.baserecordset.IDataSetOperater;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SplitTable;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.GroupField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.Pair;

public class ApiDataSetOperater implements IDataSetOperater {
    /**
     * Key under which a large-text export record stores the name of the table it came from.
     */
    public static final String MAP_TABLE_NAME = "table";
    /**
     * Role marker stored in a column-role map to flag the key column;
     * getOneTableSetSqlAndContextWithIds compares roles against the same literal.
     */
    public static final String PRIVATE_KEY_FIELD = "PrivateKeyField";
    private static final String NUMBER = "number";
    private static final String LINE_SEPARATOR = "line.separator";
    private final String sNumber;
    /**
     * Assigned only in getTableInfo and null until then; schema lookups and row queries all read
     * it.
     */
    private DBRoute dbRoute;
    /**
     * 是否只导出中文字段
     **/
    private final boolean isExportOnlyZhCnMul;
    /**
     * Shared by convertValue to parse date columns and by the insert builder to print them, so a
     * date comes out in the same pattern it was read with.
     */
    private static final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Compared in lower case against the table name; for these tables the extra delete of the
     * whole record by FID is not written.
     */
    private static final List<String> tableNames = Arrays.asList("t_open_apiservice", "t_openapi_ext", "t_open_apiservice_l");

    public ApiDataSetOperater(String number) {
        this(number, false);
    }

    public ApiDataSetOperater(String number, boolean isExportOnlyZhCnMul) {
        this.sNumber = number;
        this.isExportOnlyZhCnMul = isExportOnlyZhCnMul;
    }


    public JSONObject expBaseData(String path) {
        return null;
    }

    public JSONObject impBaseData(String number, String path) {
        return null;
    }

    public JSONObject commitBaseDataToSvn() {
        return null;
    }

    public JSONObject expBaseDataWithIds(String path, JSONArray ids) {
        return null;
    }

    /**
     * Returns one context map per id, in the order of ids. Table info is read once, then every
     * table adds its statements to that id's map. For ids ["1","2"] and three tables the result
     * holds two maps, each with SQL for all three tables. Tables are visited in HashMap order, so
     * their order in the script is not fixed.
     */
    public List<Map<String, Object>> getExpDataSetSqlWithIds(List<String> ids) {
        List<Map<String, Object>> lstMapRet = new ArrayList<>(10);
        Map<String, Pair<Map<String, Object>, Map<String, String>>> tableFieldMap = getTableInfo(this.getNumber());

        for (String id : ids) {
            Map<String, Object> mapRet = new HashMap<>();
            // The DAO queries by a list of ids, so each id is wrapped in a one-element list.
            List<String> lstQueryIds = new ArrayList<>();
            lstQueryIds.add(id);

            for (Map.Entry<String, Pair<Map<String, Object>, Map<String, String>>> tableName : tableFieldMap.entrySet()) {
                getOneTableSetSqlAndContextWithIds(tableName.getKey(), tableName.getValue(), mapRet, lstQueryIds, id);
            }

            lstMapRet.add(mapRet);
        }

        return lstMapRet;
    }

    /**
     * For one table, queries the rows of the record, turns each into a delete plus an insert, and
     * merges the text into mapContext. The "sql" and "exp" values already there from earlier
     * tables are read back and extended, not replaced.
     */
    private void getOneTableSetSqlAndContextWithIds(String tableName, Pair<Map<String, Object>, Map<String, String>> tableFields, Map<String, Object> mapContext, List<String> ids, String id) {
        List<String> lstFields = new ArrayList<>(10);
        List<String> lstFileFields = new ArrayList<>(10);
        // Defaults to FID and is replaced by whichever column the role map marks as the key; if
        // several are marked, the last one iterated wins.
        String sPKey = "FID";
        Map<String, Object> xmlMap = new HashMap<>();
        // A role is "" for a plain column, PrivateKeyField for the key, or a field class's simple
        // name set by toGetEntityTables.
        for (Map.Entry<String, Object> feildName : tableFields.getKey().entrySet()) {
            if (feildName.getValue().equals("PrivateKeyField")) {
                sPKey = feildName.getKey();
            }

            lstFields.add(feildName.getKey());

            // 大文本字段：LargeTextField
            if ("LargeTextField".equals(feildName.getValue())) {
                // A large-text column brings a companion "_tag" column; it is fetched with the row
                // but exported through the "exp" records, not through SQL.
                lstFields.add(feildName.getKey() + "_" + "tag");
                lstFileFields.add(feildName.getKey() + "_" + "tag");
            }
        }

        List<Object> lstItems = new ArrayList<>(4);
        boolean isMulTable = tableName.endsWith("_L") || tableName.endsWith("_l");
        // A multi-language table with no FID column is reached through its base table: the name
        // minus its two-character suffix (for example "t_x_L" becomes "t_x") is queried by FID for
        // fentryid values.
        if (!lstFields.contains("FID") && !lstFields.contains("fid") && isMulTable) {
            //多语言表fentryid
            List<Object> entryItems = BaseDataSetDao.getItemsByIds(dbRoute, tableName.substring(0, tableName.length() - 2),
                    Collections.singletonList("fentryid"), ids, "FID");

            List<String> entryIds = new ArrayList<>(4);
            for (Object obj : entryItems) {
                if (obj instanceof Map) {
                    Object fentryid = ((Map) obj).get("fentryid");
                    // Only String fentryid values are kept; values of any other type are dropped
                    // and their language rows are not fetched.
                    if (fentryid instanceof String) {
                        String s = (String) fentryid;
                        entryIds.add(s);
                    }
                }
            }

            for (String entryId : entryIds) {
                //通过子表fentryid，查询多语言表所有字段数据
                List<Object> multEntryItems = BaseDataSetDao.getItemsByIds(dbRoute, tableName, lstFields,
                        Collections.singletonList(entryId), "fentryid");
                if (CollectionUtil.isNotEmpty(multEntryItems)) {
                    lstItems.addAll(multEntryItems);
                }
            }

        } else {
            lstItems = BaseDataSetDao.getItemsByIds(dbRoute, tableName, lstFields, ids, "FID");
        }

        Object obNumber = mapContext.get("number");
        // The number is taken from the first row of the first table that returns rows; once it is
        // stored, later tables read it back from mapContext and keep it.
        if (obNumber == null && !lstItems.isEmpty()) {
            Map<String, Object> mapItem = (Map<String, Object>) lstItems.get(0);
            obNumber = mapItem.get(getItemNumberField());
        }

        StringBuilder sbSql = new StringBuilder();
        // Non-language tables that have an FID column and returned rows get a whole-record delete
        // first. For id "123" and table t_a this writes "delete from t_a where FID = 123;".
        // Long.parseLong throws NumberFormatException for a non-numeric id.
        if ((lstFields.contains("FID") || lstFields.contains("fid")) && !isMulTable && !lstItems.isEmpty()) {
            if (!tableNames.contains(tableName.toLowerCase())) {
                sbSql.append(String.format("delete from %s where FID = %s", tableName, Long.parseLong(id))).append(';');
                sbSql.append(System.getProperty(LINE_SEPARATOR));
            }
        }

        Object obSql = mapContext.get("sql");
        if (obSql != null) {
            // Earlier tables' SQL goes after this table's whole-record delete and before this
            // table's per-row statements.
            sbSql.append(obSql.toString());
        }

        List<Map<String, Object>> lstMapExpData = new ArrayList<>();
        Object obExp = mapContext.get("exp");
        if (obExp != null) {
            // Large-text records from earlier tables are read back so this table's records are
            // added to the same list.
            lstMapExpData = SerializationUtils.fromJsonString(obExp.toString(), List.class);
        }

        for (Object item : lstItems) {
            Map<String, Object> mapItem = (Map<String, Object>) item;

            StringBuilder sqlFields = new StringBuilder();
            StringBuilder sqlFieldValues = new StringBuilder();
            Map<String, Object> mapExpData = new HashMap<>();

            /*多语言表只保留中文数据*/
            if (isMulTable && isExportOnlyZhCnMul) {
                Object v = mapItem.get("flocaleid");
                if (v instanceof String) {
                    if (!"zh_cn".equalsIgnoreCase((String) v)) {
                        continue;
                    }
                }
            }

            for (int i = 0; i < lstFields.size(); i++) {
                String lstField = lstFields.get(i);
                if ("fjmxcontext".equalsIgnoreCase(lstField) ||
                        "FDATASOURCECONTENT".equalsIgnoreCase(lstField) ||
                        "flog_err".equalsIgnoreCase(lstField) ||
                        "flog_err_tag".equalsIgnoreCase(lstField)) {
                    // skip 暂时排除模型的大文本字段
                    continue;
                }
                // The column stays in the insert, but its value is always the literal 'UNPUBLISH',
                // whatever the row holds.
                if ("fregister_status".equalsIgnoreCase(lstField)) {
                    // 注册状态统一导出为未发布
                    sqlFields.append(String.format(" %s,", lstField));
                    sqlFieldValues.append(" 'UNPUBLISH',");
                    continue;
                }

                if ("t_bas_unittestdetail_A".equals(tableName) && "fid".equalsIgnoreCase(lstField)) {
                    // 跳过该表的fid字段
                    continue;
                }

                String sTempField = lstField;
                Object obItemValue = mapItem.get(sTempField);
                String sTempValue;
                if (null == obItemValue) {
                    sTempValue = null;
                } else {
                    sTempValue = obItemValue.toString();
                }
                // Tag columns go to the export record with the row's key value and table name; the
                // same map is reused for every tag column, so each row yields one record.
                if (lstFileFields.contains(sTempField)) {
                    mapExpData.put(sPKey, mapItem.get(sPKey));
                    mapExpData.put(sTempField, mapItem.get(sTempField));
                    mapExpData.put(MAP_TABLE_NAME, tableName);
                } else {
                    sqlFields.append(String.format(" %s,", lstField));
                    // Type maps use upper-case keys (see getMapFields), so the column is
                    // upper-cased before lookup.
                    String fieldType = tableFields.getValue().get(lstField.toUpperCase());
                    if (sTempValue == null) {
                        sqlFieldValues.append(" NULL,");
                    } else if (sTempValue.isEmpty()) {
                        // An empty string is written as a single space, so it is never inserted as
                        // ''.
                        sqlFieldValues.append(" ' ',");
                    } else {
                        Object value = convertValue(sTempValue, fieldType);

                        if (value instanceof String) {
                            // Single quotes are doubled so the value stays inside its SQL string
                            // literal.
                            String escaped = ((String) value).replace("'", "''");
                            sqlFieldValues.append(String.format(" '%s',", escaped));
                        } else if (value instanceof Date) {
                            // Dates are written in the {ts'...'} escape form using the yyyy-MM-dd
                            // HH:mm:ss pattern.
                            String formatted;
                            synchronized (format) {
                                formatted = format.format(value);
                            }
                            sqlFieldValues.append(String.format("{ts'%s'},", formatted));
                        } else {
                            // Numbers are written without quotes; a Long 5 becomes " 5,".
                            sqlFieldValues.append(" ").append(value).append(",");
                        }
                    }
                }
            }

            // A record is added only when the table has large-text columns; it still holds
            // whatever the last row put there.
            if (!lstFileFields.isEmpty()) {
                lstMapExpData.add(mapExpData);
            }
            // Removes the trailing comma. At least one column must have been appended, or
            // deleteCharAt(-1) throws.
            sqlFields.deleteCharAt(sqlFields.length() - 1);
            sqlFieldValues.deleteCharAt(sqlFieldValues.length() - 1);

            // The key value is cast to String, so the DAO must return it as a String or null.
            String sPKeyValue = (String) mapItem.get(sPKey);
            String sPKeyFieldType = tableFields.getValue().get(sPKey.toUpperCase());

            // Each row is deleted by its own key before being inserted. A key "42" with type
            // bigint converts to 42L and gives "delete from t_a where FID = 42;"; a key with an
            // unknown type stays a quoted string.
            Object value = convertValue(sPKeyValue, sPKeyFieldType);
            sbSql.append(String.format("delete from %s where %s = ", tableName, sPKey)).
                    append(value instanceof String ? " '" + ((String) value).replace("'", "''") + "' " : value).append(';');
            sbSql.append(System.getProperty(LINE_SEPARATOR));

            sbSql.append(String.format("insert into %s (%s) values (%s);", tableName, sqlFields, sqlFieldValues));
            sbSql.append(System.getProperty(LINE_SEPARATOR));
        }

        // All four keys are rewritten on every call, so the next table sees this table's output.
        mapContext.put("sql", sbSql.toString());
        mapContext.put("exp", SerializationUtils.toJsonString(lstMapExpData));
        mapContext.put("number", obNumber);
        // xmlMap is never filled here, so "xml" is always an empty map.
        mapContext.put("xml", xmlMap);
    }

    /**
     * 根据字段类型，转换对应的值
     *
     * @param fieldValue 需要转换的字段值
     * @param fieldType  字段的数据库类型
     * @return 转换后结果
     */
    private static Object convertValue(String fieldValue, String fieldType) {
        if (fieldType == null) {
            return fieldValue;
        }
        List<String> longTypes = Arrays.asList("tinyint", "smallint", "mediumint", "integer", "smallserial", "serial",
                "int", "bigint", "bigserial", "long", "int4", "int8", "int16", "number");
        List<String> doubleTypes = Arrays.asList("float", "double", "real", "double precision");
        List<String> dateTypes = Arrays.asList("timestamp", "date", "datetime");
        String lowerfieldType = fieldType.toLowerCase();
        // The substring "int(" also matches "bigint(", "tinyint(" and similar sized types.
        if (longTypes.contains(lowerfieldType) || lowerfieldType.contains("int(") || lowerfieldType.contains("bigint(")
                || lowerfieldType.contains("long(") || lowerfieldType.contains("number(")) {
            try {
                long l = Long.valueOf(fieldValue);
                return l;
            } catch (NumberFormatException e) {
                return fieldValue;
            }
        } else if (doubleTypes.contains(lowerfieldType)) {
            try {
                double d = Double.valueOf(fieldValue);
                return d;
            } catch (NumberFormatException e) {
                return fieldValue;
            }
        } else if (dateTypes.contains(lowerfieldType)) {
            try {
                Date date;
                synchronized (format) {
                    date = format.parse(fieldValue);
                }
                return date;
            } catch (ParseException e) {
                return fieldValue;
            }
        } else {
            return fieldValue;
        }
    }

    /**
     * 获取数据库表的字段结构
     */
    private Map<String, Pair<Map<String, Object>, Map<String, String>>> getTableInfo(String number) {
        Map<String, Pair<Map<String, Object>, Map<String, String>>> tableFieldMap = new HashMap<>();
        // 根据表单标识读取表单元数据
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(number, MetaCategory.Form), MetaCategory.Form);
        //获取表单元数据对应的实体元数据
        String entityid = formMeta.getEntityId();
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityid, MetaCategory.Entity);
        if (entityMetadata == null) {
            return tableFieldMap;
        }
        String dbRoueKey = entityMetadata.getRootEntity().buildDataEntityType().getDBRouteKey();
        // The route is taken from the root entity's data type and used for every schema lookup and
        // row query that follows.
        dbRoute = new DBRoute(dbRoueKey);

        List<Entity<?, ?>> entityList;
        if (!(entityMetadata.getRootEntity() instanceof BillEntity)) {
            return tableFieldMap;
        }
        entityList = entityMetadata.getEntitys();

        for (Entity<?, ?> entity : entityList) {
            this.toGetEntityTables(entityMetadata, entity, tableFieldMap);
            if (entity instanceof MainEntity) {
                for (EntityItem<?> item : entity.getItems()) {
                    if (item instanceof GroupField) {
                        // Group tables are gathered only from items of a MainEntity.
                        toGetGroupTables(item, tableFieldMap);
                    }
                }
            }
        }
        return tableFieldMap;
    }

    /**
     * Adds a group field's table and its "_L" companion, each only if its schema exists, with FID
     * as key. Column names are kept in their original case, while their types are keyed in upper
     * case.
     */
    private void toGetGroupTables(EntityItem<?> item, Map<String, Pair<Map<String, Object>, Map<String, String>>> mapTables) {
        String tableName = ((GroupField) item).getGroupTableName();
        DbMetadataTable tableSchema = AlterTableUtil.getTableSchema(this.dbRoute.getRouteKey(), tableName);
        if (tableSchema != null) {
            Map<String, Object> mapFields = new HashMap<>();
            mapTables.put(tableName, new Pair(mapFields, this.getMapFields(tableName)));
            DbMetadataColumnCollection cols = tableSchema.getColumns();
            for (DbMetadataColumn dbMetadataColumn : cols) {
                String sFieldName = dbMetadataColumn.getName();
                if (StringUtils.isNotBlank(sFieldName)) {
                    if ("FID".equalsIgnoreCase(sFieldName)) {
                        mapFields.put(sFieldName, PRIVATE_KEY_FIELD);
                    } else {
                        mapFields.put(sFieldName, "");
                    }
                }
            }
        }

        // The "_L" table is looked up even when the base group table was not found.
        tableName = tableName + "_L";
        tableSchema = AlterTableUtil.getTableSchema(this.dbRoute.getRouteKey(), tableName);
        if (tableSchema != null) {
            Map<String, Object> mapFields = new HashMap<>();
            mapTables.put(tableName, new Pair(mapFields, this.getMapFields(tableName)));
            DbMetadataColumnCollection cols = tableSchema.getColumns();
            for (DbMetadataColumn dbMetadataColumn : cols) {
                String sFieldName = dbMetadataColumn.getName();
                if (StringUtils.isNotBlank(sFieldName)) {
                    if ("FID".equalsIgnoreCase(sFieldName)) {
                        mapFields.put(sFieldName, PRIVATE_KEY_FIELD);
                    } else {
                        mapFields.put(sFieldName, "");
                    }
                }
            }
        }

    }

    /**
     * Registers the entity's table and its split tables, then its multi-language and multi-select
     * basedata tables. The key column is the bill's key field or the parent entry's key for a
     * sub-entry. A non-main entity with a non-empty entry key name uses that name instead.
     */
    private void toGetEntityTables(EntityMetadata entityMetadata, Entity<?, ?> entity, Map<String, Pair<Map<String, Object>, Map<String, String>>> mapTables) {
        List<SplitTable> splitTables = entity.getSplitTables();
        if (splitTables == null) {
            return;
        }

        if (StringUtils.isBlank(entity.getTableName())) {
            return;
        }

        String pkFieldName = "FID";
        if (entity instanceof BillEntity) {
            pkFieldName = ((BillEntity) entity).getPkFieldName();
        } else if (entity instanceof SubEntryEntity) {
            EntryEntity parentEntry = entityMetadata.getEntryById(((SubEntryEntity) entity).getParentId());
            pkFieldName = parentEntry.getEntryPkFieldName();
        }

        if (!(entity instanceof MainEntity) && !StringUtils.isEmpty(((EntryEntity) entity).getEntryPkFieldName())) {
            pkFieldName = ((EntryEntity) entity).getEntryPkFieldName();
        }
        List<String> suffixList = new ArrayList<String>();
        String suffix = null;
        for (SplitTable s : splitTables) {
            suffix = s.getSuffix();
            if (suffix != null && StringUtils.isNotEmpty(suffix)) {
                suffixList.add(suffix);
            }
        }
        List<String> tableNameSuffix = new ArrayList<String>();
        tableNameSuffix.add("");
        tableNameSuffix.addAll(suffixList);
        // Names are tried in order: the base table first, then "base_suffix" for each split table.
        // The first missing schema stops the loop, so no later suffix is checked.
        for (String t_suffix : tableNameSuffix) {
            String tableName = entity.getTableName();
            if (StringUtils.isNotBlank(t_suffix)) {
                tableName = String.format("%s_%s", tableName, t_suffix);
            }

            DbMetadataTable tableSchema = AlterTableUtil.getTableSchema(this.dbRoute.getRouteKey(), tableName);
            if (tableSchema == null) {
                break;
            }

            Map<String, Object> mapFields = new HashMap<>();
            mapTables.put(tableName, new Pair(mapFields, this.getMapFields(tableName)));

            DbMetadataColumnCollection cols = tableSchema.getColumns();
            for (DbMetadataColumn dbMetadataColumn : cols) {
                String sFieldName = dbMetadataColumn.getName();
                if (!StringUtils.isNotBlank(sFieldName)) {
                    continue;
                }
                if (sFieldName.equalsIgnoreCase(pkFieldName)) {
                    // Names are upper-cased here, unlike the group and language tables, which keep
                    // their original case.
                    mapFields.put(sFieldName.toUpperCase(), PRIVATE_KEY_FIELD);
                } else {
                    mapFields.put(sFieldName.toUpperCase(), "");
                }
            }

            List<MuliLangTextField> mulLangFields = new ArrayList<>();
            List<MulBasedataField> mulBDFields = new ArrayList<>();
            List<EntityItem<?>> entityItem = entity.getItems();
            Field<?> itemField;

            // Multi-language and multi-select basedata fields are only collected. Any other field
            // on this exact table sets its column's role to its class simple name, overwriting ""
            // or the key marker; this is how LargeTextField roles appear.
            for (EntityItem<?> item : entityItem) {

                if (!(item instanceof Field)) {
                    continue;
                }

                if (item instanceof MuliLangTextField) {
                    mulLangFields.add((MuliLangTextField) (item instanceof MuliLangTextField ? item : null));
                    continue;
                } else if (item instanceof MulBasedataField) {
                    mulBDFields.add((MulBasedataField) (item instanceof MulBasedataField ? item : null));
                    continue;
                }

                itemField = (Field<?>) item;

                if (!itemField.getTableName(entity).equalsIgnoreCase(tableName)) {
                    continue;
                }

                String sFieldName = itemField.getFieldName();
                if (StringUtils.isNotBlank(sFieldName)) {
                    mapFields.put(itemField.getFieldName().toUpperCase(), item.getClass().getSimpleName());
                }
            }

            // 多语言
            if (!mulLangFields.isEmpty() && tableName.equalsIgnoreCase(entity.getTableName())) {
                toGetMulLangTable(entity, mapTables);
            }
            // 多选基础资料
            if (!mulBDFields.isEmpty() && tableName.equalsIgnoreCase(entity.getTableName())) {
                toGetMulBaseDateTable(entity, mulBDFields, mapTables);
            }
        }
    }

    /**
     * Reads column types from this.dbRoute, or from DBRoute.base while it is unset. Duplicate
     * names are dropped by exact match through a TreeSet, and the keys are then upper-cased. Two
     * names differing only in case would collide in toMap and throw IllegalStateException.
     */
    public Map<String, String> getMapFields(String tableName) {

        List<FieldInfo> fieldInfoList = DB.getFieldInfo(dbRoute != null ? dbRoute : DBRoute.base, tableName);

        List<FieldInfo> newList = fieldInfoList.stream()
                .collect(Collectors.collectingAndThen
                        (Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(FieldInfo::getFieldName))),
                                ArrayList::new));

        return newList.stream()
                .collect(Collectors.toMap((it -> it.getFieldName().toUpperCase()), FieldInfo::getDataType));

    }


    /**
     * Adds the entity table's "_L" companion when its schema exists, with FPKID as key and column
     * names in their original case.
     */
    private void toGetMulLangTable(Entity<?, ?> entity, Map<String, Pair<Map<String, Object>, Map<String, String>>> mapTables) {
        String pkFieldName = "FPKID";

        if (StringUtils.isEmpty(entity.getTableName())) {
            return;
        }

        String tableName = entity.getTableName() + "_L";
        DbMetadataTable tableSchema = AlterTableUtil.getTableSchema(this.dbRoute.getRouteKey(), tableName);
        if (null != tableSchema) {
            Map<String, Object> mapFields = new HashMap();
            mapTables.put(tableName, new Pair(mapFields, this.getMapFields(tableName)));
            DbMetadataColumnCollection cols = tableSchema.getColumns();

            for (DbMetadataColumn dbMetadataColumn : cols) {
                String sFieldName = dbMetadataColumn.getName();
                if (StringUtils.isNotBlank(sFieldName)) {
                    if (sFieldName.equalsIgnoreCase(pkFieldName)) {
                        mapFields.put(sFieldName, PRIVATE_KEY_FIELD);
                    } else {
                        mapFields.put(sFieldName, "");
                    }
                }
            }
        }

    }


    /**
     * Adds each multi-select basedata field's own table with FPKID as key. Fields sharing a table
     * name overwrite the same entry.
     */
    private void toGetMulBaseDateTable(Entity<?, ?> entity, List<MulBasedataField> mulBasedataFields, Map<String, Pair<Map<String, Object>, Map<String, String>>> mapTables) {
        String pkFieldName = "FPKID";
        if (StringUtils.isEmpty(entity.getTableName())) {
            return;
        }
        for (MulBasedataField mulBsdfield : mulBasedataFields) {
            String tableName = mulBsdfield.getTableName();
            DbMetadataTable tableSchema = AlterTableUtil.getTableSchema(this.dbRoute.getRouteKey(), tableName);
            if (null != tableSchema) {
                Map<String, Object> mapFields = new HashMap();
                mapTables.put(tableName, new Pair(mapFields, this.getMapFields(tableName)));
                DbMetadataColumnCollection cols = tableSchema.getColumns();
                for (DbMetadataColumn dbMetadataColumn : cols) {
                    String sFieldName = dbMetadataColumn.getName();
                    if (StringUtils.isNotBlank(sFieldName)) {
                        if (sFieldName.equalsIgnoreCase(pkFieldName)) {
                            mapFields.put(sFieldName, PRIVATE_KEY_FIELD);
                        } else {
                            mapFields.put(sFieldName, "");
                        }
                    }
                }
            }
        }

    }

    public JSONObject commitBaseDataToSvnWithIds(JSONArray ids) {
        return null;
    }

    public JSONObject deleteBaseDataFromSvnWithIds() {
        return null;
    }

    public String getNumber() {
        return this.sNumber;
    }

    /**
     * Column read from the first returned row to fill the context's "number"; subclasses can name
     * another column.
     */
    protected String getItemNumberField() {
        return "FNUMBER";
    }
}
