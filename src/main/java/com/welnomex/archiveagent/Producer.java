package com.welnomex.archiveagent;

/**
 * Producer adds objects to an ArchiveAgent queue.
 *
 */
public interface Producer {

    void enqueue(Object object) throws ArchiveAgentExceptionCommunication;

    void dump();

    void close();
}
