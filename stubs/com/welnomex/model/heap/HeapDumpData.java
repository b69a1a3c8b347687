/*
 * Stand-in for the maker's data model (com.welnomex.model.heap.HeapDumpData), which can't be had:
 * a Serializable heap dump of a probe: START_DUMP marks the first of a comparison's\n * two dumps; a failed dump carries no snapshot.
 */
package com.welnomex.model.heap;

import java.io.Serializable;

public class HeapDumpData implements Serializable {
    public static final int START_DUMP = 1;

    private final String identifier;
    private final String componentID;
    private final int type;
    private final long snapShotTime;
    private final HeapSnapShot heapSnapShot;

    public HeapDumpData(String identifier, String componentID, int type, long snapShotTime, HeapSnapShot heapSnapShot) {
        this.identifier = identifier;
        this.componentID = componentID;
        this.type = type;
        this.snapShotTime = snapShotTime;
        this.heapSnapShot = heapSnapShot;
    }

    public String getIdentifier() { return identifier; }

    public String getComponentID() { return componentID; }

    public int getType() { return type; }

    public long getSnapShotTime() { return snapShotTime; }

    public HeapSnapShot getHeapSnapShot() { return heapSnapShot; }
}
