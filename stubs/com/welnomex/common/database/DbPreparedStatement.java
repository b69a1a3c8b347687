/*
 * Stand-in for the maker's database library (com.welnomex.common.database.DbPreparedStatement), which
 * can't be had. Wraps a JDBC PreparedStatement; setAutoCommit, commit, rollback and getConnection act on
 * its connection, which close() closes too when the statement owns it.
 */
package com.welnomex.common.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class DbPreparedStatement {
    private final Connection conn;
    private final PreparedStatement stmt;
    private final boolean ownsConnection;

    DbPreparedStatement(Connection conn, PreparedStatement stmt, boolean ownsConnection) {
        this.conn = conn;
        this.stmt = stmt;
        this.ownsConnection = ownsConnection;
    }

    public void setInt(int index, int value) throws SQLException { stmt.setInt(index, value); }

    public void setLong(int index, long value) throws SQLException { stmt.setLong(index, value); }

    public void setDouble(int index, double value) throws SQLException { stmt.setDouble(index, value); }

    public void setString(int index, String value) throws SQLException { stmt.setString(index, value); }

    public void setTimestamp(int index, Timestamp value) throws SQLException { stmt.setTimestamp(index, value); }

    public void setBytes(int index, byte[] value) throws SQLException { stmt.setBytes(index, value); }

    public void setBoolean(int index, boolean value) throws SQLException { stmt.setBoolean(index, value); }

    public void clearParameters() throws SQLException { stmt.clearParameters(); }

    public void addBatch() throws SQLException { stmt.addBatch(); }

    public int[] executeBatch() throws SQLException { return stmt.executeBatch(); }

    public ResultSet executeQuery() throws SQLException { return stmt.executeQuery(); }

    public int executeUpdate() throws SQLException { return stmt.executeUpdate(); }

    public void setAutoCommit(boolean autoCommit) throws SQLException { conn.setAutoCommit(autoCommit); }

    public void commit() throws SQLException { conn.commit(); }

    public void rollback() throws SQLException { conn.rollback(); }

    public Connection getConnection() { return conn; }

    public void close() throws SQLException {
        try {
            stmt.close();
        } finally {
            if (ownsConnection) conn.close();
        }
    }
}
