package com.welnomex.archiveagent;

/**
 * Exception caused by a queue type that the ArchiveAgent does not serve.
 *
 */
public class ArchiveAgentExceptionInvalidQueueType extends Exception {

    public ArchiveAgentExceptionInvalidQueueType(String s) {
        super(s);
    }
}
