/*
 * A background thread takes queued daily records and stores them in working tables, one set of
 * rows per probe, and moves the previous period's rows into archive tables when a new period
 * starts. Producers call putData, which appends under a lock and wakes run, and run takes records
 * one at a time in arrival order and passes each to insertSmfData on its own connection. That
 * method reads the probe's working row and then does one of four things: inserts a first working
 * row, writes a midnight record straight to the archive, replaces the working rows for the same
 * probe start time, or copies the old rows to the archive and replaces them. Each record's XML is
 * split into 3000-character fragments, stored beside the stats row under its key and a sequence
 * number. shutdown sets a stop flag and interrupts the thread to end the loop.
 */
package com.welnomex.archiveagent.pmi.smf;

import com.welnomex.archiveagent.common.Configuration;
import com.welnomex.common.database.DbAccess;
import com.welnomex.common.database.DbPreparedStatement;
import com.welnomex.common.database.SequenceGen;
import com.welnomex.common.log.Log;
import com.welnomex.model.SmfDailyRecord;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
* This class is responsible for inserting the parsed data into the database.
*/

public class SmfWriterThread extends Thread
{
   public static final String COPYRIGHT =
         "Licensed Materials - Property of Northwind Ltd\n" +
         "5724-L62\n\n" +
         "(C) Copyright Northwind Ltd 2004 All Rights Reserved.\n\n" +
         "US Government Users Restricted Rights - Use, duplication or\n" +
         "disclosure restricted by GSA ADP Schedule Contract with Northwind Ltd.\n\n" +
         "@(#)40  1.2  archiveagent/src/java/com/welnomex/archiveagent/pmi/smf/SmfWriterThread.java, am_archiveagent, claret, 20050427010014 3/21/05 11:11:52\n";
   private static final String copyright = "(c) 2002 Bluefin Software Inc.\nAll Rights Reserved\n";
   private static Log _log = 
      new Log (SmfWriterThread.class);
   /**
    * Pending records are appended at the end by putData and taken from index 0 by run, so they are
    * written in arrival order; every access goes through list_lock.
    */
   private Vector list = new Vector();
   private Object list_lock = new Object();
   /**
    * Volatile so run sees the flag set by shutdown from another thread without taking the lock.
    */
   private volatile boolean stopThread = false;
   private Configuration _config;
   private DbAccess _dba;
   
   /**
    * SQL text is built once in initializeSQL. The archive stats insert takes id, probe id, date
    * and three volumes; the working stats insert takes the same with the probe start time added
    * after the id.
    */
   private String _insertStatsSql;
   private String _insertXmlSql;
   private SequenceGen _smfSeqGen;
   private String _insertWorkingStatsSql;
   private String _insertWorkingXmlSql;
   private SequenceGen _smfWorkingSeqGen;
   private String _getProbeTimeFromWorkingTableSql;
   private String _deleteWorkingstats;
   private String _deleteWorkingXML;
   private String _selectWorkingStatsSql;
   private String _selectWorkingXMLSql;

   /**
    * Builds its own Configuration, while the other constructor takes a shared one; both need the
    * database access object before initializeSQL creates the key generators from it.
    */
   public SmfWriterThread () throws Exception
   {
      super("SmfWriterThread");
      _config = new Configuration();
      _dba = _config.getDbAccess();
      initializeSQL();
   }

   public SmfWriterThread ( Configuration config ) throws Exception
   {
      super("SmfWriterThread");
      _config = config;
      _dba = _config.getDbAccess();
      initializeSQL();
   }
   
   /**
    * The working XML insert has a fourth column for the probe id, so removeWorkingData can delete
    * fragments by probe rather than by stats id.
    */
   private void initializeSQL() throws Exception {
	   _smfSeqGen = new SequenceGen(_dba, "SMFDAILYSTATS");
	   _insertStatsSql = "insert into SMFDAILYSTATS values (?,?,?,?,?,?)";
	   _insertXmlSql = "insert into SMFDAILYXML values (?,?,?)";
	   _smfWorkingSeqGen = new SequenceGen(_dba, "SMFDAILYWORKINGSTATS");
	   _insertWorkingStatsSql = "insert into SMFDAILYWORKINGSTATS values (?,?,?,?,?,?,?)";
	   _insertWorkingXmlSql = "insert into SMFDAILYWORKINGXML values (?,?,?,?)";
	   // APP_SERVER_ID holds the probe id; insertSmfData reads only the first row this query
	   // returns.
	   _getProbeTimeFromWorkingTableSql = "select PROBE_START_TIME, ID  from SMFDAILYWORKINGSTATS where APP_SERVER_ID = ?";
	   _deleteWorkingstats = "delete from SMFDAILYWORKINGSTATS where APP_SERVER_ID = ?";
	   _deleteWorkingXML = "delete from SMFDAILYWORKINGXML where APP_SERVER_ID = ?";
	   _selectWorkingStatsSql = "select * from SMFDAILYWORKINGSTATS where ID = ?";
	   _selectWorkingXMLSql = "select * from SMFDAILYWORKINGXML where ID = ?";
   }
   
   /**
    * Producer side, callable from any thread; notifyAll wakes run if it is blocked waiting on an
    * empty list.
    */
   public void putData ( SmfDailyRecord record )
   {
      synchronized (list_lock)
      {
         list.addElement(record);
         list_lock.notifyAll();
      }
   }

   public void run()
   {
      // The interrupt from shutdown makes a blocked wait throw InterruptedException, which the
      // catch below logs before this condition is tested again and ends the loop.
      while (!stopThread)
      {
         try
         {
            SmfDailyRecord data = null;
            synchronized (list_lock)
            {
               // A loop rather than a single wait, so a wake-up with nothing queued goes back to
               // waiting.
               while (list.size() == 0 && !stopThread)
               {
                  list_lock.wait();
               }
               data = (SmfDailyRecord)list.remove(0);
            }
            if (data == null) {
                continue;
            }
            // Database work runs outside the lock, so producers are not blocked while a record is
            // written.
            insertSmfData(data);
         }
         catch (Exception e )
         {
            // A failure on one record is logged and the loop moves on to the next record.
            try
            {
               _log.warn ("WARN", "Exception in SmfWriterThread");
               _log.warn ("WARN", e);
            }
            catch (Exception ignore){}
        }
      }
   }
   private void insertSmfData(SmfDailyRecord data){

	   String probeId = data.getProbeID();
	   java.sql.Timestamp timeStamp = new java.sql.Timestamp(data.getProbeStartTime().getTime());
	   DbPreparedStatement pstmt = null;
       ResultSet rs = null;
       java.sql.Timestamp currentTimeStamp = null;
       Connection conn = null;
	   int id = -1;

	   try{
		   conn = _dba.getDbConn();
		   // Autocommit is off so the helpers' commit and rollback calls decide when their
		   // statements become visible.
		   conn.setAutoCommit(false);

		   /* get the timeStamp for probeId from work Table*/
		   try{
			   pstmt  = _dba.prepareStatement(conn,_getProbeTimeFromWorkingTableSql,false);

			   pstmt.setString(1,probeId);
			   rs = pstmt.executeQuery();
			   // id is the working stats key that copyToArchiveTable later reads by.
			   if (rs.next()){
				   currentTimeStamp = rs.getTimestamp(1);
				   id = rs.getInt(2); 
			   } else {
				   currentTimeStamp = null;
			   }
			   rs.close();
			   rs = null;
			   pstmt.close();
			   pstmt = null;
				
		   }catch(Exception e){
			   // After a failed lookup the probe's working rows are deleted and currentTimeStamp
			   // stays null, so the record is then stored as a fresh working row.
			   currentTimeStamp = null;
			   try{
				   _log.warn ("WARN", "Exception while querying Workingtable");
				   _log.warn ("WARN", e);
			   }catch(Exception ignore){}

			   try{
				   conn.rollback();
			   } catch(Exception ignore){}
			   removeWorkingData(conn,data.getProbeID());
		   } finally {
			   try{
				   if(rs != null)
					   rs.close();
			   } catch(Exception ignore){}
			   try{
				   if(pstmt != null)
				   pstmt.close();
			   } catch(Exception ignore){}
		   }

		   // No working row for this probe, so the record starts a new period in the working
		   // tables.
		   if(currentTimeStamp == null){
			   insertSmfWorkingData( conn, data );
			   return; 
		   }

		   /* a combination of probeid and timestamp is found 
		     then decide to move the recored to another table*/
		   if(data.isMidNightPolling()){ /* midnight polling */
			   // Midnight records go straight to the archive with their own date and volumes, and
			   // the probe's working rows are then deleted so the next record starts a new period.
			   // This check runs only when a working row exists.
			   insertSmfMidNightData(conn, data);
			   removeWorkingData(conn, probeId);
			   return;
		   } // end of midnight polling
		   
		   	//probe start time difference from working table

		   long timeStampSec = timeStamp.getTime()/1000;
		   // Both times are compared in whole seconds, so millisecond differences are ignored:
		   // 1000250 ms and 1000900 ms both give 1000 and count as the same probe start.
		   long currentTimeStampSec = currentTimeStamp.getTime()/1000;

		   // Same start time: the working rows are replaced with this record's values. The insert
		   // runs only if the delete succeeded, so a failed delete leaves the old rows rather than
		   // two sets.
		   if(timeStampSec == currentTimeStampSec){ 
			   /* update workingtable*/
			   /* Delete the entries from working table*/
			   if (removeWorkingData(conn, probeId))
				   insertSmfWorkingData(conn, data);
		   } else {
			   /* move to archive table*/
			   /* Copy the entries from workingtable*/
			   if (!copyToArchiveTable(conn, id, probeId))
				   return; // keep the working rows of the previous period
			   // Each helper commits its own work, so the archive copy is already committed when
			   // the working rows are deleted here.
			   if (removeWorkingData(conn, probeId))
				   insertSmfWorkingData(conn, data);
		   }
		   // Commits anything still pending on this connection; the helpers have already committed
		   // their own steps.
		   conn.commit();

       } catch(Exception e){
		   _log.warn ("WARN", e);
		   try{
			   if(conn != null)
				   conn.rollback();
		   }catch(Exception ignore){}
	   } finally{
		   // The connection is closed on every path, including the early returns above.
		   try{
				if(conn != null)
					conn.close();
		   } catch(Exception ignore){}
	   }
	   return;
   }

   /**
    * Deletes the probe's working XML fragments and then its stats row, committing both together.
    * Any failure rolls back and returns false so the caller skips the re-insert. The connection
    * stays open for the caller.
    */
   private boolean removeWorkingData(Connection conn, String probeId){

	   DbPreparedStatement pstmt = null;

	   /* Delete the entries from SMFDAILYWORKINGXML */
	   try{
		   conn.setAutoCommit(false);
		   pstmt = _dba.prepareStatement(conn,_deleteWorkingXML,false);
		   pstmt.setString(1, probeId);
		   pstmt.executeUpdate();
		   pstmt.close();
		   pstmt = null;
	   } catch(Exception e){
		   try{
			   _log.warn ("WARN", "Exception while deleting Smf xml Data for SmfRecord from Workingtable");
			   _log.warn ("WARN", e);
		   }catch(Exception ignore){}

		   try{
				  conn.rollback();
		   } catch(Exception ignore){}

		   return false;
		} finally {
		   try
		   {
			  if(pstmt != null)
				  pstmt.close();
		   }
		   catch (Exception ignore){}
		}

	   /* Delete the entries from SMFDAILYWORKINGSTATS */
	   try{
		   pstmt = _dba.prepareStatement(conn,_deleteWorkingstats,false);
		   pstmt.setString(1, probeId);
		   pstmt.executeUpdate();
		   pstmt.close();
		   pstmt = null;
	   } catch(Exception e){
		   try{
			   _log.warn ("WARN", "Exception while deleting Smf stats Data for SmfRecord from Workingtable");
			   _log.warn ("WARN", e);
		   }catch(Exception ignore){}
		   
		   try{
				  conn.rollback();
		   } catch(Exception ignore){}

		   return false;
		} finally {
		   try
		   {
			  if(pstmt != null)
				  pstmt.close();
		   }
		   catch (Exception ignore){}
		}

	   /* Commit the two deletes */
	   try{
		   conn.commit();
		   return true;
	   } catch(Exception e){
		   try{
			   _log.warn ("WARN", "Exception while removing(commiting) Smf Data from Workingtable ");
			   _log.warn ("WARN", e);
		   }catch(Exception ignore){}

		   try{
				  conn.rollback();
		   } catch(Exception ignore){}

		   return false;		  
	   }
   }

   /**
    * Copies the working stats row with key id, and its XML fragments, into the archive tables
    * under a new archive key and commits. If any read, insert or the commit fails, it rolls back
    * and returns false. Working rows are not touched here.
    */
   private boolean copyToArchiveTable(Connection conn, int id, String probeId){
	   DbPreparedStatement pstmt = null;
	   ResultSet rs = null;

	   java.sql.Timestamp timeStamp = null;
	   long ejbVol = 0;
	   long servletVol = 0;
	   long transcVol = 0;
	   ArrayList xml = new ArrayList();
	   
	   /* read the entry from workingstats */
	   try{
		   conn.setAutoCommit(false);
		   pstmt = _dba.prepareStatement(conn,_selectWorkingStatsSql,false);
		   pstmt.setInt(1,id);
		   rs = pstmt.executeQuery();
		   // If no row has this id, the insert below still runs with a null date and zero volumes.
		   if(rs.next()){
			   	// Positions follow the working insert: 4 is the record date and 5 to 7 are the
			   	// EJB, servlet and transaction volumes; the probe start time in column 2 is not
			   	// carried over.
			   	timeStamp = rs.getTimestamp(4);
			   	ejbVol = rs.getLong(5);
			   	servletVol = rs.getLong(6);
			   	transcVol = rs.getLong(7);
		   }
	   }catch(Exception e){
		   try{
			   _log.warn ("WARN", "Exception while getting Smf stats Data for SmfRecord from Workingtable");
			   _log.warn ("WARN", e);
		   }catch(Exception ignore){}

		   try{
				  conn.rollback();
		   } catch(Exception ignore){}

		   return false;
		} finally {
			try{
			   if(rs != null)
				   rs.close();
			} catch(Exception ignore){}
		   try
		   {
			  if(pstmt != null)
				  pstmt.close();
		   }
		   catch (Exception ignore){}
		}

	   /* get the xml data for the relavent smfdailystats id from workingxml and stored 
	   * in ArrayList xml, ordered by sequence number	*/
	   try{
		   pstmt = _dba.prepareStatement(conn, _selectWorkingXMLSql, false);

		   pstmt.setInt(1,id);
		   rs = pstmt.executeQuery();

			HashMap map = new HashMap();
			int seqMax = 0;
			boolean hasRows = false;
			// Fragments may arrive in any order, so they are keyed by sequence number and laid out
			// by index afterwards.
			while (rs.next()) {
				int seq = rs.getInt(2);
				if (seq > seqMax)
					seqMax = seq;
				String xmlFragment = rs.getString(3);  
				map.put(new Integer(seq), xmlFragment);
				hasRows = true;
			}
			// One slot per sequence number from 0 to the highest seen, with a gap becoming null:
			// sequences 0 and 2 give [f0, null, f2]. With no rows the list stays empty and no
			// archive XML rows are written.
			xml = new ArrayList(seqMax + 1);
			if (hasRows) {
				for (int i = 0; i <= seqMax; i++) {
					xml.add(map.get(new Integer(i)));
				}
			}
	   }catch(Exception e){
		   try{
			   _log.warn ("WARN", "Exception while getting Xml Data for SmfRecord from Workingtable");
			   _log.warn ("WARN", e);
		   }catch(Exception ignore){}

		   try{
				  conn.rollback();
		   } catch(Exception ignore){}

		   return false;
		} finally {
			try{
			   if(rs != null)
				   rs.close();
			} catch(Exception ignore){}
		   try
		   {
			  if(pstmt != null)
				  pstmt.close();
		   }
		   catch (Exception ignore){}
		}

	   /* insert the stats into smfdailystats and the xml entries into smfdailyxml table*/
	   try{
		   pstmt = _dba.prepareStatement(conn, _insertStatsSql, false);
		   // The archive row gets a fresh key from the archive generator; the working id is not
		   // reused.
		   int smfid = _smfSeqGen.getNextKey();
		   pstmt.setInt(1,smfid);
		   pstmt.setString(2,probeId);
		   pstmt.setTimestamp(3,timeStamp);
		   pstmt.setLong(4, ejbVol);
		   pstmt.setLong(5, servletVol);
		   pstmt.setLong(6, transcVol);
		   pstmt.executeUpdate();
		   pstmt.close();
		   pstmt = null;
		   insertXml(conn,smfid,xml);
	   }	catch(Exception e){
		   try{
			   _log.warn ("WARN", "Exception while moving(insert) Smf Data from Workingtable to Archive table");
			   _log.warn ("WARN", e);
		   }catch(Exception ignore){}

		   try{
				  conn.rollback();
		   } catch(Exception ignore){}

		   return false;
		} finally {
		   try
		   {
			  if(pstmt != null)
				  pstmt.close();
		   }
		   catch (Exception ignore){}
		}
	   /* Commit this two operations (select and Insert) */
	   try{
		   conn.commit();
		   return true;
	   } catch(Exception e){
		   try{
			   _log.warn ("WARN", "Exception while moving(commiting) Smf Data from Workingtable to Archive table");
			   _log.warn ("WARN", e);
		   }catch(Exception ignore){}

		   try{
				  conn.rollback();
		   } catch(Exception ignore){}

		   return false;		  
	   } 
   }

	/**
	 * Writes each list element as an archive XML row under parent id, with its list index as the
	 * sequence number, so reading back by sequence restores the list order. Failures propagate to
	 * the caller, which rolls back; nothing is committed or closed here.
	 */
	public void insertXml(Connection conn, int id, ArrayList xmlFragment) throws Exception {
	   
	   /*   insert the xmlentry in ArrayList xmlFragment with id smfid into SMFDAILYXML table  */
		DbPreparedStatement pstmt = null;
		try{
		   pstmt = _dba.prepareStatement(conn, _insertXmlSql, false);
		   int size = xmlFragment.size();
		   for (int i=0; i < size; i++) {
			   pstmt.setInt(1,id);
			   pstmt.setInt(2,i);
			   pstmt.setString(3,(String)xmlFragment.get(i));
			   pstmt.executeUpdate();
				pstmt.clearParameters();
		   }   
		} finally {
			try{
				if(pstmt != null)
					   pstmt.close();
			}catch(Throwable t){
						
			}
		}
	}


	/**
	 * Inserts the record as the probe's working stats row under a new working key, writes its XML
	 * fragments under that key and commits both. On failure it rolls back and returns false, a
	 * result insertSmfData does not check.
	 */
	private boolean insertSmfWorkingData( Connection conn, SmfDailyRecord data ){

	   DbPreparedStatement pstmt = null;
	   try
	   {
		  pstmt = _dba.prepareStatement(conn, _insertWorkingStatsSql, false);
		  int id = _smfWorkingSeqGen.getNextKey();
		  pstmt.setInt(1,id);
		  pstmt.setTimestamp(2, new java.sql.Timestamp(data.getProbeStartTime().getTime()));
		  pstmt.setString(3,data.getProbeID());
		  pstmt.setTimestamp(4,new java.sql.Timestamp(data.getDate().getTime()));
		  long ejbvolume = data.getEjbVolume();
		  pstmt.setLong(5,ejbvolume);
		  long servletvolume = data.getServletVolume();
		  pstmt.setLong(6,servletvolume);
		  long trasactvolume = data.getTransactionVolume();
		  pstmt.setLong(7,trasactvolume);
		  pstmt.executeUpdate();
		  pstmt.close();
		  pstmt = null;
		  insertXml( conn, id, data.getProbeID(), data.getXmlString() );
		  conn.commit();
	   }
	   catch (Exception e)
	   {
		   try
		   {
		      _log.warn ("WARN", "Exception while inserting SmfDailyRecords");
		      _log.warn ("WARN", e);
		   }
		   catch (Exception ignore){}

		   try
		   {
			  conn.rollback();
		   }
		   catch (Exception ignore){}
			return false;
		}
		finally
		{
		   try
		   {
			  if(pstmt != null)
				  pstmt.close();
		   }
		   catch (Throwable t) {}
		}
		return true;
	}

	/**
	 * Splits xml into fragments of at most 3000 characters and stores them as working XML rows
	 * tagged with probeId, with sequence numbers from 0. Database failures propagate; the caller
	 * commits or rolls back.
	 */
	public void insertXml(Connection conn, int id, String probeId, String xml) 
		throws Exception
	{
		final int FRAGMENT_SIZE = 3000;
		ArrayList xmlFragment = null;
		try {
			xmlFragment = new ArrayList();
			try 
			{
			while(true) 
			{
				// substring throws IndexOutOfBoundsException when fewer than 3000 characters
				// remain, and the catch then adds the remainder as the last fragment. 7000
				// characters give 3000, 3000 and 1000; exactly 6000 gives two fragments through
				// the break; an empty string gives one empty fragment.
				String segment = xml.substring(0, FRAGMENT_SIZE);
				xmlFragment.add(segment);
				if(xml.length() > FRAGMENT_SIZE) 
					xml = xml.substring(FRAGMENT_SIZE);
				else
					break;
			}
			}
			catch (IndexOutOfBoundsException e) 
			{
				xmlFragment.add(xml.substring(0));	
			} 
		} catch(Exception e){
			// Any other exception while splitting is logged and the method returns without
			// inserting rows, so the caller still commits the stats row.
			try{
				   _log.warn ("WARN", "Exception while breaking SmfRecord Xml String");
				   _log.warn ("WARN", e);
			}catch(Exception ignore){}
			return;
		}
	   /*   insert the xmlentry in ArrayList xmlFragment with id into SMFDAILYWORKINGXML table  */
		DbPreparedStatement pstmt = null;
		try{
		   pstmt = _dba.prepareStatement(conn, _insertWorkingXmlSql, false);
		   int size = xmlFragment.size();
		   for (int i=0; i < size; i++) 
			{
			   pstmt.setInt(1,id);
			   pstmt.setInt(2,i);
			   pstmt.setString(3,(String)xmlFragment.get(i));
			   pstmt.setString(4, probeId);
			   pstmt.executeUpdate();
			   pstmt.clearParameters();
		   }
		} finally     {
			try{
			   if(pstmt != null)
				   pstmt.close();
			}catch(Exception ignore){}
		}
	}	

	/**
	 * Like insertSmfWorkingData but aimed at the archive tables: the stats row carries the
	 * record's date and no probe start time, and the XML goes to the archive XML table. It commits
	 * on success and rolls back and returns false on failure.
	 */
	private boolean insertSmfMidNightData(Connection conn, SmfDailyRecord data){

		   DbPreparedStatement pstmt = null;
		   try
		   {
			  pstmt = _dba.prepareStatement(conn, _insertStatsSql, false);
			  int id = _smfSeqGen.getNextKey();
			  pstmt.setInt(1,id);
			  pstmt.setString(2,data.getProbeID());
			  pstmt.setTimestamp(3,new java.sql.Timestamp(data.getDate().getTime()));
			  long ejbvolume = data.getEjbVolume();
			  pstmt.setLong(4,ejbvolume);
			  long servletvolume = data.getServletVolume();
			  pstmt.setLong(5,servletvolume);
			  long trasactvolume = data.getTransactionVolume();
			  pstmt.setLong(6,trasactvolume);
			  pstmt.executeUpdate();
			  pstmt.close();
			  pstmt = null;
			  insertXmlMidNight( conn, id, data.getXmlString() );
			  conn.commit();
		   }
		   catch (Exception e)
		   {
			   try
			   {
			      _log.warn ("WARN", "Exception while inserting SmfDailyRecords");
			      _log.warn ("WARN", e);
			   }
			   catch (Exception ignore){}

			   try
			   {
				  conn.rollback();
			   }
			   catch (Exception ignore){}
				return false;
			}
			finally
			{
			   try
			   {
				  if(pstmt != null)
					  pstmt.close();
			   }
			   catch (Throwable t) {}
			}
			return true;
		}

	/**
	 * Same 3000-character split as the working insertXml, but the rows go to the archive XML
	 * table, which has no probe id column.
	 */
	public void insertXmlMidNight(Connection conn, int id, String xml) 
		throws Exception
	{
		final int FRAGMENT_SIZE = 3000;
		ArrayList xmlFragment = null;
		try {
			xmlFragment = new ArrayList();
			try 
			{
			while(true) 
			{
				String segment = xml.substring(0, FRAGMENT_SIZE);
				xmlFragment.add(segment);
				if(xml.length() > FRAGMENT_SIZE) 
					xml = xml.substring(FRAGMENT_SIZE);
				else
					break;
			}
			}
			catch (IndexOutOfBoundsException e) 
			{
				xmlFragment.add(xml.substring(0));	
			} 
		} catch(Exception e){
			try{
				   _log.warn ("WARN", "Exception while breaking SmfRecord Xml String");
				   _log.warn ("WARN", e);
			}catch(Exception ignore){}
			return;
		}
	   /*   insert the xmlentry in ArrayList xmlFragment with id into SMFDAILYXML table  */
		DbPreparedStatement pstmt = null;
		try{
		   pstmt = _dba.prepareStatement(conn, _insertXmlSql, false);
		   int size = xmlFragment.size();
		   for (int i=0; i < size; i++) 
			{
			   pstmt.setInt(1,id);
			   pstmt.setInt(2,i);
			   pstmt.setString(3,(String)xmlFragment.get(i));
			   pstmt.executeUpdate();
			   pstmt.clearParameters();
		   }
		} finally     {
			try{
			   if(pstmt != null)
				   pstmt.close();
			}catch(Exception ignore){}
		}
	}
	
   /**
    * The flag is set before the interrupt so run, whether woken from wait or finishing a record,
    * sees it at the loop test.
    */
   public void shutdown ()
   {
      stopThread = true;
      interrupt();
   }
}
