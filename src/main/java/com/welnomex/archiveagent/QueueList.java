package com.welnomex.archiveagent;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * API to the services for the queue as they pertain to workers
 */
public class QueueList {

	private static final String copyright =
        "(c) 2002-2004 Example Software Ltd.\n" +
        "All Rights Reserved\n";

    private ArrayList list = null;
    /**
     * Index of the next queue to try. It persists across calls, so successive calls share work
     * round-robin.
     */
    private int position = 0;

    /**
     * Constructs a QueueList
     */
    public QueueList() { 
        list = new ArrayList();
    }

	/**
	 * Adds the specified queue to this QueueList unless it is already present.
	 * 
	 * @param queue the Queue to add to this QueueList
	 */
    public void addQueue(Queue queue) {
        // A queue is listed at most once, so it gets no extra turns in the round-robin.
        if ( list.contains(queue) == false ) {
            list.add(queue);
        }
    }

	/**
	 * Removes the specified queue from this QueueList
	 * 
	 * @param queue the Queue to remove from this QueueList
	 * @return true if Queue was removed, false otherwise.
	 */
    public boolean removeQueue(Queue queue) {
        return list.remove(queue);
    }

	/**
	 * Returns the number of queues under management.
	 * 
	 * @return the size of this QueueList
	 */
    public int size() {
        return list.size();
    }
    
    /**
     * Returns the next queue that has elements available, searching round-robin
     * from the position after the last queue returned.
     * 
     * @return Queue the next available queue, otherwise null if no queues available
     */
    public Queue getNextAvailableQueue() {
        int sz = list.size();

        if ( sz == 0 ) {
            return null;
        }
        
        try {
            
            // At most sz probes, so each queue is checked once per call.
            for (int i=0; i < sz; i++) {
                // The list may have shrunk since the last call, so an index that is now past the
                // end wraps to 0.
                if ( position >= sz ) {
                    position = 0;
                }
                Queue q = (Queue)list.get(position);
                position++;
                
                // If 'q' has work, return, otherwise try again
                if ( q.getElementsAvailable() > 0 ) {
                    return q;
                }
            }
            
            // nothing available, return null
            return null;
            
        } catch (Exception e) {
            // report no queue available instead of failing the caller
            return null;
        }
        
    }
    
    /**
     * Returns the Iterator to iterate over the queues in this QueueList
     * 
     * @return Iterator for iteration over this QueueList
     */
    public Iterator iterator() {
    	return list.iterator();
    }
    
}
