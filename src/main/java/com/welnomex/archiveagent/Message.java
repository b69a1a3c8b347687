/*
 * A serializable envelope sent between agent clients and the server, carrying a type code from the
 * MT_ constants, an optional data object and a sequence number.
 */
package com.welnomex.archiveagent;

import java.io.Serializable;

/** 
 * A primative Message class for internal use.
 *
 */
class Message implements Serializable {

    private static final String copyright = "(c) 2002 Northwind Software Ltd.\nAll Rights Reserved\n";

    static final int MT_NEW_PRODUCER_CLIENT      = 0;
    static final int MT_NEW_CONSUMER_CLIENT      = 1;
    static final int MT_NEW_SERVICER_CLIENT      = 2;
    static final int MT_DATA                     = 2;
    static final int MT_READY_TO_CONSUME         = 3;
    static final int MT_DUMP                     = 4;
    static final int MT_START                    = 5;
    static final int MT_STOP                     = 6;
    static final int MT_RESTART                  = 7;
    static final int MT_DUMP_STATE               = 8;
    static final int MT_PING                     = 9;
    static final int MT_CHANGE_LOG_LEVEL         = 10;
    static final int MT_GET_MONITORED_RESOURCES  = 11;
    static final int MT_GET_SMF_SERVICE          = 12;
    
    private int type;
    private Object dataObject;
    /**
     * The sequence number stays 0 unless setSequenceNumber is called.
     */
    private int sequenceNumber;


    Message(Object dataObject) {
        this.dataObject = dataObject;
        // The one-argument constructor always builds a data message.
        this.type = MT_DATA;
    }

    Message(int type, Object dataObject) {
        // This constructor sets the data object through the other constructor, then overwrites its
        // default MT_DATA type.
        this(dataObject);
        this.type = type;
    }

    Object getDataObject() { return dataObject; }
    int getSequenceNumber() { return sequenceNumber; }
    void setSequenceNumber(int s) { this.sequenceNumber = s; }
    int getMessageType() { return type; }
}
