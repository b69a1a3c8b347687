package com.welnomex.archiveagent;

import java.util.Iterator;

/**
 * InProcessConsumerImpl implements the consuming of objects form and ArchiveAgent
 * Queue.  It is used when the ArchiveAgentConsumer trying to access the
 * the ArchiveAgentServer is in the same Virtual Machine.  The benefit
 * that the queue is used directly (without network overhead).
 *
 */
public class InProcessConsumerImpl implements Consumer {
    private static final String copyright = "(c) 2002 Northwind Software Ltd.\nAll Rights Reserved\n";

    private String queueType;
    private ArchiveAgentProperties _properties;
    private String _cid;
	private Queue consumeFromQueue = null;
	private Object object = null;

    /**
     * Only checks the queue type. No connection is opened because the queues are used directly in
     * this JVM.
     */
    InProcessConsumerImpl(String queueType, 
            ArchiveAgentProperties properties, String cid) 
            throws ArchiveAgentExceptionInvalidQueueType,ArchiveAgentExceptionCommunication {

        boolean valid=false;
        _properties = properties;
        _cid = cid;
        for (Iterator i=_properties.getValidQueueTypes().iterator(); i.hasNext();) {
            if (queueType.equals((String)i.next())) { valid = true; break;}
        }
        if (valid) {
            this.queueType = queueType;
        }
        else throw new ArchiveAgentExceptionInvalidQueueType(queueType);
		
    }


    /**
     * Returns null when no queue of this type is available, instead of throwing EOF.
     */
    public Object dequeue() throws ArchiveAgentExceptionCommunication,ArchiveAgentExceptionEOF {

		object = null;
		consumeFromQueue = null;

		try {
			consumeFromQueue = QueueManager.getInstance().getNextAvailableQueue(queueType);
		} catch (ArchiveAgentExceptionNoQueues e) {
			consumeFromQueue = null;
		}
		if (consumeFromQueue !=null)
	        object = consumeFromQueue.dequeue();
		return object;
    }

    public void dump() {
        QueueManager.getInstance().dump();
    }

    public void close() {}
}
