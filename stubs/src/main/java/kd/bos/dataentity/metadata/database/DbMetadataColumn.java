/* Stand-in for the form platform: a column of a database table. */
package kd.bos.dataentity.metadata.database;

public class DbMetadataColumn {
    private final String name;

    public DbMetadataColumn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
