/*
 * Stand-in for the maker's data model (com.welnomex.model.GarbageCollectionRecord), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;

public class GarbageCollectionRecord implements Serializable {
    private final String octigateID;
    private final long startTimeInMillis;
    private final long garbageCollectionTime;
    private final long heapSize;

    public GarbageCollectionRecord(String octigateID, long startTimeInMillis, long garbageCollectionTime, long heapSize) {
        this.octigateID = octigateID;
        this.startTimeInMillis = startTimeInMillis;
        this.garbageCollectionTime = garbageCollectionTime;
        this.heapSize = heapSize;
    }

    public String getOctigateID() { return octigateID; }

    public long getStartTimeInMillis() { return startTimeInMillis; }

    public long getGarbageCollectionTime() { return garbageCollectionTime; }

    public long getHeapSize() { return heapSize; }
}
