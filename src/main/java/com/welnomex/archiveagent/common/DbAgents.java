/*
 * Command-line entry point that builds the shared reference tables, starts the archive agents that
 * use them, and keeps running until "quit" or end of input arrives on standard input. start
 * creates the TEXTSTRING, PROBES and IMSTHREADS tables before any agent, because the agent
 * constructors take them. stop and getState reach every agent, so start has to have completed
 * first.
 */
package com.welnomex.archiveagent.common;

import com.welnomex.archiveagent.availability.AvailabilityAgent;
import com.welnomex.archiveagent.memory.MemoryAgent;
import com.welnomex.archiveagent.pmi.PmiAgent;
import com.welnomex.archiveagent.pmi.smf.SmfDailyAgent;
import com.welnomex.archiveagent.polling.PollingAgent;
import com.welnomex.archiveagent.requestdata.RequestDataAgent;
import com.welnomex.archiveagent.trap.TrapAgent;
import com.welnomex.common.log.Log;
import com.welnomex.common.util.FileUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Properties;
import java.util.ResourceBundle;

public class DbAgents
{
  private static final String copyright =
    "(c) 2002 Acme Widgets Ltd.\nAll Rights Reserved\n";
  private static Log _log = new Log(DbAgents.class);

  private AvailabilityAgent _availabilityAgent;
  private PmiAgent _pmiAgent;
  private RequestDataAgent _requestDataAgent;
  private MemoryAgent _memoryAgent;
  private SmfDailyAgent _smfDailyAgent = null;
  private TrapAgent _trapAgent = null;
  private PollingAgent _pollingAgent;
  
  private Configuration _config;
  private RefTable _textString;
  private RefTable _probes;
  private RefTable _imsthreads;

  public DbAgents() throws Exception
  {
    super();
    // The configuration is loaded once here and passed to every table and agent.
    _config = new Configuration();
  }

  public static void main(String args[])
  {
    try
    {
      DbAgents dbAgents = new DbAgents();
      dbAgents.start();
      try
      {
        // Blocks on console input; the loop ends on a line equal to "quit" (ignoring case and
        // surrounding blanks) or on end of stream, when readLine returns null.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(System.in));
        String lineText;
        do
        {
          System.out.println(getQuitMessage());
          lineText = bufferedReader.readLine();
        }
        while(lineText != null && !lineText.trim().toLowerCase().equals("quit"));
        dbAgents.stop();
      }
      catch(IOException e)
      {
        _log.error("INPUT_ERROR", e);
      }
    }
    catch (Exception e)
    {
      _log.error("START_ERROR", e);
    }
    // Ends the process after stop, or after a logged start or input failure, even if agent threads
    // are still running.
    System.exit(0);
  }

  /**
   * Falls back to an empty prompt when the bundle or its key cannot be loaded.
   */
  private static String getQuitMessage()
  {
    String message = "";
    try
    {
      ResourceBundle resourceBundle = FileUtil.getResourceBundle();
      String key = "com.welnomex.archiveagent.common.DbAgents";
      message = resourceBundle.getString(key + ".QUIT");
    } catch (Exception e) {
      message = "";
    }
    return message;
  }

  /**
   * Synchronized with stop so the two cannot interleave; the text-string and probes tables built
   * first are shared by several agents.
   */
  public synchronized void start() throws SQLException
  {
    _textString = new TextStringRefTable(_config, "TEXTSTRING", "ID", "TEXTSTRING", _config.TEXTSTRING_SEQ_BLOCK);
    _probes = new CommonRefTable(_config, "PROBES", "ID", "PROBEID", _config.PROBES_SEQ_BLOCK);

	_imsthreads = new CommonRefTable(_config, "IMSTHREADS","REQUESTID","THREADID",_config.IMSTHREADS_SEQ_BLOCK);

    _availabilityAgent = new AvailabilityAgent(_config, _probes);
    _availabilityAgent.start();

    _pmiAgent = new PmiAgent(_config, _textString, _probes);
    _pmiAgent.start();

    _memoryAgent = new MemoryAgent(_config);
    _memoryAgent.start();

    _requestDataAgent = new RequestDataAgent(_config, _textString, _probes, _imsthreads);
    _requestDataAgent.start();

    _smfDailyAgent = SmfDailyAgent.getInstance();
    // This agent is a single shared instance and gets its configuration when started, not when
    // constructed.
    _smfDailyAgent.start(_config);

    _trapAgent = new TrapAgent(_config, _textString, _probes);
    _trapAgent.start();

    _pollingAgent = new PollingAgent(_config);
    _pollingAgent.start();
  }

  /**
   * Stops the agents in a different order from start, with the trap agent last; calling this
   * before start reaches a null agent and throws.
   */
  public synchronized void stop()
  {
    _availabilityAgent.stop();
    _pmiAgent.stop();
    _memoryAgent.stop();
    _requestDataAgent.stop();
    _smfDailyAgent.stop();
    _pollingAgent.stop();
    _trapAgent.stop();
  }

  /**
   * Merges every agent's state into one Properties object; a key from a later agent overwrites an
   * earlier one, and any exception returns only what was merged so far.
   */
  public Properties getState()
  {
    Properties state = new Properties();
    try
    {
      state.putAll(_availabilityAgent.getState());
      state.putAll(_pmiAgent.getState());
      state.putAll(_memoryAgent.getState());
      state.putAll(_requestDataAgent.getState());
      state.putAll(_smfDailyAgent.getState());
      state.putAll(_pollingAgent.getState());
      state.putAll(_trapAgent.getState());
     }
    catch(Exception e){}

    return(state);
  }

}
