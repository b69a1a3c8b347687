package com.welnomex.archiveagent;

import com.welnomex.common.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * QueueManager is singleton that maintains a set of Queues
 */
class QueueManager {
    
    private static final String copyright =
        "(c) 2002 Example Software Ltd.\n" +
        "All Rights Reserved\n";

    /**
     * volatile so the unsynchronized check in getInstance sees a fully constructed manager.
     */
    static volatile QueueManager queueManager = null;
    private Map queueSetsTable = null;
    private static final int defaultQueueSize = 1024;
    private static Log log;
    private Map locks = null;
    
    private QueueManager() { 
        // The static log is replaced each time a manager is constructed.
        log = new Log(this.getClass()); 
        if (queueManager == null) {
            queueSetsTable = new ConcurrentHashMap();
            locks = new ConcurrentHashMap();
            queueManager = this;
        }
    }

    /**
     * Returns the number of distinct queue types
     *
     * @return int  The number of unique queue types
     */
    synchronized int numQueueTypes() { return queueSetsTable.size(); }

    /**
     * Returns the number of queues for the given type.
     *
     * @param queueType Name of the queue type.
     * @return int  Number of queues for the given type.
     */
    int numQueues(String queueType) {
        // Each queue type has its own lock, so work on one type never blocks another.
        synchronized ( getLock(queueType) ) {
            QueueList qs = (QueueList)queueSetsTable.get(queueType);
        
            if ( qs == null ) {
                return 0;
            } else {
                return qs.size();
            }
        }
    }
    
    // for use only by Queue
    // package private, cannot be invoked directly by objects in other packages
    // must be synchronized against removeQueue(Queue)

    /**
     * Called by individual Queue during construction
     * to add it to this QueueManager
     */
    void addQueue(Queue queue) {
        // The type lock makes the lookup, create and put of the QueueList atomic against
        // removeQueue, which may drop an emptied list.
        synchronized ( getLock(queue.getQueueType()) ) {
        	QueueList qs = (QueueList)queueSetsTable.get(queue.getQueueType());
            
            if ( qs == null ) {
                qs = new QueueList();
                queueSetsTable.put(queue.getQueueType(), qs);
            }
        
            qs.addQueue(queue);
        }
    }

    // synchronized so that only one lock object is created per queue type
    synchronized void checkIfLockExists(String queueType) {
        Object lock = locks.get(queueType);
        if (lock == null) {
            locks.put(queueType, new Object());
        }
    }
    
    /**
     * Fast path without the manager lock. The re-read returns whichever object is stored in the
     * map. Lock objects are never removed, so a type keeps the same lock for the life of the
     * manager.
     */
    Object getLock(String queueType) {
        Object lock = locks.get(queueType);
        if (lock == null) {
            checkIfLockExists(queueType);
        }
        lock = locks.get(queueType);
        
        return lock;
    }
    
    // for use only by Queue
    // package private, cannot be invoked directly by objects in other packages
    // must be synchronized against addQueue(Queue)

    /**
     * Called by individual Queue when it is done producing
     * to remove it from this QueueManager
     */
    void removeQueue(Queue queue) throws ArchiveAgentExceptionNoQueues {
        
        synchronized ( getLock(queue.getQueueType()) ) {

	    QueueList qs = (QueueList)queueSetsTable.get(queue.getQueueType());
            
            // There is no list for this type, either because it was never registered or because
            // its last queue has already been removed.
            if ( qs == null ) {
                throw new ArchiveAgentExceptionNoQueues(queue.getQueueType());
            }
        
            qs.removeQueue(queue);
            
            // An empty list is dropped, so numQueueTypes counts only types that have queues. A
            // later addQueue creates a fresh list.
            if ( qs.size() == 0 ) {
                queueSetsTable.remove(queue.getQueueType());
            }
        }
    }

    /**
     * Double-checked creation: the unsynchronized check is the common path, and createQueueManager
     * re-checks under the class lock.
     */
    public static QueueManager getInstance() {
        if ( queueManager == null ) {
            createQueueManager();
        }
        return queueManager;
    }
    
    private synchronized static void createQueueManager() {
        if ( queueManager == null ) {
            queueManager = new QueueManager();
        }
    }

    /**
     * Reads console lines forever; the command "dump" logs the queue states.
     */
    private void commandThread() {
        while (true) {
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            String resp = null;
            try {
                resp = br.readLine();
            } catch (IOException err) {
                System.err.println("Error reading input from keyboard" + err);
            }

            if ( resp.equals("dump") ) {
                dump();
            }
        }
    }

    /**
     * Logs the states of the queues.  This method will leave the contents of the queues in tact (without dequeueing the elements)
     * and display the state of the queues to the log.
     */
    public void dump() {
 		log.debugMessage("queueSetsTable.size(): " + queueSetsTable.size());
        // The keys come from a ConcurrentHashMap, so a type can be removed after it is listed. The
        // null check below skips such a type.
        Iterator e = queueSetsTable.keySet().iterator();
        while (e.hasNext()) {
            Queue queue = null;
            String queueType = (String)e.next();
            synchronized (getLock(queueType)) {
            	QueueList qs = (QueueList)queueSetsTable.get(queueType);
            	if (qs == null) continue;
	            Iterator it = qs.iterator();
	            while (it.hasNext()) {
       				queue = (Queue)it.next();
             		log.debugMessage(
             			"QueueType: " + queue.getQueueType() + 
		                "\nTotal Enqueued: " + queue.getTotalEnqueued() +
		                "\nTotal Dequeued: " + queue.getTotalDequeued() +
		                "\nIndexProducer: " + queue.getIndexProducer() +
		                "\nIndexConsumer: " + queue.getIndexConsumer() +
		                "\nelements Available: " + queue.getElementsAvailable());
	            }
            }
        }
    }
    
    public String dumpState() {
    	StringBuffer sb = new StringBuffer();
    	
    	// Same content as dump(), but collected into a string instead of being logged.
    	sb.append("queueSetsTable.size(): " + queueSetsTable.size() + "\n");
        Iterator e = queueSetsTable.keySet().iterator();
        while (e.hasNext()) {
            Queue queue = null;
            String queueType = (String)e.next();
            synchronized (getLock(queueType)) {
	            QueueList qs = (QueueList)queueSetsTable.get(queueType);
	            if (qs == null) continue;
                
	            Iterator it = qs.iterator();
	            while (it.hasNext()) {
       				queue = (Queue)it.next();

       				sb.append(
     	    					"QueueType: " + queue.getQueueType() + 
		                    "\nTotal Enqueued: " + queue.getTotalEnqueued() +
		                    "\nTotal Dequeued: " + queue.getTotalDequeued() +
		                    "\nIndexProducer: " + queue.getIndexProducer() +
		                    "\nIndexConsumer: " + queue.getIndexConsumer() +
		                    "\nelements Available: " + queue.getElementsAvailable() + "\n");
	            }
            }
        	
        }
        return sb.toString();
    }
    
	/**
	 * Returns an Iterator for iterating over all of the Queue in a given type
	 * 
	 * @param queueType the logical type the Queues
	 * @return Iterator for iterating over all of the Queue in a type
	 */
	Iterator iterator(String queueType) throws ArchiveAgentExceptionNoQueues {
		// The lock is held only while the list is located. Throws when the type has no queues.
		synchronized ( getLock(queueType) ) {
			QueueList qs = (QueueList)queueSetsTable.get(queueType);
        
	        if ( qs == null ) {
	            throw new ArchiveAgentExceptionNoQueues(queueType);
	        }
	        
	    	return qs.iterator();
		}
	}
    
    Queue getNextAvailableQueue(String queueType) throws ArchiveAgentExceptionNoQueues {
        // The round-robin position in QueueList is advanced under the type lock, so concurrent
        // consumers of one type do not race on it.
        synchronized( getLock(queueType) ) {
        	QueueList qs = (QueueList)queueSetsTable.get(queueType);
        
	        if ( qs == null ) {
	            throw new ArchiveAgentExceptionNoQueues(queueType);
	        }
	        
	    	return qs.getNextAvailableQueue();
        }
    }

}
