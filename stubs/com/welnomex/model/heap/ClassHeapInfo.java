/*
 * Stand-in for the maker's data model (com.welnomex.model.heap.ClassHeapInfo), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model.heap;

import java.io.Serializable;

public class ClassHeapInfo implements Serializable {
    private final String className;
    private final long instanceCount;
    private final long totalSize;

    public ClassHeapInfo(String className, long instanceCount, long totalSize) {
        this.className = className;
        this.instanceCount = instanceCount;
        this.totalSize = totalSize;
    }

    public String getClassName() { return className; }

    public long getInstanceCount() { return instanceCount; }

    public long getTotalSize() { return totalSize; }
}
