/*
 * Runs a worker thread that repeatedly takes messages from the in-process "availability" queue and
 * writes them to the database. ServerStatRecord messages go to writeAvailabilityData. It keeps one
 * long-lived connection and cached statements in fields, plus a per-probe map of the last minute
 * and status written, so most records need no lookup query. ProbeStatsRecord messages go to
 * processRecord, which opens a connection per record, batches VOLUMESTAT rows through
 * processVolumeRecord and MEMORY_DATA rows through processMemoryData, then commits and closes it.
 * The loop runs until shutdown clears the flag, sleeping the configured interval whenever the
 * queue is missing, empty or at end of data.
 */
package com.welnomex.archiveagent.availability;

import com.welnomex.archiveagent.ArchiveAgentExceptionCommunication;
import com.welnomex.archiveagent.ArchiveAgentExceptionEOF;
import com.welnomex.archiveagent.Consumer;
import com.welnomex.archiveagent.Server;
import com.welnomex.archiveagent.common.Configuration;
import com.welnomex.archiveagent.common.RefTable;
import com.welnomex.archiveagent.common.Util;
import com.welnomex.common.database.DbAccess;
import com.welnomex.common.database.DbPreparedStatement;
import com.welnomex.common.log.Log;
import com.welnomex.model.ProbeStats;
import com.welnomex.model.ProbeStatsRecord;
import com.welnomex.model.ServerStatRecord;
import com.welnomex.model.VolumeStatRecord;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Main work loop thread.
 * This thread receives the lowest level objects for processing from the communications
 * queue.  Whenever a message is received it is written to a database.
 */
public class AvailabilityReaderThread extends Thread
{
	private static final String copyright = "(c) 2002 Example Software Ltd.\n" + "All Rights Reserved\n";
	private static Log _log = new Log(AvailabilityReaderThread.class);

	/**
	 * Checked by run on every pass and cleared from another thread by shutdown, so it is volatile
	 * for the change to be seen.
	 */
	private volatile boolean _active;
	private Configuration _config;
	private RefTable _probes;
	private DbAccess _dba;
	/**
	 * Milliseconds handed to Thread.sleep after a failed queue lookup, an empty dequeue or an
	 * end-of-data signal.
	 */
	private int _sleepTime;
	private String QUEUE_NAME = "availability";
	/**
	 * Records handled since the queue last ran empty; logged and reset to 0 each time dequeue
	 * returns null.
	 */
	private int _putCount;
	private String memoryInsertSQL = null;


	/**
	 * This connection and the statements below outlive single calls of writeAvailabilityData;
	 * resetSSConnections closes and nulls them so the next call reconnects and re-prepares.
	 */
	private Connection SSconn = null;
	private DbPreparedStatement pstmtinsertSS = null;
	private DbPreparedStatement pstmtupdateSS = null;
	private DbPreparedStatement pstmtquerySS = null;

	/**
	 * Parameters bind in this order: probe id, start timestamp, year, day of year, hour, minute, a
	 * sequence fixed at 0, and status.
	 */
	private String insertSql = "insert into SERVERSTATS values (?,?,?,?,?,?,?,?)";
	private String selectSql = "select * from SERVERSTATS where PROBE_ID = ? and YEARVALUE = ? and DOYVALUE = ? and HOURVALUE = ? and MINUTEVALUE = ?";
	private String updateSql = "update SERVERSTATS set STATUS = ? where PROBE_ID = ? and YEARVALUE = ? and DOYVALUE = ? and HOURVALUE = ? and MINUTEVALUE = ?";
	
	/**
	 * Rows are keyed by the same year, day-of-year, hour and minute fields as SERVERSTATS, but the
	 * probe column is named PROBEID.
	 */
	private String selectSqlVS = "select * from VOLUMESTAT where PROBEID = ? and YEARVALUE = ? and DOYVALUE = ? and HOURVALUE = ? and MINUTEVALUE = ?";
	private String updateSqlVS = "update VOLUMESTAT set REQ_COUNT = ?, AVG_RES_TIME = ? where PROBEID = ? and YEARVALUE = ? and DOYVALUE = ? and HOURVALUE = ? and MINUTEVALUE = ?";
	private String insertSqlVS = "insert into VOLUMESTAT values (?,?,?,?,?,?,?,?)";
	
	/**
	 * Maps the generic probe id string to an Integer packing the last written minute and status as
	 * minuteKey*10+status; for example, minute 28000000 with status 1 is stored as 280000001. An
	 * entry is removed when its write fails, and the whole map is cleared by resetSSConnections
	 * once it holds more than 2000 entries.
	 */
	private HashMap serverstat = new HashMap();
	
	

	/**
	 * Constructs a new message reader.
	 *
	 * @param config  Configuration object.
	 * @param probes  Probe reference table.
	 */
	public AvailabilityReaderThread(Configuration config, RefTable probes)
	{
		super("AvailabilityReaderThread");

		_config = config;
		_probes = probes;
		_active = true;
		// Thirteen placeholders, bound by position 1 to 13 in processMemoryData.
		memoryInsertSQL = "insert into MEMORY_DATA values (?,?,?,?,?,?,?,?,?,?,?,?,?)";

		_sleepTime = _config.AVAILABILITY_READER_SLEEPTIME;

		// Every connection and prepared statement this thread uses comes from this DbAccess.
		_dba = _config.getDbAccess();
	}

	/**
	 * Thread's main method.
	 * Look for messages and process them.
	 */
	public void run()
	{
		Object object;
		Consumer consumer = null;
		_putCount = 0;
		int _serverstatCount = 0;
		// Each pass either looks up the consumer or dequeues and dispatches one object; a failed
		// lookup sleeps first so the loop does not spin.
		while (_active)
		{
			if (consumer == null)
			{
				try
				{
					consumer = Server.getInstance().getArchiveAgentService().getInProcessConsumer(QUEUE_NAME);
					_log.debug("FOUND_QUEUE", QUEUE_NAME);
				}
				catch (Exception exception)
				{
					_log.error("QUEUE_ERROR", exception);
					// Left null so the next pass tries the lookup again.
					consumer = null;
					try
					{
						Thread.sleep(_sleepTime);
					}
					catch (InterruptedException ignored)
					{
					}
				}
			}

			if (consumer != null)
			{
				object = null;
				try
				{
					// get an object from our queue
					object = consumer.dequeue();

					// A null dequeue means the queue is empty for now, so the thread sleeps and
					// skips the type dispatch.
					if (object == null)
					{
						// end of record
						_log.debug("NO_MORE_MESSAGE", String.valueOf(_sleepTime));
						if (_putCount > 0)
						{
							_log.debug("WORK_COUNT", String.valueOf(_putCount));
							_putCount = 0;
						}
						try
						{
							Thread.sleep(_sleepTime);
						}
						catch (InterruptedException ignored)
						{
						}
						continue;
					}

					// process serverstatrecord
					
					if (object instanceof ServerStatRecord)
					{
						try
						{
							// The counter is local to run, so it starts at 0 for each new thread.
							// Every 10000 server stat records, the connection and statements are
							// recycled before the write, so that record goes over a fresh
							// connection.
							_serverstatCount++;
							if (_serverstatCount > 10000) {
								resetSSConnections();
								_serverstatCount = 0;
							}
							writeAvailabilityData((ServerStatRecord) object);
							_putCount++;
						}
						catch (SQLException e) {
							_log.error("INSERT_ERROR", e);
							// After an SQL failure, the shared connection is dropped so the next
							// record reconnects; the failed record itself is not retried.
							resetSSConnections();
						}
                        catch (Exception exception)
                        {
                            _log.error("INSERT_ERROR", exception);
                        }
                    }
					else if (object instanceof ProbeStatsRecord)
					{
						try
						{
							// Each ProbeStatsRecord gets its own connection inside processRecord,
							// apart from the shared server stats connection.
							processRecord((ProbeStatsRecord) object);
							_putCount++;
						}
						catch (SQLException exception)
						{
							_log.error("INSERT_ERROR", exception);
						}
					}
					else
					{
						_log.warn("UNKNOWN_MESSAGE");
					}

				}
				catch (ArchiveAgentExceptionCommunication exception)
				{
					_log.error("COMMUNICATION_ERROR", exception);
					// Clearing the consumer makes the next pass fetch the queue again from the
					// server.
					consumer = null;
				}
				catch (ArchiveAgentExceptionEOF exception)
				{
					// no problem, just go ahead and sleep some more
					_log.debug("NO_MORE_MESSAGE", String.valueOf(_sleepTime));
					// End of data is treated like an empty queue: log and sleep, keeping the
					// current consumer.
					try
					{
						Thread.sleep(_sleepTime);
					}
					catch (InterruptedException ignored)
					{
					}
				}
			}
		}
	}
	
	/**
	 * Closes the shared connection first, then each cached statement, ignoring close errors. The
	 * finally block nulls all four even if something unexpected is thrown, so
	 * writeAvailabilityData reconnects on its next call. The serverstat map is cleared only above
	 * 2000 entries, so a smaller map survives a reset and keeps suppressing repeat writes.
	 */
	private void resetSSConnections() {
		
		try {
			if (SSconn != null)
			{
				try
				{
					SSconn.close();
					SSconn = null;
				}
				catch (Exception ignored)
				{
					SSconn = null;
				}
			}
			
			if (pstmtinsertSS != null) {
				try {
					pstmtinsertSS.close();
					pstmtinsertSS = null;
				}
				catch (Exception ignored) {
					pstmtinsertSS = null;
				}
			}
			
			if (pstmtquerySS != null) {
				try {
					pstmtquerySS.close();
					pstmtquerySS = null;
				}
				catch (Exception ignored) {
					pstmtquerySS = null;
				}
			}
			 
			if (pstmtupdateSS != null) {
				try {
					pstmtupdateSS.close();
					pstmtupdateSS = null;
				}
				catch (Exception ignored) {
					pstmtupdateSS = null;
				}
			}
			
			if (serverstat != null) {
				if (serverstat.size() > 2000) {
					serverstat.clear();
				}
			}
		}
		finally {
			SSconn = null;
			pstmtinsertSS = null;
			pstmtupdateSS = null;
			pstmtquerySS = null;
		}
		
		
	}
	
	/**
	 * Maps the reported status to 1 or 0, buckets the record time by minute, and uses serverstat
	 * to pick an action. Action 0 queries the table before inserting or updating, action 1 updates
	 * the row, and action 2 inserts a new one. It commits on the shared connection in the finally
	 * block whether or not the write succeeded.
	 */
	private void writeAvailabilityData(ServerStatRecord serverStatRecord) throws SQLException {
		
		ResultSet rs = null;
		Calendar calendar = Calendar.getInstance();
		int status = serverStatRecord.getAvailabilityStatus();
		int availabilityStatus;

		// Reported 1 and -1 both store 1; 0 and any other value store 0.
		if (status == 1)
		{
			// probe is up (1)
			availabilityStatus = 1;
		}
		else if (status == 0)
		{
			// probe is down (0)
			availabilityStatus = 0;
		}
		else if (status == -1)
		{
			// probe was skipped (1)
			availabilityStatus = 1;
		}
		else
		{
			// default SS_DOWN
			availabilityStatus = 0;
		}
		String probestring = Util.getGenericId(serverStatRecord.getProbeId());
		int probeId = _probes.getId(probestring);
		// Calendar.getInstance uses the JVM default time zone, so the year, day, hour and minute
		// columns follow that zone, while minuteKey counts absolute minutes.
		calendar.setTime(serverStatRecord.getCurrentTime());
		int yearValue = calendar.get(Calendar.YEAR);
		int doyValue = calendar.get(Calendar.DAY_OF_YEAR);
		int hourValue = calendar.get(Calendar.HOUR_OF_DAY);
		int minuteValue = calendar.get(Calendar.MINUTE);
		// For example, 1,680,000,000,000 ms divided by 60000 gives minuteKey 28,000,000, and times
		// 10 plus status gives 280,000,001.
		int minuteKey = (int) (serverStatRecord.getCurrentTime().getTime() / 60000); // the minute, counted from 1970
		int index;
		// Stays 0 only when the probe has no map entry yet, so only the first record per probe, or
		// the first after a failure or clear, queries the table.
		int action = 0;

		// check serverstat hashmap
		Integer cstat = (Integer) serverstat.get(probestring);
		// 0 - query, then insert or update
		// 1 - update
		// 2 - insert
		
		if (cstat == null) {
			// no exist, insert
			serverstat.put(probestring, new Integer((minuteKey * 10)+availabilityStatus));
		}
		else {
			// Unpacks the entry: 280000001 gives stat 1 and min 28000000.
			int stat = cstat.intValue() % 10;
			int min = cstat.intValue() / 10;
			// Within the same minute, a repeat of the stored status or any down report returns
			// without touching the database, so a row can only move from 0 to 1; stored 0 then
			// reported 1 gives action 1.
			if (minuteKey == min) {
				// same minute, different status, then update
				if (availabilityStatus == stat || availabilityStatus == 0) {
					// we already did this one, or it is down and the row is up: just return
					return;
				}
				else {
					action = 1;
					serverstat.put(probestring, new Integer((minuteKey * 10)+availabilityStatus));
				}
			}
			else {
				// different minute, lets insert new row
				action = 2;
				serverstat.put(probestring, new Integer((minuteKey * 10)+availabilityStatus));
			}
		}
		
		try
		{
			// The shared connection is opened lazily, and reopened after a reset or if it was
			// found closed.
			if (SSconn == null || SSconn.isClosed()) {
				SSconn = _dba.getDbConn();
			}
			// action 0 -- did not find the entry in serverstat records, 
			// need to do query
			if (action == 0) {
				//	PROBE_ID, STARTTIME, YEARVALUE, DOYVALUE, HOURVALUE, MINUTEVALUE, 
				//	FSEQUENCE, STATUS
				boolean recordExists = false;
				int oldStatus = 0;
				try
				{
					// Unlike the update and insert statements, the query is prepared on every call
					// and closed in the finally block below.
					pstmtquerySS = _dba.prepareStatement(SSconn, selectSql);
					index = 1;
					pstmtquerySS.setInt(index++, probeId); // PROBE_ID
					pstmtquerySS.setInt(index++, yearValue); // YEARVALUE
					pstmtquerySS.setInt(index++, doyValue); // DOYVALUE
					pstmtquerySS.setInt(index++, hourValue); // HOURVALUE
					pstmtquerySS.setInt(index++, minuteValue); // MINUTEVALUE
					rs = pstmtquerySS.executeQuery();
					// Only the first matching row is read.
					if (rs.next()) // We have data already, let's update
					{
						recordExists = true;
						oldStatus = rs.getInt("STATUS");
					}
				} finally {
					// An SQLException while closing is rethrown; any other Throwable from closing
					// is ignored.
					try
					{
						if (rs != null) 
							rs.close();
					}
					catch (SQLException e) 
					{
						throw e;
					}
					catch (Throwable t) { };
					
					try
					{
						if (pstmtquerySS != null) 
							pstmtquerySS.close();
					}
					catch (SQLException e) 
					{
						throw e;
					}
					catch (Throwable t) { };
				}
				
				if (recordExists)
				{
					int newStatus;
					// An existing row is only ever raised from 0 to 1. For example, old 1 and new
					// 0 gives newStatus 1, so no update runs.
					if (availabilityStatus == 1)
					{
						newStatus = 1;
					}
					else
					{
						newStatus = oldStatus; // Doesn't change status
					}
					if (newStatus != oldStatus)
					{
						if (pstmtupdateSS == null) {
							pstmtupdateSS = _dba.prepareStatement(SSconn, updateSql);
						}
						index = 1;
						pstmtupdateSS.setInt(index++, newStatus); //STATUS
						pstmtupdateSS.setInt(index++, probeId); // PROBE_ID
						pstmtupdateSS.setInt(index++, yearValue); // YEARVALUE
						pstmtupdateSS.setInt(index++, doyValue); // DOYVALUE
						pstmtupdateSS.setInt(index++, hourValue); // HOURVALUE
						pstmtupdateSS.setInt(index++, minuteValue); // MINUTEVALUE
						pstmtupdateSS.executeUpdate();
					}
				}
				else
				{
					index = 1;
					// Prepared on first use and reused until resetSSConnections nulls it.
					if (pstmtinsertSS == null) {
						pstmtinsertSS = _dba.prepareStatement(SSconn, insertSql);
					}
					pstmtinsertSS.setInt(index++, probeId); // PROBEID
					pstmtinsertSS.setTimestamp(index++, new java.sql.Timestamp(serverStatRecord.getCurrentTime().getTime())); // STARTTIME
					pstmtinsertSS.setInt(index++, yearValue); // YEARVALUE
					pstmtinsertSS.setInt(index++, doyValue); // DOYVALUE
					pstmtinsertSS.setInt(index++, hourValue); // HOURVALUE
					pstmtinsertSS.setInt(index++, minuteValue); // MINUTEVALUE
					pstmtinsertSS.setInt(index++, 0); // FSEQUENCE
					pstmtinsertSS.setInt(index++, availabilityStatus); // AVAILABILITY
					pstmtinsertSS.executeUpdate();
				}
			}
			else if (action == 1) { // Serverstat exist in map, update existing row
				// Reached only for a same-minute change from 0 to 1, so this sets the row to 1.
				if (pstmtupdateSS == null) {
					pstmtupdateSS = _dba.prepareStatement(SSconn, updateSql);
				}
				index = 1;
				pstmtupdateSS.setInt(index++, availabilityStatus); //STATUS
				pstmtupdateSS.setInt(index++, probeId); // PROBE_ID
				pstmtupdateSS.setInt(index++, yearValue); // YEARVALUE
				pstmtupdateSS.setInt(index++, doyValue); // DOYVALUE
				pstmtupdateSS.setInt(index++, hourValue); // HOURVALUE
				pstmtupdateSS.setInt(index++, minuteValue); // MINUTEVALUE
				pstmtupdateSS.executeUpdate();
			}
			else if (action == 2) {
				index = 1;
				if (pstmtinsertSS == null) {
					pstmtinsertSS = _dba.prepareStatement(SSconn, insertSql);
				}
				pstmtinsertSS.setInt(index++, probeId); // PROBEID
				pstmtinsertSS.setTimestamp(index++, new java.sql.Timestamp(serverStatRecord.getCurrentTime().getTime())); // STARTTIME
				pstmtinsertSS.setInt(index++, yearValue); // YEARVALUE
				pstmtinsertSS.setInt(index++, doyValue); // DOYVALUE
				pstmtinsertSS.setInt(index++, hourValue); // HOURVALUE
				pstmtinsertSS.setInt(index++, minuteValue); // MINUTEVALUE
				pstmtinsertSS.setInt(index++, 0); // FSEQUENCE
				pstmtinsertSS.setInt(index++, availabilityStatus); // AVAILABILITY
				pstmtinsertSS.executeUpdate();
			}
		}
		catch (SQLException e) {
			// Dropping the entry sends this probe's next record back to action 0, so the table
			// decides between insert and update.
			serverstat.remove(probestring); // not written: ask the table next time
			throw e;
		}
		finally
		{
			try {
				// This commit runs on success and failure alike; a commit SQLException thrown here
				// replaces any exception already propagating.
				if (SSconn != null) SSconn.commit();
			} catch (SQLException e) {
				throw e;
			}
			catch (Throwable t) {}
		}
	}

	/**
	 * Binds the eight VOLUMESTAT insert columns on pstmti and adds them to its batch. The caller
	 * executes the batch and closes the statements.
	 */
	private void writeVolumeData(final DbPreparedStatement pstmtq, final DbPreparedStatement pstmtu, final DbPreparedStatement pstmti,
									final VolumeStatRecord volumeStatRecord, final int avgResTime) throws SQLException
	{
		ResultSet rs = null;
		// Store time as Calendar - year, day of year, hour, minute
		Calendar calendar = Calendar.getInstance();
		int probeId = _probes.getId(Util.getGenericId(volumeStatRecord.getProbeId())); // Probe
		long requestCount = volumeStatRecord.getRequestCount();
		// Calendar fields come from the record time in the JVM default time zone, the same as for
		// server stats.
		java.sql.Timestamp timestamp = new java.sql.Timestamp(volumeStatRecord.getTimeInMillis());
		calendar.setTime(timestamp);
		int yearValue = calendar.get(Calendar.YEAR);
		int doyValue = calendar.get(Calendar.DAY_OF_YEAR);
		int hourValue = calendar.get(Calendar.HOUR_OF_DAY);
		int minuteValue = calendar.get(Calendar.MINUTE);
		
		
		int index = 1;
		try
		{
			pstmti.setInt(index++, probeId); // PROBE_ID
			pstmti.setTimestamp(index++,timestamp); // STARTTIME
			pstmti.setInt(index++, yearValue); // YEARVALUE
			pstmti.setInt(index++, doyValue); // DOYVALUE
			pstmti.setInt(index++, hourValue); // HOURVALUE
			pstmti.setInt(index++, minuteValue); // MINUTEVALUE
			pstmti.setLong(index++, requestCount); // REQ_COUNT
			pstmti.setInt(index++, avgResTime); // AVG_RES_TIME
			pstmti.addBatch();
		}
		catch (SQLException e) {
			throw e;
		}

	}

	/**
	 * Runs the volume step, then the memory step, on one new connection. The finally block commits
	 * and closes it, swallowing any error, and an SQLException from either step propagates to run.
	 */
	private void processRecord(final ProbeStatsRecord probeStatsRecord) throws SQLException{
		
		Connection conn = null;
		
		try {
			conn = _dba.getDbConn();
			processVolumeRecord(probeStatsRecord, conn);
			processMemoryData(probeStatsRecord, conn);
		} finally {

			try {
				if (conn != null) conn.commit();
			}
			catch (Throwable t) {}
			try {
				if (conn != null) conn.close();
			}
			catch (Throwable t) {}
			conn = null;
		}
	}
	
    /**
	 * Process all of the available volume data.
	 *
	 * @param probeStatsRecord   ProbeStatsRecord container
     *                           with all of the volume statistics.
	 * @exception                SQLException
	 *                           on database failures.
	 */
	private void processVolumeRecord(final ProbeStatsRecord probeStatsRecord, final Connection conn) throws SQLException
	{
		DbPreparedStatement pstmtq = null;
		DbPreparedStatement pstmtu = null;
		DbPreparedStatement pstmti = null;
		try
		{
			// One update and one insert statement are prepared per record and shared across every
			// probe in the map; the select is prepared once per probe inside the loop.
			pstmtu = _dba.prepareStatement(conn, updateSqlVS);
			pstmti = _dba.prepareStatement(conn, insertSqlVS);
			long timeInMillis = probeStatsRecord.getTimeInMillis();
			Set keyset = probeStatsRecord.getProbeStatsMap().keySet();
			Iterator iterator = keyset.iterator();
			while (iterator.hasNext())
			{
				// The map's keys are the probe ids, used to look up each ProbeStats.
				String octigateId = (String) iterator.next();
				ProbeStats probeStats = probeStatsRecord.getProbeStatsById(octigateId);
				long requestCount = probeStats.getRequestThroughput();
				VolumeStatRecord volumeStatRecord = new VolumeStatRecord();
				volumeStatRecord.setProbeId(octigateId);
				volumeStatRecord.setTimeInMillis(timeInMillis);
				volumeStatRecord.setRequestCount(requestCount);
				pstmtq = _dba.prepareStatement(conn, selectSqlVS);
				// The average response time is divided by 1000.0 and truncated toward zero, so
				// 2500 becomes 2.
				writeVolumeData(pstmtq, pstmtu, pstmti, volumeStatRecord, (int)(probeStats.getAverageResponseTime()/1000.0));
				try {
					pstmtq.close();
				}
				catch (Exception ignore) {
					// swallow it
				}
			}
		}
		catch (RemoteException exception)
		{
			// A RemoteException from the stats getters is logged; the finally block still executes
			// whatever rows were batched.
			_log.error("PROCESS_REQUEST_COUNT_ERROR", exception);
		}
		finally
		{
			try
			{
				if (pstmtq != null) 
					pstmtq.close();
			}
			catch (Throwable t) { };
			
			// Batches are executed in the finally block, so rows added before a failure are still
			// sent; execution errors are logged, not thrown.
			try
			{
				if (pstmtu != null) 
					pstmtu.executeBatch();
			}
			catch (Throwable t) { _log.error("INSERT_ERROR", t); };

			try
			{
				if (pstmtu != null) 
					pstmtu.close();
			}
			catch (Throwable t) { };

			try
			{
				if (pstmti != null) 
					pstmti.executeBatch();
			}
			catch (Throwable t) { _log.error("INSERT_ERROR", t); };

			try
			{
				if (pstmti != null) 
					pstmti.close();
			}
			catch (Throwable t) { };
			
			// Commits the batched rows on the caller's connection before processMemoryData runs.
			try {
				if (conn != null) conn.commit();
			}
			catch (Throwable t) {}
		}
	}

	/**
	 * Writes one MEMORY_DATA row per probe in the record, all sharing the record's timestamp and
	 * minute fields, as a single batch committed together.
	 */
	private void processMemoryData(final ProbeStatsRecord probeStatsRecord, final Connection conn) throws SQLException 
	{
		
		DbPreparedStatement pstmt = null;
		Calendar calendar = Calendar.getInstance();
		boolean insertedrecords = false;
		ProbeStats probeStats = null;
		
		try {
		 	
		 	java.sql.Timestamp timestamp = new java.sql.Timestamp(probeStatsRecord.getTimeInMillis());
			calendar.setTime(timestamp);
			int yearValue = calendar.get(Calendar.YEAR);
			int doyValue = calendar.get(Calendar.DAY_OF_YEAR);
			int hourValue = calendar.get(Calendar.HOUR_OF_DAY);
			int minuteValue = calendar.get(Calendar.MINUTE);

			// With auto-commit off, the whole batch becomes visible only at the commit below.
			conn.setAutoCommit(false);

			pstmt = _dba.prepareStatement(conn, memoryInsertSQL);
			Set keyset = probeStatsRecord.getProbeStatsMap().keySet();
			Iterator iterator = keyset.iterator();
			while (iterator.hasNext()) 
			{
				insertedrecords = true;
				String probeId = (String) iterator.next();
					probeStats = probeStatsRecord.getProbeStatsById(probeId);
					pstmt.setString(1, probeId);
					pstmt.setTimestamp(2, timestamp);
					pstmt.setInt(3, yearValue); // yearvalue
					pstmt.setInt(4, doyValue);  // doyvalue
					pstmt.setInt(5, hourValue);  // hourvalue
					pstmt.setInt(6, minuteValue); // minutevalue
					pstmt.setInt(7, (int)probeStats.getCPUUtilization()); // CPU UTIL
					// Memory used is converted to whole mebibytes: a total of 536,870,912 minus a
					// free of 268,435,456 is 268,435,456, and dividing by 1,048,576 gives 256.
					long memoryused = (probeStats.getTotalMemory() - probeStats.getFreeMemory());
					pstmt.setInt(8, (int)(memoryused / (1024*1024L)));  // Memory Used
					pstmt.setLong(9, probeStats.getRequestThroughput());
					pstmt.setInt(10, (int)(probeStats.getAverageResponseTime()/1000.0));
					pstmt.setInt(11, probeStats.getActiveSessions());
					pstmt.setInt(12, (int)probeStats.getPagingRate());
					long edsaMemoryUsed = probeStats.getEDSATotalMemory() - probeStats.getEDSAFreeMemory();
					// Column 13 is computed the same way as column 8; a zero difference writes 0.
					if (edsaMemoryUsed != 0L)
						pstmt.setInt(13, (int)(edsaMemoryUsed / (1024*1024L)));
					else
						pstmt.setInt(13, 0);
					pstmt.addBatch();
					_log.debugMessage("probeStats.getCpuUtilization() = " + probeStats.getCPUUtilization());
		 		_log.debugMessage("probeStats.getTotalMemory() = " + probeStats.getTotalMemory());
		 		_log.debugMessage("probeStats.getFreeMemory() = " + probeStats.getFreeMemory());
		 		_log.debugMessage("probeStats.getAverageResponseTime() = " + probeStats.getAverageResponseTime());
			}
			
			// The batch runs only if at least one probe was added.
			if (insertedrecords) {
				pstmt.executeBatch();
			}

			conn.commit();
		} catch (java.sql.SQLException excep) {
			try {
				if (pstmt != null) pstmt.close();
				pstmt = null;
			}
			catch (Exception ex) {}
			try {
				_log.error("INSERT_ERROR", excep);
			}
			catch (Exception ex) {}

		} catch (java.rmi.RemoteException re) {
			try {
				if (pstmt != null) pstmt.close();
				pstmt = null;
			}
			catch (Exception ex) {}
			try {
				_log.error("INSERT_ERROR", re);
			}
			catch (Exception ex) {}		}
		finally {

			try {
				if (pstmt != null) pstmt.close();
			}
			catch (Throwable t) {}

		}
		
	}



	/**
	 * Stop the work loop and interrupt the thread.
	 */
	public void shutdown()
	{
		// The flag stops the loop at its next check; the interrupt wakes a sleeping loop, whose
		// sleep catches and ignores it, so the thread exits without waiting out the interval.
		_active = false;
		interrupt();
	}
}
