/*
 * Flushes the shared RequestDataBuffer on a fixed interval. Each pass sleeps for the configured
 * writer time and then calls writeData, until shutdown clears the flag or interrupts the sleep.
 */
package com.welnomex.archiveagent.requestdata;

import com.welnomex.archiveagent.common.Configuration;
import com.welnomex.common.log.Log;

public class RequestDataWriterThread extends Thread {

   private static final String copyright = "(c) 2002 Example Software Inc.\n" +
                                           "All Rights Reserved\n";

   private static Log _log = new Log(RequestDataWriterThread.class);

   private volatile boolean _alive;
   private int _sleepTime;
   private RequestDataBuffer _buffer;

   public RequestDataWriterThread(Configuration config, RequestDataBuffer buffer) {

      super("RequestDataWriterThread");

      _buffer = buffer;
      _sleepTime = config.REQUESTDATA_WRITER_SLEEPTIME;
      _alive = true;
   }

   public void run() {

      while (_alive) {

         try {
            // The sleep comes before the write, so the first flush happens one full interval after
            // start.
            sleep(_sleepTime);
         } catch (InterruptedException e) {
            // An interrupt ends the thread at once, without a final writeData call.
            _log.warn("INTERRUPTED");
            _alive = false;
            return;
         }

         _buffer.writeData();

      }
   }

   public void shutdown() {
      _alive = false;
      this.interrupt();
   }
}
