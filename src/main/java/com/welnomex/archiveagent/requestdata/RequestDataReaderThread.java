/*
 * Drains the in-process "method" queue and routes each message into a shared RequestDataBuffer by
 * its kind. Request records of type 40 and 41 go to their own buffer calls, other request records
 * must first pass validRequestRecord, and trace records go to the buffer's trace handler. The loop
 * runs while a volatile flag is set, fetches the consumer again after communication errors, and
 * sleeps when the queue is empty. validRequestRecord checks the enter/exit nesting of a record's
 * method list and may strip entries from that list in place. When trimming is enabled, an
 * IMSTHREADS cleanup task is scheduled at construction and cancelled at shutdown.
 */
package com.welnomex.archiveagent.requestdata;

import com.welnomex.archiveagent.ArchiveAgentExceptionCommunication;
import com.welnomex.archiveagent.ArchiveAgentExceptionEOF;
import com.welnomex.archiveagent.Consumer;
import com.welnomex.archiveagent.DBDataCleanUp;
import com.welnomex.archiveagent.Server;
import com.welnomex.archiveagent.common.Configuration;
import com.welnomex.archiveagent.common.DeleteData;
import com.welnomex.common.log.Log;
import com.welnomex.model.MethodRecord;
import com.welnomex.model.RequestLevelRecord;
import com.welnomex.model.RequestRecord;
import com.welnomex.model.TraceRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

public class RequestDataReaderThread extends Thread {

   private static final String copyright = "(c) 2002 Example Software Inc.\n" +
                                           "All Rights Reserved\n";

   private static Log _log = new Log(RequestDataReaderThread.class);

   private RequestDataBuffer _buffer;

   /**
    * shutdown clears this flag from another thread, and volatile makes the change visible to run.
    */
   private volatile boolean _active;
   private int _sleepTime;
   private String QUEUE_NAME = "method";

   /**
    * Stays null when trimming is disabled or scheduling failed; shutdown still passes it to cancel
    * inside a catch.
    */
   private DeleteData imsDeleteData = null;

   private Configuration _config = null;

   public RequestDataReaderThread(Configuration config, RequestDataBuffer buffer) {
      super("RequestDataReaderThread");
      _buffer = buffer;
      _active = true;
      _sleepTime = config.REQUESTDATA_READER_SLEEPTIME;

      _config = config;

      if( _config.ENABLE_DATATRIMMER )
         registerDeleteDataTasks(); // This method registers the tasks for deleting the unwanted data
   }

   private void registerDeleteDataTasks(){
      try{
         imsDeleteData = new DeleteData(_config, "IMSTHREADS",
                                        "REQUESTID", false,
                                        "CURRENTTIME", 60);

         // The period is 7,200,000 ms, and the first run comes 10 ms after scheduling.
         long period = 2 * 60 * 60 * 1000L;  // Start the timer again in 2 hours.

         DBDataCleanUp.getInstance().schedule(imsDeleteData, 10L, period);
      }catch(Exception e){
         e.printStackTrace();
      }
   }

   public void run() {

      Consumer consumer = null;
      Object object = null;

      while (_active) {

         if (consumer == null) {
            try {
               consumer = Server.getInstance().getArchiveAgentService().getInProcessConsumer(QUEUE_NAME);
               _log.debug("FOUND_QUEUE", QUEUE_NAME);

            } catch (Exception e) {
               _log.error("QUEUE_ERROR", e);
               consumer = null;

               try {
                  // Spaces out retries when the queue cannot be obtained; an interrupt only
                  // shortens the wait.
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
                  try {
                     sleep(_sleepTime);
                  } catch (InterruptedException e) {
                     // ignore
                  }
                  // Returns to the loop head so that _active is re-checked after each idle sleep.
                  continue;
               }

               if (object instanceof RequestRecord) {
                  // Records of type 40 and 41 skip the nesting check entirely.
                  if (((RequestRecord) object).getRequestType() == 40) {
                     _buffer.putIMSData((RequestRecord) object);

                  } else if (((RequestRecord) object).getRequestType() == 41) {
                     _buffer.putIMSAsyncData((RequestRecord) object);

                  } else if (validRequestRecord((RequestRecord) object)) {
                     // Only records that pass validation reach putData, and by then validation may
                     // already have removed their method entries.
                     _buffer.putData((RequestRecord) object);

                  } else {
                     _log.warn("INVALID_REQUEST_RECORD");
                  }

               } else if (object instanceof TraceRecord) {
                  _buffer.handleTraceRecord((TraceRecord) object);

               } else {
                  _log.warn("UNKNOWN_MESSAGE");
               }
            } catch (ArchiveAgentExceptionCommunication e) {
               _log.error("COMMUNICATION_ERROR", e);
               // Setting consumer to null forces a new consumer to be fetched on the next pass.
               consumer = null;

            } catch (ArchiveAgentExceptionEOF e) {
               _log.debug("NO_MORE_MESSAGE", String.valueOf(_sleepTime));

               try {
                  sleep(_sleepTime);
               } catch (InterruptedException e2) {
                  // ignore
               }
            } catch (Exception excep) {
                // Any other exception from routing or from the buffer is logged and the loop
                // continues with the same consumer, so one bad message does not end the thread.
                _log.error("UNKNOWN_ERROR", excep);
            }
         } // end if(consumer != null)
      } // end while(_active)
   }

   public void shutdown() {
      _active = false;

      try{
         DBDataCleanUp.getInstance().cancel(imsDeleteData);
      }catch(Exception e){}

      // Wakes the thread from sleep so that it sees _active is false promptly.
      interrupt();
   }

   /**
    * Walks the method list once and pairs each exit with an enter using two stacks. One stack
    * holds only request-level entries; the other nests request-level and method entries together.
    * A request-level exit with no matching request-level enter returns false at once. A method
    * exit with nothing to pop, or whose popped entry is not a method enter, marks a failure
    * instead. In that case every MethodRecord is removed and the method still returns true.
    * Example: for [request enter, method exit, request exit], the method exit pops the request
    * enter and the cast throws. The request exit then finds the nesting stack empty. The result is
    * that the method entry is removed and the call returns true.
    */
   public boolean validRequestRecord(RequestRecord requestRecord) {

      // check the methodList for unmatched 'exit' records
      ArrayList methodList = null;
      Stack matchingRecordStack;
      Stack parentMethodStack;
      RequestLevelRecord thisRequestLevelRecord;
      RequestLevelRecord origRequestLevelRecord;
      MethodRecord thisMethodRecord;
      MethodRecord origMethodRecord;

      boolean success = true;

      try {
         matchingRecordStack = new Stack();  //Enter/Exit Request
         parentMethodStack = new Stack();    //Enter/Exit method
         methodList = requestRecord.getMethodList();

         for (int i = 0; i < methodList.size(); i++) { // request method check
            Object object = methodList.get(i);
            if (object instanceof RequestLevelRecord) {

               thisRequestLevelRecord = (RequestLevelRecord) object;
               // The sequence number is set on every entry before any check, so the list is
               // renumbered even when the record is then rejected.
               thisRequestLevelRecord.setSeq(i);

               // A request-level enter goes onto both stacks, so it also serves as the parent of
               // the methods nested inside it.
               if (thisRequestLevelRecord.getEnterExit() == 1) {
                  matchingRecordStack.push(thisRequestLevelRecord);

                  parentMethodStack.push(thisRequestLevelRecord);

               } else if (thisRequestLevelRecord.getEnterExit() == 2) {

                  try {
                     // An empty stack or a wrong popped type is caught below, and any mismatch
                     // here rejects the whole record.
                     origRequestLevelRecord = (RequestLevelRecord) matchingRecordStack.pop();

                     if (origRequestLevelRecord.getEnterExit() != 1) {
                        return false;
                     }
                  } catch (Exception push) {
                     return false;
                  }

                  try {
                     // A problem on the nesting stack only marks a failure; it does not reject the
                     // record.
                     origRequestLevelRecord = (RequestLevelRecord) parentMethodStack.pop();
                  } catch (Exception push) {
                     success = false;
                  }
               }
            } else if (object instanceof MethodRecord) { // method check
               thisMethodRecord = (MethodRecord) object;
               thisMethodRecord.setSeq(i);


               // Method types other than 1 and 2 are neither pushed nor popped.
               if (thisMethodRecord.getMethodType() == 1) {
                  parentMethodStack.push(thisMethodRecord);

               } else if (thisMethodRecord.getMethodType() == 2) {

                  try {
                     // If the top of the stack is a request-level record, the cast throws
                     // ClassCastException, and the catch below marks a failure.
                     origMethodRecord = (MethodRecord) parentMethodStack.pop();

                     if (origMethodRecord.getMethodType() != 1) {
                        success = false;
                     }
                  } catch (Exception push) {
                     success = false;
                  }

               }

            }
         }

         // Enters still left on either stack at the end are not checked, so only extra or
         // mismatched exits lead here.
         if (!success) {
            // There are invalid 'exit' method records

            try {
               _log.warn("INVALID_REQUEST_RECORD_METHOD");
            } catch (Exception excep) {
               // ignore
            }

            // Removal happens in place through the iterator, so the caller's record loses its
            // method entries while its request-level entries stay.
            Iterator iter = methodList.iterator();
            while (iter.hasNext()) {
               Object object = iter.next();
               if (object instanceof MethodRecord) {
                  iter.remove();
               }
            }
         } //   end if(success == false)

      } finally {
         methodList = null;
         matchingRecordStack = null;
         parentMethodStack = null;
      }

      // This line is reached both for a valid list and for one whose method entries were stripped.
      return true;
   }
}
