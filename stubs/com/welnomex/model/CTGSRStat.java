/*
 * Stand-in for the maker's data model (com.welnomex.model.CTGSRStat), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;

public class CTGSRStat implements Serializable {
    private final String octigateID;
    private final String gateWayName;
    private final String serverName;
    private final String programName;
    private final long collectionTime;
    private final long avgTime;
    private final int count;

    public CTGSRStat(String octigateID, String gateWayName, String serverName, String programName, long collectionTime, long avgTime, int count) {
        this.octigateID = octigateID;
        this.gateWayName = gateWayName;
        this.serverName = serverName;
        this.programName = programName;
        this.collectionTime = collectionTime;
        this.avgTime = avgTime;
        this.count = count;
    }

    public String getOctigateID() { return octigateID; }

    public String getGateWayName() { return gateWayName; }

    public String getServerName() { return serverName; }

    public String getProgramName() { return programName; }

    public long getCollectionTime() { return collectionTime; }

    public long getAvgTime() { return avgTime; }

    public int getCount() { return count; }
}
