/*
 * Consumes messages from the in-process "polling" queue and applies each polling statistics record
 * to the WEBSERVERCHARTDATA table. A record either inserts one row or, when flagged for deletion,
 * removes all rows for its server. run loops while the volatile _active flag is set. It fetches
 * the consumer again whenever it is missing or a communication error dropped it, and sleeps the
 * configured time when the queue is empty or at end of data. When data trimming is enabled,
 * construction also schedules a periodic cleanup task, which shutdown cancels before it interrupts
 * the thread.
 */
package com.welnomex.archiveagent.polling;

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
import com.welnomex.model.PollingStatRecord;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class PollingReaderThread extends Thread {

   private static final String copyright = "(c) 2002 Example Software Inc.\n" +
                                           "All Rights Reserved\n";

   private static Log _log = new Log(PollingReaderThread.class);

   /**
    * shutdown clears this flag from another thread, and volatile makes the change visible to the
    * loop in run.
    */
   private volatile boolean _active;
   private Configuration _config;
   private DbAccess _dba;
   private int _sleepTime;
   private String QUEUE_NAME = "polling";
   /**
    * Counts the records written since the queue was last found empty; it is used only for the
    * debug log.
    */
   private int _putCount;

   private DeleteData webserverDeleteData;

   public PollingReaderThread(Configuration config) {
      super("PollingReaderThread");

      _config = config;
      _active = true;
      // The same delay also spaces out retries after a failure to obtain a queue consumer.
      _sleepTime = _config.POLLING_READER_SLEEPTIME;

      _dba = _config.getDbAccess();

      registerDeleteDataTasks();
   }

   private void registerDeleteDataTasks(){
      if( _config.ENABLE_DATATRIMMER ){
         try{
            webserverDeleteData = new DeleteData(_config, "WEBSERVERCHARTDATA",
                                                 "SERVERID", false,
                                                 "CURRENTTIME", 70);

            // The period works out to 7,200,000, which is milliseconds, so the first cleanup runs
            // 10 ms after scheduling.
            long timeStart = 10L;
            long period = 2 * 60 * 60 * 1000L;  // Start the timer again in 2 hours.

            DBDataCleanUp.getInstance().schedule(webserverDeleteData, timeStart, period);
         }catch(Exception e){
            // A failure to build or schedule the task is only printed, and webserverDeleteData may
            // stay null; the reader still runs without trimming.
            e.printStackTrace();
         }
      }
   }

   public void run() {

      Consumer consumer = null;
      Object object = null;

      _putCount = 0;

      while (_active) {

         // This branch runs on the first pass and again after a communication error has set
         // consumer to null.
         if (consumer == null) {
            try {
               consumer = Server.getInstance().getArchiveAgentService().getInProcessConsumer(QUEUE_NAME);
               _log.debug("FOUND_QUEUE", QUEUE_NAME);

            } catch (Exception e) {
               _log.error("QUEUE_ERROR", e);
               consumer = null;

               try {
                  // Waiting here keeps a missing queue from being polled in a tight loop. An
                  // interrupt from shutdown only ends the sleep early, and the loop then re-checks
                  // _active.
                  sleep(_sleepTime);
               } catch (InterruptedException e2) {
                  // ignore
               }
            }
         }

         if (consumer != null) {

            try {

               object = consumer.dequeue();

               if (object == null) {

                  _log.debug("NO_MORE_MESSAGE", String.valueOf(_sleepTime));

                  // Logs the size of each drained batch once and then resets it. For example, five
                  // records written before the queue empties log WORK_COUNT 5.
                  if (_putCount > 0) {
                     _log.debug("WORK_COUNT", String.valueOf(_putCount));
                     _putCount = 0;
                  }

                  try {
                     sleep(_sleepTime);
                  } catch (InterruptedException e) {
                     // ignore
                  }

                  // Jumps to the loop head so that _active is re-checked after every idle sleep.
                  continue;
               }

               if (object instanceof PollingStatRecord) {
                  try {
                     writePollingStatData((PollingStatRecord) object);
                     _putCount += 1;
                  } catch (SQLException e) {
                     // A failed database write is logged and the record is dropped: _putCount is
                     // not incremented and the loop moves on.
                     _log.error("INSERT_ERROR", e);
                  }

               } else {
                  _log.warn("UNKNOWN_MESSAGE");
               }

            } catch (ArchiveAgentExceptionCommunication e) {
               _log.error("COMMUNICATION_ERROR", e);
               // Setting consumer to null makes the next iteration fetch a new consumer.
               consumer = null;

            } catch (ArchiveAgentExceptionEOF e) {
               // End of data is handled like an empty queue: the thread waits and keeps the same
               // consumer.
               _log.debug("NO_MORE_MESSAGE", String.valueOf(_sleepTime));

               try {
                  sleep(_sleepTime);
               } catch (InterruptedException e2) {
                  // ignore
               }
            }

         } // end if(consumer != null)

      } // end while(_active)
   }


   /**
    * Applies one record in its own transaction on a new connection. A server id of 0 means the
    * record is skipped. A pending-delete record removes every row for that server; any other
    * record inserts one seven-column row. The commit runs only after the statement succeeds, and
    * the outer finally always closes the connection, so an exception skips the commit.
    */
   private void writePollingStatData(PollingStatRecord rec) throws SQLException {

      Connection conn = null;
      DbPreparedStatement pstmt = null;

      if (rec.getServerId() == 0) {
         // no server id assigned yet
         return;
      }

      try {
         conn = _dba.getDbConn();
         conn.setAutoCommit(false);

         if (rec.getPendingDelete()) { //delete records in the webServerChartdata table with the input rec.getServerId();
            try{
                StringBuffer sb = new StringBuffer();
                sb.append("delete from WEBSERVERCHARTDATA where SERVERID=");
                sb.append(rec.getServerId());

                pstmt = _dba.prepareStatement(conn, sb.toString());
                pstmt.executeUpdate();
            }finally{
                try{pstmt.close();} catch (Throwable e){}
            }

         } else {
            String insertSQL = "insert into WEBSERVERCHARTDATA values (?,?,?,?,?,?,?)";
            try{
                pstmt = _dba.prepareStatement(conn, insertSQL);

                pstmt.setInt(1,rec.getServerId());
                pstmt.setString(2,rec.getIP());
                pstmt.setInt(3,rec.getPort());
                // The timestamp string must hold epoch milliseconds as a decimal long. For
                // example, "1000" becomes one second after the epoch.
                pstmt.setTimestamp(4,new Timestamp(Long.parseLong(rec.getTimeStamp())));
                pstmt.setInt(5,rec.getBytesPerSec());
                pstmt.setInt(6,rec.getReqPerSec());
                pstmt.setInt(7,rec.getBytesPerReq());
                // This is a batch of one, so executeBatch sends the single row.
                pstmt.addBatch();
                pstmt.executeBatch();
            }finally{
                try{pstmt.close();} catch (Throwable e){}
            }
         }

         // The inner finally blocks have already closed the statement, so clearing it stops the
         // outer finally from closing it a second time.
         pstmt = null;

         conn.commit();

      } finally {

         try {
            if (pstmt != null) {pstmt.close();}
         } catch (Exception ex) {
            // ignore
         }

         try {
            if (conn != null) {conn.close();}
         } catch (Exception ex) {
            // ignore
         }
      }
   }

   public void shutdown() {

      _active = false;
      // Errors while cancelling, including when no task was ever registered, are swallowed so that
      // shutdown still reaches the interrupt.
      try{DBDataCleanUp.getInstance().cancel(webserverDeleteData);} catch(Exception e){}

      // Wakes the thread from sleep so that it sees _active is false without waiting out the full
      // interval.
      this.interrupt();
   }
}
