/*
 * Controls the lifecycle of one background memory reader thread built from the supplied
 * configuration. start creates and starts a new reader, stop asks the current reader to shut down,
 * and restart calls the two in that order. getState reports whether the current reader thread is
 * alive.
 */
package com.welnomex.archiveagent.memory;

import com.welnomex.archiveagent.common.Configuration;
import com.welnomex.common.log.Log;

import java.util.Properties;

/*
 * Memory Agent
 */

public class MemoryAgent 
{

    private static final String copyright = "" +
        "(c) 2002 Sample Vendor Ltd." + '\n' +
        "All Rights Reserved" + '\n';
    
    private static Log _log = new Log(MemoryAgent.class);
    private MemoryReaderThread _readerThread;
    private Configuration _config;

    /**
     * Constructor for the MemoryAgent object
     *
     */
    public MemoryAgent(Configuration config) {
        _config = config;
    }

    /**
     * Start up this component.
     */
    public synchronized void start() {
        
        _log.info("START");

	try {
            // Each start builds a fresh reader from the stored configuration. A failure while
            // building or starting it is logged, not thrown.
            _readerThread = new MemoryReaderThread(_config);
            _readerThread.start();

	} catch (Exception e) {
	    _log.error("STARTUP_ERROR", e);
	}
	
    }

    /**
     * Shuts down this component.
     */
    public synchronized void stop() {

        _log.info("STOP");
	if (_readerThread != null) _readerThread.shutdown();

    }

    /**
     * Restarts this component.
     */
    public synchronized void restart() {
        
	// stop only signals the reader to end and does not wait for it, so start may create the new
	// reader while the old one is still finishing.
	stop();
	start(); 

    }

    /**
     * Get the state of this component.
     */
    public Properties getState() {
        
        boolean alive = false;
        Properties state = new Properties();

        try {
            // Before the first start the field is null. The resulting exception is caught and
            // reported as "not running".
            alive = _readerThread.isAlive();
        } catch (Exception e1) {
            alive = false;
        }

        if (alive) {
            state.put("MemoryAgent.Reader", "running");
        } else {
            state.put("MemoryAgent.Reader", "not running");
        }

        return state;

    }

}
