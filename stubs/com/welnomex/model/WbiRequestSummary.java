/*
 * Stand-in for the maker's data model (com.welnomex.model.WbiRequestSummary), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;
import java.util.ArrayList;

public class WbiRequestSummary implements Serializable {
    private final String octigateID;
    private final ArrayList wbiStats;

    public WbiRequestSummary(String octigateID, ArrayList wbiStats) {
        this.octigateID = octigateID;
        this.wbiStats = wbiStats;
    }

    public String getOctigateID() { return octigateID; }

    public ArrayList getWbiStats() { return wbiStats; }
}
