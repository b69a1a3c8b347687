/*
 * Drains the in-process "memory" queue on its own thread and writes what it finds to the database.
 * Garbage-collection records become GC_DATA rows, and marshalled heap dumps update HEAP_COMP and
 * add per-class HEAP_DATA rows. run loops until shutdown clears the active flag, fetches the queue
 * again after communication errors, and sleeps whenever the queue is empty. The write methods
 * share one lazily opened connection and a set of cached prepared statements. resetSSConnections
 * discards them after an SQLException on that connection and once the call counter passes 10,000.
 * Writes commit in finally blocks, and the constructor can also schedule periodic trimming of
 * MEMORY_DATA and GC_DATA.
 */
package com.welnomex.archiveagent.memory;

import com.welnomex.archiveagent.ArchiveAgentExceptionCommunication;
import com.welnomex.archiveagent.ArchiveAgentExceptionEOF;
import com.welnomex.archiveagent.Consumer;
import com.welnomex.archiveagent.DBDataCleanUp;
import com.welnomex.archiveagent.Server;
import com.welnomex.archiveagent.common.Configuration;
import com.welnomex.archiveagent.common.DeleteData;
import com.welnomex.common.database.DbAccess;
import com.welnomex.common.database.DbPreparedStatement;
import com.welnomex.common.log.Log;
import com.welnomex.model.GarbageCollectionRecord;
import com.welnomex.model.heap.ClassHeapInfo;
import com.welnomex.model.heap.HeapDumpData;
import com.welnomex.model.heap.HeapSnapShot;

import java.rmi.MarshalledObject;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

/*
 * Memory Reader Thread
 */

public class MemoryReaderThread extends Thread 
{

    private static final String copyright = "" +
        "(c) 2002 Sample Vendor Ltd." + '\n' +
        "All Rights Reserved" + '\n';
        
    private static Log _log = new Log(MemoryReaderThread.class);

    /*
     * State member data
     */

    private volatile boolean _active;
 
    /*
     * Configuration member data
     */ 
 
    private Configuration _config;
    /**
     * Source of the shared connection and of the statements prepared against it.
     */
    private DbAccess _dba;
    /**
     * Pause, passed to Thread.sleep, used for every idle wait: no queue, empty queue or EOF.
     */
    private int _sleepTime;

    /**
     * Name of the in-process queue that run consumes.
     */
    private String QUEUE_NAME = "memory";
    /**
     * Number of garbage-collection records written since the queue last came up empty; heap dumps
     * are not counted.
     */
    private int _putCount;
    
    private String _insertSql;
    /**
     * The INSERT statements list no columns, so the parameters must be bound in the table's column
     * order.
     */
    private String insertgcsql = "insert into GC_DATA values (?,?,?,?,?,?,?,?,?)";
    /**
     * The two HEAP_COMP updates fill the first or the second snapshot slot of one comparison row,
     * keyed by its ID.
     */
    private String updateheapcomp1sql = "update HEAP_COMP set HEAP1_TIME = ?, HEAP1_SIZE = ?, HEAP1_OBJ = ? , HEAPCOMP1STATUS = ?"
                                        +" where ID = ?";
    private String updateheapcomp2sql = "update HEAP_COMP set HEAP2_TIME = ?, HEAP2_SIZE = ?, HEAP2_OBJ = ? , HEAPCOMP2STATUS = ?"
                                       +" where ID = ?";
    private String insertheapdatasql =  "insert into HEAP_DATA values (?,?,?,?,?)";
    private String findheapcompsql = "select ID from HEAP_COMP where ID = ?";
    private String insertheapcompsql = "insert into HEAP_COMP values (?,?,?,?,?,?,?,?,?,?)";
                                
    /**
     * These statements are cached against SSconn and must be discarded together with it, which
     * resetSSConnections does.
     */
    private DbPreparedStatement pstmtupdateheapcomp1sql = null;
    private DbPreparedStatement pstmtinsertgcsql = null;
    private DbPreparedStatement pstmtfindheapcompsql = null;
    private DbPreparedStatement pstmtinsertheapcompsql = null;
    private DbPreparedStatement pstmtinsertheapdatasql = null;
    private DbPreparedStatement pstmtupdateheapcomp2sql = null;
     
    /**
     * Index beyond which the HEAP_DATA batch is executed on every added row.
     */
    private int _batchThreshold;
   
    /**
     * Status codes written to the HEAPCOMP1STATUS and HEAPCOMP2STATUS columns: a new row starts at
     * HEAP_INIT, and a snapshot then sets its slot to HEAP_SUCCEEDED or HEAP_FAILED.
     */
    private final static int HEAP_FAILED = 2;
    private final static int HEAP_INIT = 1;
    private final static int HEAP_SUCCEEDED = 0;

    /**
     * Connection shared by all write methods; null means the next write opens a new one.
     */
    private Connection SSconn = null;
    
    private DeleteData memoryDeleteData;
    private DeleteData gcDeleteData;
    
    /**
     * Raised once by each write method, so a heap dump adds two because it also creates or looks
     * up its comparison row.
     */
    private int resetcount = 0;

    public MemoryReaderThread(Configuration config) {

        super("MemoryReaderThread");

        _config = config;
        _active = true;
        _sleepTime = _config.MEMORY_READER_SLEEPTIME;
        _batchThreshold = _config.BATCH_THRESHOLD;
        _dba = _config.getDbAccess();
        
        // Trimming tasks are registered only when the data trimmer is enabled; otherwise both task
        // fields stay null.
        if (_config.ENABLE_DATATRIMMER) //registering delete data tasks
            registerDeleteDataTasks();

   }

    private void registerDeleteDataTasks() {
        try {         
            //register the delete data task for memory_data
            memoryDeleteData = new DeleteData(_config, "MEMORY_DATA", "PROBEID", true, "CURRENT_TIME", 2940);
            
            //register the delete data task for gc_data
            gcDeleteData = new DeleteData(_config, "GC_DATA", "PROBEID", true, "CURRENT_TIME", 2940);
            
            //schedule both delete data tasks, repeating every two hours
            long timeInFuture = 10;
            long timeInterval = 7200000; //i.e. 2 hr = 2*60*60*1000 ms
            // Both tasks share the initial delay of 10 and the two-hour period given above.
            DBDataCleanUp.getInstance().schedule(memoryDeleteData, timeInFuture, timeInterval);
            DBDataCleanUp.getInstance().schedule(gcDeleteData, timeInFuture, timeInterval);
         
            
        } catch (Exception e) {
            // Failures are printed and swallowed, so the thread is still built. A task field may
            // then stay null, which shutdown tolerates by ignoring cancel failures.
            e.printStackTrace();
        }

    }
     
     /**
      * Closes the shared connection and every cached statement, ignoring close errors, so the next
      * write reopens the connection and prepares statements on it again.
      */
     private void resetSSConnections() {
        try {
           if (SSconn != null) {
                try {
                    SSconn.close();
                    SSconn = null;
                }
                catch (Exception e1) {
                    SSconn = null;
                }
           }
            if (pstmtupdateheapcomp1sql != null) {
                try {
                    pstmtupdateheapcomp1sql.close();
                    pstmtupdateheapcomp1sql = null;
                }
                catch (Exception e1) {
                    pstmtupdateheapcomp1sql = null;
                }
            }
            if (pstmtupdateheapcomp2sql != null) {
                try {
                    pstmtupdateheapcomp2sql.close();
                    pstmtupdateheapcomp2sql = null;
                }
                catch (Exception e1) {
                    pstmtupdateheapcomp2sql = null;
                }
            }
             if (pstmtinsertgcsql != null) {
                try {
                    pstmtinsertgcsql.close();
                    pstmtinsertgcsql = null;
                }
                catch (Exception e1) {
                    pstmtinsertgcsql = null;
                }
            }
             if (pstmtfindheapcompsql != null) {
                try {
                    pstmtfindheapcompsql.close();
                    pstmtfindheapcompsql = null;
                }
                catch (Exception e1) {
                    pstmtfindheapcompsql = null;
                }
            }
            if (pstmtinsertheapcompsql != null) {
                try {
                    pstmtinsertheapcompsql.close();
                    pstmtinsertheapcompsql = null;
                }
                catch (Exception e1) {
                    pstmtinsertheapcompsql = null;
                }
            }
            if (pstmtinsertheapdatasql != null) {
                try {
                    pstmtinsertheapdatasql.close();
                    pstmtinsertheapdatasql = null;
                }
                catch (Exception e1) {
                    pstmtinsertheapdatasql = null;
                }
            }
        
        }
        finally {
          // Nulls every handle again in case anything unexpected escaped the individual close
          // blocks.
          SSconn = null;
          pstmtinsertheapdatasql = null;
          pstmtinsertheapcompsql = null;
          pstmtfindheapcompsql = null;
          pstmtinsertgcsql = null;
          pstmtupdateheapcomp2sql = null;
          pstmtupdateheapcomp1sql = null;
        }
        
        
    }
    /**
     * Executes the thread to batch transfer data to the data store.
     */
    public void run() {

	// A null consumer means the queue reference must be fetched again at the top of the loop.
	Consumer consumer = null;
        Object object = null;
        _putCount = 0;
        
 	while (_active) {
            
            // Attempt to get a queue reference.
            if (consumer == null) {
                try {
                    consumer = Server.getInstance().getArchiveAgentService().getInProcessConsumer(QUEUE_NAME);
                    _log.debug("FOUND_QUEUE", QUEUE_NAME);
                } catch (Exception e) {
                    _log.error("QUEUE_ERROR", e);
                    consumer = null;
		    try {
		        // Waiting before a retry keeps a missing queue from causing a busy loop. An
		        // interrupt from shutdown cuts the sleep short so that _active is checked again.
		        Thread.sleep(_sleepTime);
		    } catch (InterruptedException e1) {}
                }
            }

            // Use the queue if we have it.
            if (consumer != null) {

                try {
                    
                    // Dequeue the object.
                    object = consumer.dequeue();
		    // A null result means the queue is empty for now.
		    if(object == null) {
		        _log.debug("NO_MORE_MESSAGE", String.valueOf(_sleepTime));
		        if (_putCount > 0){
			    _log.debug("WORK_COUNT", String.valueOf(_putCount));
			    // Reported once per idle spell, then reset so that the next log shows only new
			    // work.
			    _putCount = 0;		      
		        }
		        // Sleep for a while.
                        try {
			    Thread.sleep(_sleepTime);
                        } catch (InterruptedException e1) {}	        
		    }    
		    else {
		        // Try to stuff the value into the database.
		        if(resetcount > 10000) { 
		            // Once the counter passes 10,000, it restarts and the connection and
		            // statements are dropped, so the next write starts on a fresh connection.
		            resetcount = 0;
		            resetSSConnections(); 
		        }
			if (object instanceof GarbageCollectionRecord) { 
		            try {
		                writeGarbageData ((GarbageCollectionRecord) object);
                                // Counted only when the write did not throw.
                                _putCount++;
		            } catch (Exception e) {
		                _log.error("INSERT_ERROR", e);
		            }
                        } 
                        else if (object instanceof MarshalledObject) {
		    	    HeapDumpData heapData = null;
		    	    try {
		    	        MarshalledObject obj =(MarshalledObject)object;
		    	        // Heap dumps arrive as MarshalledObject. If they cannot be unwrapped or
		    	        // cast, a warning is logged and the message is dropped.
		    	        heapData = (HeapDumpData)obj.get();
		    	    } catch (Exception exception) {
		    	        _log.warn("UNKNOWN_EXCEPTION", exception);
		    	    }
		    	    if (heapData != null) {
			        try {
			            writeHeapDumpData(heapData);
			        } catch (SQLException e) {
			            _log.error("INSERT_ERROR", e);
			        }
			    }
                        }	
                        else {
		            _log.warn("UNKNOWN_MESSAGE");
                        }   
                   }
                } catch (ArchiveAgentExceptionCommunication e) {
                        _log.error("COMMUNICATION_ERROR", e);
                        // Dropping the consumer makes the next iteration ask the service for the
                        // queue again.
                        consumer = null;
                } catch (ArchiveAgentExceptionEOF e) {
                        // EOF is handled like an empty queue: log and sleep.
                        _log.debug("NO_MORE_MESSAGE", String.valueOf(_sleepTime));
			// Sleep for a while.
                        try {
       			        Thread.sleep(_sleepTime);
                        } catch (InterruptedException e1) {}
                 }
            }
 
	}
	resetSSConnections(); // the thread ends: release its connection and statements
	
    }
    
    /**
     * Stops the thread from processing data and terminates.
     */
    public void shutdown() {
	// Clearing the volatile flag ends run after its current iteration. The interrupt below wakes a
	// sleeping loop so that it notices at once.
	_active = false;
	try {
            DBDataCleanUp.getInstance().cancel(memoryDeleteData);
        } catch (Exception e) { /*need not throw*/ }
        
        try {
            DBDataCleanUp.getInstance().cancel(gcDeleteData);
        } catch (Exception e) { /*need not throw*/ }
	
	
	this.interrupt();
    }
    
    /**
     * Splits the record's start time into calendar fields and inserts one GC_DATA row. An
     * SQLException drops the shared connection and is rethrown; other exceptions are only logged.
     */
    public void writeGarbageData (GarbageCollectionRecord garbageCollectionRecord) throws SQLException {
        ResultSet rs = null;
        Calendar calendar = Calendar.getInstance();
        Connection conn = null;  
        int minute, hour, doy, year, gccount;
        String octigateID;
        long gctime, heapsize;
        Timestamp garbageTimestamp;
        octigateID = garbageCollectionRecord.getOctigateID();
        garbageTimestamp = new Timestamp(garbageCollectionRecord.getStartTimeInMillis());
        // Year, day of year, hour and minute come from the JVM's default time zone and locale
        // calendar.
        calendar.setTime(garbageTimestamp);
        minute = calendar.get(Calendar.MINUTE);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        doy = calendar.get(Calendar.DAY_OF_YEAR);
        year = calendar.get(Calendar.YEAR);
        // Each record counts as one collection.
        gccount = 1;
        gctime = garbageCollectionRecord.getGarbageCollectionTime();
        heapsize = garbageCollectionRecord.getHeapSize();
        /* always commit, even if the insert fails */
        try {
            // Reopens the shared connection when none is held or it has been closed.
            if(SSconn == null || SSconn.isClosed())
                SSconn = _dba.getDbConn();               
            resetcount++;
            if(pstmtinsertgcsql == null) {
               pstmtinsertgcsql = _dba.prepareStatement(SSconn, insertgcsql);
            }
            int para = 1;
            pstmtinsertgcsql.setString(para++, octigateID);
            pstmtinsertgcsql.setTimestamp(para++, garbageTimestamp);
            pstmtinsertgcsql.setInt(para++, year);
            pstmtinsertgcsql.setInt(para++, doy);
            pstmtinsertgcsql.setInt(para++, hour);
            pstmtinsertgcsql.setInt(para++, minute);
            pstmtinsertgcsql.setInt(para++, gccount);
            // Integer division drops the remainder, so a value of 2500 is stored as 2.
            pstmtinsertgcsql.setInt(para++, (int) (gctime / (long) 1000));
            // Converts bytes to whole mebibytes, truncating: 3,145,728 becomes 3 and 1,048,575
            // becomes 0.
            pstmtinsertgcsql.setInt(para++, (int) (heapsize / (long) (1024 * 1024)));
            pstmtinsertgcsql.executeUpdate();
        }
        catch (SQLException se) {
            // Resetting first means the finally block sees a null connection and skips the commit.
            // The caller in run logs the rethrown error.
            resetSSConnections();
            throw se;
        }
        catch (Exception e) { _log.error("INSERT_ERROR", e); }
        finally {
            // A failed commit is rethrown as an SQLException, and any other throwable from it is
            // ignored.
            try {if(SSconn != null) SSconn.commit();} catch (SQLException se) { throw se;} catch (Throwable gce) {}
        }
    }


    /**
     * Records one heap snapshot. It first makes sure the HEAP_COMP row exists. It then fills slot
     * 1 for START_DUMP or slot 2 for any other type. A missing snapshot stores zeros and
     * HEAP_FAILED; otherwise it stores size, object count and HEAP_SUCCEEDED and batch-inserts one
     * HEAP_DATA row per class.
     */
    public void writeHeapDumpData (HeapDumpData heapData) throws SQLException {
        ResultSet rs = null;
        DbPreparedStatement pstmt = null;
        String identifier;
        int type;
        HeapSnapShot heapsnapshot;
        ArrayList classheaplist;
        Timestamp snapshottimestamp;
        long heapsize, objcount;
        // The row must exist before either UPDATE, which would otherwise match no rows.
        createHeapComparisonRecord(heapData);
        identifier = heapData.getIdentifier();
        type = heapData.getType();
        snapshottimestamp = new Timestamp(heapData.getSnapShotTime());
        heapsnapshot = heapData.getHeapSnapShot();
        // A dump with no snapshot is recorded as failed, with a zero size and zero object count.
        if (heapsnapshot == null) {
        try {
            if(SSconn == null || SSconn.isClosed())
                SSconn = _dba.getDbConn();
            resetcount++;
            // The dump type decides which slot of the comparison row is written.
            if (type == HeapDumpData.START_DUMP) {                           
                if(pstmtupdateheapcomp1sql == null) {
                   pstmtupdateheapcomp1sql = _dba.prepareStatement(SSconn, updateheapcomp1sql);
                }
                int para = 1;
                pstmtupdateheapcomp1sql.setTimestamp(para++, snapshottimestamp);
                pstmtupdateheapcomp1sql.setLong(para++, 0);
                pstmtupdateheapcomp1sql.setLong(para++, 0);
                pstmtupdateheapcomp1sql.setInt(para++, HEAP_FAILED);
                pstmtupdateheapcomp1sql.setString(para++, identifier);
                pstmtupdateheapcomp1sql.executeUpdate();
            }
            else {
                if(pstmtupdateheapcomp2sql == null) {
                   pstmtupdateheapcomp2sql = _dba.prepareStatement(SSconn, updateheapcomp2sql);
                }
                int para = 1;
                pstmtupdateheapcomp2sql.setTimestamp(para++, snapshottimestamp);
                pstmtupdateheapcomp2sql.setLong(para++, 0);
                pstmtupdateheapcomp2sql.setLong(para++, 0);
                pstmtupdateheapcomp2sql.setInt(para++, HEAP_FAILED);
                pstmtupdateheapcomp2sql.setString(para++, identifier);
                 pstmtupdateheapcomp2sql.executeUpdate();
            }
        }
        catch (SQLException e) {
            resetSSConnections();
            throw e;
        }
        catch (Exception e1) { _log.error("INSERT_ERROR", e1); }
        finally {
            try {if(SSconn != null)SSconn.commit();} catch (SQLException se) { throw se;} catch (Throwable sse) {}
        }
        // Ends here, so the per-class insert below never runs for a failed dump.
        return;
        }
        heapsize = heapsnapshot.getHeapSize();
        objcount = heapsnapshot.getObjectCount();
        classheaplist = heapsnapshot.getClassHeapList();
        try {
            if(SSconn == null || SSconn.isClosed())
                SSconn = _dba.getDbConn();                   
            resetcount++;
            if (type == HeapDumpData.START_DUMP) {                           
                if(pstmtupdateheapcomp1sql == null) {
                   pstmtupdateheapcomp1sql = _dba.prepareStatement(SSconn, updateheapcomp1sql);
                }
                int para = 1;
                pstmtupdateheapcomp1sql.setTimestamp(para++, snapshottimestamp);
                pstmtupdateheapcomp1sql.setLong(para++, heapsize);
                pstmtupdateheapcomp1sql.setLong(para++, objcount);
                pstmtupdateheapcomp1sql.setInt(para++, HEAP_SUCCEEDED);
                pstmtupdateheapcomp1sql.setString(para++, identifier);
                pstmtupdateheapcomp1sql.executeUpdate();
            }
            else {
                if(pstmtupdateheapcomp2sql == null) {
                   pstmtupdateheapcomp2sql = _dba.prepareStatement(SSconn, updateheapcomp2sql);
                }
                int para = 1;
                pstmtupdateheapcomp2sql.setTimestamp(para++, snapshottimestamp);
                pstmtupdateheapcomp2sql.setLong(para++, heapsize);
                pstmtupdateheapcomp2sql.setLong(para++, objcount);
                pstmtupdateheapcomp2sql.setInt(para++, HEAP_SUCCEEDED);
                pstmtupdateheapcomp2sql.setString(para++, identifier);
                pstmtupdateheapcomp2sql.executeUpdate();
            }
        }
        catch (SQLException se) {
            resetSSConnections();
            throw se;
        }
        finally {
            try {if(SSconn != null) SSconn.commit();} catch (SQLException se) { throw se;} catch (Throwable sse) {}
        }
        try {
            // This statement is prepared on each call without the shared connection, unlike the
            // cached ones, and it is closed in the finally below.
            pstmtinsertheapdatasql = _dba.prepareStatement(insertheapdatasql);
            for (int x = 0; x < classheaplist.size(); x++) {
                ClassHeapInfo classheapinfo = (ClassHeapInfo)classheaplist.get(x);
                String classname;
                classname = classheapinfo.getClassName();
                // Names longer than 60 characters are cut, so a 75-character name keeps its first
                // 60.
                classname = classname.length() > 60 ? classname.substring(0, 60) : classname;
                long instancecount, size;
                instancecount = classheapinfo.getInstanceCount();
                size = classheapinfo.getTotalSize();
                int para = 1;
                pstmtinsertheapdatasql.setString(para++, identifier);
                pstmtinsertheapdatasql.setInt(para++, type);
                pstmtinsertheapdatasql.setString(para++, classname);
                pstmtinsertheapdatasql.setLong(para++, instancecount);
                pstmtinsertheapdatasql.setLong(para++, size);
                pstmtinsertheapdatasql.addBatch();
                // With a threshold of 100, rows 0 to 100 accumulate and row 101 executes all 102.
                // After that, each added row is executed on its own.
                if(x > _batchThreshold) pstmtinsertheapdatasql.executeBatch(); 	    	    
            }
            // Flushes the rows added since the last execute. With an empty class list, the batch
            // is empty.
            pstmtinsertheapdatasql.executeBatch();
        }
        finally {
            try {if (pstmtinsertheapdatasql != null) pstmtinsertheapdatasql.close();} catch (Throwable e) {} 
        }               
    }


    /**
     * Looks up the comparison row by the dump identifier and inserts it only if it is absent. The
     * first snapshot of an identifier creates the row and later ones reuse it.
     */
    private void createHeapComparisonRecord(HeapDumpData heapData)  throws SQLException {
        ResultSet rs = null;
        DbPreparedStatement pstmt = null;
        Connection conn = null;
        String probeId; 
        Timestamp currenttimestamp;
        String id = null;
        boolean status;
        String identifier = heapData.getIdentifier();
        try {
            if(SSconn == null || SSconn.isClosed())
                SSconn = _dba.getDbConn();               
            resetcount++;
            try {
               // The lookup statement is prepared on each call and closed in the finally below,
               // rather than kept like the other cached statements.
               pstmtfindheapcompsql = _dba.prepareStatement(SSconn, findheapcompsql);
               pstmtfindheapcompsql.setString(1, identifier);
               rs = pstmtfindheapcompsql.executeQuery();
               // Any matching row marks the record as existing; only the ID of the first row is
               // kept.
               if (rs != null && rs.next()) {
                   id = rs.getString(1);
               }
            } catch (SQLException e) {
            resetSSConnections();
            throw e;
            } finally {
                try { if (rs != null) rs.close(); } catch (Throwable e) {}
                try {if (pstmtfindheapcompsql != null) pstmtfindheapcompsql.close();} catch (SQLException err) { throw err;} catch (Throwable e) {}
            }
            status = true;
            if(id != null) {
                status = false;
            }
            if (status) {
                probeId = heapData.getComponentID();
                // The same current time goes into both snapshot time columns of the new row until
                // the updates replace them.
                currenttimestamp = new Timestamp(System.currentTimeMillis());
                try {
                    if(pstmtinsertheapcompsql == null) {
                       pstmtinsertheapcompsql = _dba.prepareStatement(SSconn, insertheapcompsql);
                    }
                    int para = 1;
                    pstmtinsertheapcompsql.setString(para++, identifier);
                    pstmtinsertheapcompsql.setString(para++, probeId);
                    pstmtinsertheapcompsql.setTimestamp(para++, currenttimestamp);
                    pstmtinsertheapcompsql.setLong(para++, 0);
                    pstmtinsertheapcompsql.setLong(para++, 0);
                    pstmtinsertheapcompsql.setTimestamp(para++, currenttimestamp);
                    pstmtinsertheapcompsql.setLong(para++, 0);
                    pstmtinsertheapcompsql.setLong(para++, 0);
                    // Both slots start as HEAP_INIT with zero size and object counts, and
                    // writeHeapDumpData overwrites them.
                    pstmtinsertheapcompsql.setInt(para++, HEAP_INIT);
                    pstmtinsertheapcompsql.setInt(para++, HEAP_INIT);
                    pstmtinsertheapcompsql.executeUpdate();
                }
                catch (SQLException e) {
                    resetSSConnections();
                    throw e;
                }
            }
        }
        catch (SQLException se) {
            resetSSConnections();
            throw se;
        }
        finally {
            // Commits the lookup and any insert together on the shared connection.
            try {if(SSconn != null) SSconn.commit();} catch (SQLException se) { throw se;} catch (Throwable f) {}
        }
    }
}
