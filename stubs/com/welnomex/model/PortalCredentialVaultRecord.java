/*
 * Stand-in for the maker's data model (com.welnomex.model.PortalCredentialVaultRecord), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;

public class PortalCredentialVaultRecord implements Serializable {
    private final String octigateID;
    private final int credentialCount;
    private final long credentialAvgTime;
    private final int credentialBinaryCount;
    private final long credentialBinaryAvgTime;
    private final int credentialUserPasswordCount;
    private final long credentialUserPasswordAvgTime;
    private final int createSlotCount;
    private final long createSlotAvgTime;
    private final int deleteSlotCount;
    private final long deleteSlotAvgTime;

    public PortalCredentialVaultRecord(String octigateID, int credentialCount, long credentialAvgTime, int credentialBinaryCount, long credentialBinaryAvgTime, int credentialUserPasswordCount, long credentialUserPasswordAvgTime, int createSlotCount, long createSlotAvgTime, int deleteSlotCount, long deleteSlotAvgTime) {
        this.octigateID = octigateID;
        this.credentialCount = credentialCount;
        this.credentialAvgTime = credentialAvgTime;
        this.credentialBinaryCount = credentialBinaryCount;
        this.credentialBinaryAvgTime = credentialBinaryAvgTime;
        this.credentialUserPasswordCount = credentialUserPasswordCount;
        this.credentialUserPasswordAvgTime = credentialUserPasswordAvgTime;
        this.createSlotCount = createSlotCount;
        this.createSlotAvgTime = createSlotAvgTime;
        this.deleteSlotCount = deleteSlotCount;
        this.deleteSlotAvgTime = deleteSlotAvgTime;
    }

    public String getOctigateID() { return octigateID; }

    public int getCredentialCount() { return credentialCount; }

    public long getCredentialAvgTime() { return credentialAvgTime; }

    public int getCredentialBinaryCount() { return credentialBinaryCount; }

    public long getCredentialBinaryAvgTime() { return credentialBinaryAvgTime; }

    public int getCredentialUserPasswordCount() { return credentialUserPasswordCount; }

    public long getCredentialUserPasswordAvgTime() { return credentialUserPasswordAvgTime; }

    public int getCreateSlotCount() { return createSlotCount; }

    public long getCreateSlotAvgTime() { return createSlotAvgTime; }

    public int getDeleteSlotCount() { return deleteSlotCount; }

    public long getDeleteSlotAvgTime() { return deleteSlotAvgTime; }
}
