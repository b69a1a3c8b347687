package com.welnomex.archiveagent.availability;

import com.welnomex.archiveagent.common.Configuration;
import com.welnomex.archiveagent.common.RefTable;
import com.welnomex.common.log.Log;

import java.util.Properties;

/**
 * Listens for notifications of probe availability.
 */
public class AvailabilityAgent
{
	/**
	 * The agent owns at most one reader thread, created afresh on every start.
	 */
	private static final String copyright = "(c) 2002 Example Software Ltd.\n" + "All Rights Reserved\n";
	private static Log _log = new Log(AvailabilityAgent.class);

	private AvailabilityReaderThread _readerThread;
	private Configuration _config;
	private RefTable _probes;

	/**
	 * Constructs a new availability agent.
	 *
	 * @param config   Config object
	 * @param probes   RefTable of probes
	 */
	public AvailabilityAgent(Configuration config, RefTable probes)
	{
		_config = config;
		_probes = probes;
	}

	/**
	 * Start the reader threads
	 */
	public synchronized void start()
	{
		_log.info("START");
		try
		{
			_readerThread = new AvailabilityReaderThread(_config, _probes);
			_readerThread.start();
		}
		catch (Exception exception)
		{
			// Startup failures are only logged, so callers get no exception and getState reports
			// the outcome.
			_log.error("STARTUP_ERROR", exception);
		}
	}

	/**
	 * Stop the reader threads
	 */
	public synchronized void stop()
	{
		_log.info("STOP");
		if (_readerThread != null) _readerThread.shutdown();
	}

	/**
	 * Restart all threads
	 */
	public synchronized void restart()
	{
		// stop only signals the old reader and does not wait for it, so the old and new readers
		// can briefly overlap.
		stop();
		start();
	}

	/**
	 * Returns the state of the threads.
	 *
	 * @return A properties object of the thread.
	 */
	public Properties getState()
	{
		Properties state = new Properties();

		boolean alive = false;
		try
		{
			// Before the first start the reader is null; the exception from that is swallowed and
			// reported as not running.
			alive = _readerThread.isAlive();
		}
		catch (Exception ignored)
		{
		}
		if (alive)
		{
			state.put("AvailabilityAgent.Reader", "running");
		}
		else
		{
			state.put("AvailabilityAgent.Reader", "not running");
		}

		return state;
	}
}
