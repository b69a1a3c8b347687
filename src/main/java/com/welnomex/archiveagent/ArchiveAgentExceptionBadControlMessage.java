package com.welnomex.archiveagent;

/**
 * Exception caused by use of bad control message type..
 *
 */
class ArchiveAgentExceptionBadControlMessage extends Exception {
    private static final String copyright = "(c) 2002 Northwind Software Ltd.\nAll Rights Reserved\n";

    /**
     * Private, so every instance carries a message type.
     */
    private ArchiveAgentExceptionBadControlMessage() {}

    ArchiveAgentExceptionBadControlMessage(int messageType) {
        // The message is the type number as text, e.g. 7 becomes "7".
        super(""+messageType);
    }
}
