package com.welnomex.archiveagent;

/**
 * Exception caused by absence of server side queues.
 *
 */
class ArchiveAgentExceptionNoQueues extends Exception {
    private static final String copyright = "(c) 2002 Northwind Software Ltd.\nAll Rights Reserved\n";

    /**
     * Private, so every instance carries a description.
     */
    private ArchiveAgentExceptionNoQueues() {}

    ArchiveAgentExceptionNoQueues(String s) {
        super(s);
    }
}
