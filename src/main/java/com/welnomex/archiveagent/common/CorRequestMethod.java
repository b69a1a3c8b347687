/*
 * Turns one thread's flat trace of request and method entry and exit records into paired rows of
 * TRAP_METHOD_DETAIL. putData walks the list in order. It pushes each entry on a stack and, on the
 * matching exit, pops it and binds one 14-column row through the create...Record helpers, with
 * text fields shortened and mapped to ids through the shared text-string RefTable. Records still
 * left on the stacks afterwards are paired with dummy records whose sequence is -1. Rows are
 * batched on a single prepared statement and committed by flushData, which also replaces the
 * statement; putData closes it at the end, so each call prepares it again first.
 */
package com.welnomex.archiveagent.common;

import com.welnomex.common.database.DbAccess;
import com.welnomex.common.database.DbPreparedStatement;
import com.welnomex.common.database.SequenceGen;
import com.welnomex.common.log.Log;
import com.welnomex.model.MethodRecord;
import com.welnomex.model.RequestLevelRecord;
import com.welnomex.model.TrapMethodTrace;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Writes the request and method records of a trap method trace to TRAP_METHOD_DETAIL.
 **/
public class CorRequestMethod
{
  private static final String copyright =
    "(c) 2002-2003 Acme Widgets Ltd.\nAll Rights Reserved\n";
  private static Log _log = new Log(CorRequestMethod.class);

  /**
   * Codes returned by getSqlCall for the first word of an SQL text; -1 means the text is empty or
   * starts with none of these words.
   */
  private static final int SQL_CALL_UNKNOWN = -1;
  private static final int SQL_CALL_INSERT = 0;
  private static final int SQL_CALL_DELETE = 1;
  private static final int SQL_CALL_UPDATE = 2;
  private static final int SQL_CALL_EXECUTE = 3;
  private static final int SQL_CALL_SELECT = 4;
  private static final int SQL_CALL_LOCK = 5;
  private static final int SQL_CALL_UNLOCK = 6;
  private static final int SQL_CALL_OPEN = 7;
  private static final int SQL_CALL_CLOSE = 8;
  private static final int SQL_CALL_FETCH = 9;

  /**
   * Maps shortened strings to ids for the name and URL columns of every row.
   */
  private RefTable _textString;
  private RefTable _probes;
  /**
   * The one statement used for all row writes; it is set to null after closing and recreated by
   * setupPreparedStatements, both in flushData and at the start of putData.
   */
  private DbPreparedStatement _pstmt;
  /**
   * Counts putData calls since the last flush; flushData resets it to 0.
   */
  private int _putCount = 0;
  private int _flushCount = 0;
  /**
   * Both thresholds come from the configuration: _bufferThreshold is compared with _putCount, and
   * _batchThreshold with the number of rows of one kind paired in a single call.
   */
  private int _bufferThreshold;
  private int _batchThreshold;

  private DbAccess _dba;
  private Configuration _config;

  private String _trapMethodSql;

  public CorRequestMethod(Configuration config, RefTable textString, DbAccess dba) throws SQLException
  {
    super();
    _dba = dba;
    _config = config;
    _textString = textString;
    _bufferThreshold = _config.REQUESTDATA_BUFFER_THRESHOLD;
    _batchThreshold = _config.BATCH_THRESHOLD;
    // Fourteen placeholders, matching the fourteen values that each create...Record method binds
    // in column order.
    _trapMethodSql = "insert into TRAP_METHOD_DETAIL values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    setupPreparedStatements();
  }

  /**
   * Synchronized so that only one thread at a time uses the shared statement and counters; thID is
   * written into every row and seqGen supplies each row's key.
   */
  public synchronized void putData(TrapMethodTrace trapMethodTraceRecord, SequenceGen seqGen, int thID)
  {
    Stack parentMethodStack=null;
    Stack matchingRequestRecordStack=null;
    Stack matchingMethodRecordStack=null;
    ArrayList methodList;
    RequestLevelRecord thisRequestLevelRecord;
    RequestLevelRecord origRequestLevelRecord;
    MethodRecord origMethodRecord;
    MethodRecord thisMethodRecord;
    Object object;
    int depth = 0;
    boolean forceFlush = false;

    int requestType;
    int appNameId;
    int requestNameId;
    int urlId;
    int classType;
    int classNameId;
    int methodNameId;
    int sqlCallType;
    String textString;

    try
    {
      // Needed because the finally block at the end of this method nulls _pstmt, so every call
      // after the first prepares a new statement here.
      if(_pstmt == null)
        setupPreparedStatements(); // closed by the previous putData
      // Open request entries, open method entries, and the method entries that act as caller for
      // request rows; the last stack is popped on every method exit, even when the matching pop
      // fails.
      parentMethodStack = new Stack();
      matchingRequestRecordStack = new Stack();
      matchingMethodRecordStack = new Stack();
      methodList=trapMethodTraceRecord.getMethodTrace();
      int requestCount=0;
      int methodCount=0;

      _log.debug("DEBUG", "Enter CorRequestMethod.putData(), methodList Size: " + methodList.size() + ", thID: " + thID);

      // Records are handled in list order and the index i becomes each record's sequence, so a
      // row's entry and exit sequence numbers are positions in this trace.
      for(int i=0;i<methodList.size();i++)
      {
        object=methodList.get(i);
        if(object instanceof RequestLevelRecord)
        {
          _log.debug("DEBUG", "RequestLevelRecord, i=" + i);
          thisRequestLevelRecord=(RequestLevelRecord)object;
          thisRequestLevelRecord.setSeq(i);

          // Records with any other value keep only their sequence and are otherwise skipped.
          if(thisRequestLevelRecord.getEnterExit()==1) // 1=entry
          {
            _log.debug("DEBUG", "RequestLevelRecord - START, depth: " + depth);

            depth++;
            thisRequestLevelRecord.setDepth(depth);
            matchingRequestRecordStack.push(thisRequestLevelRecord);
          }
          else if(thisRequestLevelRecord.getEnterExit()==2) // 2=exit
          {
            // Depth drops before the row is written, so a request entered at the outermost level
            // (depth 0 to 1) gets a row with depth 0.
            depth--;
            _log.debug("DEBUG", "RequestLevelRecord - END, depth: " + depth);

            // pop one entry off the "request match" stack
            try
            {
              // An exit is paired with the latest open request entry whatever its name; an exit
              // with no open entry makes pop throw, which is logged below and writes no row.
              origRequestLevelRecord=(RequestLevelRecord)matchingRequestRecordStack.pop();

              requestType = origRequestLevelRecord.getRequestType();
  
              textString = getTextString(origRequestLevelRecord.getApplicationName());
              appNameId = _textString.getId(textString);
              textString = getTextString(origRequestLevelRecord.getRequestName());
              requestNameId = _textString.getId(textString);
      
              // For request types 5 and 21 the URL is the SQL text and keeps up to 255 characters;
              // all other text is cut to 60 characters by getTextString.
              if ((requestType==5) || (requestType==21)) // SQL requests
              {
                textString = getTextStringForSQL(origRequestLevelRecord.getURL());
                urlId = _textString.getId(textString);
              }
              else
              {
                textString = getTextString(origRequestLevelRecord.getURL());
                urlId = _textString.getId(textString);
              }
      
              // peek new entry from "parent method"
              try
              {
                // Reads the innermost open method, if there is one; peek on an empty stack throws,
                // and the caller values then fall back to 0.
                origMethodRecord=(MethodRecord)parentMethodStack.peek();
                classType = origMethodRecord.getClassType();
                textString = getTextString(origMethodRecord.getClassName());
                classNameId = _textString.getId(textString);
                textString = getTextString(origMethodRecord.getMethodName());
                methodNameId = _textString.getId(textString);
              }
              catch (Exception e2)
              {
                classType = 0;
                classNameId = 0;
                methodNameId = 0;
              }

              // SQL requests use the table name as request name
              if ((requestType==5) || (requestType==21))
              {
                 // For SQL the request name id is replaced by the table name's id, e.g. "select a
                 // from emp where x=1" gives SELECT and EMP.
                 sqlCallType = getSqlCall(origRequestLevelRecord.getURL());
                 textString = getTableName(origRequestLevelRecord.getURL());
                 requestNameId =_textString.getId(textString);
              }
              else
                sqlCallType = SQL_CALL_UNKNOWN;

              try
              {
                createRequestTrapMethodDetailRecord(seqGen, thID, depth, requestType, appNameId, requestNameId, urlId, origRequestLevelRecord, thisRequestLevelRecord);
                // addBatch queues the values bound just above, and the flushData right after
                // commits them, so each request row is committed as soon as it is paired.
                _pstmt.addBatch();
                flushData();
                // periodic flush
                requestCount++;
                // With a threshold of 100, the 101st request row in one call triggers this extra
                // flush and the counter starts again at 0.
                if (requestCount > _batchThreshold)
                {
                  requestCount=0;
                  flushData();
                  _flushCount = 2;
                }
              }
              catch(SQLException e3)
              {
                _log.error("PUT_DATA_ERROR", e3);
                // Makes the end of the call flush whatever is still batched.
                forceFlush = true;
              }
            }
            catch(Exception e)
            {
              e.printStackTrace();
              _log.error("BAD_REQUEST_ERROR", e);
            }
          }
        }
        else if(object instanceof MethodRecord)
        {
          _log.debug("DEBUG", "MethodRecord, i=" + i);

          thisMethodRecord=(MethodRecord)object;
          thisMethodRecord.setSeq(i);

          if(thisMethodRecord.getMethodType()==1) // 1=MethodEntry
          {
            // increase current depth
            depth++;
            thisMethodRecord.setDepth(depth);
            _log.debug("DEBUG", "MethodRecord - ENTRY, depth: " + depth);

            // always push a MethodEntry
            matchingMethodRecordStack.push(thisMethodRecord);
            // push MethodEntry with symbol info to "parent method"
            parentMethodStack.push(thisMethodRecord);
          }
          else if(thisMethodRecord.getMethodType()==2) // 2=MethodExit
          {
            depth--;
            _log.debug("DEBUG", "MethodRecord - EXIT, depth: " + depth);

            // pop one entry off the "method match" stack
            try
            {
              // Pairs the exit with the most recent method entry; a stray exit makes pop throw,
              // which is logged as BAD_METHOD_ERROR and writes no row.
              origMethodRecord=(MethodRecord)matchingMethodRecordStack.pop();
              try
              {
                createMethodTrapMethodDetailRecord(seqGen, thID, depth, origMethodRecord, thisMethodRecord);

                // Method rows are only queued here; they are committed at the batch threshold, by
                // the next request row's flush, or by the flush at the end of the call.
                _pstmt.addBatch();

                // periodic flush
                methodCount++;
                if (methodCount > _batchThreshold)
                {
                  methodCount=0;
                  flushData();
                  _flushCount = 2;
                }
              }
              catch(SQLException e2)
              {
                _log.error("PUT_DATA_ERROR", e2);
                forceFlush = true;
              }
            }
            catch(Exception e)
            {
              _log.error("BAD_METHOD_ERROR", e);
            }

            // try to pop an entry off the "parent method"
            try
            {
              // Popped separately from the match stack so both stacks stay in step even when
              // writing the row failed.
              parentMethodStack.pop();
            }
            catch(Exception e)
            {
              _log.error("BAD_METHOD_ERROR", e);
            }
          }

        }

      }

    }
    catch (Exception error)
    {
      // Any other failure ends the walk through the list; rows already queued stay in the batch,
      // and the cleanup below still runs on whatever was pushed.
      try
      {
        _log.error("PUT_DATA_ERROR", error);
      } catch (Exception e) {}

      forceFlush = true;
    }

    // write unmatched entries with a dummy counterpart
    while(!matchingRequestRecordStack.empty())
    {
      _log.debug("DEBUG", ">>>>>>> Empty matchingRequestRecordStack");
      object=matchingRequestRecordStack.pop();
      origRequestLevelRecord=(RequestLevelRecord)object;
      if(origRequestLevelRecord.getEnterExit()==2) // 2=Exit
      {
        thisRequestLevelRecord=createDummyRequestLevelRecord(1); // create Entry
      }
      else
      {
        thisRequestLevelRecord=createDummyRequestLevelRecord(2); // create Exit
      }
      try
      {
        requestType = origRequestLevelRecord.getRequestType();

        textString = getTextString(origRequestLevelRecord.getApplicationName());
        appNameId = _textString.getId(textString);
        textString = getTextString(origRequestLevelRecord.getRequestName());
        requestNameId = _textString.getId(textString);

        if ((requestType==5) || (requestType==21)) // SQL requests
        {
          textString = getTextStringForSQL(origRequestLevelRecord.getURL());
          urlId = _textString.getId(textString);
        }
        else
        {
          textString = getTextString(origRequestLevelRecord.getURL());
          urlId = _textString.getId(textString);
        }

       // Unlike in the loop, these rows are not flushed one at a time; they go out with the final
       // flush.
       createRequestTrapMethodDetailRecord(seqGen, thID, depth, requestType, appNameId, requestNameId, urlId, origRequestLevelRecord, thisRequestLevelRecord);

       _pstmt.addBatch();
      }
      catch(Exception e)
      {
        _log.error("Empty Stack Exception(Request): ", e);
      }
    }

    // The same pairing for open method entries, using dummy method records whose sequence and
    // method id are -1.
    while(!matchingMethodRecordStack.empty())
    {
      object=matchingMethodRecordStack.pop();
      origMethodRecord=(MethodRecord)object;
      if(origMethodRecord.getMethodType()==2) // if Exit, create Entry
        thisMethodRecord=createDummyMethodDetailRecord(1); // create Entry
      else
        thisMethodRecord=createDummyMethodDetailRecord(2); // create Exit
      try
      {
        createMethodTrapMethodDetailRecord(seqGen, thID, depth, origMethodRecord, thisMethodRecord);
        _pstmt.addBatch();
      }
      catch(Exception e)
      {
        _log.error("Empty Stack Exception(Method): ", e);
      }
    }

    _putCount++;
    // Set here whatever happened before, so the threshold test always passes and every call ends
    // with a flush.
    forceFlush = true;
    try
    {
      if(_putCount >= _bufferThreshold || forceFlush)
      {
        try
        {
          _log.debug("FLUSH_DATA", String.valueOf(_putCount));
        } catch (Exception e) {}

        flushData();
        _flushCount = 2;
      }
      // Wakes any threads waiting on this object's monitor; this is legal only because putData is
      // synchronized and holds that monitor.
      notifyAll();
    }
    catch (Exception error)
    {
      try
      {
        _log.error("PUT_DATA_ERROR", error);
      } catch (Exception e) {}

    }

    finally
    {
      // Runs on every path out of this block, which is why the next call has to prepare the
      // statement again.
      closePreparedStatements();
    }
  }

  /**
   * Auto-commit is turned off so that queued rows are committed only by flushData.
   */
  private void setupPreparedStatements() throws SQLException
  {
    _pstmt = _dba.prepareStatement(_trapMethodSql);
    _pstmt.setAutoCommit(false);
  }

  /**
   * Close errors are only logged; _pstmt becomes null either way, so later code knows it has to be
   * prepared again.
   */
  private void closePreparedStatements()
  {
    if(_pstmt != null)
    {
      try
      {
        _pstmt.close();
      }
      catch (Exception e)
      {
        _log.error("ERROR", "Exception: " + e);
      }
      _pstmt = null;
    }
  }

  /**
   * Sends the queued batch and commits it, rolling back on an SQL failure; in both cases it then
   * tries to replace the statement with a new manual-commit one. Errors are logged rather than
   * thrown, so putData carries on after a failed flush.
   */
  private synchronized void flushData()
  {
    try
    {
      try
      {
        _pstmt.executeBatch();
        _pstmt.commit();
        // The statement is closed and prepared again just below, which turns auto-commit off again
        // for the next batch.
        _pstmt.setAutoCommit(true);
      }
      catch(SQLException excep)
      {
          // The rollback discards the batch; the rethrown exception reaches the outer handler,
          // which replaces the statement.
          _pstmt.rollback();
          throw excep;
      }

      try
      {
        _pstmt.close();
      }
      catch (Exception dbex)
      {
        _log.error("DB_CONN_ERROR", dbex);
      }
      _pstmt = null;
      setupPreparedStatements();
    }
    catch (Exception e)
    {
      _log.error("FLUSH_DATA_ERROR: ", e);
      try
      {
        _log.error("FLUSH_DATA_ERROR", e);
      } catch (Exception excep) {}

      try
      {
        if(_pstmt != null)
          _pstmt.close();
      } catch (Exception ignore) {}

      try
      {
        if(_pstmt != null)
          _pstmt.close();
      } catch (Exception ignore) {}

      try
      {
        setupPreparedStatements();
      }
      catch (Exception dbex)
      {
        try
        {
          _log.error("DB_CONN_ERROR", dbex);
        } catch (Exception excep) {}
      }
    }
    // Reset after every flush, whether or not it succeeded.
    _putCount = 0;
  }

  /**
   * Classifies SQL by its first whitespace-separated word, ignoring case: " select * from t" gives
   * SQL_CALL_SELECT, while null, empty text or an unknown word such as WITH gives -1.
   */
  private int getSqlCall(String text)
  {
    int val = -1;
    String firstWord = "";
    String nextToken = "";

    String sql = (text == null) ? "" : text;

    StringTokenizer st = new StringTokenizer(sql);
    if(st.hasMoreTokens())
    {
      nextToken = st.nextToken();
      firstWord = nextToken.toUpperCase().trim();

      if(firstWord.equals("INSERT"))
        val = SQL_CALL_INSERT;
      else if(firstWord.equals("DELETE"))
        val = SQL_CALL_DELETE;
      else if(firstWord.equals("UPDATE"))
        val = SQL_CALL_UPDATE;
      else if(firstWord.equals("EXECUTE"))
        val = SQL_CALL_EXECUTE;
      else if(firstWord.equals("SELECT"))
        val = SQL_CALL_SELECT;
      else if(firstWord.equals("LOCK"))
        val = SQL_CALL_LOCK;
      else if(firstWord.equals("UNLOCK"))
        val = SQL_CALL_UNLOCK;
      else if(firstWord.equals("OPEN"))
        val = SQL_CALL_OPEN;
      else if(firstWord.equals("CLOSE"))
        val = SQL_CALL_CLOSE;
      else if(firstWord.equals("FETCH"))
        val = SQL_CALL_FETCH;
    }

    return val;
  }

  /**
   * Looks up the keyword for the statement kind and returns the word after it in upper case, e.g.
   * "insert into orders values (1)" gives ORDERS; kinds with no rule, such as EXECUTE, give an
   * empty string.
   */
  private String getTableName(String text)
  {
    String sql = (text == null) ? "" : text;
    String tableName ="";

    int sqlCall = getSqlCall(sql);

    if( sqlCall == SQL_CALL_INSERT )
    {
      tableName = getFirstWordAfter(sql, "INTO");
    }
    else if( sqlCall == SQL_CALL_DELETE || sqlCall == SQL_CALL_SELECT )
    {
      tableName = getFirstWordAfter(sql, "FROM");
    }
    else if( sqlCall == SQL_CALL_UPDATE )
    {
      tableName = getFirstWordAfter(sql, "UPDATE");
    }
    else if( sqlCall == SQL_CALL_LOCK || sqlCall == SQL_CALL_UNLOCK )
    {
      tableName = getFirstWordAfter(sql, "TABLE");
    }
    else if( sqlCall == SQL_CALL_OPEN )
    {
      tableName = getFirstWordAfter(sql, "OPEN");
    }
    else if( sqlCall == SQL_CALL_FETCH )
    {
      tableName = getFirstWordAfter(sql, "FETCH");
    }
    else if( sqlCall == SQL_CALL_CLOSE )
    {
      tableName = getFirstWordAfter(sql, "CLOSE");
    }

    return( tableName.toUpperCase() );
  }

  /**
   * Compares the keyword with whole whitespace tokens of the upper-cased text, so the keyword must
   * be upper case; returns the token after the first match, or an empty string when the keyword is
   * missing or is the last token. Punctuation stays attached, so "from a,b where" gives A,B.
   */
  private String getFirstWordAfter(String text, String keyword)
  {
    String nextWord = "";
    boolean foundMatch = false;

    String upperText = text.toUpperCase();

    StringTokenizer st = new StringTokenizer(upperText);
    while(st.hasMoreTokens())
    {
      String nextToken = st.nextToken();
      if(nextToken.equals(keyword))
      {
        foundMatch = true;
        break;
      }
    }

    if(foundMatch)
      if(st.hasMoreTokens())
        nextWord = st.nextToken();

    return nextWord;
  }

  /**
   * True only for request types 9 and 10.
   */
  private boolean isGPxSRecord(RequestLevelRecord record)
  {
    if (record.getRequestType()!=9 && record.getRequestType()!=10)
      return(false);
    else
      return(true);
  }

  /**
   * Turns null into an empty string and keeps at most the first 60 characters, so strings that
   * share those 60 map to the same id.
   */
  private String getTextString(String text)
  {
    String textString = (text == null) ? "" : text;
    return (textString.length() > 60) ? textString.substring(0, 60) : textString;
  }

  /**
   * Works like getTextString but with a 255-character limit, for SQL text.
   */
  private String getTextStringForSQL(String text)
  {
    String textString = (text == null) ? "" : text;
    return (textString.length() > 255) ? textString.substring(0, 255) : textString;
  }

  /**
   * Binds all 14 parameters of a method row in column order, with x moving one column per call, so
   * adding a column means changing both the SQL and this order. The entry supplies the class and
   * method names; the exit supplies only its sequence and times.
   */
  private void createMethodTrapMethodDetailRecord(SequenceGen seqGen, int thID, int depth, MethodRecord entry, MethodRecord exit)  throws SQLException
  {
    int id;
    int x = 1;
    String textString;

    _pstmt.setInt(x++, seqGen.getNextKey());
    _pstmt.setInt(x++, thID);
    _pstmt.setInt(x++, depth);
    _pstmt.setInt(x++, 1);  // record type: method
    _pstmt.setInt(x++, 0);  // request type not relevant here
    _pstmt.setInt(x++, entry.getSeq());
    _pstmt.setInt(x++, exit.getSeq());

    _pstmt.setLong(x++, entry.getElapsedCpu());
    _pstmt.setLong(x++, exit.getElapsedCpu());
    _pstmt.setLong(x++, entry.getElapsedClock());
    _pstmt.setLong(x++, exit.getElapsedClock());

    // get Class Name Symbol ID
    textString = getTextString(entry.getClassName());
    id = _textString.getId(textString);
    _pstmt.setInt(x++, id);

    // get Method Name Symbol ID
    textString = getTextString(entry.getMethodName());
    id = _textString.getId(textString);
    _pstmt.setInt(x++, id);

    // last column not used for methods
    _pstmt.setInt(x++, 0);
  }

  /**
   * Fills the same 14-column layout for a request row, with record type 0, the request type, the
   * CPU and microsecond wall-clock values of entry and exit, and the three text ids worked out by
   * the caller.
   */
  private void createRequestTrapMethodDetailRecord(SequenceGen seqGen, int thID, int depth, int requestType, int appNameId, int requestNameId, int urlId, RequestLevelRecord entry, RequestLevelRecord exit) throws SQLException
  {
    int x = 1;

    _pstmt.setInt(x++, seqGen.getNextKey());
    _pstmt.setInt(x++, thID);
    _pstmt.setInt(x++, depth);
    _pstmt.setInt(x++, 0); // record type: request
    _pstmt.setInt(x++, requestType);
    _pstmt.setInt(x++, entry.getSeq());
    _pstmt.setInt(x++, exit.getSeq());

    _pstmt.setLong(x++, entry.getCpuClock());
    _pstmt.setLong(x++, exit.getCpuClock());

    _pstmt.setLong(x++, entry.getWallClockInMicroSecond());
    _pstmt.setLong(x++, exit.getWallClockInMicroSecond());

    // AppNameID
    _pstmt.setInt( x++, appNameId);

    // RequestNameID
    _pstmt.setInt( x++, requestNameId);

    // URLID
    _pstmt.setInt( x++, urlId);
  }

  /**
   * Stands in for a missing partner record; its -1 sequence is what appears in the written row.
   */
  private MethodRecord createDummyMethodDetailRecord(int type)
  {
    MethodRecord dummy=new MethodRecord();
    dummy.setSeq(-1);
    dummy.setMethodID(-1);
    dummy.setMethodType(type);

    return(dummy);
  }

  /**
   * Only the sequence, -1, is set on the dummy request record.
   */
  private RequestLevelRecord createDummyRequestLevelRecord(int type)
  {
    RequestLevelRecord dummy=new RequestLevelRecord();
    dummy.setSeq(-1);

    return(dummy);
  }

}
