/*
 * Stand-in for the maker's database library (com.welnomex.common.database.DbAccess), which can't be had.
 * Hands on to JDBC: the four-argument form opens a new connection per call through DriverManager; the
 * six-argument form draws from one commons-dbcp2 pool per url and user, of at most maxConnections
 * connections. maxUse (how often the maker's pool reused a connection) has no counterpart in that pool
 * and is not used.
 */
package com.welnomex.common.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import javax.sql.DataSource;

public class DbAccess {
    private final String url;
    private final String user;
    private final String password;
    private final DataSource pool;

    public DbAccess(String driver, String url, String user, String password) {
        loadDriver(driver);
        this.url = url;
        this.user = user;
        this.password = password;
        this.pool = null;
    }

    public DbAccess(String driver, String url, String user, String password, int maxUse, int maxConnections) {
        loadDriver(driver);
        this.url = url;
        this.user = user;
        this.password = password;
        this.pool = DbConnectionDriver.getPool(driver, url, user, password, maxConnections);
    }

    private static void loadDriver(String driver) {
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("JDBC driver not found: " + driver, e);
        }
    }

    /** A connection with auto-commit off: the caller commits and closes it. */
    public Connection getDbConn() throws SQLException {
        Connection conn = pool != null ? pool.getConnection() : DriverManager.getConnection(url, user, password);
        conn.setAutoCommit(false);
        return conn;
    }

    /** A statement on a connection of its own, auto-commit on; closing the statement closes that connection. */
    public DbPreparedStatement prepareStatement(String sql) throws SQLException {
        Connection conn = getDbConn();
        try {
            conn.setAutoCommit(true);
            return new DbPreparedStatement(conn, conn.prepareStatement(sql), true);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /** A statement on the caller's connection, which it never closes. */
    public DbPreparedStatement prepareStatement(Connection conn, String sql) throws SQLException {
        return new DbPreparedStatement(conn, conn.prepareStatement(sql), false);
    }

    /** As prepareStatement(conn, sql); the maker's flag chose its statement cache, which JDBC has no need of. */
    public DbPreparedStatement prepareStatement(Connection conn, String sql, boolean cached) throws SQLException {
        return prepareStatement(conn, sql);
    }
}
