/*
 * Runs a background thread that takes statistics objects from the in-process "pmi" queue and
 * inserts each one into a database table chosen by the object's class. PMI, MQI, CTG and portal
 * authentication records share one long-lived connection, SSconn. Its prepared statements are
 * created on first use, cached, and committed after every insert, and resetSSConnections drops
 * them after any SQLException or once reusecount passes 10000. Portal overview, content access,
 * credential vault and WBI records each prepare a fresh statement, batch their rows, commit and
 * close it. Free-text names become integer ids through getTextString and _textString, and probe
 * ids through Util.getGenericId and _probes. When data trimming is enabled, the constructor
 * schedules periodic deletes on four overview tables, and shutdown cancels them, clears _active
 * and interrupts the thread.
 */
package com.welnomex.archiveagent.pmi;

import com.welnomex.archiveagent.ArchiveAgentExceptionCommunication;
import com.welnomex.archiveagent.ArchiveAgentExceptionEOF;
import com.welnomex.archiveagent.Consumer;
import com.welnomex.archiveagent.DBDataCleanUp;
import com.welnomex.archiveagent.Server;
import com.welnomex.archiveagent.common.Configuration;
import com.welnomex.archiveagent.common.DeleteData;
import com.welnomex.archiveagent.common.RefTable;
import com.welnomex.archiveagent.common.Util;
import com.welnomex.common.database.DbAccess;
import com.welnomex.common.database.DbPreparedStatement;
import com.welnomex.common.log.Log;
import com.welnomex.model.CTGSRStat;
import com.welnomex.model.MQISRStat;
import com.welnomex.model.PmiStatRecord;
import com.welnomex.model.PortalAuthAcRecord;
import com.welnomex.model.PortalContentAccessRecord;
import com.welnomex.model.PortalCredentialVaultRecord;
import com.welnomex.model.PortalRequestSummary;
import com.welnomex.model.ResourceStat;
import com.welnomex.model.WbiRequestStat;
import com.welnomex.model.WbiRequestSummary;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * A Thread subclass, so the work happens in run() only after start() is called; shutdown() is the
 * way to stop it, since the loop runs until _active is cleared.
 */
public class PmiReaderThread extends Thread {
	private static final String copyright = "(c) 2002 Northwind Labs Inc.\nAll Rights Reserved\n";

    public static final String COPYRIGHT	= "Licensed Materials - Property of Fabrikam\n5724-L62\n\n(C) Copyright Fabrikam Corp. 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Fabrikam Corp.\n\n@(#)42  1.2  archiveagent/src/java/com/welnomex/archiveagent/pmi/PmiReaderThread.java, am_archiveagent, claret, 20050307010035 1/24/05 17:40:43\n";
	
	private static Log _log = new Log(PmiReaderThread.class);

	/**
	 * Volatile because shutdown() writes it from another thread while run() re-reads it at the top
	 * of each loop pass.
	 */
	private volatile boolean _active;
	/**
	 * Reference table that turns the generic probe id of each record into the integer stored in
	 * every table's first column.
	 */
	private RefTable _probes;
	private Configuration _config;
	private DbAccess _dba;
	private int _sleepTime;
	private String QUEUE_NAME = "pmi";
	/**
	 * Records written since the queue was last found empty. Only PMI, MQI and CTG writes add to
	 * it; portal and WBI writes do not.
	 */
	private int _putCount;
	
	private String _insertSql;
	/**
	 * Cached statement bound to SSconn. Like the other pstmtinsert fields except the portal
	 * overview one, it stays null until first use and goes back to null in resetSSConnections.
	 */
	private DbPreparedStatement pstmtinsertsql = null;
	/**
	 * Connection shared by the cached statements. Every write on it ends by committing it, and it
	 * is reopened whenever it is null or reports closed.
	 */
	private Connection SSconn = null;
	/**
	 * Reference table mapping name strings, already cut to at most 60 characters, to the integer
	 * ids written in the name columns.
	 */
	private RefTable _textString;
	
	private String _insertMQIMgrSql;
	private DbPreparedStatement pstmtinsertMQIMgrSql;
	private String _insertMQIQueueSql;
	private DbPreparedStatement pstmtinsertMQIQueueSql;
	private String _insertCTGSql;
	private DbPreparedStatement pstmtinsertCTGSql;
	
	private String _insertPORTALSTATSSql;
	private DbPreparedStatement pstmtinsertPORTALSTATSSql;
	
	private String _insertPORTALOVERVIEWSql;
	private String _insertWbiRequestSql;
	/**
	 * These four stay null unless data trimming was enabled at construction; shutdown cancels them
	 * either way, with each cancel call inside its own try.
	 */
	private DeleteData mqiQueueMgrDeleteData;		
	private DeleteData mqiQueueDeleteData;	
	private DeleteData ctgDeleteData;
	private DeleteData wbiRequestDeleteData;
	
	/**
	 * Counts inserts made on SSconn, one per call to a shared-connection writer. run() resets the
	 * connection once it exceeds 10000, so the 10001st insert triggers the reset.
	 */
	private int reusecount = 0;

	/**
	 * Construct a PmiReader to retrieve and process PMI messages.
	 *
	 * @param config the Configuration object supplying the database access
	 * and reader settings.
	 */
	public PmiReaderThread(Configuration config, RefTable textstring, RefTable probes) {
		// Names the thread so it can be picked out in thread dumps; the fields below only store
		// settings and build SQL text, and no connection is opened here.
		super("PmiReaderThread");

		_config = config;
		_active = true;

		// setup database reference tables
		_probes = probes;
		_textString = textstring;

		// Passed straight to Thread.sleep, so it is read as milliseconds for every idle wait in
		// run().
		_sleepTime = _config.PMI_READER_SLEEPTIME;
		_dba = _config.getDbAccess();

		// construct the SQL to insert a stats record into the database
		_insertSql =
			"insert into PMISTATS values "
				+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				
		// Four leading columns (probe, manager name, time and one more placeholder group) followed
		// by thirteen average/count pairs, matching the 29 values set in writeMQIMgrData.
		_insertMQIMgrSql =
			"insert into MQI_QUEUEMGR_SR_OVERVIEW values(" +
			"?,?,?,?," +
			"?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"; 
			
		_insertMQIQueueSql =
			"insert into MQI_QUEUE_SR_OVERVIEW values(" +
			"?,?,?,?," +
			"?,?,?,?,?,?)"; 
		_insertCTGSql =
			"insert into CTG_SR_OVERVIEW values(" +
			"?,?,?,?," +
			"?,?,?)"; 
			
		// The only insert that names its columns. It is shared by the auth writer through a cached
		// statement and by the content access and credential vault writers through fresh
		// statements.
		_insertPORTALSTATSSql =
			"insert into PORTALSTATS(PROBEID,NAMEID,CURRENTTIME,AVERAGETIME,COUNT,TYPE) values(?,?,?,?,?,?)";
			
		_insertPORTALOVERVIEWSql =
			"insert into PORTALOVERVIEW(PROBEID,NAMEID,CURRENTTIME,AVERAGETIME,COUNT,TYPE) values(?,?,?,?,?,?)";
			
		_insertWbiRequestSql =
			"insert into WBI_REQUEST_OVERVIEW values(?,?,?,?,?,?)";
			
		// The delete tasks are registered only when trimming is on; otherwise the DeleteData
		// fields remain null.
		if(_config.ENABLE_DATATRIMMER)	
			registerDeleteDataTasks();	
	}
	
	/**
	 * Closes the shared connection first and then each cached statement. Each close has its own
	 * try, so one failure cannot keep the rest from being released. The finally block nulls every
	 * field regardless, so the next write reopens the connection and re-prepares only the
	 * statement it needs.
	 */
	private void resetSSConnections() {
		try {
			if(SSconn != null) {
				try {
					SSconn.close();
					SSconn = null;
				} catch (Exception e) {
					SSconn = null;
				}
			} 
			if(pstmtinsertsql != null) {
				try {
					pstmtinsertsql.close();
					pstmtinsertsql = null;
				} catch (Exception e) {
					pstmtinsertsql = null;
				}
			} 
			
			if(pstmtinsertPORTALSTATSSql != null) {
				try {
					pstmtinsertPORTALSTATSSql.close();
					pstmtinsertPORTALSTATSSql = null;
				} catch (Exception e) {
					pstmtinsertPORTALSTATSSql = null;
				}
			} 
			
			if(pstmtinsertMQIMgrSql != null) {
				try {
					pstmtinsertMQIMgrSql.close();
					pstmtinsertMQIMgrSql = null;
				} catch (Exception e) {
					pstmtinsertMQIMgrSql = null;
				}
			}
			
			if(pstmtinsertMQIQueueSql != null) {
				try {
					pstmtinsertMQIQueueSql.close();
					pstmtinsertMQIQueueSql = null;
				} catch (Exception e) {
					pstmtinsertMQIQueueSql = null;
				}
			}
			
			if(pstmtinsertCTGSql != null) {
				try {
					pstmtinsertCTGSql.close();
					pstmtinsertCTGSql = null;
				} catch (Exception e) {
					pstmtinsertCTGSql = null;
				}
			}
			
		} finally {
			SSconn = null;
			pstmtinsertsql = null;
			pstmtinsertPORTALSTATSSql = null;
			pstmtinsertMQIMgrSql = null;
			pstmtinsertMQIQueueSql = null;
			pstmtinsertCTGSql = null;
		}
	}
	
	/**
	 * Builds one DeleteData per overview table, all keyed on PROBE_ID with CURRENT_TIME as the
	 * time column and the same retention value, and hands each to the shared DBDataCleanUp
	 * scheduler. Any exception is printed and swallowed, so the constructor still completes; any
	 * tasks scheduled before the failure remain registered.
	 */
	private void registerDeleteDataTasks() {
	
		try {
			int retentionTime = 70;
			
			mqiQueueMgrDeleteData =
				new DeleteData(_config, "MQI_QUEUEMGR_SR_OVERVIEW", "PROBE_ID", false, "CURRENT_TIME", retentionTime);
			
			mqiQueueDeleteData =
				new DeleteData(_config, "MQI_QUEUE_SR_OVERVIEW", "PROBE_ID", false, "CURRENT_TIME", retentionTime);
				
			ctgDeleteData =
				new DeleteData(_config, "CTG_SR_OVERVIEW", "PROBE_ID", false, "CURRENT_TIME", retentionTime);
			
			wbiRequestDeleteData =
				new DeleteData(_config, "WBI_REQUEST_OVERVIEW", "PROBE_ID", false, "CURRENT_TIME", retentionTime);
			
			long delay = 10L;
			// The product is 7,200,000, which stays far within int range before it widens to long.
			long period = 1000 * 60 * 60 * 2; // 2 hours
			DBDataCleanUp.getInstance().schedule(mqiQueueMgrDeleteData, delay, period);
			DBDataCleanUp.getInstance().schedule(mqiQueueDeleteData, delay, period);
			DBDataCleanUp.getInstance().schedule(ctgDeleteData, delay, period);
			DBDataCleanUp.getInstance().schedule(wbiRequestDeleteData, delay, period);
		} catch(Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * The main worker thread. Retrieve messages from the
	 * ("pmi") Consumer and process them by inserting
	 * new records into the matching database tables.
	 *
	 * <p>
	 * If a message is found to be of an unknown type, a warning is issued
	 * and processing continues.
	 *
	 * <p>
	 * Whenever the queue is found empty, display the number of records
	 * written since the last time it was empty.
	 */
	public void run() {

		// The consumer is looked up lazily and set back to null after a communication error, so
		// each loop pass either reuses it or tries to obtain a new one.
		Consumer consumer = null;
		Object object;
		_putCount = 0;

		// main processing loop
		while (_active) {

			// A failed lookup sleeps before the next pass, so a missing queue is retried once per
			// sleep interval instead of in a tight loop.
			if (consumer == null) {
				try {
					consumer =
						Server.getInstance().getArchiveAgentService().getInProcessConsumer(QUEUE_NAME);
					_log.debug("FOUND_QUEUE", QUEUE_NAME);
				} catch (Exception e) {
					_log.error("QUEUE_ERROR", e);
					consumer = null;
					try{
						// An interrupt from shutdown() only cuts this sleep short; the loop then
						// rechecks _active and exits.
						sleep(_sleepTime);
					} catch (InterruptedException ie) {}
				}
			}

			if (consumer != null) {
				object = null;
				try {

					object = consumer.dequeue();

					// A null dequeue means the queue is empty. The pass logs and clears the
					// running count, then sleeps before polling again.
					if (object == null) {

						// each of the sleep intervals are a
						// fixed period in this design.
						_log.debug("NO_MORE_MESSAGE", String.valueOf(_sleepTime));

						// display how many records the consumer has put into the database
						if (_putCount > 0) {
							_log.debug("WORK_COUNT", String.valueOf(_putCount));
							_putCount = 0;
						}

						try{
							sleep(_sleepTime);
						} catch (InterruptedException ie) {}

					} else if (object instanceof PmiStatRecord) {
						
						try {

							writeData((PmiStatRecord) object);
							_putCount++;

						} catch (SQLException se) {

							_log.error("INSERT_ERROR", se);

						}
						
					} else if (object instanceof MQISRStat) {
					
						try {
						
							writeMQISRData((MQISRStat) object);
							_putCount++;
							
						} catch(SQLException e) {
							
							_log.error("INSERT_ERROR", e);
							
						}
						
					} else if (object instanceof CTGSRStat) {
					
						try {
						
							writeCTGSRData((CTGSRStat) object);
							_putCount++;
							
						} catch(SQLException e) {
								
							_log.error("INSERT_ERROR", e);		
						}
					} else if (object instanceof PortalAuthAcRecord) {
					
						try {
						
							writePortalAuthData((PortalAuthAcRecord) object);
							
						} catch(SQLException e) {
							
							_log.error("INSERT_ERROR", e);
						}
					} else if (object instanceof PortalContentAccessRecord) {
					
						try {
						
							writePortalContentAccessData((PortalContentAccessRecord) object);
							
						} catch(SQLException e) {
							
							_log.error("INSERT_ERROR", e);
						}
					} else if (object instanceof PortalCredentialVaultRecord) {
					
						try {
						
							writePortalCredentialVaultData((PortalCredentialVaultRecord) object);
							
						} catch(SQLException e) {
							
							_log.error("INSERT_ERROR", e);
						}
					} else if (object instanceof PortalRequestSummary) {
						
						try {
						
							writePortalRequestSummaryData((PortalRequestSummary) object);
							
						} catch(SQLException e) {
							
							_log.error("INSERT_ERROR", e);
						}
					} else if (object instanceof WbiRequestSummary) {
						
						try {
							writeWbiRequestStatData((WbiRequestSummary)object);
						} catch(SQLException e) {
							_log.error("INSERT_ERROR", e);
						}
					} else {

						_log.warn("UNKNOWN_MESSAGE");

					}
					
					// periodically drop the shared connection and statements
					if(reusecount > 10000){
						resetSSConnections();
						reusecount = 0;
					}
					
				} catch (ArchiveAgentExceptionCommunication ee) {

					_log.error("COMMUNICATION_ERROR", ee);

					// the queue connection was lost, pick up a new consumer
					consumer = null;

				} catch (ArchiveAgentExceptionEOF eof) {

					_log.debug("NO_MORE_MESSAGE", String.valueOf(_sleepTime));

					try{
						sleep(_sleepTime);
					} catch (InterruptedException ie) {}
				}
			}
		}
	}
	
	/**
	 * Writes one PORTALOVERVIEW row per portal stat with TYPE 1, then one per portlet stat with
	 * TYPE 2, all in a single batch on a fresh statement with auto-commit off. Every row shares
	 * the record's own time instead of the clock. Names go through getTextString and _textString,
	 * so a 75-character portlet name is stored under the id of its first 60 characters.
	 */
	private void writePortalRequestSummaryData(PortalRequestSummary record) throws SQLException {
		
		int x = 1;
		ArrayList portalstats = record.getPortalStats();	
		ArrayList portletstats = record.getPortletStats();	
		ResourceStat rs = null;
		DbPreparedStatement pstmt = null;
		try {
			// This statement is not the cached one, so errors here never reset SSconn; the finally
			// block closes it and ignores any close failure.
			pstmt = _dba.prepareStatement(_insertPORTALOVERVIEWSql);
			pstmt.setAutoCommit(false);
			int probeId = _probes.getId(Util.getGenericId(record.getOctigateID()));
			
			long _time = record.getTime();
			
			for(int i = 0 ; i < portalstats.size() ; i++) {
			
				x = 1;
				rs = (ResourceStat)portalstats.get(i);
				
				pstmt.setInt(x++, probeId);
				
				String name = rs.getName();
				String textString = getTextString(name);
				pstmt.setInt(x++, _textString.getId(textString));
					
				pstmt.setTimestamp(x++, new Timestamp(_time));
				pstmt.setLong(x++, (long)rs.getAvgRespTime());
				pstmt.setInt(x++, rs.getCount());
				
				pstmt.setInt(x++, 1); // 1 marks a portal stat
				
				pstmt.addBatch();
			}
			
			for(int i = 0 ; i < portletstats.size() ; i++) {
			
				x = 1;
				rs = (ResourceStat)portletstats.get(i);
				
				pstmt.setInt(x++, probeId);
				
				String name = rs.getName();
				String textString = getTextString(name);
				pstmt.setInt(x++, _textString.getId(textString));
					
				pstmt.setTimestamp(x++, new Timestamp(_time));
				pstmt.setLong(x++, (long)rs.getAvgRespTime());
				pstmt.setInt(x++, rs.getCount());
				
				pstmt.setInt(x++, 2); // 2 marks a portlet stat
				
				pstmt.addBatch();
			
			}
			
			// Rows reach the table only at this point, so an exception while binding leaves the
			// whole record unwritten.
			pstmt.executeBatch();
			pstmt.commit();
		} finally {
			try {
				pstmt.close();
			} catch (Exception e) {
			
			}
		}	
	}
	
	/**
	 * Uses the shared connection and cached PORTALSTATS statement to write one row with NAMEID 0,
	 * the current time and the record's own type. An SQLException resets the shared resources and
	 * is rethrown to run(); any other exception is logged as bad data, and the connection
	 * survives.
	 */
	private void writePortalAuthData(PortalAuthAcRecord _record) throws SQLException {
	
		int x = 1;
		try {
			
			if(SSconn == null || SSconn.isClosed())
				SSconn = _dba.getDbConn();
				
			if(pstmtinsertPORTALSTATSSql == null)
				pstmtinsertPORTALSTATSSql = _dba.prepareStatement(SSconn, _insertPORTALSTATSSql);
				
			// Counted before the insert, so a failed bind still moves the connection toward its
			// periodic reset.
			reusecount++;
				
			int probeId = _probes.getId(Util.getGenericId(_record.getOctigateID()));
				
			pstmtinsertPORTALSTATSSql.setInt(x++, probeId);
			pstmtinsertPORTALSTATSSql.setInt(x++, 0);
			pstmtinsertPORTALSTATSSql.setTimestamp(x++, new Timestamp(System.currentTimeMillis()));
			pstmtinsertPORTALSTATSSql.setLong(x++, _record.getAvgResponseTime());
			pstmtinsertPORTALSTATSSql.setInt(x++, _record.getCount());
			pstmtinsertPORTALSTATSSql.setInt(x++, _record.getRecordType());
				
			pstmtinsertPORTALSTATSSql.executeUpdate();
		
		}catch(SQLException e) {
			resetSSConnections();
			throw e;
		} catch (Exception e) {
			// don't need to reset the connections here, something wrong with the data.
			_log.error("INSERT_ERROR", e);
		} finally {
			// Commits even after a data error. After an SQLException, resetSSConnections has
			// already set SSconn to null, so the commit is skipped. A commit failure itself is
			// rethrown to run().
			try{
				if(SSconn != null)
					SSconn.commit();
			}catch(SQLException e) {
				throw e;
			}catch(Throwable t) {
				
			}
				
		}
	}
	
	/**
	 * Adds a PORTALSTATS row only for each counter group whose count is non-zero, each with its
	 * own fixed TYPE and NAMEID 0. With all four counts zero, an empty batch is still executed and
	 * committed.
	 */
	private void writePortalContentAccessData(PortalContentAccessRecord _record) throws SQLException {
		
		int x = 1;
		DbPreparedStatement pstmt = null;
		try {
		
			pstmt = _dba.prepareStatement(_insertPORTALSTATSSql);
			pstmt.setAutoCommit(false);
		
			int probeId = _probes.getId(Util.getGenericId(_record.getOctigateID()));
			
			// x goes back to 1 after each addBatch so the next row binds from the first parameter.
			// Each row reads the clock separately, so timestamps within one record can differ by a
			// few milliseconds.
			if(_record.getGetInputStreamCount() != 0) {
				pstmt.setInt(x++, probeId);
				pstmt.setInt(x++, 0);
				pstmt.setTimestamp(x++, new Timestamp(System.currentTimeMillis()));
				pstmt.setLong(x++, _record.getGetInputStreamAvgTime());
				pstmt.setInt(x++, _record.getGetInputStreamCount());
				pstmt.setInt(x++, 9);
				
				pstmt.addBatch();	
				x = 1;
			}
			
			if(_record.getGetMarkupCount() != 0) {
				pstmt.setInt(x++, probeId);
				pstmt.setInt(x++, 0);
				pstmt.setTimestamp(x++, new Timestamp(System.currentTimeMillis()));
				pstmt.setLong(x++, _record.getGetMarkupAvgTime());
				pstmt.setInt(x++, _record.getGetMarkupCount());
				pstmt.setInt(x++, 10);
				
				pstmt.addBatch();	
				x = 1;
			}
			
			if(_record.getGetURLCount() != 0) {
				pstmt.setInt(x++, probeId);
				pstmt.setInt(x++, 0);
				pstmt.setTimestamp(x++, new Timestamp(System.currentTimeMillis()));
				pstmt.setLong(x++, _record.getGetURLAvgTime());
				pstmt.setInt(x++, _record.getGetURLCount());
				pstmt.setInt(x++, 8);
				
				pstmt.addBatch();	
				x = 1;
			}
			
			if(_record.getIncludeCount() != 0) {
				pstmt.setInt(x++, probeId);
				pstmt.setInt(x++, 0);
				pstmt.setTimestamp(x++, new Timestamp(System.currentTimeMillis()));
				pstmt.setLong(x++, _record.getIncludeAvgTime());
				pstmt.setInt(x++, _record.getIncludeCount());
				pstmt.setInt(x++, 11);
				
				pstmt.addBatch();	
				x = 1;
			}
			
			pstmt.executeBatch();
			pstmt.commit();
		} finally {
			try {
				pstmt.close();
			} catch (Exception e) {
			
			}
		}
	}
	
	/**
	 * Same pattern as the content access writer, for five credential vault counter groups. Each
	 * non-zero count adds one batched row whose TYPE is the number noted beside its test, and the
	 * rows are committed together on a fresh statement.
	 */
	private void writePortalCredentialVaultData(PortalCredentialVaultRecord _record) throws SQLException {
	
		int x = 1;
		DbPreparedStatement pstmt = null;
		try {
		
			pstmt = _dba.prepareStatement(_insertPORTALSTATSSql);
			pstmt.setAutoCommit(false);
		
			int probeId = _probes.getId(Util.getGenericId(_record.getOctigateID()));
			
			if(_record.getCredentialCount() != 0) { // 7
				pstmt.setInt(x++, probeId);
				pstmt.setInt(x++, 0);
				pstmt.setTimestamp(x++, new Timestamp(System.currentTimeMillis()));
				pstmt.setLong(x++, _record.getCredentialAvgTime());
				pstmt.setInt(x++, _record.getCredentialCount());
				pstmt.setInt(x++, 7);
				pstmt.addBatch();	
				x = 1;
			}
			
			if(_record.getCredentialBinaryCount() != 0) { // 3
				pstmt.setInt(x++, probeId);
				pstmt.setInt(x++, 0);
				pstmt.setTimestamp(x++, new Timestamp(System.currentTimeMillis()));
				pstmt.setLong(x++, _record.getCredentialBinaryAvgTime());
				pstmt.setInt(x++, _record.getCredentialBinaryCount());
				pstmt.setInt(x++, 3);
				pstmt.addBatch();	
				x = 1;
			}
			
			if(_record.getCredentialUserPasswordCount() != 0) { // 4
				pstmt.setInt(x++, probeId);
				pstmt.setInt(x++, 0);
				pstmt.setTimestamp(x++, new Timestamp(System.currentTimeMillis()));
				pstmt.setLong(x++, _record.getCredentialUserPasswordAvgTime());
				pstmt.setInt(x++, _record.getCredentialUserPasswordCount());
				pstmt.setInt(x++, 4);
				pstmt.addBatch();	
				x = 1;
			}
			
			if(_record.getCreateSlotCount() != 0) { // 5
				pstmt.setInt(x++, probeId);
				pstmt.setInt(x++, 0);
				pstmt.setTimestamp(x++, new Timestamp(System.currentTimeMillis()));
				pstmt.setLong(x++, _record.getCreateSlotAvgTime());
				pstmt.setInt(x++, _record.getCreateSlotCount());
				pstmt.setInt(x++, 5);
				pstmt.addBatch();	
				x = 1;
			}
			
			if(_record.getDeleteSlotCount() != 0) { // 6
				pstmt.setInt(x++, probeId);
				pstmt.setInt(x++, 0);
				pstmt.setTimestamp(x++, new Timestamp(System.currentTimeMillis()));
				pstmt.setLong(x++, _record.getDeleteSlotAvgTime());
				pstmt.setInt(x++, _record.getDeleteSlotCount());
				pstmt.setInt(x++, 6);
				pstmt.addBatch();	
				x = 1;
			}
			
			pstmt.executeBatch();
			pstmt.commit();
			
		} finally {
			try {
				pstmt.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Write the PmiStatRecord data to the database.
	 */
	private void writeData(PmiStatRecord pmiStatRecord)
		throws SQLException {
		int x = 1;

		try {
			if(SSconn == null || SSconn.isClosed())
				SSconn = _dba.getDbConn();
				
			if(pstmtinsertsql == null)
				pstmtinsertsql = _dba.prepareStatement(SSconn, _insertSql);
			
			reusecount++;

			int probeId =
				_probes.getId(Util.getGenericId(pmiStatRecord.getProbeId()));

			pstmtinsertsql.setInt(x++, probeId);

			pstmtinsertsql.setTimestamp(
				x++,
				new Timestamp(pmiStatRecord.getCurrentTime().getTime()));

			pstmtinsertsql.setInt(x++, pmiStatRecord.getPoolSize());

			pstmtinsertsql.setInt(
				x++,
				pmiStatRecord.getConcurrentWaiters());

			pstmtinsertsql.setInt(
				x++,
				pmiStatRecord.getAverageWaitTime());

			pstmtinsertsql.setInt(x++, pmiStatRecord.getFaults());

			// A negative pool usage is stored as 0; non-negative values pass through unchanged.
			pstmtinsertsql.setInt(
				x++,
				(pmiStatRecord.getPercentPoolUsage() < 0
					? 0
					: pmiStatRecord.getPercentPoolUsage()));

			pstmtinsertsql.setInt(
					x++,
					pmiStatRecord.getPhysicalConnections());

			pstmtinsertsql.setInt(
					x++,
					pmiStatRecord.getConnectionHandles());

			// Bytes become whole megabytes by dividing by 1048576 and truncating, so 268,435,456
			// stores 256 and anything under 1 MB stores 0.
			pstmtinsertsql.setInt(
					x++, // free memory is in mb
		(int) (pmiStatRecord.getJvmFreeMemory() / (1024.0 * 1024.0)));

			pstmtinsertsql.setInt(
					x++, // memory usage is in mb
	(int) (pmiStatRecord.getJvmMemoryUsed() / (1024.0 * 1024.0)));

			// The int casts drop any fractional part of the CPU figures, so 37.9 is stored as 37.
			pstmtinsertsql.setInt(
					x++,
					(int) pmiStatRecord.getJVMCPU());

			pstmtinsertsql.setInt(
					x++,
					(int) pmiStatRecord.getSystemCPU());

			pstmtinsertsql.setInt(
					x++,
					pmiStatRecord.getNumOfSessions());

			pstmtinsertsql.setDouble(
					x++,
					(double) pmiStatRecord.getDiskSpace());

			pstmtinsertsql.setDouble(
					x++,
					(double) pmiStatRecord.getDiskIO());

			pstmtinsertsql.setDouble(
					x++,
					(double) pmiStatRecord.getNetworkIO());

			pstmtinsertsql.setDouble(
					x++,
					(double) pmiStatRecord.getPhysicalMemory());

			pstmtinsertsql.setDouble(
					x++,
					pmiStatRecord.getProcVirtualMemory());

			pstmtinsertsql.setInt(
					x++,
					pmiStatRecord.getThreadPoolMaxCount());

			pstmtinsertsql.setInt(
					x++,
					pmiStatRecord.getThreadPoolActiveCount());

			pstmtinsertsql.executeUpdate();
			
		} catch(SQLException e) {
			resetSSConnections();
			throw e;
		} catch (Exception e) {
			// don't need to reset the connections here, something wrong with the data.
			_log.error("INSERT_ERROR", e);
		} finally {
			try{
				if(SSconn != null)
					SSconn.commit();
			}catch(SQLException e) {
				throw e;
			}catch(Throwable t) {
				
			}
				
		}
	}

	/**
	 * A null queue name, or one that is only whitespace such as "  ", marks a queue-manager-level
	 * stat. Anything else goes to the per-queue table.
	 */
	private void writeMQISRData(MQISRStat mqiStat) throws SQLException {
		String qName = mqiStat.getQueueName();
		if(qName == null || qName.trim().length() == 0) {
			writeMQIMgrData(mqiStat);
		} else {
			writeMQIQueueData(mqiStat);
		}
	}
	
	/**
	 * Writes the manager row: probe, manager name id and collection time, then an
	 * average-time/count pair for each of thirteen MQI operations in a fixed order that must match
	 * the table's columns.
	 */
	private void writeMQIMgrData(MQISRStat mqiStat) throws SQLException {
		int x = 1;
		try {
			if(SSconn == null || SSconn.isClosed())
				SSconn = _dba.getDbConn();
			
			if(pstmtinsertMQIMgrSql == null)
				pstmtinsertMQIMgrSql = _dba.prepareStatement(SSconn, _insertMQIMgrSql);
			
			reusecount++;
			
			int probeId = _probes.getId(Util.getGenericId(mqiStat.getOctigateID()));
			pstmtinsertMQIMgrSql.setInt(x++, probeId);

			String textString;
			textString = getTextString(mqiStat.getQueueMgrName());
			pstmtinsertMQIMgrSql.setInt(x++, _textString.getId(textString));
		
			pstmtinsertMQIMgrSql.setTimestamp(x++, new Timestamp(mqiStat.getCollectionTime()));
			
			pstmtinsertMQIMgrSql.setLong(x++, mqiStat.getAvgTime(MQISRStat.MQI_BACK));
			pstmtinsertMQIMgrSql.setInt(x++, mqiStat.getCount(MQISRStat.MQI_BACK));
			pstmtinsertMQIMgrSql.setLong(x++, mqiStat.getAvgTime(MQISRStat.MQI_BEGIN));
			pstmtinsertMQIMgrSql.setInt(x++, mqiStat.getCount(MQISRStat.MQI_BEGIN));
			pstmtinsertMQIMgrSql.setLong(x++, mqiStat.getAvgTime(MQISRStat.MQI_CLOSE));
			pstmtinsertMQIMgrSql.setInt(x++, mqiStat.getCount(MQISRStat.MQI_CLOSE));
			pstmtinsertMQIMgrSql.setLong(x++, mqiStat.getAvgTime(MQISRStat.MQI_CMIT));
			pstmtinsertMQIMgrSql.setInt(x++, mqiStat.getCount(MQISRStat.MQI_CMIT));
			pstmtinsertMQIMgrSql.setLong(x++, mqiStat.getAvgTime(MQISRStat.MQI_CONN));
			pstmtinsertMQIMgrSql.setInt(x++, mqiStat.getCount(MQISRStat.MQI_CONN));
			pstmtinsertMQIMgrSql.setLong(x++, mqiStat.getAvgTime(MQISRStat.MQI_CONNX));
			pstmtinsertMQIMgrSql.setInt(x++, mqiStat.getCount(MQISRStat.MQI_CONNX));
			pstmtinsertMQIMgrSql.setLong(x++, mqiStat.getAvgTime(MQISRStat.MQI_DISC));
			pstmtinsertMQIMgrSql.setInt(x++, mqiStat.getCount(MQISRStat.MQI_DISC));
			pstmtinsertMQIMgrSql.setLong(x++, mqiStat.getAvgTime(MQISRStat.MQI_INQ));
			pstmtinsertMQIMgrSql.setInt(x++, mqiStat.getCount(MQISRStat.MQI_INQ));
			pstmtinsertMQIMgrSql.setLong(x++, mqiStat.getAvgTime(MQISRStat.MQI_GET));
			pstmtinsertMQIMgrSql.setInt(x++, mqiStat.getCount(MQISRStat.MQI_GET));
			pstmtinsertMQIMgrSql.setLong(x++, mqiStat.getAvgTime(MQISRStat.MQI_OPEN));
			pstmtinsertMQIMgrSql.setInt(x++, mqiStat.getCount(MQISRStat.MQI_OPEN));
			pstmtinsertMQIMgrSql.setLong(x++, mqiStat.getAvgTime(MQISRStat.MQI_PUT));
			pstmtinsertMQIMgrSql.setInt(x++, mqiStat.getCount(MQISRStat.MQI_PUT));
			pstmtinsertMQIMgrSql.setLong(x++, mqiStat.getAvgTime(MQISRStat.MQI_PUT1));
			pstmtinsertMQIMgrSql.setInt(x++, mqiStat.getCount(MQISRStat.MQI_PUT1));
			pstmtinsertMQIMgrSql.setLong(x++, mqiStat.getAvgTime(MQISRStat.MQI_SET));
			pstmtinsertMQIMgrSql.setInt(x++, mqiStat.getCount(MQISRStat.MQI_SET));
			
			pstmtinsertMQIMgrSql.executeUpdate();
			
		} catch(SQLException e) {
			resetSSConnections();
			throw e;
		} catch (Exception e) {
			// don't need to reset the connections here, something wrong with the data.
			_log.error("INSERT_ERROR", e);
		} finally {
			try{
				if(SSconn != null)
					SSconn.commit();
			}catch(SQLException e) {
				throw e;
			}catch(Throwable t) {
				
			}
				
		}
	}

	/**
	 * Writes the per-queue row: probe, manager and queue name ids and collection time, then
	 * average/count pairs for GET, PUT and PUT1 only.
	 */
	private void writeMQIQueueData(MQISRStat mqiStat) throws SQLException {
		int x = 1;
		try {
			if(SSconn == null || SSconn.isClosed())
				SSconn = _dba.getDbConn();
				
			if(pstmtinsertMQIQueueSql == null)
				pstmtinsertMQIQueueSql = _dba.prepareStatement(SSconn, _insertMQIQueueSql);
			
			reusecount++;
			
			int probeId = _probes.getId(Util.getGenericId(mqiStat.getOctigateID()));
			pstmtinsertMQIQueueSql.setInt(x++, probeId);

			String textString;
			textString = getTextString(mqiStat.getQueueMgrName());
			pstmtinsertMQIQueueSql.setInt(x++, _textString.getId(textString));
			
			textString = getTextString(mqiStat.getQueueName());
			pstmtinsertMQIQueueSql.setInt(x++, _textString.getId(textString));

			pstmtinsertMQIQueueSql.setTimestamp(x++, new Timestamp(mqiStat.getCollectionTime()));

			pstmtinsertMQIQueueSql.setLong(x++, mqiStat.getAvgTime(MQISRStat.MQI_GET));
			pstmtinsertMQIQueueSql.setInt(x++, mqiStat.getCount(MQISRStat.MQI_GET));
			pstmtinsertMQIQueueSql.setLong(x++, mqiStat.getAvgTime(MQISRStat.MQI_PUT));
			pstmtinsertMQIQueueSql.setInt(x++, mqiStat.getCount(MQISRStat.MQI_PUT));
			pstmtinsertMQIQueueSql.setLong(x++, mqiStat.getAvgTime(MQISRStat.MQI_PUT1));
			pstmtinsertMQIQueueSql.setInt(x++, mqiStat.getCount(MQISRStat.MQI_PUT1));
			
			pstmtinsertMQIQueueSql.executeUpdate();

		} catch(SQLException e) {
			resetSSConnections();
			throw e;
		} catch (Exception e) {
			// don't need to reset the connections here, something wrong with the data.
			_log.error("INSERT_ERROR", e);
		} finally {
			try{
				if(SSconn != null)
					SSconn.commit();
			}catch(SQLException e) {
				throw e;
			}catch(Throwable t) {
				
			}
				
		}
	}
	
	/**
	 * Writes one CTG row from three name ids (gateway, server, program), the collection time, and
	 * a single average/count pair, using the same shared-connection rules as the other cached
	 * writers.
	 */
	private void writeCTGSRData(CTGSRStat ctgStat) throws SQLException {
		
		int x = 1;
		try {
			if(SSconn == null || SSconn.isClosed())
				SSconn = _dba.getDbConn();
				
			if(pstmtinsertCTGSql == null)
				pstmtinsertCTGSql = _dba.prepareStatement(SSconn, _insertCTGSql);
				
			reusecount++;
			
			int probeId = _probes.getId(Util.getGenericId(ctgStat.getOctigateID()));
			pstmtinsertCTGSql.setInt(x++, probeId);
		
			String textString;
			textString = getTextString(ctgStat.getGateWayName());
			pstmtinsertCTGSql.setInt(x++, _textString.getId(textString));
			
			textString = getTextString(ctgStat.getServerName());
			pstmtinsertCTGSql.setInt(x++, _textString.getId(textString));
					
			textString = getTextString(ctgStat.getProgramName());
			pstmtinsertCTGSql.setInt(x++, _textString.getId(textString));
			
			pstmtinsertCTGSql.setTimestamp(x++, new Timestamp(ctgStat.getCollectionTime()));
			
			pstmtinsertCTGSql.setLong(x++, ctgStat.getAvgTime());
			pstmtinsertCTGSql.setInt(x++, ctgStat.getCount());
			
			pstmtinsertCTGSql.executeUpdate();
		} catch(SQLException e) {
			resetSSConnections();
			throw e;
		} catch (Exception e) {
			// don't need to reset the connections here, something wrong with the data.
			_log.error("INSERT_ERROR", e);
		} finally {
			try{
				if(SSconn != null)
					SSconn.commit();
			}catch(SQLException e) {
				throw e;
			}catch(Throwable t) {
				
			}
				
		}
	}
	
	/**
	 * Writes one WBI_REQUEST_OVERVIEW row per stat in the summary and commits the batch. Unlike
	 * the other tables, the timestamp is the last column here and is taken from the clock for each
	 * row. An SQLException propagates to run(); any other Throwable is only printed, so run()
	 * still treats the record as written.
	 */
	private void writeWbiRequestStatData(WbiRequestSummary summ) throws SQLException {
		int x = 1;
		String sql = _insertWbiRequestSql;
		final ArrayList wbiStats = summ.getWbiStats();
		// Prepared outside the try, so a failure here propagates directly and the finally block
		// never runs.
		DbPreparedStatement dps = _dba.prepareStatement(sql);
		dps.setAutoCommit(false);
		try {
			
			final int probe_id = _probes.getId(Util.getGenericId(summ.getOctigateID()));
			
			for(int i = 0 ; i < wbiStats.size() ; i++) {
				// x walks through the six parameters of one row and is reset to 1 after addBatch
				// for the next stat.
				dps.setInt(x++, probe_id);
				final WbiRequestStat stat = (WbiRequestStat)wbiStats.get(i);
				dps.setInt(x++, stat.getRecordType());
				String textString = getTextString(stat.getVerb());
				dps.setInt(x++, _textString.getId(textString));
				textString = getTextString(stat.getBusinessObject());
				dps.setInt(x++, _textString.getId(textString));
				dps.setLong(x++, stat.getResponseTime());
				dps.setTimestamp(x++, new Timestamp(System.currentTimeMillis()));
				dps.addBatch();
				x = 1;
			}
			dps.executeBatch();
			dps.commit();
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			try {
				dps.close();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}	
	}
	
	/**
	 * Turns null into an empty string and cuts anything longer than 60 characters to its first 60,
	 * so values fit the name table. A 75-character name comes back as characters 0 to 59, and a
	 * 40-character one is returned unchanged.
	 */
	private String getTextString(String arg) {
		String textString = arg == null ? "" : arg;
		if (textString.length() > 60) {
			textString =
				textString.substring(
					0,
					textString.length() >= 60
						? 60
						: textString.length());

		}
		return textString;
	}
	
	/**
	 * Clears _active first so the loop exits on its next check, then cancels the four cleanup
	 * tasks, each inside its own try so one failure cannot skip the rest. The closing interrupt
	 * cuts short any sleep in progress; a dequeue or insert already under way finishes first.
	 */
	public void shutdown() {
		_active = false;
		try {
			DBDataCleanUp.getInstance().cancel(mqiQueueMgrDeleteData);
		} catch(Exception e){}
		try {
			DBDataCleanUp.getInstance().cancel(mqiQueueDeleteData);
		} catch(Exception e){}
		try {
			DBDataCleanUp.getInstance().cancel(ctgDeleteData);
		} catch(Exception e){}	
		try {
			DBDataCleanUp.getInstance().cancel(wbiRequestDeleteData);
		} catch(Exception e){}
		this.interrupt();
	}
}
