/*
 * Stand-in for the maker's data model (com.welnomex.model.PortalAuthAcRecord), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;

public class PortalAuthAcRecord implements Serializable {
    private final String octigateID;
    private final int recordType;
    private final long avgResponseTime;
    private final int count;

    public PortalAuthAcRecord(String octigateID, int recordType, long avgResponseTime, int count) {
        this.octigateID = octigateID;
        this.recordType = recordType;
        this.avgResponseTime = avgResponseTime;
        this.count = count;
    }

    public String getOctigateID() { return octigateID; }

    public int getRecordType() { return recordType; }

    public long getAvgResponseTime() { return avgResponseTime; }

    public int getCount() { return count; }
}
