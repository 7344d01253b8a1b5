/* Stand-in for the form platform: reads a table's columns from the store's database. */
package kd.bos.metadata.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.host.Store;

public final class AlterTableUtil {
    private AlterTableUtil() {
    }

    /** The table's columns, or null when the database has no such table (one database: the route is ignored). */
    public static DbMetadataTable getTableSchema(String routeKey, String tableName) {
        if (tableName == null) {
            return null;
        }
        try (Connection cn = Store.connection();
                ResultSet rs = cn.getMetaData().getColumns(null, null, null, null)) {
            DbMetadataTable table = null;
            while (rs.next()) {
                if (tableName.equalsIgnoreCase(rs.getString("TABLE_NAME"))
                        && !"INFORMATION_SCHEMA".equalsIgnoreCase(rs.getString("TABLE_SCHEM"))) {
                    if (table == null) {
                        table = new DbMetadataTable(tableName);
                    }
                    table.getColumns().add(new DbMetadataColumn(rs.getString("COLUMN_NAME").toLowerCase()));
                }
            }
            return table;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
