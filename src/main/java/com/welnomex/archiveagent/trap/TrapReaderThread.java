/*
 * Runs as a background thread that pulls trap action history objects from an in-process queue
 * consumer and stores them in the database. Each parent record becomes one TRAP_HISTORY row whose
 * key comes from a sequence generator. Its action detail, if present, is dispatched by runtime
 * type to a method trace, thread dump or stack trace writer, which links its rows to that parent
 * key. Each writer opens its own connection with autocommit off and commits and closes it in a
 * finally block. The loop runs until shutdown clears _active; the sequence generators must exist
 * first, so the constructor creates them.
 */
package com.welnomex.archiveagent.trap;

import com.welnomex.archiveagent.ArchiveAgentExceptionCommunication;
import com.welnomex.archiveagent.ArchiveAgentExceptionEOF;
import com.welnomex.archiveagent.Consumer;
import com.welnomex.archiveagent.Server;
import com.welnomex.archiveagent.common.Configuration;
import com.welnomex.archiveagent.common.CorRequestMethod;
import com.welnomex.archiveagent.common.RefTable;
import com.welnomex.common.database.DbAccess;
import com.welnomex.common.database.DbPreparedStatement;
import com.welnomex.common.database.SequenceGen;
import com.welnomex.common.log.Log;
import com.welnomex.model.SerializableInputStream;
import com.welnomex.model.TrapActionHistory;
import com.welnomex.model.TrapMethodTrace;
import com.welnomex.model.TrapStackTrace;
import com.welnomex.model.TrapThreadDump;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
* Reads trap action history records from the queue and writes them to the database
*/
public class TrapReaderThread extends Thread {
	
	private static final String copyright =
		"(c) 2002 Example Software Inc."+
		"\nAll Rights Reserved\n";
		
	private Log _log = null;
	/**
	 * Volatile so that the run loop sees a false value written by shutdown from another thread.
	 */
	private volatile boolean _active;
	private Configuration _config;
	private RefTable _probes;
	private RefTable _textString;
	private DbAccess _dba;
	/**
	 * Milliseconds run sleeps after a failed queue lookup, an empty dequeue or an EOF exception.
	 */
	private int _sleepTime;
	private String QUEUE_NAME = "trap_actionHistory";
	/**
	 * Counts records written since the queue was last found empty. It is incremented in both run
	 * and routeChildRecord, which run on this same thread.
	 */
	private int _putCount;
	/**
	 * Parsed by writeTrapThreadDump into the segment length in characters; null or empty leaves
	 * the 32000 default.
	 */
	private String _defaultSegSize;
    /**
     * One generator per target table. All four are built by initializeSQL with the configured
     * block size, and the method detail one is handed to CorRequestMethod.
     */
    private SequenceGen _trapHistorySeqGen = null;
    private SequenceGen _trapThreadDumpSeqGen = null;
    private SequenceGen _trapMethodDetailSeqGen = null;
    private SequenceGen _trapStackTraceSeqGen = null;

	
	/**
	 * Throws when initializeSQL fails, so no thread object is produced; TrapAgent.start catches
	 * and logs that case.
	 */
	public TrapReaderThread(Configuration config, RefTable textString, RefTable probes) 
		throws Exception 
	{
		super("TrapReaderThread");	
		_log			= new Log(getClass());					
		_config			= config;
		_probes			= probes;
		_textString		= textString;
		_active			= true;
		_sleepTime 		= _config.AVAILABILITY_READER_SLEEPTIME;
		_dba 			= _config.getDbAccess();
		_defaultSegSize	= _config.CLOB_BLOCK_SIZE;
		// Must follow the _dba assignment because every generator is constructed with _dba.
		initializeSQL();
	}

    /**
     * Processes all the trap records held in the queue
     */
    public void run() 
    {
		Consumer consumer = null;
		int 	dbID;
		Object object;
        Object childRecord;
		TrapActionHistory th = null;
		
		dbID = -1;
		_putCount = 0;
		object = null;
		childRecord = null;
				
       	while (_active) 
       	{
            // The consumer is looked up lazily, and again after a communication error resets it to
            // null.
            if (consumer == null) 
            {
                try 
				{					
                    consumer = Server.getInstance().getArchiveAgentService().getInProcessConsumer(QUEUE_NAME);	
					_log.debug("FOUND_QUEUE", QUEUE_NAME);						
                } 
                catch (Exception e) 
				{
                    _log.error("QUEUE_ERROR", e);	
					consumer = null;
					try 
					{
                   		// An interrupt from shutdown cuts the sleep short. Either way the loop
                   		// re-tests _active before the next lookup.
                   		Thread.sleep(_sleepTime);
						continue;
                    } 
                    catch (InterruptedException e2) 
					{
						continue;
					}
				}
            }
			
			if (consumer != null) 
            {
					object = null;						
					try 
					{
						// dequeue the next object
						object = consumer.dequeue();	
						// A null result means the queue is empty; the work count is logged and
						// reset before sleeping.
						if (object == null)
						{
							_log.debug("NO_MORE_MESSAGE", String.valueOf(_sleepTime));
							if (_putCount > 0) {
								_log.debug("WORK_COUNT", String.valueOf(_putCount)); 
								_putCount = 0;
							}
                            try {
                                Thread.sleep(_sleepTime);
                                continue;
                            } catch (InterruptedException e3) {
                                continue;
                            }
						}
						else if (object instanceof TrapActionHistory) 
                        {
                            try 
                            {
                                th = (TrapActionHistory)object;
	                            _log.debug("DEBUG", "===> dequeued TrapActionHistory Record, Action: "+th.getActionType());
								// The returned key ties child rows to this parent. If the insert
								// throws SQLException, the catch below skips the child record
								// entirely.
								dbID = writeTrapActionHistory((TrapActionHistory)object);
								childRecord = th.getActionDetail();
								_putCount++;
									
								// dbID is reset to -1 once the child is routed, so a stale key is
								// never reused.
								if (childRecord != null) {
                                    routeChildRecord(dbID, childRecord);
                                    dbID = -1;
                                }
								else if (th.getActionType() == 2 ||
										th.getActionType() == 3 ||
                                        th.getActionType() == 4) {
                                    _log.error("ERROR", "Null Child Record in ActionDetail, ActionType: " + th.getActionType());
                                }
								
								continue;
                            }
                            catch (SQLException e4) 
							{
                                _log.error("INSERT_ERROR", e4);
                                continue;
                            }
                            
						}
                        else 
                        { 
						    // Objects of any other type are dropped after the warning.
						    _log.warn("TrapReaderThread() UNKNOWN_MESSAGE");
                        }
					} 
                    catch (ArchiveAgentExceptionCommunication e) 
					{
						_log.error("COMMUNICATION_ERROR", e);
						// Clearing the consumer makes the next pass fetch a new one from the
						// server.
						consumer = null;		
						continue;												
					} 
					catch (ArchiveAgentExceptionEOF e) 
					{
                        // EOF is handled the same way as an empty queue: log, sleep and poll
                        // again.
                        _log.debug("NO_MORE_MESSAGE", String.valueOf(_sleepTime));    
                        try {
                            Thread.sleep(_sleepTime);
                            continue;
                        } catch (InterruptedException e5) {continue;}
					}					
            }
		}
	}
	
    /**
     * Catches each writer's SQLException here, so a failed child insert is logged and never
     * reaches run. _putCount grows only when the write succeeds.
     */
    private void routeChildRecord(int dbID, Object childRecord) throws SQLException
    {
        _log.debug("DEBUG", "Enter routeChildRecord");
        if (childRecord instanceof TrapMethodTrace) 
        {   					                
                _log.debug("DEBUG", "=====>Child is TrapMethodTrace Record.");
                try 
                {                           
                    writeTrapMethodTrace(dbID, (TrapMethodTrace)childRecord );                    
                    _putCount++;
                }
                catch (SQLException e4) 
                {
                    _log.error("INSERT_ERROR", e4);
                }                                                    
        }
        else if (childRecord instanceof TrapThreadDump) 
        {
                     _log.debug("DEBUG", "=====>Child is  TrapThreadDump Record.");
                    try 
                    {                           
                        writeTrapThreadDump(dbID, (TrapThreadDump) childRecord );                    
                        _putCount++;
                    }
                    catch (SQLException e4) 
                    {
                        _log.error("INSERT_ERROR", e4);
                    }                        
        }
        else if (childRecord instanceof TrapStackTrace) 
        {                            				
            _log.debug("DEBUG", "=====>Child is  TrapStackTrace Record.");
                try 
                {                           
                    writeTrapStackTrace(dbID, (TrapStackTrace) childRecord);                    
                    _putCount++;
                }
                catch (SQLException e4) 
                {
                    _log.error("INSERT_ERROR", e4);
                }                        
        }
        else //Unknown Object.
        {                            
            _log.error("ERROR", "=====>Unknown Child Record");            
        }        
                    
    }
	/**
	 * Binds the 13 TRAP_HISTORY columns in table order and returns the generated key. A non-SQL
	 * exception is logged but not rethrown, and dbID is still returned. The finally block commits
	 * and closes even after a failure, and swallows any error from those calls.
	 */
	private int writeTrapActionHistory(TrapActionHistory trapActionHistoryRecord)
		throws SQLException 
	{	
        DbPreparedStatement pstmt = null;
		Connection conn = null;
		int dbID = -1;
		conn = _dba.getDbConn();
		conn.setAutoCommit(false);
		String msg;

		String insertSql = "insert into TRAP_HISTORY values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
		int x = 1;
		try 
		{
            pstmt = _dba.prepareStatement(conn,insertSql);
            // The key is taken before the insert runs, so a failed insert still uses up a sequence
            // value.
            dbID = _trapHistorySeqGen.getNextKey(); 
            pstmt.setInt(x++, dbID);
			pstmt.setInt(x++, trapActionHistoryRecord.getTrapDefnId());
			pstmt.setString(x++, trapActionHistoryRecord.getTrapInstanceId());
            if (trapActionHistoryRecord.getTriggerTime() == null) 
            {
                _log.error("ERROR", "##### NULL trapActionHistoryRecord.getTriggerTime()");
                pstmt.setTimestamp(x++, new Timestamp(111));
            }
            else
            {
                pstmt.setTimestamp(x++, new Timestamp(trapActionHistoryRecord.getTriggerTime().getTime()));
            }
            String probeInstID = trapActionHistoryRecord.getProbeId();
            // The package is the text before the first dot: "pkgA.probe1" gives "pkgA", while
            // "probe1" with no dot keeps the whole string.
            int ix = probeInstID.indexOf('.');
            if (ix == -1) 
            {
                ix = probeInstID.length();
            }
            pstmt.setString(x++, probeInstID.substring(0, ix)); //triggering probe package
            pstmt.setString(x++, probeInstID);
			pstmt.setDouble(x++,trapActionHistoryRecord.getOffendingValue());
			pstmt.setInt(x++, trapActionHistoryRecord.getNumHits());
			pstmt.setLong(x++, trapActionHistoryRecord.getResidentTime());
			pstmt.setLong(x++, trapActionHistoryRecord.getCpuTime());
			pstmt.setInt(x++, trapActionHistoryRecord.getActionType());
			pstmt.setInt(x++, trapActionHistoryRecord.getSeverity());
            pstmt.setBoolean(x++, trapActionHistoryRecord.isSuppressed());

           msg = "    ### TRAP_ACTION_HISTORY BEAN - dbID: " + dbID
                    + ", ProbeID: " + trapActionHistoryRecord.getProbeId()
                    + ", TrapDefnId: " + trapActionHistoryRecord.getTrapDefnId()
                    + ", TrapInstanceId(): " + trapActionHistoryRecord.getTrapInstanceId()
                    + ", OffendingValue: " + trapActionHistoryRecord.getOffendingValue();
            _log.debug("DEBUG", msg);


			pstmt.executeUpdate();

		}
		catch (SQLException sqle) 
		{
			msg = "writeTrapActionHistory caught SQLEx: " + sqle;
			_log.error("ERROR", msg);
			sqle.printStackTrace(); 
			throw sqle;
		}
		catch (Exception e) 
		{
			msg = "writeTrapActionHistory caught Ex: " + e;
			_log.error("ERROR", msg);
			e.printStackTrace();
		}
		finally 
		{
			try {if (pstmt != null) {pstmt.close();}} catch (Throwable e) {}
			try {if (conn != null) {conn.commit();}} catch (Throwable e) {}
			try {if (conn != null) {conn.close();}} catch (Throwable e) {}
		}
		return dbID;
	}
	
	private void writeTrapMethodTrace(int thID, TrapMethodTrace trapMethodTraceRecord)
		throws SQLException 
	{
        // A new correlator is built for each record; it receives the method detail generator and
        // the parent key so it can write its own rows.
        CorRequestMethod correlate = new CorRequestMethod(_config, _textString, _dba); 
        correlate.putData(trapMethodTraceRecord, _trapMethodDetailSeqGen, thID);            
                                
	}

    /**
     * Reads the dump stream as characters and stores it as numbered segments, one row per segment
     * holding key, parent key, sequence number and text. All segments go in a single batch.
     * Example: a 70000-byte single-byte dump with segSize 32000 yields reads of 32000, 32000 and
     * 6000 characters, written with seq 0, 1 and 2.
     */
    private void writeTrapThreadDump(int thID, TrapThreadDump trapThreadDumpRecord)
		throws SQLException
	{
	    DbPreparedStatement pstmt = null;
		Connection conn = null;
		SerializableInputStream sis = null;
		InputStream is = null;
        BufferedReader bfrdr = null;
		int dbID, len, seq, segSize, count;
		String msg;

		seq = 0;
		segSize = 32000;
		//*** verify the segment size, default to 32000
		if ((_defaultSegSize != null) && (_defaultSegSize.length() != 0))
		{
			// A configured value of zero falls back to 32000, the same as a missing one.
			segSize = Integer.parseInt(_defaultSegSize);	
			if (segSize == 0) 
			{
				segSize = 32000;
			}
		}
		conn = _dba.getDbConn();
		conn.setAutoCommit(false);
			
		String insertSql = "insert into TRAP_THREAD_DUMP values (?,?,?,?)";
		int x = 1;
		try 
		{
            pstmt = _dba.prepareStatement(conn,insertSql);

			sis = trapThreadDumpRecord.getDumpStream();
			is = sis.getStream();
			// The stream size is in bytes, but bytesLeft below is reduced by characters read.
			len = (int)sis.getSize();
			_log.debug("DEBUG", "....writeTrapThreadDump Stream Len: "+len);
			char outBfr[] = new char[segSize];
            InputStreamReader isr = new InputStreamReader(is);
            bfrdr = new BufferedReader(isr);
            int bytesLeft = len;
            // store the dump in segments of segSize characters, one row each
            while (bytesLeft > 0) 
            {
                dbID = _trapThreadDumpSeqGen.getNextKey();
                // Parameter index x starts at 1 for each row and is reset after addBatch, so every
                // row binds indexes 1 to 4.
                pstmt.setInt(x++, dbID);
                pstmt.setInt(x++, thID);
                pstmt.setInt(x++, seq++);
                count = bfrdr.read(outBfr, 0, segSize);
                if (count == -1) break; // multi-byte characters end the stream before its byte count
                pstmt.setString(x++, new String(outBfr, 0, count));
                pstmt.addBatch();
                bytesLeft -= count;
                x = 1;
            }
            _log.debug("DEBUG", "....writeTrapThreadDump call executeUpdate()");             
            // No row is sent until the whole stream has been read, so a read failure leaves the
            // batch unexecuted.
            int[] rspcount = pstmt.executeBatch();
            _log.debug("DEBUG", "....writeTrapThreadDump execUpdate count: "+rspcount.length);
            pstmt.close(); 
            pstmt = null;
		}
		
		catch (SQLException sqle) 
		{
			msg = "writeTrapThreadDump() Caught SQLException: " + sqle;
			_log.error("ERROR", msg);
			throw sqle;
		}
		catch (Exception e) 
		{
			msg = "writeTrapThreadDump caught Exception: " + e;
			_log.error("ERROR", msg);
		}
		finally 
		{
			try {if (pstmt != null) {pstmt.close();}} catch (Throwable e) {}
			try {if (conn != null) {conn.commit();}} catch (Throwable e) {}
			try {if (conn != null) {conn.close();}} catch (Throwable e) {}
		}
	}

	/**
	 * Writes one TRAP_STACK_TRACE row per frame: key, parent key, frame index from 0, then the
	 * class and method ids. Names are cut to 60 characters before their ids are looked up in
	 * _textString. An empty stack executes an empty batch.
	 */
	private void writeTrapStackTrace(int thID, TrapStackTrace trapStackTraceRecord)
		throws SQLException 
	{
	    DbPreparedStatement pstmt = null;
		Connection conn = null;
		
		String val, msg;
		String[] stack, classMethod;
		int traceLength, i, x;
		int dbID, classID, methodID;
		try 
		{
			conn = _dba.getDbConn();
			conn.setAutoCommit(false);
			String insertSql = "insert into TRAP_STACK_TRACE values (?,?,?,?,?)";
			x = 1;	
            
            pstmt = _dba.prepareStatement(conn, insertSql);
            stack = trapStackTraceRecord.getStackTrace();
            traceLength = stack.length;
            for (i = 0; i < traceLength; i++) 
            {
                x = 1;
                dbID = _trapStackTraceSeqGen.getNextKey();
                pstmt.setInt(x++, dbID);
                pstmt.setInt(x++, thID);
                pstmt.setInt(x++, i);
                // For example, "com.a.B.m(B.java:10)" becomes ["com.a.B", "m"].
                classMethod = splitMethod(stack[i]);   
				
                val = getTextString(classMethod[0]);
					
				classID = _textString.getId(val);
                pstmt.setInt(x++, classID);
						
                val = getTextString(classMethod[1]);
                methodID = _textString.getId(val);
                pstmt.setInt(x++, methodID);
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            pstmt.close(); 
            pstmt = null;
            
		}		
		catch (SQLException sqle) 
		{
			msg = "writeTrapStackTrace() Caught SQLException: " + sqle ;
			_log.error("ERROR", msg);
			sqle.printStackTrace();
			throw sqle;
		} 
		catch (Exception e) 
		{
			msg = "writeTrapStackTrace() caught Exception: " + e;
			_log.error("ERROR", msg);
		}
		finally 
		{
			try {if (pstmt != null) {pstmt.close();}} catch (Throwable e) {}
			try {if (conn != null) {conn.commit();}} catch (Throwable e) {}
			try {if (conn != null) {conn.close();}} catch (Throwable e) {}
		}
	}

	/**
	 * Clearing the flag first and then interrupting wakes any sleep in run, so the loop ends at
	 * its next check of _active.
	 */
	public void shutdown() 
	{
		_active = false;
		interrupt();
	}
    
    /**
     * Logs and rethrows any failure, so the constructor fails instead of leaving a generator null.
     */
    private void initializeSQL() throws Exception
    {
        try {
            _trapHistorySeqGen = new SequenceGen(_dba,"TRAP_HISTORY",_config.TRAP_SEQ_BLOCK);
            _trapThreadDumpSeqGen = new SequenceGen(_dba,"TRAP_THREAD_DUMP",_config.TRAP_SEQ_BLOCK);
            _trapMethodDetailSeqGen = new SequenceGen(_dba,"TRAP_METHOD_DETAIL",_config.TRAP_SEQ_BLOCK);
            _trapStackTraceSeqGen = new SequenceGen(_dba,"TRAP_STACK_TRACE",_config.TRAP_SEQ_BLOCK);            
        } catch (Exception e) {
            _log.error("ERROR","initializeSQL caught Exception: ", e);
            throw e;
        }
        
    }
    /** Splits a stack frame into class name and method name, dropping any argument part */
    private String[] splitMethod(String classMethod)
    {
        String[] result = new String[2];
        int i;
        String work = classMethod;
        // The last "(" is searched first so that dots inside the argument part are ignored. The
        // class and method are then split at the last dot before it.
        i = classMethod.lastIndexOf("(");
        if (i == -1) {
            i = classMethod.lastIndexOf(".");
        }
        else {            
            work = classMethod.substring(0,i);
            i = work.lastIndexOf(".");
        }
        result[0] = work.substring(0,i);
        result[1] = work.substring(i+1);
        return result;
    }
    /**
     * Maps null to the empty string and keeps at most the first 60 characters; a 75-character name
     * keeps characters 0 to 59.
     */
    private String getTextString(String arg)
    {
        String textString = (arg == null) ? "" : arg;           

        return (textString.length() > 60) ? textString.substring(0,60) : textString; 
  
    }
}
