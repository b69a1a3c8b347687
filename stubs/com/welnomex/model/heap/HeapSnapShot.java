/*
 * Stand-in for the maker's data model (com.welnomex.model.heap.HeapSnapShot), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model.heap;

import java.io.Serializable;
import java.util.ArrayList;

public class HeapSnapShot implements Serializable {
    private final long heapSize;
    private final long objectCount;
    private final ArrayList classHeapList;

    public HeapSnapShot(long heapSize, long objectCount, ArrayList classHeapList) {
        this.heapSize = heapSize;
        this.objectCount = objectCount;
        this.classHeapList = classHeapList;
    }

    public long getHeapSize() { return heapSize; }

    public long getObjectCount() { return objectCount; }

    public ArrayList getClassHeapList() { return classHeapList; }
}
