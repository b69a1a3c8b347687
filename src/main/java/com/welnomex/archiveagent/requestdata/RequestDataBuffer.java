/*
 * Buffers monitoring records from a RequestRecord into batched JDBC inserts on the REQUEST,
 * METHOD, IMSEVENTS and IMSTHREADS tables, with a writer thread draining them. Producers call
 * putData, putIMSData, putIMS or putIMSAsyncData. Each walks the record's method list, pairs entry
 * and exit records, maps strings to ids through the RefTable lookups, and adds rows to lazily
 * prepared statements. Every put increments _putCount and then calls notifyAll; once the count
 * reaches the buffer threshold, or an SQL error forces it, the put calls flushData, which
 * executes, commits and closes each batch and resets the count. writeData blocks until _putCount
 * is nonzero and then flushes, unless a recent put-triggered flush has left _flushCount above
 * zero. All public entry points are synchronized on the instance, so the statement fields,
 * counters and imsconn are shared state guarded by that one monitor.
 */
package com.welnomex.archiveagent.requestdata;

import com.welnomex.archiveagent.common.Configuration;
import com.welnomex.archiveagent.common.RefTable;
import com.welnomex.archiveagent.common.Util;
import com.welnomex.common.database.DbAccess;
import com.welnomex.common.database.DbPreparedStatement;
import com.welnomex.common.database.SequenceGen;
import com.welnomex.common.log.Log;
import com.welnomex.model.AsyncMessageEvent;
import com.welnomex.model.MethodRecord;
import com.welnomex.model.RequestLevelRecord;
import com.welnomex.model.RequestRecord;
import com.welnomex.model.TraceRecord;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * This class implements a cycle buffer to asynchronously write oset records
 * into REQUEST and METHOD tables.
 */
public class RequestDataBuffer {

        private static final String copyright =
            "(c) 2002-2003 Northwind Software\n"
            + "All Rights Reserved\n";

        public static final String COPYRIGHT =
      "Licensed Materials - Property of Acme Holdings\n\n\n"
      + "(C) Copyright Acme Holdings 2005 All Rights Reserved.\n\n"
      + "US Government Users Restricted Rights - Use, duplication or\n"
      + "disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.\n\n"
      + "@(#)46"
      + "   1.4   archiveagent/src/java/com/welnomex/archiveagent/requestdata/RequestDataBuffer.java, am_archiveagent, claret 12/30/04 20:31:10\n";

        private static Log _log = new Log(RequestDataBuffer.class);
        /* Unknown SQL call value */
    private static final int SQL_CALL_UNKNOWN = -1;
        /* SQL call values */
    private static final int SQL_CALL_INSERT = 0;
    private static final int SQL_CALL_DELETE = 1;
    private static final int SQL_CALL_UPDATE = 2;
    private static final int SQL_CALL_EXECUTE = 3;
    private static final int SQL_CALL_SELECT = 4;
    private static final int SQL_CALL_LOCK = 5;
    private static final int SQL_CALL_UNLOCK = 6;
    private static final int SQL_CALL_OPEN = 7;
    private static final int SQL_CALL_CLOSE = 8;
    private static final int SQL_CALL_FETCH = 9;


    /**
     * _textString turns strings into the integer ids stored in rows, and _probes does the same for
     * generic probe ids. _imsthreads maps an event's tag id to a request id, and
     * writeIMSEventsOnlyRecords treats a result of 0 as "no request".
     */
    private RefTable _textString;
    private RefTable _probes;
    private RefTable _imsthreads;

    /**
     * Key generators: one request key is drawn per RequestRecord and shared by all of that
     * record's rows, one GPS key is drawn per GPS insert, and one IMSEVENTS key is drawn per event
     * row.
     */
    private SequenceGen _requestSeqGen;
    private SequenceGen _gpsSeqGen;
    private SequenceGen _imsSeqGen;

    /**
     * Each statement is created on first use by a put method and later closed and set to null by
     * flushData. For the REQUEST, METHOD and IMSEVENTS statements, a non-null field therefore
     * means a batch may be pending. IMSTHREADS rows are executed one at a time instead.
     */
    private DbPreparedStatement _pstmtRequest;
    private DbPreparedStatement _pstmtMethod;
    private DbPreparedStatement _pstmtImsevents;
    private DbPreparedStatement _pstmtImsthreads;
    /**
     * Connection shared by the IMSEVENTS and IMSTHREADS statements; callers reopen it when it is
     * null or closed, and flushData closes it through the IMSEVENTS statement and sets it to null.
     */
    private Connection imsconn = null;
    /**
     * Number of put calls since the last flush; writeData waits while it is zero, and flushData
     * resets it to zero.
     */
    private int _putCount = 0;
    /**
     * Set to 2 after each put-triggered flush; writeData decrements it and returns without
     * flushing while it is above zero.
     */
    private int _flushCount = 0;

    /**
     * _bufferThreshold counts put calls before a flush. _batchThreshold caps the rows one put adds
     * to a single statement: once a per-call counter exceeds it, the put flushes in the middle of
     * the record.
     */
    private int _bufferThreshold;
    private int _batchThreshold;

    private DbAccess _dba;
    private Configuration _config;

    /**
     * The put methods each bind 34 values into this insert by position, so REQUEST's column order
     * must match their setter order.
     */
    private String _requestSql;

    private String _methodSql;

    /**
     * Both event writers bind all 25 columns in this listed order; the messageid column receives
     * the message data bytes.
     */
    private final static String _imseventsSql =
        "insert into IMSEVENTS(id,requestid," +
        "probeid,eventtype,starttime,mainflag,messageid,trflag,destinationid,terminalid,networkluid,"
        + "destmsnameid,destsid,sourcemsnameid,sourcesid,errorkeyid,statuscode,transactioncodeid,"
        + "tpipenameid,membernameid,userid,messagecontrolid,statedataid,userdataid,returncode) "
        + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Inserted one row at a time by writeIMSThreads, linking a request id to a thread id and the
     * entry time.
     */
    private final static String _imsthreadsSql =
        "insert into IMSTHREADS(requestid,threadid,currenttime) values (?,?,?)";

    private final static String _imsquerythreadsSql =
        "select requestid from IMSTHREADS A  where A.threadid=?";
    /**
     * Set true by putData once a METHOD row has been added to the batch; setupPreparedStatements
     * resets it to false.
     */
    private boolean hasMethods = false;


    /**
     * Constructs an instance with given Configuration and RefTables.
     *
     * @exception SQLException When an error occurs.
     */
    public RequestDataBuffer(Configuration config, RefTable textString,
                             RefTable probes, RefTable imsthreads) throws SQLException {

        // Only stores references and builds the generators and SQL text; no statement is prepared
        // and no row is written until a put method runs.
        _config = config;
        _textString = textString;
        _probes = probes;
        _imsthreads = imsthreads;

        // The thresholds are read once here, so the instance keeps these values for its lifetime.
        _bufferThreshold = _config.REQUESTDATA_BUFFER_THRESHOLD;
        _batchThreshold = _config.BATCH_THRESHOLD;

        _dba = _config.getDbAccess();

        // The REQUEST generator takes a block size from the configuration, while the GPS and
        // IMSEVENTS generators use the two-argument constructor.
        _requestSeqGen = new SequenceGen(_dba, "REQUEST",
                                         _config.REQUEST_SEQ_BLOCK);

	    _gpsSeqGen = new SequenceGen(_dba, "GPS");

        _imsSeqGen = new SequenceGen(_dba, "IMSEVENTS");
        _requestSql =
            "insert into REQUEST values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?)";

        _methodSql =
            "insert into METHOD values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?)";
    }

    /**
     * Prepares both batch statements eagerly with auto-commit off, so rows accumulate in an open
     * transaction until flushData commits them.
     */
    private void setupPreparedStatements() throws SQLException {
        hasMethods = false;
        _pstmtRequest = _dba.prepareStatement(_requestSql);
	_pstmtRequest.setAutoCommit(false);
        _pstmtMethod = _dba.prepareStatement(_methodSql);
	_pstmtMethod.setAutoCommit(false);
    }

    /**
     * Writes buffered data to DB.
     */
    public synchronized void writeData() {
        // Records an interrupt so the wait loop can stop without flushing.
        boolean interrupted = false;

        try {
            // Looping on the condition guards against spurious wakeups. Because the method is
            // synchronized, wait releases the monitor, which lets a put method enter, raise
            // _putCount and call notifyAll.
            while (_putCount == 0 && !interrupted) {
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                    interrupted = true;
                }
            }

            // An interrupted writer returns with the buffered rows still pending; the next flush
            // will pick them up.
            if (interrupted) {
                return;
            }

            // Example: a put flushes and sets _flushCount to 2, and flushData leaves _putCount at
            // 0, so a waiting writer goes back to waiting. The next put without a flush raises
            // _putCount to 1. The following writeData call lowers _flushCount to 1 and returns,
            // the call after it lowers it to 0 and returns, and the third call flushes.
            if (_flushCount == 0) {
                try {
                    _log.debug("WRITE_DATA", String.valueOf(_putCount));
                } catch (Exception ex) {
                }

                this.flushData();
            } else {
                _flushCount--;

                return;
            }
        } catch (Exception ex) {
            try {
                _log.error("WRITE_DATA", ex);
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Flushs data to DB.
     */
    private synchronized void flushData() {
        // Each table is handled in turn: execute the batch, commit, restore auto-commit, then
        // close the statement and set it to null in finally, so the next put prepares a fresh one.
        try {
            if (_pstmtRequest != null) {
                try {
                    _pstmtRequest.executeBatch();
                    _pstmtRequest.commit();
		    _pstmtRequest.setAutoCommit(true);
                } catch (SQLException excep) {
                    // A REQUEST failure is rolled back and rethrown, so it skips the METHOD and
                    // IMSEVENTS steps below. The outer catch then closes those statements, and
                    // their pending rows go with them.
                    _pstmtRequest.rollback();
                    throw excep;
                } finally {
                    try {
                        if (_pstmtRequest != null) {
                            _pstmtRequest.close();
                        }
                    } catch (Exception dbex) {
                        _log.error("DB_CONN_ERROR", dbex);
                    }

		            _pstmtRequest = null;
                }

            }

            // Unlike REQUEST, a METHOD failure is logged and rolled back without rethrowing, so
            // the IMSEVENTS batch is still flushed.
            if (_pstmtMethod != null) {
		try {
		    _pstmtMethod.executeBatch();
		    _pstmtMethod.commit();
		    _pstmtMethod.setAutoCommit(true);
		} catch (SQLException excep) {
		    _log.error("DB_CONN_ERROR",excep);
		    _pstmtMethod.rollback();
		} finally {
		    try {
			if (_pstmtMethod != null) {
			    _pstmtMethod.close();
			}
		    } catch (Exception dbex) {
			_log.error("DB_CONN_ERROR", dbex);
		    }
		    _pstmtMethod = null;
		}
            }

            // Auto-commit is not restored here because the connection underneath is closed in
            // finally; imsconn is set to null so the next event opens a new connection.
            if (_pstmtImsevents != null) {
                try {
                    _pstmtImsevents.executeBatch();
                    _pstmtImsevents.commit();
                } catch (SQLException excep) {
                    _log.error("DB_CONN_ERROR", excep);
                    _pstmtImsevents.rollback();
                } finally {
                    try {
                        _pstmtImsevents.close();
                    } catch (Exception e) {
                        _log.error("DB_CONN_ERROR", e);
                    }
                    try {
                        _pstmtImsevents.getConnection().close();
                        imsconn = null;
                    } catch (Exception e) {
                        _log.error("DB_CONN_ERROR", e);
                    }
                    _pstmtImsevents = null;
                }
            }

            // IMSTHREADS rows are committed as they are inserted, so only the statement needs
            // closing.
            if (_pstmtImsthreads != null) {
                try {
                    _pstmtImsthreads.close();
                } catch (Exception dbex) {
                    _log.error("DB_CONN_ERROR", dbex);
                }
                _pstmtImsthreads = null;
            }
        } catch (Exception e) {
            try {
                _log.error("FLUSH_DATA_ERROR", e);
            } catch (Exception ex) {
            }

            try {
                if (_pstmtRequest != null) {
                    _pstmtRequest.close();
                }
            } catch (Exception ex) {
            }

            try {
                if (_pstmtMethod != null) {
                    _pstmtMethod.close();
                }
            } catch (Exception ex) {
            }
            _pstmtMethod = null;

            try {
                if (_pstmtImsevents != null) {
                    _pstmtImsevents.close();
                }
            } catch (Exception ex) {
            }
            _pstmtImsevents = null;

        }

        /* Reset put count. */
    _putCount = 0;
    }

	/**
	 * Only formats the trace's traversed path, probe time, record creation time and description
	 * into one info log entry; it writes no rows and leaves the counters untouched.
	 */
	public synchronized void handleTraceRecord(TraceRecord traceRecord){
		ArrayList traversedPath = traceRecord.getTraversedPath();
		StringBuffer buff= new StringBuffer();
		buff.append("\nTrace Request "+ " received in AA at"+ new Date());
		buff.append(";\n...............Trace Details Start.................");
		buff.append(";\n      Traversed Path ");
		for(int i=0;i< traversedPath.size();i++){
			buff.append(":"+traversedPath.get(i));
		}
		buff.append(";\n      Probe Time :"+ new Date(traceRecord.getProbeWallClockInMillis()));
		buff.append(";\n      PS Time :"+ new Date(traceRecord.getRecordCreationTimeInMillis()));
		buff.append(";\n      Description:"+traceRecord.getDescription()+".");
		buff.append(";\n...............Trace Details End.................");
		_log.info("TRACE_REQUEST",buff.toString());
	}
    /**
	 * This method relies on the RequestRecord to have reference to all the GPS Records that origninate from it.
	 * The term GPS Records have been used for both Syncronous(24/25) as well as asyncronous(26/27) GPS Requests
	 **/
    public synchronized void putIMSData(RequestRecord requestRecord) {

		// Walks the method list once. Entry records are pushed and each exit pops the latest open
		// entry to form one REQUEST row, and a type 40 pair also inserts an IMSTHREADS row.
		// AsyncMessageEvent items become IMSEVENTS rows under this request's id, and no METHOD
		// rows are written.
		int imseventcount = 0;

		RequestLevelRecord enterIMSRecord = null;
		RequestLevelRecord exitIMSRecord = null;
		RequestLevelRecord enterGPSRecord = null;
		RequestLevelRecord exitGPSRecord = null;

        // Nesting counter for non-GPS entries; currentDepth holds the depth of the entry being
        // closed and is written into the row.
        int depth = 0;
        int currentDepth = -1;

        int multiServerRequestType = 0;
        int clearedSampling = 1;
		int reqType = 0;
		int reqEnterExit = 0;
		int seqcount = 0;

        boolean firstHomeRequest = true;
        boolean forceFlush = false;

        try {
			// A single request key is drawn per call and shared by every REQUEST and IMSEVENTS row
			// this record produces.
			int probeId = _probes.getId(Util.getGenericId(requestRecord.
				getProbeId()));
            int requestId = _requestSeqGen.getNextKey();

            int topRequestType = requestRecord.getRequestType();
            // Top-level application and request names are cut to 60 characters and the URL to 255
            // before their id lookup; the resulting ids are repeated on every row.
            String textString = getTextString(requestRecord.getApplicationName());

            int topAppNameId = _textString.getId(textString);

            textString = getTextString(requestRecord.getRequestName());
            int topRequestNameId = _textString.getId(textString);

            textString = getTextStringForURL(requestRecord.getUrl());
            int topUrlId = _textString.getId(textString);

            int monitorLevel = requestRecord.getMonitorLevel();
            double sampleRate = requestRecord.getMultiplier();
            int wrapMethods = requestRecord.isMethodTraceWrapped() ? 1 : 0;

			ArrayList methodList = requestRecord.getMethodList();

            RequestLevelRecord orgReqRecord = null;
			Stack matchingRecordStack = new Stack();

			multiServerRequestType = requestRecord.getMultiServerRequestType();
            // Stored as 1 when the request was sampled and 0 when it was not.
            if(requestRecord.isRequestSampled()) {
	    			clearedSampling = 1;
            }else {
	    			clearedSampling = 0;
	    		 }


	    	 int requestCount=0;
             for (int i = 0; i < methodList.size(); i++) {
                 Object object = methodList.get(i);

	    		 if( object instanceof RequestLevelRecord) {
			        RequestLevelRecord reqRecord = (RequestLevelRecord) object;
					// The sequence counts request-level records only, so interleaved events do not
					// consume numbers; putData uses the list index instead.
					reqRecord.setSeq(seqcount);
					seqcount++;

					reqType = reqRecord.getRequestType();
					reqEnterExit = reqRecord.getEnterExit();

					// 1 marks an entry and 2 an exit; any other value leaves the record unused.
					if(reqEnterExit == 1) {
						// GPS types 24 to 27 do not advance the depth, so they do not push later
						// entries one level deeper; they keep whatever depth the record already
						// carries.
						if (!isGPSRecord(reqRecord)) {
							reqRecord.setDepth(depth++);
						}

						matchingRecordStack.push(reqRecord);

						// 40: IMS client request
						if (reqType == 40){
							// Keeps the latest type 40 entry, whose time is used for the
							// IMSTHREADS row when any type 40 pair closes.
							enterIMSRecord = reqRecord;
						} else if ( reqType == 24 ||
									reqType == 25){
							enterGPSRecord = reqRecord;
						}

					} else if(reqEnterExit == 2 && !matchingRecordStack.empty()) { // a stray exit is passed over
						// Post-decrement: the exit record receives the depth before it drops. For
						// example, with one open non-GPS entry the counter is 1, the exit gets 1
						// and the counter returns to 0. The row itself uses the entry's depth.
						if (!isGPSRecord(reqRecord)) {
							reqRecord.setDepth(depth--);
						}

							// Pairing follows the stack rather than the type: an exit closes
							// whichever entry was opened last, and the row's type comes from that
							// entry.
							orgReqRecord = (RequestLevelRecord) matchingRecordStack.pop();
							reqType = orgReqRecord.getRequestType();

							currentDepth = orgReqRecord.getDepth();
							int entrySeq = orgReqRecord.getSeq();
							int exitSeq = reqRecord.getSeq();

		                    // Wall clocks are in microseconds and Timestamp takes milliseconds,
		                    // hence the division by 1000. Example: response 5000 with a CPU delta
		                    // of 2,000,000 gives an idle time of 5000 - 2000 = 3000.
		                    Timestamp startTime = new Timestamp(orgReqRecord.getWallClockInMicroSecond() / 1000);
		                    Timestamp endTime = new Timestamp(reqRecord.getWallClockInMicroSecond() / 1000);

	                    long entryClock = orgReqRecord.getWallClockInMicroSecond();
		                    long exitClock = reqRecord.getWallClockInMicroSecond();
		                    long entryCpu = orgReqRecord.getCpuClock();
		                    long exitCpu = reqRecord.getCpuClock();
				long responseTime = exitClock - entryClock;
				long cpuTime = exitCpu - entryCpu;
						    long idleTime = responseTime - (cpuTime/1000);

		                    int sqlCallType = SQL_CALL_UNKNOWN;
							int appNameId, requestNameId, urlId;
							int serverRequestType = 0;
							String appName, visa;

		                    // The GPS test here uses the exit record's type. GPS names are cut to
		                    // 255 characters and marked with server request type 2; other rows are
		                    // cut to 60 characters and marked 0.
		                    if ( isGPSRecord(reqRecord)) {
								textString = appName = getTextStringForGPS(orgReqRecord.getApplicationName());
								appNameId = _textString.getId(textString);
								textString = visa = getTextStringForGPS(orgReqRecord.getRequestName());
								requestNameId = _textString.getId(textString);
								textString = getTextStringForGPS(orgReqRecord.getURL());
								urlId = _textString.getId(textString);
								serverRequestType = 2;
		                    } else {
								textString = appName = getTextString(orgReqRecord.getApplicationName());
								appNameId = _textString.getId(textString);
								textString = visa = getTextString(orgReqRecord.getRequestName());
								requestNameId = _textString.getId(textString);
								textString = getTextString(orgReqRecord.getURL());
								urlId =  _textString.getId(textString);
								serverRequestType = 0;
							}

							textString = orgReqRecord.getAdditionalInfo();
	                    int additionalInfo = _textString.getId(textString);

							// For a type 40 pair, a connection is opened if needed and an
							// IMSTHREADS row is inserted, using the time of the most recent type
							// 40 entry.
							if (reqType == 40) {
								//create JDBC connection
							    if (imsconn == null || imsconn.isClosed()) {
									imsconn = _dba.getDbConn();
							    }
								writeIMSThreads(requestId, requestRecord.getThreadID(), enterIMSRecord.getTimeMillis(),imsconn);
							}

						try {
								/* Setup the preparedstatement. */
				            int x = 1;

								// Prepared on first use with auto-commit off, so rows stay
								// uncommitted until flushData commits them.
								if (_pstmtRequest == null) {
										_pstmtRequest = _dba.prepareStatement(_requestSql);
										_pstmtRequest.setAutoCommit(false);
								}


										// Bound in REQUEST column order. The class type, class
										// name and method name slots are 0 because this path does
										// not examine method records.
										_pstmtRequest.setInt(x++, probeId);
										_pstmtRequest.setInt(x++, requestId);
										_pstmtRequest.setInt(x++, reqType);
										_pstmtRequest.setInt(x++, serverRequestType);
										_pstmtRequest.setInt(x++, currentDepth);
										_pstmtRequest.setInt(x++, entrySeq);
										_pstmtRequest.setInt(x++, exitSeq);
										_pstmtRequest.setInt(x++, appNameId);
										_pstmtRequest.setInt(x++, requestNameId);
										_pstmtRequest.setInt(x++, urlId);
										_pstmtRequest.setInt(x++, topRequestType);
										_pstmtRequest.setInt(x++, topAppNameId);
										_pstmtRequest.setInt(x++, topRequestNameId);
										_pstmtRequest.setInt(x++, topUrlId);
										_pstmtRequest.setInt(x++, 0); //classtype
										_pstmtRequest.setInt(x++, 0); //classnameid
										_pstmtRequest.setInt(x++, 0); //methodnameid
										_pstmtRequest.setTimestamp(x++, startTime);
										_pstmtRequest.setTimestamp(x++, endTime);
										_pstmtRequest.setLong(x++, entryClock);
										_pstmtRequest.setLong(x++, exitClock);
										_pstmtRequest.setLong(x++, entryCpu);
										_pstmtRequest.setLong(x++, exitCpu);
										_pstmtRequest.setLong(x++, responseTime);
										_pstmtRequest.setLong(x++, cpuTime);
						    			_pstmtRequest.setLong(x++, idleTime);
										_pstmtRequest.setInt(x++, monitorLevel);
										_pstmtRequest.setDouble(x++, sampleRate);
										_pstmtRequest.setInt(x++,wrapMethods);
										_pstmtRequest.setInt(x++,sqlCallType);
										_pstmtRequest.setInt(x++,additionalInfo);
										_pstmtRequest.setInt(x++, clearedSampling);
										_pstmtRequest.setInt(x++,requestRecord.getThreadType());
										_pstmtRequest.setInt(x++,0);
									_pstmtRequest.addBatch();
			
								//batch requests
			                    requestCount++;
								// requestCount counts the rows of this call only. With a threshold
								// of 100, the 101st row triggers a flush, which closes the
								// statement, so the next row re-prepares it.
								if (requestCount > _batchThreshold) {
				                    requestCount = 0;
		                        	flushData();
		                        	_flushCount = 2;
								}
		                    } catch (SQLException sqle) {
		                        // An SQL error drops this row but lets the loop continue, and it
		                        // forces a flush at the end of the put.
		                        forceFlush = true;
		                        _log.error("PUT_DATA_ERROR", sqle);
		                    }
	    			}

			} else if (object instanceof AsyncMessageEvent) {
                    try {
			// create a JDBC connection if none is open
                        if (imsconn == null || imsconn.isClosed()) {
							imsconn = _dba.getDbConn();
                        }
                        // writeIMSEventsRecords returns -1 when no row was added, so only added
                        // rows count toward the batch limit.
                        if (writeIMSEventsRecords((AsyncMessageEvent)object, requestId, imsconn) != -1) {
							imseventcount ++;
                        }
                        if (imseventcount > _batchThreshold) {
                            imseventcount = 0;
			    		    // flushData closes the connection under the IMSEVENTS statement, so a
			    		    // fresh connection is fetched for the remaining events.
			    		    flushData();
                            imsconn = _dba.getDbConn();
			    		    _flushCount = 2;
			    	    }
                    } catch (Exception e) {
                        // Event failures are logged and the loop moves on without forcing a flush.
                        _log.error("BAD_IMSEVENT_ERROR" + e);
                    }
			} //else if
    	   } //for list of (Request and ASyncEvent) records

        } catch (Exception ex) {
            try {
                _log.error("PUT_DATA_ERROR", ex);
            } catch (Exception excep) {
            }

            // A failure outside the per-row handlers, such as a key or id lookup, ends the walk
            // and forces a flush of whatever was batched.
            forceFlush = true;
        }

        /* Increment the counter. */
    	_putCount++;

        try {
            // Example: with a threshold of 10, the tenth put since the last flush flushes.
            // notifyAll then wakes a writer blocked in writeData whether or not a flush ran.
            if ((_putCount >= _bufferThreshold) || forceFlush) {
                try {
                    _log.debug("FLUSH_DATA", String.valueOf(_putCount));
                } catch (Exception ex) {
                }

                flushData();
                _flushCount = 2;
            }
            this.notifyAll();
        } catch (Exception ex) {
            try {
                _log.error("PUT_DATA_ERROR", ex);
            } catch (Exception excep) {
            }
        }
    }

	/**
	* @param requestRecord
	* Unlike putIMSData, only the IMS request pair and the GPS request pair of the
	* request are written as REQUEST rows. The AsyncMessageEvent records are stored
	* against the id of this request.
	**/
    public synchronized void putIMS(RequestRecord requestRecord) {

		// Unlike putIMSData, this method keeps no stack. It remembers the latest entry and exit of
		// type 40 and of types 24 or 25, then writes at most two REQUEST rows after the loop;
		// events are written during the loop.
		int imseventcount = 0;

		RequestLevelRecord enterIMSRecord = null;
		RequestLevelRecord exitIMSRecord = null;
		RequestLevelRecord enterGPSRecord = null;
		RequestLevelRecord exitGPSRecord = null;

        int depth = 0;
        int currentDepth = -1;

        int multiServerRequestType = 0;
        int clearedSampling = 1;
		int reqType = 0;
		int reqEnterExit = 0;
		int seqcount = 0;

        boolean firstHomeRequest = true;
        boolean forceFlush = false;

        try {
			int probeId = _probes.getId(Util.getGenericId(requestRecord.
				getProbeId()));
            int requestId = _requestSeqGen.getNextKey();

            int topRequestType = requestRecord.getRequestType();
            String textString = getTextString(requestRecord.getApplicationName());

            int topAppNameId = _textString.getId(textString);

            textString = getTextString(requestRecord.getRequestName());
            int topRequestNameId = _textString.getId(textString);

            textString = getTextStringForURL(requestRecord.getUrl());
            int topUrlId = _textString.getId(textString);

            int monitorLevel = requestRecord.getMonitorLevel();
            double sampleRate = requestRecord.getMultiplier();
            int wrapMethods = requestRecord.isMethodTraceWrapped() ? 1 : 0;

			ArrayList methodList = requestRecord.getMethodList();

			multiServerRequestType = requestRecord.getMultiServerRequestType();
            if(requestRecord.isRequestSampled()) {
	    			clearedSampling = 1;
            }else {
	    			clearedSampling = 0;
	    		 }


	    	 int requestCount=0;
             for (int i = 0; i < methodList.size(); i++) {
                 Object object = methodList.get(i);

	    		 if( object instanceof RequestLevelRecord) {
			        RequestLevelRecord reqRecord = (RequestLevelRecord) object;
					reqRecord.setSeq(seqcount);
					seqcount++;

					reqType = reqRecord.getRequestType();
					reqEnterExit = reqRecord.getEnterExit();

					// If a type appears in several pairs, later records overwrite earlier ones, so
					// only the last entry and exit of each kind are written.
					if(reqEnterExit == 1) {
						// 40: IMS client request
						if (reqType == 40){
							// Only type 40 entries advance the depth here, so the GPS entry keeps
							// whatever depth its record already had.
							reqRecord.setDepth(depth++);
							enterIMSRecord = reqRecord;
						} else if ( reqType == 24 ||
									reqType == 25){
							enterGPSRecord = reqRecord; 
						}

					} else if(reqEnterExit == 2) {
						// Exits are matched by type alone, without checking that an entry came
						// before them.
						if (reqType == 40){
							depth--;
							exitIMSRecord = reqRecord;
						} else if ( reqType == 24 ||
									reqType == 25){
							exitGPSRecord = reqRecord;	
						}
					}

				} else if (object instanceof AsyncMessageEvent) {
                    try {
						// create a JDBC connection if none is open
                        if (imsconn == null || imsconn.isClosed()) {
									 imsconn = _dba.getDbConn();
                        }
                        // Events are stored against this call's request key; only rows that were
                        // actually added count toward the batch limit.
                        if (writeIMSEventsRecords((AsyncMessageEvent)object, requestId, imsconn) != -1) {
									imseventcount ++;
                        }
                        if (imseventcount > _batchThreshold) {
                            imseventcount = 0;
			    		    flushData();
								// The flush closed the event statement's connection, so a new one
								// is taken for the remaining events.
								imsconn = _dba.getDbConn();
                            _flushCount = 2;
			    	    }
                    } catch (Exception e) {
                        _log.error("BAD_IMSEVENT_ERROR" + e);
                    }
				}
			}

        	// Prepared even when no complete pair exists; it then stays open until the next flush.
        	if (_pstmtRequest == null) {
					_pstmtRequest = _dba.prepareStatement(_requestSql);
					_pstmtRequest.setAutoCommit(false);
			}

			String appName, visa;
			int serverRequestType;

					// The IMS row is written only when both halves were seen, and its IMSTHREADS
					// row is inserted before the REQUEST row is bound.
					if(enterIMSRecord != null && exitIMSRecord != null ) {
				if (imsconn == null || imsconn.isClosed()) {
					imsconn = _dba.getDbConn();
				}
				writeIMSThreads(requestId, requestRecord.getThreadID(), enterIMSRecord.getTimeMillis(), imsconn);
				try {
			currentDepth = enterIMSRecord.getDepth();
			
			int entrySeq = enterIMSRecord.getSeq();
			int exitSeq = exitIMSRecord.getSeq();
			
			textString = appName = getTextString(enterIMSRecord.getApplicationName());
            int appNameId = _textString.getId(textString);
			visa  = textString;
			
	        textString = getTextString(enterIMSRecord.getRequestName());
	        String passport = textString;
                int requestNameId = _textString.getId(textString);
                textString = getTextString(enterIMSRecord.getURL());
                int urlId =  _textString.getId(textString);
            
	    	// A null additional info becomes an empty string before its id lookup.
	    	textString = enterIMSRecord.getAdditionalInfo();
                if (textString == null) {
					textString = "";
                }
						int additionalInfo = _textString.getId(textString);		

                // Same unit handling as putIMSData: microsecond clocks divided by 1000 for
                // Timestamp, and the CPU delta divided by 1000 inside idle time.
                Timestamp startTime = new Timestamp(enterIMSRecord.getWallClockInMicroSecond() / 1000);
                Timestamp endTime = new Timestamp(exitIMSRecord.getWallClockInMicroSecond() / 1000);
                long entryClock = enterIMSRecord.getWallClockInMicroSecond();
                long exitClock = exitIMSRecord.getWallClockInMicroSecond();
                long entryCpu = enterIMSRecord.getCpuClock();
                long exitCpu = exitIMSRecord.getCpuClock();
                long responseTime = exitClock - entryClock;
                long cpuTime = exitCpu - entryCpu;
				long idleTime = responseTime - (cpuTime/1000);

                int sqlCallType = SQL_CALL_UNKNOWN;
				//now writing the IMS Records.
				reqType = 40;
				serverRequestType = 0;
						try {
					/* Setup the preparedstatement. */
					int x = 1;
    		    			_pstmtRequest.setInt(x++, probeId);
    	    		    	_pstmtRequest.setInt(x++, requestId);
            			_pstmtRequest.setInt(x++, reqType);
            			_pstmtRequest.setInt(x++, serverRequestType);
            			_pstmtRequest.setInt(x++, currentDepth);
            			_pstmtRequest.setInt(x++, entrySeq);
            			_pstmtRequest.setInt(x++, exitSeq);
            			_pstmtRequest.setInt(x++, appNameId);
            			_pstmtRequest.setInt(x++, requestNameId);
            		    _pstmtRequest.setInt(x++, urlId);
			    		_pstmtRequest.setInt(x++, topRequestType);
			    		_pstmtRequest.setInt(x++, topAppNameId);
            			_pstmtRequest.setInt(x++, topRequestNameId);
            			_pstmtRequest.setInt(x++, topUrlId);
			    		_pstmtRequest.setInt(x++, 0); //classtype
			    		_pstmtRequest.setInt(x++, 0); //classnameid
			    		_pstmtRequest.setInt(x++, 0); //methodnameid
            		    _pstmtRequest.setTimestamp(x++, startTime);
            			_pstmtRequest.setTimestamp(x++,endTime);
           				_pstmtRequest.setLong(x++, entryClock);
            			_pstmtRequest.setLong(x++,exitClock);
           				_pstmtRequest.setLong(x++, entryCpu);
            			_pstmtRequest.setLong(x++, exitCpu);
            			_pstmtRequest.setLong(x++, responseTime);
            			_pstmtRequest.setLong(x++, cpuTime);
            			_pstmtRequest.setLong(x++, idleTime);
            			_pstmtRequest.setInt(x++, monitorLevel);
            			_pstmtRequest.setDouble(x++, sampleRate);
            			_pstmtRequest.setInt(x++,wrapMethods);
            			_pstmtRequest.setInt(x++,sqlCallType);
           				_pstmtRequest.setInt(x++,  additionalInfo);
           				_pstmtRequest.setInt(x++, clearedSampling);
           				_pstmtRequest.setInt(x++, requestRecord.getThreadType());
           				_pstmtRequest.setInt(x++, 0);
            			_pstmtRequest.addBatch();
							
							//batch requests
                    requestCount++;
					// At most two rows come from this method, so a mid-record flush happens only
					// when _batchThreshold is 0 or 1.
					if (requestCount > _batchThreshold) {
		                requestCount = 0;
                        flushData();
                        _flushCount = 2;
					}
        	                } catch (SQLException sqle) {
            	                forceFlush = true;
                	            _log.error("PUT_DATA_ERROR", sqle);
	                }
				} catch (Exception excep) {
					// Failures in building the IMS row are logged, and the GPS pair is still
					// attempted.
					_log.error("BAD_REQUEST_ERROR", excep);
				}
					}

					// The GPS row's names are cut to 255 characters and its URL goes through the
					// SQL variant; its depth is whatever the entry record carried, because this
					// method sets no depth on GPS entries.
					if(enterGPSRecord != null && exitGPSRecord != null ) {
					try {
						currentDepth = enterGPSRecord.getDepth();

		        		int entrySeq = enterGPSRecord.getSeq();
            			int exitSeq = exitGPSRecord.getSeq();
        
            			textString = appName = getTextStringForGPS(enterGPSRecord.getApplicationName());
        	    		int appNameId = _textString.getId(textString);
				    		visa  = textString;
	    		        textString = getTextStringForGPS(enterGPSRecord.getRequestName());
	    		        String passport = textString;
                		int requestNameId = _textString.getId(textString);
                		textString = getTextStringForSQL(enterGPSRecord.getURL());
                		int urlId =  _textString.getId(textString);

	    		        textString = enterGPSRecord.getAdditionalInfo();
				        if (textString == null) {
							textString = "";
				        }
				        int additionalInfo = _textString.getId(textString);

            			Timestamp startTime = new Timestamp(enterGPSRecord.getWallClockInMicroSecond() / 1000);
               			Timestamp endTime = new Timestamp(exitGPSRecord.getWallClockInMicroSecond() / 1000);
                		long entryClock = enterGPSRecord.getWallClockInMicroSecond();
            			long exitClock = exitGPSRecord.getWallClockInMicroSecond();
               			long entryCpu = enterGPSRecord.getCpuClock();
		                long exitCpu = exitGPSRecord.getCpuClock();
       		        	long responseTime = exitClock - entryClock;
                		long cpuTime = exitCpu - entryCpu;
						long idleTime = responseTime - (cpuTime/1000);

	            int sqlCallType = SQL_CALL_UNKNOWN;
				// The type comes from the GPS entry (24 or 25), and the server request type is 2.
				reqType = enterGPSRecord.getRequestType();
				serverRequestType = 2;
	                    try {
							/* Setup the preparedstatement. */
							int x = 1;
	    	    			_pstmtRequest.setInt(x++, probeId);
	        		    	_pstmtRequest.setInt(x++, requestId);
            				_pstmtRequest.setInt(x++, reqType);
            				_pstmtRequest.setInt(x++, serverRequestType);
            				_pstmtRequest.setInt(x++, currentDepth);
            				_pstmtRequest.setInt(x++, entrySeq);
            				_pstmtRequest.setInt(x++, exitSeq);
            				_pstmtRequest.setInt(x++, appNameId);
            				_pstmtRequest.setInt(x++, requestNameId);
            				_pstmtRequest.setInt(x++, urlId);
				    		_pstmtRequest.setInt(x++, topRequestType);
            				_pstmtRequest.setInt(x++, topAppNameId);
            				_pstmtRequest.setInt(x++, topRequestNameId);
            				_pstmtRequest.setInt(x++, topUrlId);
				    		_pstmtRequest.setInt(x++, 0);
				    		_pstmtRequest.setInt(x++, 0);
				    		_pstmtRequest.setInt(x++, 0);
            			    _pstmtRequest.setTimestamp(x++, startTime);
            				_pstmtRequest.setTimestamp(x++,endTime);
           					_pstmtRequest.setLong(x++, entryClock);
            				_pstmtRequest.setLong(x++,exitClock);
						    _pstmtRequest.setLong(x++, entryCpu);
		            		_pstmtRequest.setLong(x++, exitCpu);
		            		_pstmtRequest.setLong(x++, responseTime);
       		            	_pstmtRequest.setLong(x++, cpuTime);
                			_pstmtRequest.setLong(x++, idleTime);
	            			_pstmtRequest.setInt(x++, monitorLevel);
	        				_pstmtRequest.setDouble(x++, sampleRate);
	           				_pstmtRequest.setInt(x++,wrapMethods);
	            		    _pstmtRequest.setInt(x++,sqlCallType);
	           				_pstmtRequest.setInt(x++,  additionalInfo);
	            			_pstmtRequest.setInt(x++, clearedSampling);
	           				_pstmtRequest.setInt(x++, requestRecord.getThreadType());
	           				_pstmtRequest.setInt(x++, 0);
	            			_pstmtRequest.addBatch();

							//batch requests
			                    requestCount++;
							if (requestCount > _batchThreshold) {
					                requestCount = 0;
    	                        	flushData();
    	                        	_flushCount = 2;
							}
    	                } catch (SQLException sqle) {
        	                forceFlush = true;
            	            _log.error("PUT_DATA_ERROR", sqle);
	                    }
					} catch (Exception excep) {
						_log.error("BAD_REQUEST_ERROR", excep);
					}
			}
        } catch (Exception ex) {
            try {
	                _log.error("PUT_DATA_ERROR", ex);
            } catch (Exception excep) {
            }

            forceFlush = true;
        }

		/* Increment the counter. */
		_putCount++;

        try {
            if ((_putCount >= _bufferThreshold) || forceFlush) {
                try {
                    _log.debug("FLUSH_DATA", String.valueOf(_putCount));
                } catch (Exception ex) {
                }

                flushData();
                _flushCount = 2;
            }
            this.notifyAll();
		} catch (Exception ex) {
        	try {
	            _log.error("PUT_DATA_ERROR", ex);
            } catch (Exception excep) {
            }
		}
	}


    /**
	* Writes the AsyncMessageEvent records of the request into IMSEVENTS.
	*
	**/
    public synchronized void putIMSAsyncData(RequestRecord requestRecord) {

        // Handles only AsyncMessageEvent items; the request each event belongs to is found through
        // the IMSTHREADS ref table inside writeIMSEventsOnlyRecords, not from this record.
        ArrayList methodList = requestRecord.getMethodList();
		Object object = null;
		int imseventcount =0;

        boolean forceFlush = false;

        for (int i = 0; i < methodList.size(); i++) {
			object = methodList.get(i);
			if(object instanceof AsyncMessageEvent) {
            	try {
						// create a JDBC connection if none is open
                     	if (imsconn == null || imsconn.isClosed()) {
									imsconn = _dba.getDbConn();
                     	}
                        if (writeIMSEventsOnlyRecords((AsyncMessageEvent)object, imsconn) != -1) {
								imseventcount ++;
						}
                        // The flush closes the connection under the event statement, so a new
                        // connection is taken before the loop continues.
                        if (imseventcount > _batchThreshold) {
                            imseventcount = 0;
			    		    flushData();
								imsconn = _dba.getDbConn();
                	        _flushCount = 2;
			    	    	}
                    } catch (SQLException e) {
                        forceFlush = true;
                    } catch (Exception e) {
                        _log.error("BAD_ASYNCEVENT_ERROR", e);
                    }
			}

		} //for loop

		/* Increment the counter. */
		_putCount++;

        try {
            // Same flush rule as the other puts: threshold reached or forced, followed by
            // notifyAll for the writer.
            if ((_putCount >= _bufferThreshold) || forceFlush) {
                try {
                    _log.debug("FLUSH_DATA", String.valueOf(_putCount));
                } catch (Exception ex) {
                }
                flushData();
                _flushCount = 2;
            }
            this.notifyAll();
        } catch (Exception ex) {
            try {
                _log.error("PUT_DATA_ERROR", ex);

            } catch (Exception excep) {
            }
        }
	}

    /**
     * The general path: request-level pairs become REQUEST rows and method pairs become METHOD
     * rows. One matching stack serves both kinds, so they nest together, and parentMethodStack
     * tracks the open method entries so each REQUEST row can name its enclosing method.
     */
    public synchronized void putData(RequestRecord requestRecord) {

    int depth = 0;
    int currentDepth = -1;

    int multiServerRequestType = 0;
    int clearedSampling=1;
    boolean firstHomeRequest=true;
    boolean forceFlush = false;

        try {
            int probeId = _probes.getId(Util.getGenericId(requestRecord.
                    getProbeId()));

            int requestId = _requestSeqGen.getNextKey();

            int topRequestType = requestRecord.getRequestType();
            String textString = getTextString(requestRecord.getApplicationName());

            int topAppNameId = _textString.getId(textString);

            textString = getTextString(requestRecord.getRequestName());
            int topRequestNameId = _textString.getId(textString);

            textString = getTextStringForURL(requestRecord.getUrl());
            int topUrlId = _textString.getId(textString);

            int monitorLevel = requestRecord.getMonitorLevel();
            double sampleRate = requestRecord.getMultiplier();
            int wrapMethods = requestRecord.isMethodTraceWrapped() ? 1 : 0;

            Stack parentMethodStack = new Stack();
			Stack matchingRecordStack = new Stack();

            ArrayList methodList = requestRecord.getMethodList();

			multiServerRequestType = requestRecord.getMultiServerRequestType();
            // flag whether the request was sampled
            if(requestRecord.isRequestSampled()) {
	    			clearedSampling = 1;
            }else {
	    			clearedSampling = 0;
	    		 }

	    		 int requestCount=0;
	    		 int methodCount=0;

             for (int i = 0; i < methodList.size(); i++) {
                 Object object = methodList.get(i);

	    		 if( object instanceof RequestLevelRecord) {
				RequestLevelRecord thisRequestLevelRecord = (RequestLevelRecord) object;
				// The sequence is the list index, so request and method records share one
				// numbering.
				thisRequestLevelRecord.setSeq(i);

				// Non-GPS entries take the current depth and raise it. Method entries below do the
				// same, so depth counts request and method nesting together.
				if(thisRequestLevelRecord.getEnterExit() == 1) {
        	      if(!isGPSRecord(thisRequestLevelRecord)) {
        	      	  thisRequestLevelRecord.setDepth(depth++);
                   }
				   matchingRecordStack.push(thisRequestLevelRecord);
				} else if ( thisRequestLevelRecord.getEnterExit() ==2) {
					 // The exit itself gets no depth; the row uses its entry's depth.
					 if (!isGPSRecord(thisRequestLevelRecord)) {
	                      depth--;
                     }
                     try { //could be a stray exit record

						// If the stack is empty, or its top is a method entry, the pop or the cast
						// throws, and the catch below logs BAD_REQUEST_ERROR. In the cast case the
						// popped method entry is no longer on the stack.
						RequestLevelRecord origRequestLevelRecord = (RequestLevelRecord)
												matchingRecordStack.pop();

						int requestType = origRequestLevelRecord.getRequestType();

                	    currentDepth = origRequestLevelRecord.getDepth();
						int entrySeq = origRequestLevelRecord.getSeq();
						int exitSeq = thisRequestLevelRecord.getSeq();

						// 44: Java lock contention
						if( requestType == 44) {
							//appName = waiting class.waiting method
							//requestName = owning classname.owning method
							String  waitingClass = origRequestLevelRecord.getRequestName();
							String  waitingMethod = origRequestLevelRecord.getApplicationName();
							String owningClass = origRequestLevelRecord.getLockContentionDetails().getLockOwningClassName();
							String owningMethod  = origRequestLevelRecord.getLockContentionDetails().getLockOwningMethodName();
							origRequestLevelRecord.setRequestName(owningClass+ "."+owningMethod);
							origRequestLevelRecord.setApplicationName(waitingClass+ "."+waitingMethod);
						}
						String appName;
                        // Whether GPS truncation applies is decided by the exit record's type.
                        if ( isGPSRecord(thisRequestLevelRecord)) {
							textString = appName = getTextStringForGPS(origRequestLevelRecord.getApplicationName());
                        } else {
							textString = appName = getTextString(origRequestLevelRecord.getApplicationName());
						}
                        int appNameId = _textString.getId(textString);
						String visa  = textString;

                        if ( isGPSRecord(thisRequestLevelRecord)) {
							textString = getTextStringForGPS(origRequestLevelRecord.getRequestName());
                        } else {
								textString = getTextString(origRequestLevelRecord.getRequestName());
                        }
                        String passport = textString;
                        int requestNameId = _textString.getId(textString);

                        int urlId;
                        // SQL types 5 and 21 and GPS records take the SQL variant and the rest
                        // take the URL variant; both cap the text at 255 characters.
                        if ( requestType == 5 ||
							requestType == 21 ||
                             isGPSRecord(thisRequestLevelRecord)) {
    					    textString = getTextStringForSQL(origRequestLevelRecord.getURL());
							urlId =  _textString.getId(textString);
                        } else {
								textString = getTextStringForURL(origRequestLevelRecord.getURL());
                                urlId =  _textString.getId(textString);
                        }
	    		        textString = origRequestLevelRecord.getAdditionalInfo();
				        if (textString == null) {
					          textString = "";
				        }
				        int additionalInfo = _textString.getId(textString);

                        // a request may have no enclosing method record
					int classType, classNameId, methodNameId;

					try
					{
						// The innermost open method entry supplies the class type and names; an
						// empty stack throws and the catch leaves all three at 0.
						MethodRecord origMethodRecord = (MethodRecord) parentMethodStack.peek();

						classType = origMethodRecord.getClassType();

						textString = getTextString(origMethodRecord.getClassName());
						classNameId = _textString.getId(textString);

						textString = getTextString(origMethodRecord.getMethodName());
						methodNameId = _textString.getId(textString);
					}
					catch(Exception e)
					{
						//caught missing top method layer
 						classType = 0;
						classNameId = 0;
						methodNameId = 0;
					}

		                        Timestamp startTime = new Timestamp(origRequestLevelRecord.getWallClockInMicroSecond() / 1000);
                       		    Timestamp endTime = new Timestamp(thisRequestLevelRecord.getWallClockInMicroSecond() / 1000);
		                        long entryClock = origRequestLevelRecord.getWallClockInMicroSecond();
                        	    long exitClock = thisRequestLevelRecord.getWallClockInMicroSecond();
                        	    long entryCpu = origRequestLevelRecord.getCpuClock();
                        	    long exitCpu = thisRequestLevelRecord.getCpuClock();
                        	    long responseTime = exitClock - entryClock;
                        	    long cpuTime = exitCpu - entryCpu;
		                        long idleTime = responseTime - (cpuTime/1000);

                        // SQL calls are stored as an int code, MQ calls as their action type
                                int sqlCallType = SQL_CALL_UNKNOWN;
                                // For SQL types, the statement's first word sets the call code and
                                // the table name replaces the request name id. Example: "select *
                                // from orders" gives 4 and ORDERS. Types 28 and 12 store the MQ
                                // action type in the same column.
                                if ( requestType == 5 ||
										requestType == 21){
         					        sqlCallType = getSqlCall(origRequestLevelRecord.getURL());
                                    textString = getTableName(origRequestLevelRecord.getURL());
        	            		    requestNameId = _textString.getId(textString);
	                            } else if((requestType == 28) ||
                                    (requestType == 12) ) {
					sqlCallType = origRequestLevelRecord.getMQActionType();
                                }

								int serverRequestType;


                        try {
						/* Setup the preparedstatement. */
							int x = 1;

							// Prepared on first use with auto-commit off; flushData closes it, so
							// a flush mid-record leads to a new statement here.
							if (_pstmtRequest == null) {
								_pstmtRequest = _dba.prepareStatement(_requestSql);
								_pstmtRequest.setAutoCommit(false);
							}

							_pstmtRequest.setInt(x++, probeId);
							_pstmtRequest.setInt(x++, requestId);
							_pstmtRequest.setInt(x++, requestType);
							// The server request type is decided from the entry's type, not the
							// exit's: 2 for types 24 to 27 and 0 otherwise.
							if(isGPSRequestType(requestType)) {
								serverRequestType = 2;
							} else {
								serverRequestType = 0;
							}
							_pstmtRequest.setInt(x++, serverRequestType);
							_pstmtRequest.setInt(x++, currentDepth);
							_pstmtRequest.setInt(x++, entrySeq);
							_pstmtRequest.setInt(x++, exitSeq);
							_pstmtRequest.setInt(x++, appNameId);
							_pstmtRequest.setInt(x++, requestNameId);
							_pstmtRequest.setInt(x++, urlId);
							_pstmtRequest.setInt(x++, topRequestType);
							_pstmtRequest.setInt(x++, topAppNameId);
							_pstmtRequest.setInt(x++, topRequestNameId);
							_pstmtRequest.setInt(x++, topUrlId);
							_pstmtRequest.setInt(x++, classType);
							_pstmtRequest.setInt(x++, classNameId);
							_pstmtRequest.setInt(x++, methodNameId);

                            _pstmtRequest.setTimestamp(x++, startTime);
                            _pstmtRequest.setTimestamp(x++,endTime);
                            _pstmtRequest.setLong(x++, entryClock);
                            _pstmtRequest.setLong(x++,exitClock);
                            _pstmtRequest.setLong(x++, entryCpu);
                            _pstmtRequest.setLong(x++, exitCpu);
                            _pstmtRequest.setLong(x++, responseTime);
                            _pstmtRequest.setLong(x++, cpuTime);
						    _pstmtRequest.setLong(x++, idleTime);
            				_pstmtRequest.setInt(x++, monitorLevel);
            				_pstmtRequest.setDouble(x++, sampleRate);
            				_pstmtRequest.setInt(x++,wrapMethods);
            				_pstmtRequest.setInt(x++,sqlCallType);
				    		_pstmtRequest.setInt(x++,  additionalInfo);
			    			_pstmtRequest.setInt(x++, clearedSampling);
	            			_pstmtRequest.setInt(x++, requestRecord.getThreadType());
						    _pstmtRequest.setInt(x++, 0);
							_pstmtRequest.addBatch();

						//batch requests
								    requestCount++;
									// Counted per call. With a threshold of 50, the 51st REQUEST
									// row flushes all pending batches and arms _flushCount.
									if (requestCount > _batchThreshold) {
							            requestCount = 0;
                	                	flushData();
	                            		_flushCount = 2;
							}
						} catch (SQLException sqle) {
							forceFlush = true;
							_log.error("PUT_DATA_ERROR", sqle);
						}
                } catch (Exception excep) {
                    _log.error("BAD_REQUEST_ERROR", excep);
                }
            }

        } else if ( object instanceof MethodRecord){
			MethodRecord thisMethodRecord = (MethodRecord) object;
			thisMethodRecord.setSeq(i);

			// 1: method entry, 2: method exit
			if(thisMethodRecord.getMethodType() == 1) {
				// A method entry goes on both stacks: the matching stack for pairing, and the
				// parent stack so request records inside it can name it.
				thisMethodRecord.setDepth(depth++);
						matchingRecordStack.push(thisMethodRecord);
						parentMethodStack.push(thisMethodRecord);

			} else if (thisMethodRecord.getMethodType() == 2){
				// The depth is lowered before pairing, even when the exit turns out to be stray.
				depth--;
				try { //could be a stray method exit record
						// If the top is a request-level entry, the cast fails and BAD_METHOD_ERROR
						// is logged instead of a row.
						MethodRecord origMethodRecord = (MethodRecord)
							matchingRecordStack.pop();

						int entrySeq =  origMethodRecord.getSeq();
						int exitSeq= thisMethodRecord.getSeq();

						currentDepth = origMethodRecord.getDepth();

						textString = getTextString(origMethodRecord.getClassName());
						int classNameId = _textString.getId(textString);
						textString = getTextString(origMethodRecord.getMethodName());
						int methodNameId = _textString.getId(textString);
	
						// The start time comes from the entry's millisecond time. The clock
						// columns are elapsed counters, durations are their differences, and
						// METHOD has no idle time column.
						Timestamp startTime = new Timestamp(origMethodRecord.getTimeMillis());


						long entryClock = origMethodRecord.getElapsedClock();
						long exitClock  = thisMethodRecord.getElapsedClock();
						long entryCpu = origMethodRecord.getElapsedCpu();
						long exitCpu  = thisMethodRecord.getElapsedCpu();
						long responseTime = exitClock - entryClock;
						long cpuTime = exitCpu - entryCpu;

        	  					int classType = origMethodRecord.getClassType();

							try {
								/* Setup the preparedstatement. */
								int x = 1;

								// Prepared on first use with auto-commit off, like the REQUEST
								// statement.
								if (_pstmtMethod == null) {
									_pstmtMethod = _dba.prepareStatement(_methodSql);
									_pstmtMethod.setAutoCommit(false);
								}

								_pstmtMethod.setInt(x++, probeId);
								_pstmtMethod.setInt(x++, requestId);
								_pstmtMethod.setInt(x++, currentDepth);
								_pstmtMethod.setInt(x++, entrySeq);
								_pstmtMethod.setInt(x++, exitSeq);
								_pstmtMethod.setInt(x++, classNameId);
								_pstmtMethod.setInt(x++, methodNameId);
								_pstmtMethod.setTimestamp(x++, startTime);
								_pstmtMethod.setLong(x++, entryClock);
								_pstmtMethod.setLong(x++, exitClock);
								_pstmtMethod.setLong(x++, entryCpu);
								_pstmtMethod.setLong(x++, exitCpu);
								_pstmtMethod.setLong(x++, responseTime);
								_pstmtMethod.setLong(x++, cpuTime);

								_pstmtMethod.setInt(x++, classType);
								_pstmtMethod.setInt(x++, topRequestType);
								_pstmtMethod.setInt(x++, topAppNameId);
								_pstmtMethod.setInt(x++, topRequestNameId);
								_pstmtMethod.setInt(x++, topUrlId);
								_pstmtMethod.setDouble(x++, sampleRate);
								_pstmtMethod.setInt(x++, 0);
								_pstmtMethod.addBatch();

			            				hasMethods = true;

							//batch requests
			         	   					methodCount++;

								// methodCount is tracked separately from requestCount, but both
								// are compared with the same threshold, and either one can flush
								// every pending batch.
								if (methodCount > _batchThreshold) {
		                	            methodCount = 0;
            		                    flushData();
               		            	    _flushCount = 2;
                							}

							} catch (SQLException sqle) {
								forceFlush = true;
								_log.error("PUT_DATA_ERROR", sqle);
							}

				} catch (Exception excep) {
				  	_log.error("BAD_METHOD_ERROR", excep);
				}

				try {
				    // Popped even when pairing failed, so the parent stack stays in step with
				    // method exits; popping an empty stack is only logged.
				    parentMethodStack.pop();
				  } catch (Exception excep) {
				    _log.error("BAD_METHOD_ERROR", excep);
				  }
				
			}
		}  //for each method
      } //for (loop all method layer)

        } catch (Exception ex) {
            try {
                _log.error("PUT_DATA_ERROR", ex);
            } catch (Exception excep) {
            }

            forceFlush = true;
        }

        /* Increment the counter. */
        _putCount++;

        try {
            // Same flush rule as the other puts, followed by notifyAll for the writer.
            if ((_putCount >= _bufferThreshold) || forceFlush) {
                try {
                    _log.debug("FLUSH_DATA", String.valueOf(_putCount));
                } catch (Exception ex) {
                }
                flushData();
                _flushCount = 2;
            }
            this.notifyAll();
        } catch (Exception ex) {
            try {
                _log.error("PUT_DATA_ERROR", ex);
            } catch (Exception excep) {
            }
        }
    }

    /**
     * Classifies a statement by its first whitespace-separated token, compared in upper case.
     * Examples: "  update t set a=1" gives 2, while null, empty text or "WITH ..." give -1.
     */
    private int getSqlCall(String arg) {
    	int val = -1;
    	String firstWord = "";
    	String nextToken = "";
    	String sql = arg;
    	if (sql == null) {
    	    sql = "";
    	}
    	StringTokenizer st = new StringTokenizer(sql);
    	if (st.hasMoreTokens()) {
			nextToken = st.nextToken();
    	    firstWord = (nextToken).toUpperCase( ).trim( );
			if(firstWord.equals("INSERT")){
				val=SQL_CALL_INSERT;
			}
			else
				if(firstWord.equals("DELETE")){
				val=SQL_CALL_DELETE;
			}
			else
				if(firstWord.equals("UPDATE")){
				val=SQL_CALL_UPDATE;
			}
			else
				if(firstWord.equals("EXECUTE")){
				val=SQL_CALL_EXECUTE;
			}
			else
				if(firstWord.equals("SELECT")){
				val=SQL_CALL_SELECT;
			}
			else
				if(firstWord.equals("LOCK")){
				val=SQL_CALL_LOCK;
			}
			else
				if(firstWord.equals("UNLOCK")){
				val=SQL_CALL_UNLOCK;
			}
			else
				if(firstWord.equals("OPEN")){
				val=SQL_CALL_OPEN;
			}
			else
				if(firstWord.equals("CLOSE")){
				val=SQL_CALL_CLOSE;
			}
			else
				if(firstWord.equals("FETCH")){
				val=SQL_CALL_FETCH;
			}
    	}
    	return val;
    }

/*gets table name for JDBC  */
private String getTableName(String arg) {
	// Chooses the keyword whose next token is treated as the table. Example: "insert into audit
	// values (1)" gives AUDIT. EXECUTE and unknown calls return an empty string.
	String sql = arg;
	if (sql == null) {
	sql = "";
	}
	String tableName="";
	int sqlCall = getSqlCall(sql);
	if (sqlCall ==SQL_CALL_INSERT) {
	tableName = getFirstWordAfter(sql,"INTO");
	} 
	else
	if (sqlCall ==SQL_CALL_DELETE ||
	sqlCall ==SQL_CALL_SELECT){
	tableName = getFirstWordAfter(sql,"FROM");
	}
	else
	if (sqlCall ==SQL_CALL_UPDATE){
	tableName = getFirstWordAfter(sql,"UPDATE");
	}
	else
	if (sqlCall ==SQL_CALL_LOCK || sqlCall == SQL_CALL_UNLOCK) {
	tableName = getFirstWordAfter(sql,"TABLE");
	}
	else
	if (sqlCall ==SQL_CALL_OPEN) {
	tableName = getFirstWordAfter(sql,"OPEN");
	}
	else
	if (sqlCall ==SQL_CALL_CLOSE) {
	tableName = getFirstWordAfter(sql,"CLOSE");
	}
	else
	if (sqlCall ==SQL_CALL_FETCH) {
	// A FETCH without FROM falls back to the token after INTO.
	tableName = getFirstWordAfter(sql,"FROM");
	if ( tableName == null || tableName.length() == 0)
		tableName = getFirstWordAfter(sql,"INTO");
	}
	// The result is upper-cased before its id lookup, so table names differing only in case share
	// one id.
	return tableName.toUpperCase();
	}

/**
 * Matching is by whole token after upper-casing. The keyword therefore matches in any case, but an
 * attached character stops it: "insert into t(a) ..." yields T(A), and "from(t)" finds nothing.
 */
private String getFirstWordAfter(String text,String keyword)
{
	String nextWord ="";
	boolean foundMatch = false;
	    String string = text.toUpperCase();
            StringTokenizer st = new StringTokenizer(string);
	    //get the first word after the keyword
	    while (st.hasMoreTokens())
	    {
		String nextToken = st.nextToken();
		if (nextToken.equals(keyword))
		{
		  foundMatch = true;
		  break;
		}
	    }
            // If the keyword is missing, or is the last token, an empty string is returned.
            if (foundMatch && st.hasMoreTokens())
            {
		nextWord = st.nextToken();
    	    }
	    return nextWord;
}

	/**
	 * Returns true only for GPS MQ sender (26) and listener (27) requests.
	 **/
	private boolean isGPSMQRecord(RequestLevelRecord rlr){
		if( rlr.getRequestType() != 26 &&
			 rlr.getRequestType() != 27) {
			return false;
		}
		return true; 
	}

	private boolean isGPSRecord(RequestLevelRecord record)  {
		int type = record.getRequestType();
		return isGPSRequestType(type);
	}

	/**
	 * Types 24 and 25 are the synchronous GPS requests and 26 and 27 the asynchronous ones; all
	 * four count as GPS here.
	 */
	private boolean isGPSRequestType(int type) {
		if(type == 24 ||
			 type == 25 ||
			 type == 26 ||
			 type == 27 ) {
			return true;	
		}
		return false;
	}

    /**
     * A null value becomes an empty string and anything longer than 60 characters is cut; for
     * example, a 75-character name keeps its first 60. The URL, SQL, GPS and IMS variants below do
     * the same with a limit of 255.
     */
    private String getTextString(String arg) {
	String textString = arg;
	if (textString == null)
		textString = "";
	if (textString.length() > 60)
		textString = textString.substring(0,60);
        return textString;
    }

    private String getTextStringForURL(String arg) {
	String textString = arg;
	if (textString == null)
		textString = "";
	if (textString.length() > 255)
		textString = textString.substring(0,255);
        return textString;
    }

    private String getTextStringForSQL(String arg) {
	String textString = arg;
	if (textString == null)
		textString = "";
	if (textString.length() > 255)
		textString = textString.substring(0,255);
	return textString;
    }

    private String getTextStringForGPS(String arg) {
	String textString = arg;
	if (textString == null)
		textString = "";
	if (textString.length() > 255)
		textString = textString.substring(0,255);
	return textString;
    }

    private String getTextStringForIMS(String arg) {
	String textString = arg;
	if (textString == null)
		textString = "";
	if (textString.length() > 255)
		textString = textString.substring(0,255);
	return textString;
    }


    /**
     *	Write one GPS Request
     */
    private int writeGPSRecord (int requestID,
	    				String passport, String visa, int gpsType) throws SQLException  {

	    // Uses its own connection with auto-commit off for a single executeUpdate; finally commits
	    // and closes that connection, and any error during close or commit is ignored. It returns
	    // the GPS key that was drawn.
	    _log.debug("DEBUG","==>enter writeGPSRecord, requestID: "+requestID);

		Connection conn = _dba.getDbConn();
		conn.setAutoCommit(false);
        String insertSql = "insert into GPS values (?,?,?,?,?)";

		DbPreparedStatement pstmt = _dba.prepareStatement(conn, insertSql);
		int dbID;

		try {
			dbID = _gpsSeqGen.getNextKey();
			// putGPSRecord binds the five parameters in GPS column order before the insert runs.
			putGPSRecord(pstmt, dbID, passport, visa, requestID, gpsType);

	    	    pstmt.executeUpdate();

            pstmt.close();
            pstmt = null;

	    } catch (SQLException sqle) {
            String msg = "writeGPSRecord() Caught SQLException: " + sqle;
	  	    _log.error("ERROR", msg);
	        sqle.printStackTrace();
	  		throw sqle;
	    } finally {
				try {if (pstmt != null) pstmt.close();} catch (Throwable t) {}
				try {if (conn != null) conn.commit();} catch (Throwable t) {}
				try {if (conn != null) conn.close();} catch (Throwable t) {}
	    }
	    return dbID;
    }

	/**
	* This method write out the database records for Asynchronous events.
	*
	**/
    private int writeIMSEventsOnlyRecords (AsyncMessageEvent req, Connection conn)
        throws SQLException
	{
        // The request id is looked up by the event's tag id. A result of 0 logs NO_REQUEST and
        // returns -1, so the caller does not count the event.
        int imsID = -1;
        int rid = -1;

		try {
			rid = _imsthreads.getId(req.getTagID());
            if (rid == 0)
            {
				_log.info("NO_REQUEST", req.getTagID());
            }
			else
			{
				// Auto-commit is turned off on the passed connection. The statement is prepared on
				// that connection once and reused until flushData closes both.
				conn.setAutoCommit(false);
                imsID = _imsSeqGen.getNextKey();
                if (_pstmtImsevents == null) {
							_pstmtImsevents = _dba.prepareStatement(conn, _imseventsSql);
                }

				int x=1;

					_pstmtImsevents.setInt(x++, imsID);
					_pstmtImsevents.setInt(x++, rid);

					// Only the part before the first dot is stored, for example "node.7.a" becomes
					// "node"; without a dot the whole id is kept.
					int index = req.getOctigateID().indexOf(".");
				_pstmtImsevents.setString(x++, index > -1 ? req.getOctigateID().substring(0,index)
					: req.getOctigateID());
			_pstmtImsevents.setInt(x++, req.getRequestType());
			_pstmtImsevents.setTimestamp(x++ ,  new Timestamp(req.getTimeMillis() ));
			_pstmtImsevents.setInt(x++, req.getFlags());

			// Byte fields are capped at 256 bytes by copying the first 256; shorter arrays are
			// bound as they are.
			if (req.getMessageData().length >= 256) {
				byte[] temp = new byte[256];

    			byte[] md = req.getMessageData();

    			for ( int j = 0; j < 256; j++) {
    			    temp[j] = md[j];
    			}

				_pstmtImsevents.setBytes(x++ ,temp);
			} else {
				_pstmtImsevents.setBytes(x++, req.getMessageData());
			}
			_pstmtImsevents.setInt(x++, req.getTRFlags());
			// Name fields are stored as RefTable ids rather than text.
			_pstmtImsevents.setInt(x++, _textString.getId(req.getDestinationName()));
			_pstmtImsevents.setInt(x++, _textString.getId(req.getOriginatingTerminalName()));
			_pstmtImsevents.setInt(x++, _textString.getId(req.getNetworkQualifiedLUNAME()));
			_pstmtImsevents.setInt(x++, _textString.getId(req.getDestinationMSNAME()));

			_pstmtImsevents.setInt(x++, req.getDestinationSID());
			_pstmtImsevents.setInt(x++, _textString.getId(req.getSourceMSNAME()));
			_pstmtImsevents.setInt(x++, req.getSourceSID());
			_pstmtImsevents.setInt(x++, _textString.getId(req.getErrorKey()));
			_pstmtImsevents.setString(x++, req.getStatusCode());
			_pstmtImsevents.setInt(x++, _textString.getId(req.getTransactionCode()));

			_pstmtImsevents.setInt(x++, _textString.getId(req.getTPIPEName()));
			_pstmtImsevents.setInt(x++, _textString.getId(req.getMemberName()));
			_pstmtImsevents.setInt(x++, _textString.getId(req.getUserID()));

			if (req.getMessageControlInformation().length > 256) {
				byte[] temp = new byte[256];

				byte[] md = req.getMessageControlInformation();

				for ( int j = 0; j < 256; j++) {
					temp[j] = md[j];
				}

				_pstmtImsevents.setBytes(x++ ,temp);
			} else {
				_pstmtImsevents.setBytes(x++, req.getMessageControlInformation());
			}

			if(req.getStateData().length > 256) {
				byte[] temp = new byte[256];

				byte[] md = req.getStateData();

				for ( int j = 0; j < 256; j++) {
					temp[j] = md[j];
				}

				_pstmtImsevents.setBytes(x++ ,temp);
			} else {
				_pstmtImsevents.setBytes(x++, req.getStateData());
			}

			if(req.getUserData().length > 256) {
				byte[] temp = new byte[256];

				byte[] md = req.getUserData();

				for ( int j = 0; j < 256; j++) {
					temp[j] = md[j];
				}

				_pstmtImsevents.setBytes(x++ ,temp);

			} else {
				_pstmtImsevents.setBytes(x++, req.getUserData());
			}

			_pstmtImsevents.setInt(x++, req.getReturnCode());
			_pstmtImsevents.addBatch();
			}
		} catch (SQLException sqle) {
        	throw sqle;
		} catch (Exception e) {
              _log.error("BAD_ASYNCEVENT_ERROR" , e);
              imsID = -1;
		}
        return imsID;
    } // end of writeIMSEventsOnlyRecords


	/**
	* Inserts one row into the IMSTHREADS table.
	**/
    private void writeIMSThreads (int rid, String threadid, long timems, Connection conn)
        throws SQLException
	{
			try
			{
				// A null thread id inserts nothing and returns quietly.
				if(threadid == null) return;
				
				if (_pstmtImsthreads == null) {
							_pstmtImsthreads = _dba.prepareStatement(conn, _imsthreadsSql);
				}
				_pstmtImsthreads.setInt(1,  rid);
				_pstmtImsthreads.setString(2, threadid);
				_pstmtImsthreads.setTimestamp(3, new Timestamp(timems));

				// Executed and committed at once rather than batched, so the link exists before
				// any later event looks it up.
				_pstmtImsthreads.executeUpdate();
				_pstmtImsthreads.commit();

			} catch (SQLException e) {
            	_log.warn("BAD_ASYNC_EVENT","error inserting data in imsthreads" + rid + threadid);
					// The row is rolled back and the SQL error is rethrown to the put method,
					// which logs it; other failures are only logged as warnings.
					if (_pstmtImsthreads != null) _pstmtImsthreads.rollback();
					throw e;
			} catch (Exception e)
			{
                _log.warn("BAD_ASYNC_EVENT","error inserting data in imsthreads" + e);
			}
	}

	/**
	* This method write out the database records for Asynchronous events. This does
	* not insert records into the IMSTHREADS table.
	*
	**/
    private int writeIMSEventsRecords (AsyncMessageEvent req, int rid,  Connection conn)
        throws SQLException
	{
        // Uses the request id given by the caller rather than the IMSTHREADS lookup; a request id
        // of -1 adds nothing and returns -1.
        int imsID = -1;

	try {
            if (rid != -1)
            {
				conn.setAutoCommit(false);
                imsID = _imsSeqGen.getNextKey();
				if (_pstmtImsevents == null) {
							_pstmtImsevents = _dba.prepareStatement(conn, _imseventsSql);
				}

				int x=1;

					_pstmtImsevents.setInt(x++, imsID);
					_pstmtImsevents.setInt(x++, rid);

					// As in writeIMSEventsOnlyRecords, only the part of the id before the first
					// dot is stored.
					int index = req.getOctigateID().indexOf(".");
				_pstmtImsevents.setString(x++, index > -1 ? req.getOctigateID().substring(0,index)
					: req.getOctigateID());
			_pstmtImsevents.setInt(x++, req.getRequestType());
			_pstmtImsevents.setTimestamp(x++ ,  new Timestamp(req.getTimeMillis() ));
			_pstmtImsevents.setInt(x++, req.getFlags());

			// Each byte field is capped at 256 bytes in the same way as in
			// writeIMSEventsOnlyRecords.
			if (req.getMessageData().length >= 256) {
				byte[] temp = new byte[256];

    			byte[] md = req.getMessageData();

    			for ( int j = 0; j < 256; j++) {
    			    temp[j] = md[j];
    			}

				_pstmtImsevents.setBytes(x++ ,temp);
			} else {
				_pstmtImsevents.setBytes(x++, req.getMessageData());
			}
			_pstmtImsevents.setInt(x++, req.getTRFlags());
			_pstmtImsevents.setInt(x++, _textString.getId(req.getDestinationName()));
			_pstmtImsevents.setInt(x++, _textString.getId(req.getOriginatingTerminalName()));
			_pstmtImsevents.setInt(x++, _textString.getId(req.getNetworkQualifiedLUNAME()));
			_pstmtImsevents.setInt(x++, _textString.getId(req.getDestinationMSNAME()));

			_pstmtImsevents.setInt(x++, req.getDestinationSID());
			_pstmtImsevents.setInt(x++, _textString.getId(req.getSourceMSNAME()));
			_pstmtImsevents.setInt(x++, req.getSourceSID());
			_pstmtImsevents.setInt(x++, _textString.getId(req.getErrorKey()));
			_pstmtImsevents.setString(x++, req.getStatusCode());
			_pstmtImsevents.setInt(x++, _textString.getId(req.getTransactionCode()));

			_pstmtImsevents.setInt(x++, _textString.getId(req.getTPIPEName()));
			_pstmtImsevents.setInt(x++, _textString.getId(req.getMemberName()));
			_pstmtImsevents.setInt(x++, _textString.getId(req.getUserID()));

			if (req.getMessageControlInformation().length > 256) {
				byte[] temp = new byte[256];

				byte[] md = req.getMessageControlInformation();

				for ( int j = 0; j < 256; j++) {
					temp[j] = md[j];
				}

				_pstmtImsevents.setBytes(x++ ,temp);
			} else {
				_pstmtImsevents.setBytes(x++, req.getMessageControlInformation());
			}

			if( req.getStateData().length > 256) {
				byte[] temp = new byte[256];

				byte[] md = req.getStateData();

				for ( int j = 0; j < 256; j++) {
					temp[j] = md[j];
				}

				_pstmtImsevents.setBytes(x++ ,temp);
			} else {
				_pstmtImsevents.setBytes(x++, req.getStateData());
			}

			if(req.getUserData().length > 256) {
				byte[] temp = new byte[256];

				byte[] md = req.getUserData();

				for ( int j = 0; j < 256; j++) {
					temp[j] = md[j];
				}

				_pstmtImsevents.setBytes(x++ ,temp);

			} else {
				_pstmtImsevents.setBytes(x++, req.getUserData());
			}

			_pstmtImsevents.setInt(x++, req.getReturnCode());

			_pstmtImsevents.addBatch();
			}
			return imsID;
		} catch (SQLException e) {
            // SQL errors are logged and rethrown; any other exception reaches the caller's catch
            // without being logged here.
            _log.error("BAD_IMSEVENT_ERROR", e);
            throw e;
		}
    } // end of writeIMSEventsRecords

    
	/**
     *	Sets the parameters of one GPS record.
     */
    private void putGPSRecord(DbPreparedStatement pstmt, int dbID,
                    			String passport, String visa,
	    						int requestID, int gpsType)
        throws SQLException {

       	/* Setup the preparedstatement. */

        int x = 1;

        // Binds the GPS row in column order: key, passport, visa, request id and GPS type.
        pstmt.setInt(x++, dbID);
        pstmt.setString(x++, passport);
		pstmt.setString(x++, visa);
        pstmt.setInt(x++, requestID);
        pstmt.setInt(x++, gpsType);
    } 

}
