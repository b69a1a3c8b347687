package com.welnomex.archiveagent.trap;

import com.welnomex.archiveagent.common.Configuration;
import com.welnomex.archiveagent.common.RefTable;
import com.welnomex.common.log.Log;

import java.util.Properties;

/**
* Startup and shutdown
*/
public class TrapAgent {
	private static final String copyright =
		"(c) 2002-2003 Example Software Inc."+
		"\nAll Rights Reserved\n";

	private static Log _log = new Log(TrapAgent.class);
	
	private TrapReaderThread _readerThread;
	private Configuration _config;
	private RefTable _probes;
	private RefTable _textString;
	
	public TrapAgent(Configuration config, RefTable textString, RefTable probes) {
		_config = config;
		_probes = probes;
		_textString = textString;
	}
	
	/**
	* Start the Trap Agent
	*/
	public synchronized void start() {
		// A failure to build or start the reader is only logged, so callers learn of it through
		// getState.
		try {
			_readerThread = new TrapReaderThread(_config, _textString, _probes);
			_readerThread.start();
		}
		catch (Exception e) {
			_log.error("STARTUP_ERROR", e);
		}
		
	}
	
	/**
	* Stop the Trap Agent
	*/
	public synchronized void stop() {	
		// Calling this before any start does nothing; shutdown only signals the reader and does
		// not wait for it to end.
		if (_readerThread != null) _readerThread.shutdown();
	}
	
	/** Stop, then start the agent */
	public synchronized void restart() {
		// The old reader is only signalled, so it may still be finishing while start creates the
		// new one.
		stop();
		start();
	}
	
	/**
	* Returns a table containing the runtime
	* state of this application

	* @return table detailing the state 
	*/
	public Properties getState()
	{
		Properties state = new Properties();

		boolean alive = false;
		// Get the state of each thread object

		try {
			// The catch also covers the time before the first start, when no reader exists yet.
			alive = _readerThread.isAlive();
		}
		catch (Exception e) {
			alive = false;
		}
		if (alive == true) {
			state.put("TrapAgent.Reader", "running");
		}
		else {
			state.put("TrapAgent.Reader", "not running");
		}
		return state;
	}
}
