package com.welnomex.archiveagent.common;

import com.welnomex.common.database.DbAccess;
import com.welnomex.common.database.DbPreparedStatement;
import com.welnomex.common.database.SequenceGen;
import com.welnomex.common.log.Log;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The <code>CommonRefTable</code> class implements the <code>RefTable</code>
 * interface. <code>CommonRefTable</code> maps a string in a database
 * reference table to a unique integer value by querying or inserting a new
 * row if necessary.
 * <p>
 * For example, to map the String "no host" to an integer value, call 
 * <code>getId("no host")</code>. If "no host" is already in the table, its
 * integer value is returned. Otherwise a new row is inserted and its new
 * integer value is returned.
 * <p>
 *
 * @see Configuration
 * @see com.welnomex.archiveagent.common.RefTable
 * @see com.welnomex.common.database.SequenceGen
 *
 */

public class CommonRefTable implements RefTable {
    private static final String copyright =
        "(c) 2002 Sample Vendor Ltd.\nAll Rights Reserved\n";

    private static Log _log = new Log(CommonRefTable.class);
    private String _tableName;
    private String _idField;
    private String _nameField;
    private int _seqBlock;
    private Properties _properties;
    private String _insertSql;
    private String _selectSql;
    private SequenceGen _sequenceGen;
    private DbAccess _dba;
    private Configuration _config;


    /**
     * Reads the whole table once, so later lookups of names already present are served from
     * memory; rows that other writers add after this load are found only through the fallback
     * select in getId.
     */
    public CommonRefTable(Configuration config, String tableName,
            String idField, String nameField, int seqBlock) throws SQLException {

        // Save off database access parameters
        _config = config;
        _tableName = tableName;
        _idField = idField;
        _nameField = nameField;
        _seqBlock = seqBlock;
        _dba = _config.getDbAccess();

        // Load into properties so we can match names to id's
        String sql = "select "+_idField+", "+_nameField+" from "+_tableName;
        _log.debug("LOAD_DATA", _tableName);

        DbPreparedStatement pstmt = _dba.prepareStatement(sql);

        ResultSet rs = pstmt.executeQuery();

        _properties = new Properties();
        while (rs.next()) {
            // Keyed by name (column 2), with the id (column 1) as value, matching the column order
            // of the select.
            _properties.setProperty(rs.getString(2), rs.getString(1));
        }
        rs.close();
        pstmt.close();

        // Insert statement
        _insertSql = "insert into "+_tableName+" ("+_idField+", "+
            _nameField+") values (?, ?)";

        // Select statement
        _selectSql = "select "+_idField+" from "+_tableName+" where "+
            _nameField +" = ?";

        // Get sequence generator for this reference table
        _sequenceGen = new SequenceGen(_dba, _tableName, _seqBlock);

    }

    /**
     * getId(String textStringArg) returns the integer value associated with the
     * passed-in string.
     */
    public synchronized int getId(String textStringArg) {

        // Determine if we have a blank string or NULL
        String textString = textStringArg;

        // Null and the empty string both map to the single-space row, so they share one id.
        if (textStringArg == null || textStringArg.equals("")) {
            textString = " ";
        }

        // See if string is in properties table
        String id = _properties.getProperty(textString);

        // getId is synchronized, so within this instance the cache and insert path run for one
        // caller at a time.
        if (id == null) {

            // If string isn't found, try to insert it into the table
            DbPreparedStatement insertPstmt = null;
            try {
                // The key is taken from the sequence before the insert; if the insert fails, that
                // key is not used.
                int pk = _sequenceGen.getNextKey();

                insertPstmt =
                    _dba.prepareStatement(_insertSql);

                insertPstmt.setInt(1,pk);
                insertPstmt.setString(2,textString);
                insertPstmt.executeUpdate();
                insertPstmt.close();

                id = String.valueOf(pk);
                // Cached only after the insert succeeds.
                _properties.setProperty(textString,id);

            } catch (SQLException e) {
                // insertPstmt is still null if getNextKey threw; any exception from close is
                // ignored.
                try { insertPstmt.close(); } catch (Exception f) {}

                // If insert fails, assume unique constraint violation. Search
                // again
                try {
                    // Another writer may have inserted the same name since the load, so re-reading
                    // by name picks up its id.
                    DbPreparedStatement selectPstmt =
                        _dba.prepareStatement(_selectSql);

                    selectPstmt.setString(1,textString);

                    ResultSet rs = selectPstmt.executeQuery();

                    if (rs.next()) {
                        id = rs.getString(1);
                        _properties.setProperty(textString,id);

                    } else {

                        // Set id to 0 and log
                        Object[] unknownStringArgs =
                            new Object[] {_tableName, textString};
                        _log.error("UNKNOWN_STRING_ERROR", unknownStringArgs);
                        // 0 is returned but not cached, so the next call for this string tries the
                        // insert again.
                        id = "0";
                    }
                    rs.close();
                    selectPstmt.close();

                } catch (SQLException e2) {

                    // Second select fails, set id to 0 and log
                    Object[] selectErrorArgs =
                        new Object[] {_tableName, textString};
                    _log.error("SELECT_ERROR", selectErrorArgs);
                    id = "0";

                }
            }
        }

        // Ids are held as strings, so the id column must read back as a decimal int.
        return Integer.parseInt(id);

    }

}
