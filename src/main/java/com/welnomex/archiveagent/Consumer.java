package com.welnomex.archiveagent;

/**
 * Consumer takes the objects of one ArchiveAgent queue type.
 *
 */
public interface Consumer {

    Object dequeue() throws ArchiveAgentExceptionCommunication, ArchiveAgentExceptionEOF;

    void dump();

    void close();
}
