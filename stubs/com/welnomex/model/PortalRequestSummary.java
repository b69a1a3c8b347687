/*
 * Stand-in for the maker's data model (com.welnomex.model.PortalRequestSummary), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PortalRequestSummary implements Serializable {
    private final String octigateID;
    private final long time;
    private final ArrayList portalStats;
    private final ArrayList portletStats;

    public PortalRequestSummary(String octigateID, long time, ArrayList portalStats, ArrayList portletStats) {
        this.octigateID = octigateID;
        this.time = time;
        this.portalStats = portalStats;
        this.portletStats = portletStats;
    }

    public String getOctigateID() { return octigateID; }

    public long getTime() { return time; }

    public ArrayList getPortalStats() { return portalStats; }

    public ArrayList getPortletStats() { return portletStats; }
}
