/*
 * Process-wide single agent that owns an SmfWriterThread and an SmfDailyServiceImpl bound back to
 * it. Callers reach it through getInstance, which builds the agent once, and the constructor then
 * builds the service. Records that arrive through the service or directly through putData go to
 * the current writer thread. start, with or without a Configuration, launches a new writer, stop
 * asks it to shut down, and getState reports whether it is alive. putData only reaches a writer
 * after start; before that the failure is logged and the record is dropped.
 */
package com.welnomex.archiveagent.pmi.smf;

import com.welnomex.archiveagent.common.Configuration;
import com.welnomex.common.log.Log;
import com.welnomex.model.SmfDailyRecord;

import java.util.Properties;

public class SmfDailyAgent
{
    private static final String copyright = "(c) 2002 Acme Widgets Inc.\nAll Rights Reserved\n";
    private static Log _log = new Log(SmfDailyAgent.class);
    private SmfWriterThread _writerThread;

        /**
         * Being volatile means a thread that sees a non-null instance outside the lock also sees
         * it fully constructed.
         */
        private static volatile SmfDailyAgent instance = null;
        private SmfDailyServiceImpl service = null;

        // A private constructor prevents any other
        // class from instantiating.
        private SmfDailyAgent()
        {
                createService();
        }

        /**
         * Convenience method for creating the service.
         */
        private synchronized void createService()
        {
                // A failure here only logs and leaves service null, so getService tries again on
                // its next call.
                try
                {
                        service = new SmfDailyServiceImpl(this);
                }
                catch (Exception e)
                {
                        _log.warn("WARN", "Exception while creating SmfDailyServiceImpl");
                        _log.warn("WARN", e);
                }
        }

        public static SmfDailyAgent getInstance()
        {
                // The first check runs without the lock, and createInstance checks again under the
                // class lock, so at most one agent is built.
                if (instance == null)
                {
                        createInstance();
                }
                return instance;
        }

        /**
         * Create the instance
         */
        private synchronized static void createInstance()
        {
                if (instance == null)
                {
                        instance = new SmfDailyAgent();
                }
        }

        /**
         * Returns the SmfDailyServiceImpl object, creating it first if it was
         * not created beforehand.
         */
        public SmfDailyServiceImpl getService()
        {
                if (service == null)
                {
                        createService();
                }
                return service;
        }


    public synchronized void start(Configuration _config)
    {
        _log.info("INFO", "STARTING SmfDailyAgent");
        try
        {
            _writerThread = new SmfWriterThread(_config);
            _writerThread.start();
            _log.info("INFO", "SmfDailyAgent is up");
        }
        catch (Exception e)
        {
            _log.error("ERROR", "SmfDailyAgent STARTUP_ERROR" +e);
            _log.error("ERROR", e);
        }
    }

    public synchronized void start()
    {
        _log.info("INFO", "STARTING SmfDailyAgent");
        try
        {
            // Same as start(Configuration), but the writer is built with its no-argument
            // constructor.
            _writerThread = new SmfWriterThread();
            _writerThread.start();
            _log.info("INFO", "SmfDailyAgent is up");
        }
        catch (Exception e)
        {
            _log.error("ERROR", "SmfDailyAgent STARTUP_ERROR" +e);
            _log.error("ERROR", e);
        }
    }

    public synchronized void stop()
    {
        _log.info("INFO", "STOPPING SmfDailyAgent");
        if (_writerThread != null) _writerThread.shutdown();
    }


    public void putData(SmfDailyRecord cr)
    {
        try
        {
            // Before start the writer is null, so the exception is caught and logged here and the
            // caller never learns the record was lost.
            _writerThread.putData(cr);
        }
        catch (Exception e)
        {
            _log.warn("WARN", "Exception while trying to putData");
            _log.warn("WARN", e);
        }
    }

    public Properties getState ()
    {
        Properties state = new Properties();
        boolean alive = false;
        try
        {
            // If no writer was ever started, the null field lands in the catch and is reported as
            // not running.
            alive = _writerThread.isAlive();
        }
        catch (Exception e)
        {
            alive =  false;
        }

        if (alive)
        {
            state.put ("SmfDailyAgent.Writer", "running");
        }
        else
        {
            state.put ("SmfDailyAgent.Writer", "not running");
        }

        return (state);
    }



}
