package com.welnomex.archiveagent;

/**
 * Exception caused by a failed exchange with the ArchiveAgent server.
 *
 */
public class ArchiveAgentExceptionCommunication extends Exception {

    public ArchiveAgentExceptionCommunication(Exception e) {
        super(e);
    }
}
