package com.welnomex.archiveagent;

import com.welnomex.common.log.Log;

/**
 * API to the services of queue type and individual queue.
 * This is a generic implementation of a circular queue.
 */
class Queue {

    private static final String copyright =
        "(c) 2002 Example Software Ltd.\n" +
        "All Rights Reserved\n";

    /**
     * Slots are reused in a ring. One slot always stays empty, so equal indices mean "empty" and
     * at most queueSize - 1 elements are held; with queueSize 4, only 3 fit.
     */
    Object buffer[];
    int i_producer = 0, i_consumer = 0;
    
    private String queueType;
    private static Log log = null;

    private int queueSize = 0;
    private int totalEnqueued, totalDequeued;

    private Queue() { }

    int getTotalEnqueued() { return totalEnqueued; }
    int getTotalDequeued() { return totalDequeued; }
    int getIndexProducer() { return i_producer; }
    int getIndexConsumer() { return i_consumer; }
    
    int getElementsAvailable() { 
        int p = i_producer;
        int c = i_consumer;
        
        // Example for the wrapped case: queueSize 8, consumer 6, producer 2 gives 8 - 6 + 2 = 4
        // elements.
        if ( p > c ) {
            // p > c
            return (p - c);
        } else if ( c > p ) {
            // c > p, producer has wrapped around
            return (queueSize - c + p);
        } else {
            // both equal -- treated as empty
            return 0;
        }
    }

    void reset() { 
    	totalEnqueued = 0;
    	totalDequeued = 0;
    	i_producer = 0;
    	i_consumer = 0;
    }

    /**
     * Constructs the Queue by specifying the queue type
     * and the number of elements supported.
     *
     * @param queueType   The logical type of the queue
     * @param queueSize   The number of elements supported.
     */
    Queue(String queueType, int queueSize) {

        // The logger is static, so the first Queue built creates it and all later queues share it.
        if (log == null) {
            log = new Log(this.getClass()); 
        }

        this.queueSize = queueSize;
        this.buffer = new Object[queueSize];
        i_producer = 0;
        i_consumer = 0;
        totalEnqueued = 0;
        totalDequeued = 0;

        this.queueType = queueType;

        // tell QueueManager about yourself
        QueueManager qm = QueueManager.getInstance();
        // Registering here makes a new queue visible to consumers of its type as soon as it is
        // constructed.
        qm.addQueue(this);
    }
    
    /**
     * Returns the logical type of the queue.
     *
     * @return The queue type.
     */
    String getQueueType() { return queueType; }
    
    /**
     * Invoked by the producer when it has finished adding elements to the queue.
     * Causes the queue to be removed from the QueueManager
     */
    void doneProducing() throws ArchiveAgentExceptionNoQueues {

        // tell QueueManager that I no longer belong in the set
        QueueManager qm = QueueManager.getInstance();
        qm.removeQueue(this);
    }

    /**
     * Invoked by the consumer when it has finished removing elements from the queue.
     */
    void doneConsuming() { }
    
    /**
     * Adds an element to the queue.
     *
     * @param value The element to add to the queue
     */
    void enqueue(Object value) {
        buffer[i_producer] = value;
        totalEnqueued++;
        i_producer++;

        if ( i_producer >= queueSize) {
            i_producer = 0;

            Object [] params = new Object[4];
            params[0] = queueType;
            params[1] = ""+ queueSize;
            params[2] = ""+ totalEnqueued;
            params[3] = ""+ totalDequeued;
            log.debug("QUEUE_WRAPPED", params);
        }

        // The producer catching up with the consumer would make a full ring look empty, so the
        // write is undone below.
        if ( i_producer == i_consumer ) {
            Object [] params = new Object[4];
            params[0] = queueType;
            params[1] = ""+ queueSize;
            params[2] = ""+ totalEnqueued;
            params[3] = ""+ totalDequeued;
            log.warn("QUEUE_FULL", params);

            // the queue is full: keep the unread elements and drop this one
            i_producer = (i_producer + queueSize - 1) % queueSize;
            buffer[i_producer] = null;
            totalEnqueued--;
        }
    }

    /**
     * Removes an element from the queue.
     *
     * @return Object The element removed from the queue.
     */
    Object dequeue() {

        // Equal indices mean empty; null is returned rather than blocking.
        if ( i_producer == i_consumer ) {
            return null;
        }

        Object val = buffer[i_consumer];
        // The slot is cleared so the buffer holds no reference to an element once it has been
        // handed out.
        buffer[i_consumer] = null;
        i_consumer++;

        if (i_consumer >= queueSize) {
            i_consumer = 0;
        }

        totalDequeued++;

        return val;
    }

}
