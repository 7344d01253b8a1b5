/* Stand-in for the form platform's transactions: hands out a connection to the in-memory store. */
package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.host.Store;

public final class TX {
    private TX() {
    }

    /** A new connection; the caller closes it. */
    public static Connection getConnection(String routeKey, boolean autoCommit, String... tables) {
        return Store.connection();
    }
}
