/*
 * Stand-in for the maker's data model (com.welnomex.model.TraceRecord), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;
import java.util.ArrayList;

public class TraceRecord implements Serializable {
    private final ArrayList traversedPath;
    private final long probeWallClockInMillis;
    private final long recordCreationTimeInMillis;
    private final String description;

    public TraceRecord(ArrayList traversedPath, long probeWallClockInMillis, long recordCreationTimeInMillis, String description) {
        this.traversedPath = traversedPath;
        this.probeWallClockInMillis = probeWallClockInMillis;
        this.recordCreationTimeInMillis = recordCreationTimeInMillis;
        this.description = description;
    }

    public ArrayList getTraversedPath() { return traversedPath; }

    public long getProbeWallClockInMillis() { return probeWallClockInMillis; }

    public long getRecordCreationTimeInMillis() { return recordCreationTimeInMillis; }

    public String getDescription() { return description; }
}
