/*
 * Stand-in for the maker's database library (com.welnomex.common.database.SequenceGen), which can't be had.
 * Hands out ascending keys per name, reserving them a block at a time from the SEQUENCEGEN table, so that
 * two agents on one database never hand out the same key.
 */
package com.welnomex.common.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SequenceGen {
    private final DbAccess dba;
    private final String name;
    private final int block;
    private int next;
    private int limit;

    public SequenceGen(DbAccess dba, String name, int block) {
        this.dba = dba;
        this.name = name;
        this.block = Math.max(block, 1);
    }

    public SequenceGen(DbAccess dba, String name) {
        this(dba, name, 1);
    }

    public synchronized int getNextKey() throws SQLException {
        if (next >= limit) {
            reserve();
        }
        return next++;
    }

    private void reserve() throws SQLException {
        try (Connection conn = dba.getDbConn()) {
            try (PreparedStatement insert = conn.prepareStatement(
                    "insert into SEQUENCEGEN (NAME, NEXTKEY) values (?, 1) on conflict (NAME) do nothing");
                 PreparedStatement update = conn.prepareStatement(
                    "update SEQUENCEGEN set NEXTKEY = NEXTKEY + ? where NAME = ? returning NEXTKEY")) {
                insert.setString(1, name);
                insert.executeUpdate();
                update.setInt(1, block);
                update.setString(2, name);
                try (ResultSet rs = update.executeQuery()) {
                    rs.next();
                    limit = rs.getInt(1);
                }
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        }
        next = limit - block;
    }
}
