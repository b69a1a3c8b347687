package com.welnomex.archiveagent;

/**
 * Exception caused by the end of the data from the ArchiveAgent server.
 *
 */
public class ArchiveAgentExceptionEOF extends Exception {

    public ArchiveAgentExceptionEOF() {}
}
