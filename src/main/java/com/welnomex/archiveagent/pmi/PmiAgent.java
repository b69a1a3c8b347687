/*
 * Runs one PmiReaderThread for its owner, passing it the configuration and the two reference
 * tables given to the constructor. start builds a fresh reader and launches it, stop asks the
 * current reader to shut down, and restart does both in that order while holding the same lock.
 * getState reports in a Properties entry whether the tracked reader is alive.
 */
package com.welnomex.archiveagent.pmi;

import com.welnomex.archiveagent.common.Configuration;
import com.welnomex.archiveagent.common.RefTable;
import com.welnomex.common.log.Log;

import java.util.Properties;

public class PmiAgent
{
    private static final String copyright = "(c) 2002 Acme Widgets Inc.\nAll Rights Reserved\n";
    private static Log _log = new Log(PmiAgent.class);
    private PmiReaderThread _readerThread;
    private Configuration _config;
    private RefTable _probes;
    private RefTable _textstring;


    public PmiAgent(Configuration config, RefTable textstring, RefTable probes)
    {
        _config = config;
        _probes = probes;
        _textstring = textstring;
    }


    public synchronized void start ()
    {
        _log.info("START");
        try
        {
            // Each call replaces the tracked reader with a new one, and no earlier reader is
            // stopped here.
            _readerThread = new PmiReaderThread(_config, _textstring, _probes);
            _readerThread.start();
        }
        catch (Exception e)
        {
            _log.error("STARTUP_ERROR", e);
        }
    }


    public synchronized void stop()
    {
        _log.info("STOP");
        if (_readerThread != null) _readerThread.shutdown();
    }


    public synchronized void restart()
    {
        stop();
        start();
    }


    public Properties getState ()
    {
        Properties state = new Properties();
        boolean alive = false;
        try
        {
            // Before the first start the field is null, so this call throws and the catch reports
            // the reader as not running.
            alive = _readerThread.isAlive();
        }
        catch (Exception e)
        {
            alive =  false;
        }

        if (alive)
        {
            state.put ("PmiAgent.Reader", "running");
        }
        else
        {
            state.put ("PmiAgent.Reader", "not running");
        }

        return (state);
    }

}
