/*
 * Stand-in for the maker's data model (com.welnomex.model.AsyncMessageEvent), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;

public class AsyncMessageEvent implements Serializable {
    private final String tagID;
    private final String octigateID;
    private final int requestType;
    private final long timeMillis;
    private final int flags;
    private final byte[] messageData;
    private final int TRFlags;
    private final String destinationName;
    private final String originatingTerminalName;
    private final String networkQualifiedLUNAME;
    private final String destinationMSNAME;
    private final int destinationSID;
    private final String sourceMSNAME;
    private final int sourceSID;
    private final String errorKey;
    private final String statusCode;
    private final String transactionCode;
    private final String TPIPEName;
    private final String memberName;
    private final String userID;
    private final byte[] messageControlInformation;
    private final byte[] stateData;
    private final byte[] userData;
    private final int returnCode;

    public AsyncMessageEvent(String tagID, String octigateID, int requestType, long timeMillis, int flags, byte[] messageData, int TRFlags, String destinationName, String originatingTerminalName, String networkQualifiedLUNAME, String destinationMSNAME, int destinationSID, String sourceMSNAME, int sourceSID, String errorKey, String statusCode, String transactionCode, String TPIPEName, String memberName, String userID, byte[] messageControlInformation, byte[] stateData, byte[] userData, int returnCode) {
        this.tagID = tagID;
        this.octigateID = octigateID;
        this.requestType = requestType;
        this.timeMillis = timeMillis;
        this.flags = flags;
        this.messageData = messageData;
        this.TRFlags = TRFlags;
        this.destinationName = destinationName;
        this.originatingTerminalName = originatingTerminalName;
        this.networkQualifiedLUNAME = networkQualifiedLUNAME;
        this.destinationMSNAME = destinationMSNAME;
        this.destinationSID = destinationSID;
        this.sourceMSNAME = sourceMSNAME;
        this.sourceSID = sourceSID;
        this.errorKey = errorKey;
        this.statusCode = statusCode;
        this.transactionCode = transactionCode;
        this.TPIPEName = TPIPEName;
        this.memberName = memberName;
        this.userID = userID;
        this.messageControlInformation = messageControlInformation;
        this.stateData = stateData;
        this.userData = userData;
        this.returnCode = returnCode;
    }

    public String getTagID() { return tagID; }

    public String getOctigateID() { return octigateID; }

    public int getRequestType() { return requestType; }

    public long getTimeMillis() { return timeMillis; }

    public int getFlags() { return flags; }

    public byte[] getMessageData() { return messageData; }

    public int getTRFlags() { return TRFlags; }

    public String getDestinationName() { return destinationName; }

    public String getOriginatingTerminalName() { return originatingTerminalName; }

    public String getNetworkQualifiedLUNAME() { return networkQualifiedLUNAME; }

    public String getDestinationMSNAME() { return destinationMSNAME; }

    public int getDestinationSID() { return destinationSID; }

    public String getSourceMSNAME() { return sourceMSNAME; }

    public int getSourceSID() { return sourceSID; }

    public String getErrorKey() { return errorKey; }

    public String getStatusCode() { return statusCode; }

    public String getTransactionCode() { return transactionCode; }

    public String getTPIPEName() { return TPIPEName; }

    public String getMemberName() { return memberName; }

    public String getUserID() { return userID; }

    public byte[] getMessageControlInformation() { return messageControlInformation; }

    public byte[] getStateData() { return stateData; }

    public byte[] getUserData() { return userData; }

    public int getReturnCode() { return returnCode; }
}
