package com.welnomex.archiveagent;

/**
 * Exception caused by use of bad data message type...
 *
 */
class ArchiveAgentExceptionBadDataMessage extends Exception {
    private static final String copyright = "(c) 2002 Northwind Software Ltd.\nAll Rights Reserved\n";

    private ArchiveAgentExceptionBadDataMessage() {}

    ArchiveAgentExceptionBadDataMessage(int messageType) {
        // The message is the type number as text, e.g. 12 becomes "12".
        super(messageType+"");
    }
}
