/* Stand-in for the integration platform's JDBC helpers: run SQL with typed parameters on a connection. */
package kd.bos.isc.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.isc.util.io.ObjectReader;

public class DbUtil {
    public static List<DataRow> executeList(Connection cn, String sql, List<?> params, List<Integer> types) {
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i), types.get(i));
            }
            List<DataRow> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    DataRow row = new DataRow();
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        row.put(meta.getColumnLabel(c), kd.bos.host.Store.value(rs, c));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataRow executeRow(Connection cn, String sql, List<?> params, List<Integer> types) {
        List<DataRow> rows = executeList(cn, sql, params, types);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @SuppressWarnings("unchecked")
    public static <T> T executeScalar(Connection cn, String sql, List<?> params, List<Integer> types) {
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i), types.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? (T) kd.bos.host.Store.value(rs, 1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static void close(Connection cn) {
        try {
            if (cn != null) {
                cn.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void close(ObjectReader<?> reader) {
        if (reader != null) {
            reader.close();
        }
    }
}
