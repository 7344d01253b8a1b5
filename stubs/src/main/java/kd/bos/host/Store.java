/*
 * Stand-in for the form platform's database: one in-memory H2 database. Each stored entity of the
 * forms file keeps its rows in its own tables (main table, entry tables with fentryid/fseq/fid,
 * sub-entry tables with fdetailid/fseq/fentryid), created on first use; schema.sql and schema-v3.sql add the tables
 * that only the project's SQL reads. The ORM helpers load, save, delete and query through here, so
 * the project's SQL and its ORM calls see the same rows. Blank text is stored as ' ' and an empty
 * reference as 0, as the platform stores them.
 */
package kd.bos.host;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class Store {
    public static final String URL = "jdbc:h2:mem:kd;MODE=MySQL;DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static final Object[] NONE = new Object[0];
    private static final Map<JSONObject, Boolean> READY = new IdentityHashMap<>();
    private static final Map<String, Level> LEVELS = new HashMap<>();
    private static boolean schema;

    private Store() {
    }

    // ------------------------------------------------------------------ connection and tables

    /** A new connection to the store, with every stored entity's tables in place (close it). */
    public static Connection connection() {
        try {
            Connection cn = DriverManager.getConnection(URL, "sa", "");
            ensureAll(cn);
            return cn;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Drops every table and row (tests); tables are made again on next use. */
    public static synchronized void reset() {
        try (Connection cn = DriverManager.getConnection(URL, "sa", ""); Statement st = cn.createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        READY.clear();
        LEVELS.clear();
        schema = false;
    }

    private static synchronized void ensureAll(Connection cn) throws SQLException {
        if (!schema) {
            schema = true;
            for (String file : new String[]{"/schema.sql", "/schema-v3.sql"}) {
                try (InputStream in = Store.class.getResourceAsStream(file)) {
                    if (in != null) {
                        String text = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
                        try (Statement st = cn.createStatement()) {
                            for (String sql : text.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
                                if (!sql.trim().isEmpty()) {
                                    st.execute(sql);
                                }
                            }
                        }
                    }
                } catch (java.io.IOException e) {
                    throw new SQLException(e);
                }
            }
        }
        for (Map.Entry<String, JSONObject> e : FormsFile.all().entrySet()) {
            if (e.getValue().getString("table") != null && !READY.containsKey(e.getValue())) {
                create(cn, level(e.getKey()));
                READY.put(e.getValue(), Boolean.TRUE);
            }
        }
    }

    private static void create(Connection cn, Level lv) throws SQLException {
        try (Statement st = cn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS " + lv.table + " (" + lv.pk + (lv.textId ? " VARCHAR(64)" : " BIGINT") + " PRIMARY KEY)");
            String add = "ALTER TABLE " + lv.table + " ADD COLUMN IF NOT EXISTS ";
            if (lv.parent != null) {
                st.execute(add + lv.parent.pk + (lv.parent.textId ? " VARCHAR(64)" : " BIGINT"));
                st.execute(add + "fseq INT DEFAULT 0");
            }
            for (Fld f : lv.fields.values()) {
                st.execute(add + f.column + " " + f.sqlType());
                if ("largetext".equals(f.type)) {
                    st.execute(add + f.column + "_tag VARCHAR DEFAULT ' '");
                }
            }
        }
        for (Level e : lv.entries.values()) {
            create(cn, e);
        }
    }

    // ------------------------------------------------------------------ the forms file's entities

    /** A table level: a stored entity, one of its entries, or a sub-entry. */
    static final class Level {
        String key;
        String table;
        String pk = "fid";
        boolean textId;
        Level parent;
        JSONObject def;
        final Map<String, Fld> fields = new LinkedHashMap<>();
        final Map<String, Level> entries = new LinkedHashMap<>();
    }

    /** A stored field: its key, type, column and (for references) target entity. */
    static final class Fld {
        String key;
        String type;
        String column;
        String target;
        /** The field of the row that names the target instead (forms file "typeField"), or null. */
        String typeField;

        boolean ref() {
            return "basedata".equals(type) || "user".equals(type) || "creator".equals(type) || "modifier".equals(type);
        }

        boolean textRef() {
            return ref() && textId(target);
        }

        /** 'n' number, 'd' date, 't' text. */
        char kind() {
            switch (type) {
                case "integer": case "long": case "decimal": case "time":
                    return 'n';
                case "date": case "datetime": case "createtime": case "modifytime":
                    return 'd';
                default:
                    return ref() && !textRef() ? 'n' : 't';
            }
        }

        String sqlType() {
            switch (type) {
                case "integer": case "time":
                    return "INT DEFAULT 0";
                case "long":
                    return "BIGINT DEFAULT 0";
                case "decimal":
                    return "DECIMAL(28,10) DEFAULT 0";
                case "boolean":
                    return "CHAR(1) DEFAULT '0'";
                case "date": case "datetime": case "createtime": case "modifytime":
                    return "TIMESTAMP";
                default:
                    if (ref()) {
                        return textRef() ? "VARCHAR(64) DEFAULT ' '" : "BIGINT DEFAULT 0";
                    }
                    return "VARCHAR DEFAULT ' '";
            }
        }
    }

    private static boolean textId(String number) {
        JSONObject def = def(number);
        JSONObject id = def == null || def.getJSONObject("fields") == null ? null : def.getJSONObject("fields").getJSONObject("id");
        return id != null && "text".equals(id.getString("type"));
    }

    private static JSONObject def(String number) {
        JSONObject def = FormsFile.get(number);
        if (def != null && def.getString("table") == null && def.getString("entity") != null
                && !number.equals(def.getString("entity"))) {
            return def(def.getString("entity"));
        }
        return def;
    }

    /** The stored entity of that number (a form naming another entity gives that entity). */
    static synchronized Level level(String number) {
        JSONObject def = def(number);
        if (def == null || def.getString("table") == null) {
            throw new IllegalArgumentException("Not a stored entity: " + number);
        }
        Level lv = LEVELS.get(number);
        if (lv == null || lv.def != def) {
            lv = build(number, def, null);
            lv.textId = textId(number);
            lv.def = def;
            LEVELS.put(number, lv);
        }
        return lv;
    }

    private static Level build(String key, JSONObject def, Level parent) {
        Level lv = new Level();
        lv.key = key;
        lv.table = def.getString("table");
        lv.parent = parent;
        if (parent != null) {
            lv.pk = parent.parent == null ? "fentryid" : "fdetailid";
        }
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            for (String k : fields.keySet()) {
                JSONObject f = fields.getJSONObject(k);
                if (f == null || "id".equalsIgnoreCase(k) || parent != null && "seq".equalsIgnoreCase(k)) {
                    continue;
                }
                Fld fld = new Fld();
                fld.key = k;
                fld.type = f.getString("type") == null ? "text" : f.getString("type");
                fld.column = f.getString("column") == null ? "f" + k : f.getString("column");
                fld.target = f.getString("target");
                fld.typeField = f.getString("typeField");
                if (fld.target == null && fld.ref() && !"basedata".equals(fld.type)) {
                    fld.target = "bos_user";
                }
                lv.fields.put(k.toLowerCase(Locale.ROOT), fld);
            }
        }
        if (parent != null && def.getBooleanValue("tree") && !lv.fields.containsKey("pid")) {
            // a tree entry's rows keep their parent row's id (as EntityMetadataCache adds it)
            Fld pid = new Fld();
            pid.key = "pid";
            pid.type = "long";
            pid.column = "fpid";
            lv.fields.put("pid", pid);
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String k : entries.keySet()) {
                lv.entries.put(k.toLowerCase(Locale.ROOT), build(k, entries.getJSONObject(k), lv));
            }
        }
        return lv;
    }

    // ------------------------------------------------------------------ plain SQL

    /** Runs a statement with positional parameters; returns the update count. */
    public static int execute(String sql, Object... params) {
        try (Connection cn = connection(); PreparedStatement ps = prepare(cn, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    /** The rows of a query, each column label (lower case) -> value. */
    public static List<Map<String, Object>> rows(String sql, Object... params) {
        try (Connection cn = connection(); PreparedStatement ps = prepare(cn, sql, params); ResultSet rs = ps.executeQuery()) {
            return maps(rs);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    /** A statement with its parameters bound by position (SqlParameter values unwrapped). */
    public static PreparedStatement prepare(Connection cn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = cn.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof SqlParameter) {
                SqlParameter p = (SqlParameter) v;
                if (p.getValue() == null) {
                    ps.setNull(i + 1, p.getDbType());
                    continue;
                }
                v = p.getValue();
            }
            ps.setObject(i + 1, v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v);
        }
        return ps;
    }

    static List<Map<String, Object>> maps(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<Map<String, Object>> list = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), value(rs, i));
            }
            list.add(row);
        }
        return list;
    }

    /** A column's value; a CLOB comes back as its text. */
    public static Object value(ResultSet rs, int i) throws SQLException {
        Object v = rs.getObject(i);
        return v instanceof java.sql.Clob ? rs.getString(i) : v;
    }

    // ------------------------------------------------------------------ stored rows as objects

    /** Saves a stored entity's row given as field key -> value (entries as lists of maps); returns its id. */
    @SuppressWarnings("unchecked")
    public static Object put(String entity, Map<String, ?> values) {
        DynamicObject obj = new DynamicObject(type(entity));
        fillFromMap(obj, values);
        save(new DynamicObject[]{obj});
        return obj.getPkValue();
    }

    @SuppressWarnings("unchecked")
    private static void fillFromMap(DynamicObject obj, Map<String, ?> values) {
        for (Map.Entry<String, ?> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof List && !(v instanceof DynamicObjectCollection)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object r : (List<Object>) v) {
                    DynamicObject row = rows.addNew();
                    if (r instanceof Map) {
                        fillFromMap(row, (Map<String, ?>) r);
                    } else {
                        row.set("fbasedataid_id", r);
                    }
                }
            } else if (!(v instanceof DynamicObject) && obj.containsProperty(e.getKey() + "_id")) {
                obj.set(e.getKey() + "_id", v);
            } else {
                obj.set(e.getKey(), v);
            }
        }
    }

    private static DynamicObjectType type(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    /** Loads whole objects by id, in the order of the ids; ids not stored are left out. */
    public static DynamicObject[] load(String entity, Object[] ids, DynamicObjectType type) {
        return new Loader().load(entity, ids, type == null ? type(entity) : type, 0);
    }

    /** Ids of the rows that the filters select. */
    public static List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
        Level lv = level(entity);
        Query q = new Query(lv);
        String where = q.where(filters);
        String order = q.orderBy(orderBy);
        StringBuilder sql = new StringBuilder("SELECT DISTINCT t0.").append(lv.pk).append(" AS pk_");
        for (int i = 0; i < q.orderCols.size(); i++) {
            sql.append(", ").append(q.orderCols.get(i)).append(" AS o_").append(i);
        }
        sql.append(q.from()).append(where).append(order.isEmpty() ? " ORDER BY pk_" : order);
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> r : rows(sql.toString(), q.params.toArray())) {
            ids.add(r.get("pk_"));
        }
        return ids;
    }

    /** Flat rows of the selected fields (property names as written) for the rows the filters select. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top, int start) {
        Level lv = level(entity);
        Query q = new Query(lv);
        List<String> names = new ArrayList<>();
        List<Col> cols = new ArrayList<>();
        for (String n : (selectFields == null ? "" : selectFields).split(",")) {
            if (!n.trim().isEmpty()) {
                names.add(n.trim());
                cols.add(q.resolve(n.trim(), true));
            }
        }
        String where = q.where(filters);
        String order = q.orderBy(orderBy);
        StringBuilder sql = new StringBuilder("SELECT DISTINCT ");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(cols.get(i).expr()).append(" AS c_").append(i).append(", ");
        }
        for (String k : q.keys) {
            sql.append(k).append(", ");
        }
        for (int i = 0; i < q.orderCols.size(); i++) {
            sql.append(q.orderCols.get(i)).append(" AS o_").append(i).append(", ");
        }
        sql.setLength(sql.length() - 2);
        sql.append(q.from()).append(where).append(order);
        for (int i = 0; order.isEmpty() && i < q.keys.size(); i++) {
            sql.append(i == 0 ? " ORDER BY " : ", ").append("k_").append(i);
        }
        if (top > 0 || start > 0) {
            sql.append(" LIMIT ").append(top > 0 ? top : Integer.MAX_VALUE).append(" OFFSET ").append(start);
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (int i = 0; i < names.size(); i++) {
            rowType.registerSimpleProperty(names.get(i), cols.get(i).javaType(), null);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> r : rows(sql.toString(), q.params.toArray())) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < names.size(); i++) {
                row.set(names.get(i), cols.get(i).read(r.get("c_" + i)));
            }
            result.add(row);
        }
        return result;
    }

    /** Inserts or updates each object's rows (main row, entries, sub-entries); new rows get ids. */
    public static void save(DynamicObject[] objects) {
        try (Connection cn = connection()) {
            cn.setAutoCommit(false);
            for (DynamicObject obj : objects) {
                if (obj != null) {
                    Level lv = level(obj.getDynamicObjectType().getName());
                    saveRow(cn, lv, obj, null, 0);
                    if ("bos_entityobject".equals(lv.key)) {
                        // the platform's design metadata knows each entity object, with its developer (isv)
                        Object id = key(true, obj.getPkValue());
                        try (PreparedStatement ps = prepare(cn, "MERGE INTO t_meta_entitydesign (fid, fnumber, fisv) KEY (fid) SELECT "
                                + "fid, fnumber, fisv FROM " + lv.table + " WHERE fid = ?", new Object[] {id});
                             PreparedStatement pm = prepare(cn, "MERGE INTO t_meta_mainentityinfo (fid, fdentityid) KEY (fid) VALUES (?, ?)",
                                new Object[] {id, id})) {
                            ps.executeUpdate();
                            pm.executeUpdate();
                        }
                    }
                }
            }
            cn.commit();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void saveRow(Connection cn, Level lv, DynamicObject obj, Object parentId, int seq) throws SQLException {
        Object id = obj.getPkValue();
        if (blank(id)) {
            long next = ID.genLongId();
            id = lv.textId ? (Object) String.valueOf(next) : (Object) next;
            obj.set(pkName(obj), id);
        }
        id = key(lv.textId, id);
        boolean exists = !rowsIn(cn, "SELECT 1 FROM " + lv.table + " WHERE " + lv.pk + " = ?", id).isEmpty();
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (lv.parent != null) {
            cols.add(lv.parent.pk);
            vals.add(parentId);
            cols.add("fseq");
            vals.add(obj.containsProperty("seq") && obj.getInt("seq") > 0 ? obj.getInt("seq") : seq);
        }
        for (Fld f : lv.fields.values()) {
            if (!obj.containsProperty(f.key) && !(f.ref() && obj.containsProperty(f.key + "_id"))) {
                continue;
            }
            Object v = write(f, obj);
            cols.add(f.column);
            vals.add(v);
            if ("largetext".equals(f.type) && !lv.fields.containsKey(f.key.toLowerCase(Locale.ROOT) + "_tag")) {
                cols.add(f.column + "_tag");
                vals.add(v);
            }
        }
        StringBuilder sql = new StringBuilder();
        if (exists) {
            sql.append("UPDATE ").append(lv.table).append(" SET ");
            for (String c : cols) {
                sql.append(c).append(" = ?, ");
            }
            sql.append(lv.pk).append(" = ? WHERE ").append(lv.pk).append(" = ?");
            vals.add(id);
            vals.add(id);
        } else {
            sql.append("INSERT INTO ").append(lv.table).append(" (").append(lv.pk);
            for (String c : cols) {
                sql.append(", ").append(c);
            }
            sql.append(") VALUES (?").append(new String(new char[cols.size()]).replace("\0", ", ?")).append(")");
            vals.add(0, id);
        }
        try (PreparedStatement ps = prepare(cn, sql.toString(), vals.toArray())) {
            ps.executeUpdate();
        }
        for (Level e : lv.entries.values()) {
            if (obj.containsProperty(e.key)) {
                deleteChildren(cn, e, Arrays.asList(id));
                int i = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(e.key)) {
                    saveRow(cn, e, row, id, ++i);
                }
            }
        }
    }

    private static String pkName(DynamicObject obj) {
        ISimpleProperty pk = obj.getDynamicObjectType().getPrimaryKey();
        return pk == null ? "id" : pk.getName();
    }

    private static void deleteChildren(Connection cn, Level lv, List<Object> parentIds) throws SQLException {
        if (parentIds.isEmpty()) {
            return;
        }
        String in = marks(parentIds.size());
        if (!lv.entries.isEmpty()) {
            List<Object> mine = new ArrayList<>();
            for (Map<String, Object> r : rowsIn(cn, "SELECT " + lv.pk + " FROM " + lv.table + " WHERE " + lv.parent.pk + " IN (" + in + ")", parentIds.toArray())) {
                mine.add(r.get(lv.pk));
            }
            for (Level e : lv.entries.values()) {
                deleteChildren(cn, e, mine);
            }
        }
        try (PreparedStatement ps = prepare(cn, "DELETE FROM " + lv.table + " WHERE " + lv.parent.pk + " IN (" + in + ")", parentIds.toArray())) {
            ps.executeUpdate();
        }
    }

    /** Deletes the objects of those ids with their entry rows; returns how many main rows went. */
    public static int delete(String entity, Object[] ids) {
        Level lv = level(entity);
        List<Object> list = new ArrayList<>();
        for (Object id : ids == null ? NONE : ids) {
            if (!blank(id)) {
                list.add(key(lv.textId, id));
            }
        }
        if (list.isEmpty()) {
            return 0;
        }
        try (Connection cn = connection()) {
            for (Level e : lv.entries.values()) {
                deleteChildren(cn, e, list);
            }
            try (PreparedStatement ps = prepare(cn, "DELETE FROM " + lv.table + " WHERE " + lv.pk + " IN (" + marks(list.size()) + ")", list.toArray())) {
                return ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** True when a basedata field of a stored row (main row, entry or sub-entry) holds this row's id. */
    public static boolean referenced(String entity, Object id) {
        Level target = level(entity);
        try (Connection cn = connection()) {
            for (Map.Entry<String, JSONObject> e : FormsFile.all().entrySet()) {
                if (e.getValue().getString("table") != null && refers(cn, level(e.getKey()), target.table, key(target.textId, id))) {
                    return true;
                }
            }
            return false;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static boolean refers(Connection cn, Level lv, String table, Object id) throws SQLException {
        for (Fld f : lv.fields.values()) {
            JSONObject t = "basedata".equals(f.type) && f.target != null ? def(f.target) : null;
            if (t != null && table.equals(t.getString("table"))
                    && !rowsIn(cn, "SELECT 1 FROM " + lv.table + " WHERE " + f.column + " = ?", id).isEmpty()) {
                return true;
            }
        }
        for (Level e : lv.entries.values()) {
            if (refers(cn, e, table, id)) {
                return true;
            }
        }
        return false;
    }

    private static List<Map<String, Object>> rowsIn(Connection cn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(cn, sql, params); ResultSet rs = ps.executeQuery()) {
            return maps(rs);
        }
    }

    private static String marks(int n) {
        return new String(new char[n]).replace("\0", "?,").replaceAll(",$", "");
    }

    static boolean blank(Object id) {
        String s = id == null ? "" : id.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    /** An id as its column holds it (Long or String), or null when it cannot be one. */
    static Object key(boolean text, Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null) {
            return null;
        }
        if (text) {
            return id.toString();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        try {
            return Long.valueOf(id.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The column value of a field of an object. */
    @SuppressWarnings("unchecked")
    private static Object write(Fld f, DynamicObject obj) {
        Object v = obj.containsProperty(f.key) ? obj.get(f.key) : null;
        if (v == null && ("createtime".equals(f.type) || "modifytime".equals(f.type))) {
            v = new Date();
        } else if (v == null && ("creator".equals(f.type) || "modifier".equals(f.type))
                && !(obj.containsProperty(f.key + "_id") && !blank(obj.get(f.key + "_id")))) {
            v = userId();
        }
        if (f.ref()) {
            if (v == null && obj.containsProperty(f.key + "_id")) {
                v = obj.get(f.key + "_id");
            }
            Object id = key(f.textRef(), v);
            return blank(id) ? (f.textRef() ? " " : (Object) 0L) : id;
        }
        if ("mulbasedata".equals(f.type)) {
            StringBuilder sb = new StringBuilder();
            if (v instanceof Collection) {
                for (Object r : (Collection<Object>) v) {
                    Object id = r instanceof DynamicObject && ((DynamicObject) r).containsProperty("fbasedataid_id")
                            ? ((DynamicObject) r).get("fbasedataid_id") : r;
                    if (!blank(id)) {
                        sb.append(sb.length() > 0 ? "," : "").append(id);
                    }
                }
            }
            return sb.length() == 0 ? " " : sb.toString();
        }
        return toColumn(f, v);
    }

    @SuppressWarnings("unchecked")
    static Object toColumn(Fld f, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if ("boolean".equals(f.type)) {
            return Boolean.TRUE.equals(v) || v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString())) ? "1" : "0";
        }
        switch (f.kind()) {
            case 'n':
                if (v == null || v.toString().trim().isEmpty()) {
                    return 0;
                }
                return v instanceof Number ? v : new BigDecimal(v.toString().trim());
            case 'd':
                if (v instanceof Date) {
                    return new Timestamp(((Date) v).getTime());
                }
                if (v instanceof Number) {
                    return new Timestamp(((Number) v).longValue());
                }
                String d = v == null ? "" : v.toString().trim();
                return d.isEmpty() ? null : Timestamp.valueOf(d.length() == 10 ? d + " 00:00:00" : d);
            default:
                String s = v instanceof Map ? LocaleString.fromMap((Map<String, ?>) v).getLocaleValue() : v == null ? null : v.toString();
                return s == null || s.isEmpty() ? " " : s;
        }
    }

    /** A column value as an object property holds it. */
    static Object fromColumn(Fld f, Object v) {
        if (f == null) {
            return v;
        }
        if ("boolean".equals(f.type)) {
            return v != null && "1".equals(v.toString().trim());
        }
        switch (f.type) {
            case "integer": case "time":
                return v == null ? 0 : ((Number) v).intValue();
            case "long":
                return v == null ? 0L : ((Number) v).longValue();
            case "decimal":
                return v == null ? BigDecimal.ZERO : v;
            default:
                if (v instanceof Timestamp) {
                    return new Date(((Timestamp) v).getTime());
                }
                if (v instanceof String && ((String) v).trim().isEmpty()) {
                    return f.ref() ? null : "";
                }
                return v;
        }
    }

    /** Loads objects with their entries and referenced objects (to a small depth). */
    private static final class Loader {
        private final Map<String, DynamicObject> refs = new HashMap<>();

        DynamicObject[] load(String entity, Object[] ids, DynamicObjectType type, int depth) {
            Level lv = level(entity);
            List<Object> keys = new ArrayList<>();
            for (Object id : ids == null ? NONE : ids) {
                Object k = key(lv.textId, id);
                if (k != null && !keys.contains(k)) {
                    keys.add(k);
                }
            }
            if (keys.isEmpty()) {
                return new DynamicObject[0];
            }
            try (Connection cn = connection()) {
                Map<Object, DynamicObject> byId = new HashMap<>();
                List<Map<String, Object>> rows = rowsIn(cn, "SELECT * FROM " + lv.table + " WHERE " + lv.pk + " IN (" + marks(keys.size()) + ")", keys.toArray());
                for (Map<String, Object> r : rows) {
                    DynamicObject obj = (DynamicObject) type.createInstance();
                    obj.set(pkName(obj), key(lv.textId, r.get(lv.pk)));
                    byId.put(key(lv.textId, r.get(lv.pk)), obj);
                }
                fill(cn, lv, byId, rows, depth);
                List<DynamicObject> list = new ArrayList<>();
                for (Object k : keys) {
                    if (byId.containsKey(k)) {
                        list.add(byId.get(k));
                    }
                }
                return list.toArray(new DynamicObject[0]);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }

        private void fill(Connection cn, Level lv, Map<Object, DynamicObject> byId, List<Map<String, Object>> rows, int depth) throws SQLException {
            for (Map<String, Object> r : rows) {
                DynamicObject obj = byId.get(key(lv.textId, r.get(lv.pk)));
                for (Fld f : lv.fields.values()) {
                    Object v = r.get(f.column.toLowerCase(Locale.ROOT));
                    if (f.ref()) {
                        Fld type = f.typeField == null ? null : lv.fields.get(f.typeField.toLowerCase(Locale.ROOT));
                        Object named = type == null ? null : r.get(type.column.toLowerCase(Locale.ROOT));
                        setRef(obj, f.key, blank(named) ? f.target : named.toString().trim(), v, depth);
                    } else if ("mulbasedata".equals(f.type)) {
                        if (obj.containsProperty(f.key)) {
                            DynamicObjectCollection coll = obj.getDynamicObjectCollection(f.key);
                            coll.clear();
                            for (String id : String.valueOf(v).split(",")) {
                                if (!blank(id)) {
                                    setRef(coll.addNew(), "fbasedataid", f.target, id.trim(), depth);
                                }
                            }
                        }
                    } else if (obj.containsProperty(f.key)) {
                        obj.set(f.key, fromColumn(f, v));
                    }
                }
                if (lv.parent != null && obj.containsProperty("seq")) {
                    obj.set("seq", r.get("fseq"));
                }
            }
            if (byId.isEmpty()) {
                return;
            }
            List<Object> parents = new ArrayList<>(byId.keySet());
            for (Level e : lv.entries.values()) {
                Map<Object, DynamicObject> children = new HashMap<>();
                List<Map<String, Object>> childRows = rowsIn(cn, "SELECT * FROM " + e.table + " WHERE " + lv.pk + " IN ("
                        + marks(parents.size()) + ") ORDER BY fseq, " + e.pk, parents.toArray());
                for (DynamicObject owner : byId.values()) {
                    if (owner.containsProperty(e.key)) {
                        owner.getDynamicObjectCollection(e.key).clear();
                    }
                }
                for (Map<String, Object> cr : childRows) {
                    DynamicObject owner = byId.get(key(lv.textId, cr.get(lv.pk)));
                    if (owner == null || !owner.containsProperty(e.key)) {
                        continue;
                    }
                    DynamicObject row = owner.getDynamicObjectCollection(e.key).addNew();
                    row.set(pkName(row), key(e.textId, cr.get(e.pk)));
                    children.put(key(e.textId, cr.get(e.pk)), row);
                }
                fill(cn, e, children, childRows, depth);
            }
        }

        private void setRef(DynamicObject obj, String key, String target, Object id, int depth) {
            boolean has = obj.containsProperty(key);
            if (!has && !obj.containsProperty(key + "_id")) {
                return;
            }
            DynamicObject ref = null;
            if (!blank(id) && target != null && depth < 3 && def(target) != null && def(target).getString("table") != null) {
                String k = target + "#" + id + "@" + depth;
                ref = refs.get(k);
                if (ref == null && !refs.containsKey(k)) {
                    refs.put(k, null);
                    DynamicObject[] found = load(target, new Object[]{id}, type(target), depth + 1);
                    ref = found.length == 0 ? null : found[0];
                    refs.put(k, ref);
                }
            }
            if (has) {
                obj.set(key, ref);
            }
            if (ref == null && obj.containsProperty(key + "_id")) {
                obj.set(key + "_id", blank(id) ? (textId(target) ? "" : (Object) 0L) : key(textId(target), id));
            }
        }
    }

    // ------------------------------------------------------------------ QFilter to SQL

    /** A resolved field path: its SQL expression and how to read its value. */
    static final class Col {
        String alias;
        String column;
        Fld fld;
        boolean text;

        String expr() {
            return alias + "." + column;
        }

        Class<?> javaType() {
            if (fld == null) {
                return text ? String.class : Long.class;
            }
            switch (fld.type) {
                case "boolean":
                    return Boolean.class;
                case "integer": case "time":
                    return Integer.class;
                case "decimal":
                    return BigDecimal.class;
                default:
                    return fld.kind() == 'n' ? Long.class : fld.kind() == 'd' ? Date.class : String.class;
            }
        }

        Object read(Object v) {
            if (fld == null || fld.ref()) {
                if (v == null) {
                    return text ? "" : (Object) 0L;
                }
                return v instanceof Number ? (Object) ((Number) v).longValue() : v.toString().trim();
            }
            return fromColumn(fld, v);
        }

        /** The value as this column compares it, or this Col itself when it cannot be one. */
        Object coerce(Object v) {
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            if (fld != null && "boolean".equals(fld.type)) {
                return toColumn(fld, v);
            }
            char kind = fld == null ? (text ? 't' : 'n') : fld.kind();
            if (kind == 'n') {
                if (v instanceof Boolean) {
                    return (Boolean) v ? 1 : 0;
                }
                if (v instanceof Number) {
                    return v;
                }
                try {
                    return new BigDecimal(String.valueOf(v).trim());
                } catch (NumberFormatException e) {
                    return this;
                }
            }
            if (kind == 'd') {
                try {
                    return toColumn(fld, v);
                } catch (IllegalArgumentException e) {
                    return this;
                }
            }
            if (v instanceof Boolean) {
                return (Boolean) v ? "1" : "0";
            }
            String s = v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : String.valueOf(v);
            return s.isEmpty() ? " " : s;
        }
    }

    /** One query being built: joins by path, parameters, key columns of selected entry rows. */
    static final class Query {
        final Level root;
        final StringBuilder joins = new StringBuilder();
        final Map<String, String> aliases = new HashMap<>();
        final List<Object> params = new ArrayList<>();
        final List<String> keys = new ArrayList<>();
        final List<String> orderCols = new ArrayList<>();

        Query(Level root) {
            this.root = root;
            keys.add("t0." + root.pk + " AS k_0");
        }

        String from() {
            return " FROM " + root.table + " t0" + joins;
        }

        private String join(String path, String table, String on) {
            String a = aliases.get(path);
            if (a == null) {
                a = "t" + (aliases.size() + 1);
                aliases.put(path, a);
                joins.append(" LEFT JOIN ").append(table).append(' ').append(a).append(" ON ").append(on.replace("$", a));
            }
            return a;
        }

        /** Resolves "a.b.c" through entries and references; selected entry rows add their keys. */
        Col resolve(String path, boolean selected) {
            String[] parts = path.trim().split("\\.");
            Level lv = root;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i].trim().toLowerCase(Locale.ROOT);
                boolean last = i == parts.length - 1;
                Col c = new Col();
                c.alias = alias;
                Level entry = lv.entries.get(p);
                if (entry != null) {
                    prefix += p + ".";
                    boolean known = aliases.containsKey(prefix);
                    alias = join(prefix, entry.table, "$." + lv.pk + " = " + alias + "." + lv.pk);
                    if (selected && !known) {
                        keys.add(alias + "." + entry.pk + " AS k_" + keys.size());
                    }
                    lv = entry;
                    if (last) {
                        c.alias = alias;
                        c.column = entry.pk;
                        c.text = entry.textId;
                        return c;
                    }
                    continue;
                }
                if ("id".equals(p)) {
                    c.column = lv.pk;
                    c.text = lv.textId;
                    return c;
                }
                if ("seq".equals(p) && lv.parent != null) {
                    c.column = "fseq";
                    return c;
                }
                Fld f = lv.fields.get(p);
                if (f == null && p.endsWith("_id") && lv.fields.containsKey(p.substring(0, p.length() - 3))
                        && lv.fields.get(p.substring(0, p.length() - 3)).ref()) {
                    f = lv.fields.get(p.substring(0, p.length() - 3));
                    last = true;
                }
                if (f == null) {
                    throw new IllegalArgumentException("No field " + parts[i] + " in " + lv.key + " (path " + path + ")");
                }
                c.column = f.column;
                c.fld = f;
                c.text = f.kind() == 't';
                if (last || !f.ref() || "mltext".equals(f.type)
                        || i == parts.length - 2 && "id".equalsIgnoreCase(parts[i + 1].trim())) {
                    return c;
                }
                Level t = level(f.target);
                prefix += p + ".";
                alias = join(prefix, t.table, "$." + t.pk + " = " + alias + "." + f.column);
                lv = t;
            }
            throw new IllegalArgumentException("Bad field path " + path);
        }

        String where(QFilter[] filters) {
            StringBuilder sb = new StringBuilder();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(cond(f));
                }
            }
            return sb.toString();
        }

        String cond(QFilter f) {
            StringBuilder sb = new StringBuilder("(").append(atom(f.getProperty(), f.getCP(), f.getValue()));
            for (Object[] nest : f.getNests()) {
                sb.append(' ').append(nest[0]).append(' ').append(cond((QFilter) nest[1]));
            }
            return sb.append(')').toString();
        }

        @SuppressWarnings("unchecked")
        private String atom(String property, String cp, Object value) {
            String op = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            if ("1".equals(property.trim()) && !"ftlike".equals(op)) {
                return ("=".equals(op) && "1".equals(String.valueOf(value))) ? "1=1" : "1=0";
            }
            if ("ftlike".equals(op)) {
                // full-text search over the named fields; names that are no field of this entity add nothing
                StringBuilder sb = new StringBuilder();
                for (String p : property.split(",")) {
                    try {
                        Col c = resolve(p, false);
                        sb.append(sb.length() == 0 ? "" : " OR ").append(c.expr()).append(" LIKE ?");
                        params.add("%" + value + "%");
                    } catch (IllegalArgumentException e) {
                        // not a field: no condition
                    }
                }
                return sb.length() == 0 ? "1=1" : "(" + sb + ")";
            }
            Col c = resolve(property, false);
            String x = c.expr();
            switch (op) {
                case "is null":
                    return c.text ? "(" + x + " IS NULL OR " + x + " = ' ' OR " + x + " = '')"
                            : c.fld != null && c.fld.ref() ? "(" + x + " IS NULL OR " + x + " = 0)" : x + " IS NULL";
                case "is not null":
                    return "NOT " + atom(property, "is null", null);
                case "in": case "not in":
                    List<Object> vals = new ArrayList<>();
                    Iterable<Object> items = value instanceof Iterable ? (Iterable<Object>) value
                            : value instanceof Object[] ? Arrays.asList((Object[]) value) : value == null ? new ArrayList<>() : Arrays.asList(value);
                    if (value != null && value.getClass().isArray() && !(value instanceof Object[])) {
                        List<Object> prim = new ArrayList<>();
                        for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                            prim.add(java.lang.reflect.Array.get(value, i));
                        }
                        items = prim;
                    }
                    for (Object v : items) {
                        Object k = v == null ? c : c.coerce(v);
                        if (k != c) {
                            vals.add(k);
                        }
                    }
                    boolean not = op.startsWith("not");
                    if (vals.isEmpty()) {
                        return not ? "1=1" : "1=0";
                    }
                    params.addAll(vals);
                    return not ? "(" + x + " NOT IN (" + marks(vals.size()) + ") OR " + x + " IS NULL)" : x + " IN (" + marks(vals.size()) + ")";
                case "like": case "not like":
                    params.add(value == null ? "" : value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString());
                    return op.startsWith("not") ? "(" + x + " NOT LIKE ? OR " + x + " IS NULL)" : x + " LIKE ?";
                case "=": case "<>": case "!=": case ">": case "<": case ">=": case "<=":
                    boolean ne = "<>".equals(op) || "!=".equals(op);
                    if (value == null) {
                        return ne ? atom(property, "is not null", null) : "=".equals(op) ? atom(property, "is null", null) : "1=0";
                    }
                    Object k = c.coerce(value);
                    if (k == c) {
                        return ne ? "1=1" : "1=0";
                    }
                    params.add(k);
                    return ne ? "(" + x + " <> ? OR " + x + " IS NULL)" : x + " " + op + " ?";
                default:
                    throw new IllegalArgumentException("Unsupported compare " + cp + " on " + property);
            }
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (String part : orderBy.split(",")) {
                String[] w = part.trim().split("\\s+");
                if (w[0].isEmpty()) {
                    continue;
                }
                Col c = resolve(w[0], false);
                orderCols.add(c.expr());
                sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(c.expr())
                        .append(w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? " DESC" : " ASC");
            }
            return sb.toString();
        }
    }

    /** The current user's id, for creator and modifier fields. */
    static Object userId() {
        return RequestContext.get().getCurrUserId();
    }
}
