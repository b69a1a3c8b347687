/*
 * Runs one background thread that drains the "polling" queue into the database and offers start,
 * stop, restart and a status snapshot for it. start builds a fresh reader thread from the
 * configuration on each call, while stop only signals the current one. The synchronized lifecycle
 * methods keep concurrent starts and stops from interleaving on the shared thread field.
 */
package com.welnomex.archiveagent.polling;

import com.welnomex.archiveagent.common.Configuration;
import com.welnomex.common.log.Log;

import java.util.Properties;

public class PollingAgent {

   private static final String copyright = "(c) 2002 Example Software Inc.\n" +
                                           "All Rights Reserved\n";

   private static Log _log = new Log(PollingAgent.class);

   private PollingReaderThread _readerThread;
   private Configuration _config;

   public PollingAgent(Configuration config) {
      _config = config;
   }

   public synchronized void start() {
      _log.info("START");

      try {
         // Any exception here is logged and not rethrown, so callers of start never see a startup
         // failure.
         _readerThread = new PollingReaderThread(_config);
         _readerThread.start();

      } catch (Exception e) {
         _log.error("STARTUP_ERROR", e);
      }
   }

   public synchronized void stop() {
      _log.info("STOP");

      // The field is null only if no reader thread has been created yet.
      if (_readerThread != null) _readerThread.shutdown();

   }

   public synchronized void restart() {
      stop();
      start();
   }

   public Properties getState() {
      Properties state = new Properties();
      boolean alive = false;

      try {
         // Before a successful start the field is null, so this throws, and the catch reports "not
         // running".
         alive = _readerThread.isAlive();
      } catch (Exception e) {
         alive = false;
      }

      if (alive) {
         state.put("PollingAgent.Reader", "running");
      } else {
         state.put("PollingAgent.Reader", "not running");
      }

      return state;
   }
}
