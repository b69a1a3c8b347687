/*
 * Maps text strings to integer ids stored in a database table, caching name-to-id pairs in memory
 * under MD5 digests of the names. The constructor reads the highest id and then loads existing
 * rows into the cache in id ranges of batch_size. getId answers from the cache. On a miss it
 * inserts a row with a key from SequenceGen, and if that insert fails it selects the row already
 * stored for the string. Insert and select SQL is built once from the table and column names.
 */
package com.welnomex.archiveagent.common;

import com.welnomex.common.database.DbAccess;
import com.welnomex.common.database.DbPreparedStatement;
import com.welnomex.common.database.SequenceGen;
import com.welnomex.common.log.Log;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reference table for text string
 */
public class TextStringRefTable implements RefTable
{
    private static final String copyright =
                "(c) 2004 Sample Vendor Inc.\nAll Rights Reserved\n";

    private static Log _log = new Log (TextStringRefTable.class);

    private String _tableName, _idField, _nameField;
    private int _seqBlock;
    /**
     * Cache keyed by the MD5 digest of each name, with the id kept as a string.
     */
    private TextStringProperties _properties;
    private String _insertSql, _selectSql;
    private SequenceGen _sequenceGen;
    private DbAccess _dba;
    private Configuration _config;

    /**
     * Rows per range query: for a max id of 120000, the ranges (0,50000], (50000,100000] and
     * (100000,150000] take three queries.
     */
    private int batch_size = 50000;

    /**
     * Constructor.
     */
    public TextStringRefTable (Configuration config, String tableName,
            String idField, String nameField, int seqBlock)
            throws SQLException {
        _config = config;
        _tableName = tableName;
        _idField = idField;
        _nameField = nameField;
        _seqBlock = seqBlock;

        try {
            _properties = new TextStringProperties ();
        } catch (TextStringException e) {
            throw new SQLException ("Fail setting up TextStringProperties " +
                        e.toString ());
        }

        _dba = _config.getDbAccess();

        String sql = null;
        DbPreparedStatement pstmt = null;
        ResultSet rs = null;
        // On an empty table max() yields SQL NULL, getInt returns 0, and the range loop below
        // never runs.
        int maxid =0;
        try {
        	sql = "select max("+_idField+") from "+_tableName;
	        pstmt = _dba.prepareStatement (sql);
	        rs = pstmt.executeQuery ();
	        rs.next();
	        maxid = rs.getInt(1);
            while (rs.next ())
                try {
                    _properties.setProperty (rs.getString (2),
                                rs.getString (1));
                } catch (TextStringException tse) {
                    _log.debug ("DUPLICATED_MD_WARNING", rs.getString (2));
                }
        } finally {
        	// If prepare or execute failed, these handles can be null; the resulting exceptions
        	// are swallowed so the original error propagates.
        	try { rs.close(); }catch(Throwable t){}
        	try { pstmt.close(); }catch(Throwable t){}
        }

        _log.info ("LOAD_DATA", _tableName);
        
        // The lower bound is exclusive and the upper bound inclusive, so consecutive ranges never
        // overlap or skip an id.
        sql = "select " + _idField + ", " + _nameField + " from " + _tableName 
        		+ " where " + "id > ? and id <= ?";
        int currentid = 0;
        while ( currentid < maxid) {
        	try {        		
	            pstmt = _dba.prepareStatement (sql);
	        	pstmt.setInt(1, currentid);  
	        	pstmt.setInt(2, currentid+batch_size);  
	            rs = pstmt.executeQuery ();
	            rs.setFetchSize(5000);           
	            while (rs.next ())
	                try {
	                    // A repeated digest keeps the id loaded first and is only logged at debug
	                    // level.
	                    _properties.setProperty (rs.getString (2), rs.getString (1));
	                } catch (TextStringException tse) {
	                    _log.debug ("DUPLICATED_MD_WARNING", rs.getString (2));
	                }
        	} finally {
	        	try { rs.close(); }catch(Throwable t){}
	        	try { pstmt.close(); }catch(Throwable t){}
        	}
        	currentid += batch_size;
        }
        
        _log.info ("LOAD_DATA", _tableName);

        _insertSql = "insert into " + _tableName + " (" +
                    _idField + ", " + _nameField + ") values (?, ?)";

        _selectSql = "select " + _idField + " from " + _tableName +
                    " where " + _nameField + " = ?";

        // Built after the cache is loaded; it supplies the primary keys getId inserts.
        _sequenceGen = new SequenceGen (_dba, _tableName, _seqBlock);
    }

    /**
     * If the text string is not yet in the table, compute its unique id and
     * add a new row to the table
     * It has to be synchronized
     * or duplicated ids might be inserted for two calls with
     * the same text string argument
     * @return an integer id for the given text string
     */
    public synchronized int getId (String textStringArg) {
        // Synchronization also serializes use of the MessageDigest inside _properties, which keeps
        // state between update and digest.
        DbPreparedStatement selectPstmt = null;
        DbPreparedStatement insertPstmt = null;
        String textString;
        // Null and empty input both become a single space, so getId(null) and getId("") return the
        // same id.
        textString = ((textStringArg != null) && !textStringArg.equals (""))?
                    textStringArg : " ";

        String id = _properties.getProperty (textString);
        _log.debug("LOAD_DATA", "get " + textString + "=" + id);

        if (id == null)
            try {
                // If anything from here through the insert throws SQLException, the catch below
                // looks the string up in the table instead.
                int pk = _sequenceGen.getNextKey ();
                insertPstmt = _dba.prepareStatement (_insertSql);
                insertPstmt.setInt (1, pk);
                insertPstmt.setString (2, textString);
                insertPstmt.executeUpdate ();
                insertPstmt.close ();
                id = String.valueOf (pk);

                try {
                    _properties.setProperty (textString, id);
                    _log.debug("LOAD_DATA", "set " + textString + " to " + id);
                } catch (TextStringException tse) {
                    _log.error ("DUPLICATED_MD_WARNING", textString);
                }
            } catch (SQLException e) {
                try {
                    selectPstmt = _dba.prepareStatement (_selectSql);
                    selectPstmt.setString (1, textString);
                    ResultSet rs = selectPstmt.executeQuery ();
                    if (rs.next ()) {
                        id = rs.getString (1);
                        try {
                            _properties.setProperty (textString, id);
                            _log.debug("LOAD_DATA", "set " + textString + " to "
                                            + id + " after sql exception");
                        } catch (TextStringException tse) {
                            _log.error ("DUPLICATED_MD_WARNING", textString);
                        }
                    } else {
                        Object [] unknownStringArgs = {_tableName, textString};
                        _log.error ("UNKNOWN_STRING_ERROR", unknownStringArgs);
                        // Callers receive 0 instead of an exception when the string cannot be
                        // found or the lookup fails.
                        id = "0";
                    }
                    rs.close ();
                    selectPstmt.close ();
                } catch (SQLException e2) {
                    Object [] selectErrorArgs = {_tableName, textString};
                    _log.error ("SELECT_ERROR", selectErrorArgs);
                    id = "0";
                }
            } finally {
                // Closing a statement that was never prepared throws here, and the exception is
                // ignored.
                try {insertPstmt.close (); } catch (Exception f) {}
                try {selectPstmt.close (); } catch (Exception f) {}
            }

        // Cached and selected ids are strings, so the result is parsed back to int here.
        return Integer.parseInt (id);
    }
}
