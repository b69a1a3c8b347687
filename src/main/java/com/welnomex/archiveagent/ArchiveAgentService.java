/*
 * Declares what callers get from the ArchiveAgent: queue consumers and producers looked up by
 * queue name, the daily SMF record service, and control calls that may fail with RemoteException.
 */
package com.welnomex.archiveagent;

import com.welnomex.archiveagent.pmi.smf.SmfDailyService;

import java.rmi.RemoteException;

/**
 * The services of the ArchiveAgent, as the kernel hands them to its callers.
 *
 */
public interface ArchiveAgentService {

    /**
     * A queue name the agent does not serve yields the invalid-queue-type exception, and a failed
     * server exchange yields the communication exception.
     */
    Consumer getConsumer(String queue)
        throws ArchiveAgentExceptionInvalidQueueType, ArchiveAgentExceptionCommunication;

    Consumer getInProcessConsumer(String queue)
        throws ArchiveAgentExceptionInvalidQueueType, ArchiveAgentExceptionCommunication;

    Producer getProducer(String queue)
        throws ArchiveAgentExceptionInvalidQueueType, ArchiveAgentExceptionCommunication;

    SmfDailyService getSmfDailyService() throws ArchiveAgentExceptionCommunication;

    void setComponentID(String cid);

    void stopService() throws RemoteException;

    Object dumpState() throws RemoteException;

    String ping() throws RemoteException;

    void changeLogLevel(int level) throws RemoteException;
}
