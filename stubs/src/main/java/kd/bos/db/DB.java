/* Stand-in for the form platform's SQL access: runs the given SQL unchanged on the in-memory store. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.host.Store;

public final class DB {
    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    /**
     * The route is ignored here, so every query opens a new connection to the one in-memory store,
     * whereas the platform runs the SQL on the database the route names.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection cn = Store.connection(); PreparedStatement ps = Store.prepare(cn, sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return query(route, sql, (Object[]) params, handler);
    }

    public static int execute(DBRoute route, String sql, SqlParameter[] params) {
        try (Connection cn = Store.connection(); PreparedStatement ps = Store.prepare(cn, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    /**
     * The algoKey and route are unused in this stub, and all rows are read into maps before the
     * DataSet is built.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DataSet.ofMaps(Store.rows(sql, params));
    }

    /** The columns of a table (names in lower case, SQL type names). */
    public static List<FieldInfo> getFieldInfo(DBRoute route, String tableName) {
        List<FieldInfo> list = new ArrayList<>();
        for (Map<String, Object> r : Store.rows("SELECT column_name, data_type FROM information_schema.columns"
                + " WHERE UPPER(table_name) = ? ORDER BY ordinal_position", tableName.toUpperCase(Locale.ROOT))) {
            list.add(new FieldInfo(String.valueOf(r.get("column_name")).toLowerCase(Locale.ROOT), String.valueOf(r.get("data_type"))));
        }
        return list;
    }
}
