/*
 * Runs a reader thread and a writer thread that share one RequestDataBuffer. The reader fills the
 * buffer from the request queue and the writer flushes it periodically. Each start creates a new
 * buffer and both threads, passing through the three reference tables given at construction. stop
 * signals both threads, and getState reports the liveness of each one under keys prefixed
 * "MethodDataAgent".
 */
package com.welnomex.archiveagent.requestdata;

import com.welnomex.archiveagent.common.Configuration;
import com.welnomex.archiveagent.common.RefTable;
import com.welnomex.common.log.Log;

import java.util.Properties;

public class RequestDataAgent {

   private static final String copyright = "(c) 2002 Example Software Inc.\n" +
                                           "All Rights Reserved\n";

   private static Log _log = new Log(RequestDataAgent.class);

   private Configuration _config;
   private RequestDataReaderThread _readerThread;
   private RequestDataWriterThread _writerThread;
   /**
    * These reference tables come from the caller and are kept only so they can be passed into each
    * new buffer.
    */
   private RefTable _textString;
   private RefTable _probes;
   private RefTable _imsthreads;

   public RequestDataAgent(Configuration config, RefTable textString, RefTable probes, RefTable imsthreads) {
      _config = config;
      _textString = textString;
      _probes = probes;
      _imsthreads = imsthreads;
   }

   public synchronized void start() {

      _log.info("START");

      // Each start gets a new buffer, so records still held in an earlier buffer are not seen by
      // the new threads.
      RequestDataBuffer buffer = null;

      try {

         buffer = new RequestDataBuffer(_config, _textString, _probes, _imsthreads);
         _readerThread = new RequestDataReaderThread(_config, buffer);
         _writerThread = new RequestDataWriterThread(_config, buffer);
         // Both threads are built before either starts, so a failure in a constructor leaves
         // neither thread running.
         _readerThread.start();
         _writerThread.start();

      } catch (Exception e) {
         _log.error("STARTUP_ERROR", e);
      }
   }

   public synchronized void stop() {
      _log.info("STOP");

      if (_readerThread != null) _readerThread.shutdown();
      if (_writerThread != null) _writerThread.shutdown();
   }

   public synchronized void restart() {
      stop();
      start();
   }

   public Properties getState() {

      Properties state = new Properties();

      boolean alive = false;

      try {
         // With no successful start this reference is null, so the call throws and the thread is
         // reported as not running; the writer check below works the same way.
         alive = _readerThread.isAlive();
      } catch (Exception e) {
         alive = false;
      }

      if (alive) {
         state.put("MethodDataAgent.Reader", "running");
      } else {
         state.put("MethodDataAgent.Reader", "not running");
      }

      try {
         alive = _writerThread.isAlive();
      } catch (Exception e) {
         alive = false;
      }

      if (alive) {
         state.put("MethodDataAgent.Writer", "running");
      } else {
         state.put("MethodDataAgent.Writer", "not running");
      }

      return state;
   }
}
