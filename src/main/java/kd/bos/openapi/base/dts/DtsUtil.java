/*
 * Reads and writes .dts resource files. Each record is one line: a JSON header naming its entity
 * ({"entityName":..., "ref": true for a resource the main ones only refer to}, padded with one
 * blank on each side), the separator "@ISC@", then a JSON array whose first element is the
 * record: its properties by name, entries as lists of row maps, references as the referenced
 * id, multi-language texts as maps of language to text. Importing a line saves the record under
 * its id (an existing record is found by id, else by number) unless it exists and the mode is
 * IGNORED.
 */
package kd.bos.openapi.base.dts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.isc.service.dts.bean.ImportStatus;
import kd.bos.openapi.base.dts.bean.OpenImportResponse;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.openapi.base.util.DynamicPropertyUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The single constant holds no state of its own; every import and export keeps its data in locals.
 */
public enum DtsUtil {
    INSTANCE;

    /**
     * Used as a regex by String.split in importLine; these characters have no special meaning
     * there, so it matches literally.
     */
    public static final String SEPARATOR = "@ISC@";
    private static final String ENTITY_NAME = "entityName";

    /**
     * One line per object in list order. An IOException stops the loop and leaves the earlier
     * lines written; the writer is neither flushed nor closed here.
     */
    public void doExport(List<DynamicObject> list, Writer writer) throws IOException {
        for (DynamicObject obj : list) {
            Map<String, Object> header = new LinkedHashMap<>();
            header.put(ENTITY_NAME, obj.getDataEntityType().getName());
            // The blanks around the header are part of the format; importLine trims them off
            // before parsing.
            writer.write(' ' + JSON.toJSONString(header) + ' ');
            writer.write(SEPARATOR);
            // The record is wrapped in a one-element array. With circular-reference detection off,
            // a value met twice is written out in full each time instead of as a reference marker.
            writer.write(JSON.toJSONString(Collections.singletonList(DynamicObjectUtil.serializeToMap(obj)),
                    SerializerFeature.DisableCircularReferenceDetect));
            writer.write('\n');
        }
    }

    /** Imports every line of a .dts file (UTF-8) with the IMPORT_MODE of externInfo. */
    public List<OpenImportResponse> doImport(InputStream input, Map<String, Object> externInfo) throws IOException {
        // All lines are read into memory before importing; neither the reader nor the stream is
        // closed, so the caller keeps ownership of the input.
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            lines.add(line);
        }
        return doImport(lines, externInfo);
    }

    public List<OpenImportResponse> doImport(List<String> lines, Map<String, Object> externInfo) {
        // The mode is read once for the whole file; an unknown name throws
        // IllegalArgumentException from valueOf before any line is imported.
        ImportMode mode = importMode(externInfo);
        List<OpenImportResponse> result = new ArrayList<>(lines.size());
        for (String line : lines) {
            // Blank lines are skipped, so there can be fewer responses than lines. A null ref lets
            // each header decide for itself.
            if (line != null && !line.trim().isEmpty()) {
                result.add(importLine(line, mode, null));
            }
        }
        return result;
    }

    /** The mode as the caller put it (an ImportMode or its name); OVERWRITE when absent. */
    public static ImportMode importMode(Map<String, Object> externInfo) {
        Object mode = externInfo == null ? null : externInfo.get("IMPORT_MODE");
        if (mode instanceof ImportMode) {
            return (ImportMode) mode;
        }
        // E.g. the text "IGNORED" gives ImportMode.IGNORED, and a missing or null entry gives
        // OVERWRITE.
        return mode == null ? ImportMode.OVERWRITE : ImportMode.valueOf(mode.toString());
    }

    /**
     * Imports one record line. ref overrides the header's "ref" flag when not null. Failures are
     * reported in the response, never thrown.
     */
    @SuppressWarnings("unchecked")
    public OpenImportResponse importLine(String line, ImportMode mode, Boolean ref) {
        String entityName = null;
        Map<String, Object> record = null;
        Map<String, Object> header = null;
        Exception parseError = null;
        try {
            // Limit 2 keeps any later separator inside the body. A line without the separator has
            // one part, so parts[1] throws and the catch below records it as a parse error.
            String[] parts = line.split(SEPARATOR, 2);
            header = (Map<String, Object>) JSON.parse(parts[0].trim());
            entityName = (String) header.get(ENTITY_NAME);
            Object body = JSON.parse(parts[1]);
            // The body may be the exported array, whose first element is used, or a bare object;
            // an empty array throws here and is caught.
            record = (Map<String, Object>) (body instanceof List ? ((List<?>) body).get(0) : body);
        } catch (Exception e) {
            parseError = e;
        }
        boolean isRef = ref != null ? ref : header != null && Boolean.TRUE.equals(header.get("ref"));
        // a line that cannot be read has "" for its number, and "" for its entity when the header names none
        String number = record == null ? "" : record.get("number") == null ? null : String.valueOf(record.get("number"));
        // The response is built before validation so that failures still report the entity and
        // number; the title falls back to the entity name.
        OpenImportResponse response = new OpenImportResponse(entityName == null ? "" : entityName,
                entityName == null ? "" : entityTitle(entityName), number, isRef);
        // A header without entityName, or a body that gives no record, fails with the generic
        // invalid-dts message when no parse exception exists to report.
        if (parseError != null || entityName == null || record == null) {
            fail(response, parseError != null ? parseError : new IllegalArgumentException(
                    ResManager.loadKDString("非法dts。", "DtsUtil_0", "bos-open-base")));
            return response;
        }
        try {
            // The lookup is by id first, then by number. Under OVERWRITE a record that is found is
            // loaded and changed in place.
            Object pk = findExisting(entityName, record.get("id"), number);
            if (pk != null && mode == ImportMode.IGNORED) {
                response.setStatus(ImportStatus.IGNORED);
                response.setMessage(ResManager.loadKDString("资源已存在。", "DtsUtil_1", "bos-open-base"));
                return response;
            }
            DynamicObject obj;
            if (pk != null) {
                obj = BusinessDataServiceHelper.loadSingle(pk, entityName);
            } else {
                obj = BusinessDataServiceHelper.newDynamicObject(entityName);
                // A new record takes the file's id, converted to the key type, so that other lines
                // referring to it by that id can match; without an id in the record the key is
                // left as newDynamicObject set it.
                IDataEntityProperty pkProp = obj.getDataEntityType().getPrimaryKey();
                if (pkProp != null && record.get(pkProp.getName()) != null) {
                    obj.set(pkProp, convert(pkProp.getPropertyType(), record.get(pkProp.getName())));
                }
            }
            // fill skips the key, so a record matched by number keeps its stored id, e.g. file id
            // 1 with its number found on stored id 2 updates record 2.
            fill(obj, record);
            // Each line is saved on its own: a failed save is reported as FAILED and leaves
            // earlier saved lines in place.
            SaveServiceHelper.save(new DynamicObject[]{obj});
            response.setStatus(ImportStatus.SUCCESS);
        } catch (Exception e) {
            fail(response, e);
        }
        return response;
    }

    private static void fail(OpenImportResponse response, Exception e) {
        response.setStatus(ImportStatus.FAILED);
        // When the exception has no message, as an exception without one does, its class name is
        // reported instead.
        response.setMessage(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
        response.setErr(e);
    }

    private static String entityTitle(String entityName) {
        try {
            // Any failure here, a null type included, makes the raw entity name serve as the
            // title.
            return EntityMetadataCache.getDataEntityType(entityName).getDisplayName().toString();
        } catch (Exception e) {
            return entityName;
        }
    }

    /** The id of the stored record with that id, else with that number; null when none. */
    private static Object findExisting(String entityName, Object id, String number) {
        IDataEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        // An unknown entity throws, and importLine reports it as FAILED.
        if (type == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("非法dts。", "DtsUtil_0", "bos-open-base"));
        }
        if (id != null) {
            // The id is converted to the key's type first, e.g. text "123" becomes 123L for a Long
            // key, so the filter compares values of the same type.
            Object pk = convert(type.getPrimaryKey().getPropertyType(), id);
            if (QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("id", "=", pk)})) {
                return pk;
            }
        }
        // The number fallback applies only to entities with a number property; queryOne gives a
        // single matching row.
        if (number != null && type.getProperties().containsKey("number")) {
            DynamicObject row = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{new QFilter("number", "=", number)});
            if (row != null) {
                return row.get("id");
            }
        }
        return null;
    }

    /** Copies the record's values onto the object; entry rows are replaced, their ids made anew. */
    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> data) {
        // The key is skipped because it is set at creation or kept from the stored record;
        // properties the data does not name keep their current values, so a partial record updates
        // only what it lists.
        IDataEntityProperty pkProp = obj.getDataEntityType().getPrimaryKey();
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property == pkProp || !data.containsKey(name) || DynamicPropertyUtil.notIncludeProperty(property)) {
                continue;
            }
            Object value = data.get(name);
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(property);
                // Entry rows are cleared even when the value is not a list, so a null value
                // removes every row. Each new row is filled recursively, and a non-map element
                // throws ClassCastException, which is caught as a failure of the line.
                rows.clear();
                if (value instanceof List) {
                    for (Object row : (List<?>) value) {
                        fill(rows.addNew(), (Map<String, Object>) row);
                    }
                }
            } else if (property instanceof DynamicComplexProperty) {
                // A reference may arrive as the bare id or as a map holding "id".
                setReference(obj, (DynamicComplexProperty) property, value instanceof Map ? ((Map<?, ?>) value).get("id") : value);
            } else if (value instanceof Map && ILocaleString.class.isAssignableFrom(property.getPropertyType())) {
                // Each map key is taken as a language and each value as its text, with null values
                // kept as null.
                OrmLocaleValue text = new OrmLocaleValue();
                ((Map<?, ?>) value).forEach((k, v) -> text.put(String.valueOf(k), v == null ? null : v.toString()));
                obj.set(property, text);
            } else {
                obj.set(property, convert(property.getPropertyType(), value));
            }
        }
    }

    /** Holds the referenced row when it is stored; else keeps its id only. */
    private static void setReference(DynamicObject obj, DynamicComplexProperty property, Object id) {
        String refEntity = property.getDynamicComplexPropertyType() == null ? null
                : property.getDynamicComplexPropertyType().getName();
        // The companion "<name>_id" property receives the raw id when the referenced row is not
        // stored.
        IDataEntityProperty idProp = obj.getDataEntityType().getProperties().get(property.getName() + "_id");
        if (id == null) {
            // A null id clears the reference.
            obj.set(property, null);
            return;
        }
        if (refEntity != null) {
            IDataEntityType refType = EntityMetadataCache.getDataEntityType(refEntity);
            Object pk = convert(refType.getPrimaryKey().getPropertyType(), id);
            // The referenced row is loaded only when it is already stored; a referenced record on
            // a later line of the same file is not saved yet, so only its id is kept.
            if (QueryServiceHelper.exists(refEntity, new QFilter[]{new QFilter("id", "=", pk)})) {
                obj.set(property, BusinessDataServiceHelper.loadSingle(pk, refEntity));
                return;
            }
        }
        // With no stored row and no _id property, the reference keeps its previous value.
        if (idProp != null) {
            obj.set(idProp, convert(idProp.getPropertyType(), id));
        }
    }

    /** Brings a JSON value to the property's type. */
    private static Object convert(Class<?> type, Object value) {
        // Values that already have the type pass through unchanged, and so do those of types not
        // handled below.
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        String text = value.toString();
        if (type == Long.class || type == long.class) {
            // Numbers are truncated, e.g. 12.7 becomes 12; unparseable text throws
            // NumberFormatException, which fails the line.
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
        }
        if (type == Integer.class || type == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (type == Boolean.class || type == boolean.class) {
            // A number is true when nonzero; text is true only for "true" in any case or "1", so
            // "yes" gives false.
            return value instanceof Number ? ((Number) value).intValue() != 0 : "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        if (Date.class.isAssignableFrom(type)) {
            // Numbers are read as epoch milliseconds; text is parsed by parseTime, and the chosen
            // class is Timestamp or Date.
            long time = value instanceof Number ? ((Number) value).longValue() : parseTime(text);
            return type == Timestamp.class ? new Timestamp(time) : new Date(time);
        }
        if (type == String.class) {
            return text;
        }
        return value;
    }

    private static long parseTime(String text) {
        try {
            // Text of at most 10 characters is parsed as a date only, longer text as date and time
            // in the default time zone; a "T" between date and time does not match the pattern and
            // throws.
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
