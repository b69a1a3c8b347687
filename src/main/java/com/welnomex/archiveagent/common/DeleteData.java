/*
 * A Runnable that removes aged rows from one configured table, using a probe column to group rows
 * and a time column to age them. deleteData opens a connection, gathers each probe value with its
 * latest timestamp, then deletes that probe's rows older than its own latest time minus the
 * window, committing after each probe. For the table named IMSTHREADS it only gathers probe values
 * whose latest time is older than now minus the window. run wraps deleteData for scheduling and
 * logs failures. Each query builder overwrites the shared sql field.
 */
package com.welnomex.archiveagent.common;

import com.welnomex.common.database.DbAccess;
import com.welnomex.common.database.DbPreparedStatement;
import com.welnomex.common.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

public class DeleteData implements Runnable {

	private static Log _log = new Log(DeleteData.class);

	private DbAccess _dba;

	private Configuration _config;

	/**
	 * Retention window in minutes, turned into milliseconds as minutes * 60 * 1000L; for example,
	 * 2 gives 120000 ms.
	 */
	private int minutes;

	/**
	 * Holds the statement built most recently by any helper, so log output refers to the last
	 * query prepared.
	 */
	private String sql;

	private String probefieldName;

	private String currentTimeFieldName;

	private String tableName;

	/**
	 * Chooses getString/setString or getInt/setInt for the probe column; numeric IDs still travel
	 * as strings inside ProbeInfo and are parsed back with Integer.parseInt before binding.
	 */
	private boolean usingStringColumn;

	private boolean deleteAllData = false;

	private long delay, period;

	public DeleteData(Configuration config, String tableName,
			String probefieldName, boolean usingStringColumn,
			String currentTimeFieldName, int minutes) {
		super();

		this.tableName = tableName;
		this.probefieldName = probefieldName;
		this.currentTimeFieldName = currentTimeFieldName;
		this.minutes = minutes;
		this.usingStringColumn = usingStringColumn;

		_config = config;
		_dba = _config.getDbAccess();

	}

	/**
	 * Catches every exception, so a failed pass never propagates out of run.
	 */
	public void run() {
		try {
			deleteData();
		} catch (Exception e) {
			try {
				_log.warn("WARN",
						"Exception occured while deleteing Data from table"
								+ tableName);
				_log.warn("WARN", e);
			} catch (Exception x) {
			}
		}
	}

	/**
	 * The delay and period are only stored and returned here, for whoever schedules this task.
	 */
	public void setDelay(long d) {
		delay = d;
	}

	public long getDelay() {
		return (delay);
	}

	public void setPeriod(long p) {
		period = p;
	}

	public long getPeriod() {
		return (period);
	}

	/**
	 * Opens one connection for both the read and the deletes and closes it in finally on every
	 * path, including the early returns.
	 */
	private void deleteData() {

		Connection conn = null;

		try {

			conn = _dba.getDbConn();

			ArrayList list = null;

			if (tableName.equals("IMSTHREADS")) {				
				// Holds only the probe values whose latest row is older than the window.
				list = getRequestIDS(conn);
				
				if (list != null && list.size() != 0)
					; // nothing is deleted for IMSTHREADS
				else
					return;				
				
			} else {
				// Lists every probe value without filtering, so each probe gets its own cutoff in
				// deleteDataFromTable.
				list = getDistinctProbeIDS(conn);
				if (list != null && list.size() != 0)
					deleteDataFromTable(list, conn);
				else
					return;
			}

		} catch (Exception e) {
			// Failures here are logged only at debug level and swallowed, so run sees a normal
			// return.
			try {
				_log.debug("DEBUG",
						"Exception occured while deleteing Data from table"
								+ tableName);
				_log.debug("DEBUG", e);
			} catch (Exception x) {
			}
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (Exception x) {
			}
		}
		return;
	}

	/**
	 * Keeps a probe value only if its latest timestamp is before now minus the window: with
	 * minutes 2, now 10:05:00 and latest 10:02:30, the cutoff is 10:03:00, so the probe is kept.
	 */
	private ArrayList getRequestIDS(Connection conn) throws SQLException {
		ArrayList list = new ArrayList();
				
		sql = "select distinct A." + probefieldName + ", "
				+ " MAX(A." + currentTimeFieldName + ") from " + tableName
				+ " A group by " + probefieldName;

		DbPreparedStatement stmt = null;
		ResultSet resultSet = null;

		try {
			stmt = _dba.prepareStatement(conn, sql);
			resultSet = stmt.executeQuery();
			while (resultSet.next()) {
				String probeID;
				if (usingStringColumn) {
					probeID = resultSet.getString(1);
				} else {
					int pID = resultSet.getInt(1);
					probeID = pID + "";
				}

				Timestamp maxtime = resultSet.getTimestamp(2);
				// A null latest timestamp raises here; the catch below then ends the loop, and the
				// rows gathered so far are returned.
				if (maxtime.getTime() < System.currentTimeMillis() - minutes
						* 60 * 1000L) {
					ProbeInfo info = new ProbeInfo();
					info.probeID = probeID;
					info.maxtime = maxtime;
					list.add(info);
				}
			}

		} catch (Exception e) {
			_log.warn("WARN", "Exception occured while getting distinct"
					+ probefieldName + "'s from table" + tableName
					+ "to delete records");
			_log.warn("WARN", e);

		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
			try {
				if (resultSet != null)
					resultSet.close();
			} catch (Exception e) {
			}
		}
		// After a query failure the partial or empty list is returned; deleteData returns without
		// action when it is empty.
		return list;
	}		
	
	/**
	 * Returns one ProbeInfo per probe value with its latest time; that time may be null and is
	 * first dereferenced in deleteDataFromTable.
	 */
	private ArrayList getDistinctProbeIDS(Connection conn) throws SQLException {
		ArrayList list = new ArrayList();
		sql = "select  A." + probefieldName + ", "
				+ " MAX(A." + currentTimeFieldName + ") from " + tableName
				+ " A group by " + probefieldName;

		DbPreparedStatement stmt = null;
		ResultSet resultSet = null;

		try {
			stmt = _dba.prepareStatement(conn, sql);
			resultSet = stmt.executeQuery();
			while (resultSet.next()) {
				String probeID;
				if (usingStringColumn) {
					probeID = resultSet.getString(1);
				} else {
					int pID = resultSet.getInt(1);
					probeID = pID + "";
				}

				Timestamp maxtime = resultSet.getTimestamp(2);
				ProbeInfo info = new ProbeInfo();
				info.probeID = probeID;
				info.maxtime = maxtime;
				list.add(info);

			}

		} catch (Exception e) {
			try {
				_log.warn("WARN", "Exception occured while getting distinct"
						+ probefieldName + "'s from table" + tableName
						+ "to delete records");
				_log.warn("WARN", "$$$$$$$$$ sql= "+sql);
				_log.warn("WARN", e);
			} catch (Exception x) {
			}
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
			try {
				if (resultSet != null)
					resultSet.close();
			} catch (Exception e) {
			}
		}

		return list;
	}

	/**
	 * Deletes all rows for each listed probe value with no time condition, adding the deletes to
	 * JDBC batches and committing each time a batch executes.
	 */
	private void deleteIMSDataFromTable(ArrayList list, Connection conn)
			throws SQLException {
		DbPreparedStatement pstmt = null;
		int batch = 0;

		try {

			// Turning off autocommit makes each explicit commit cover a whole executed batch.
			conn.setAutoCommit(false); // disable autocommit

			// remove old status records
			sql = "delete from " + tableName + " A where A." + probefieldName
					+ " = ? ";

			pstmt = _dba.prepareStatement(conn, sql);
			int size = list.size();
			for (int i = 0; i < size; i++) {
				ProbeInfo info = (ProbeInfo) list.get(i);
				if (usingStringColumn)
					pstmt.setString(1, info.probeID);
				else {
					pstmt.setInt(1, Integer.parseInt(info.probeID));
				}
				if (i % 10000 == 1) {
					pstmt.executeBatch(); // Execute the sql statements in
					// batch mode
					conn.commit();
					batch = 0;
					try {
						pstmt.close();
						pstmt.clearParameters();
					} catch (Exception x) {
					}
					pstmt = _dba.prepareStatement(conn, sql);
				} else {
					pstmt.addBatch();
					batch++;
				}
			}

			// Executes and commits the deletes added since the last batch execution.
			if (batch > 0) {
				pstmt.executeBatch(); // Execute the sql statements in
				// batch mode
				conn.commit();
			}
		} catch (Exception e) {
			try {
				_log.warn("WARN", "Exception occured while deleting data from table" + tableName);
				_log.warn("WARN", e);
			} catch (Exception x) {
			}
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception x) {
			}
		}
		return;
	}

	/**
	 * Issues one delete per probe value with a cutoff relative to that probe's latest time rather
	 * than now, so the newest window of rows survives even for a probe that stopped reporting.
	 */
	private void deleteDataFromTable(ArrayList list, Connection conn)
			throws SQLException {
		DbPreparedStatement pstmt = null;

		try {

			// With autocommit off, each probe's delete is committed on its own; an exception stops
			// the loop and leaves earlier probes' deletions committed.
			conn.setAutoCommit(false); // disable autocommit

			// remove old status records
			sql = "delete from " + tableName + " A where A." + probefieldName +
					" = ? and A." + currentTimeFieldName + "< ?";

			pstmt = _dba.prepareStatement(conn, sql);

			int size = list.size();
			for (int i = 0; i < size; i++) {
				ProbeInfo info = (ProbeInfo) list.get(i);
				if (usingStringColumn)
					pstmt.setString(1, info.probeID);
				else {
					pstmt.setInt(1, Integer.parseInt(info.probeID));
				}

				// With latest 10:30:00 and minutes 2, the cutoff is 10:28:00, and rows strictly
				// before it are deleted.
				Timestamp time = new Timestamp(info.maxtime.getTime() - minutes
						* 60 * 1000L);
				pstmt.setTimestamp(2, time);
				pstmt.executeUpdate();
				conn.commit();
			}

		} catch (Exception e) {
			try {
				_log.warn("WARN", "Exception occured while deleting data from table" + tableName);
				_log.warn("WARN", e);
			} catch (Exception x) {
			}
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception x) {
			}
		}
		return;
	}

	/**
	 * Runs one pass directly through deleteData, bypassing run, against a fixed table and column
	 * pair with a 2-minute window.
	 */
	public static void main(String[] args) {
		try {
			Configuration config = new Configuration();
			DeleteData deleteData = new DeleteData(config,
					"MQI_QUEUE_SR_OVERVIEW", "PROBE_ID", true, "CURRENT_TIME",
					2);
			deleteData.deleteData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pairs a probe value, held as a string, with the latest timestamp read for it.
	 */
	private class ProbeInfo {
		public String probeID;

		public java.sql.Timestamp maxtime;

	}

}
