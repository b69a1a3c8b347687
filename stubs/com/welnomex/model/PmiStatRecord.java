/*
 * Stand-in for the maker's data model (com.welnomex.model.PmiStatRecord), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;
import java.util.Date;

public class PmiStatRecord implements Serializable {
    private final String probeId;
    private final Date currentTime;
    private final int poolSize;
    private final int concurrentWaiters;
    private final int averageWaitTime;
    private final int faults;
    private final int percentPoolUsage;
    private final int physicalConnections;
    private final int connectionHandles;
    private final long jvmFreeMemory;
    private final long jvmMemoryUsed;
    private final double JVMCPU;
    private final double systemCPU;
    private final int numOfSessions;
    private final double diskSpace;
    private final double diskIO;
    private final double networkIO;
    private final double physicalMemory;
    private final double procVirtualMemory;
    private final int threadPoolMaxCount;
    private final int threadPoolActiveCount;

    public PmiStatRecord(String probeId, Date currentTime, int poolSize, int concurrentWaiters, int averageWaitTime, int faults, int percentPoolUsage, int physicalConnections, int connectionHandles, long jvmFreeMemory, long jvmMemoryUsed, double JVMCPU, double systemCPU, int numOfSessions, double diskSpace, double diskIO, double networkIO, double physicalMemory, double procVirtualMemory, int threadPoolMaxCount, int threadPoolActiveCount) {
        this.probeId = probeId;
        this.currentTime = currentTime;
        this.poolSize = poolSize;
        this.concurrentWaiters = concurrentWaiters;
        this.averageWaitTime = averageWaitTime;
        this.faults = faults;
        this.percentPoolUsage = percentPoolUsage;
        this.physicalConnections = physicalConnections;
        this.connectionHandles = connectionHandles;
        this.jvmFreeMemory = jvmFreeMemory;
        this.jvmMemoryUsed = jvmMemoryUsed;
        this.JVMCPU = JVMCPU;
        this.systemCPU = systemCPU;
        this.numOfSessions = numOfSessions;
        this.diskSpace = diskSpace;
        this.diskIO = diskIO;
        this.networkIO = networkIO;
        this.physicalMemory = physicalMemory;
        this.procVirtualMemory = procVirtualMemory;
        this.threadPoolMaxCount = threadPoolMaxCount;
        this.threadPoolActiveCount = threadPoolActiveCount;
    }

    public String getProbeId() { return probeId; }

    public Date getCurrentTime() { return currentTime; }

    public int getPoolSize() { return poolSize; }

    public int getConcurrentWaiters() { return concurrentWaiters; }

    public int getAverageWaitTime() { return averageWaitTime; }

    public int getFaults() { return faults; }

    public int getPercentPoolUsage() { return percentPoolUsage; }

    public int getPhysicalConnections() { return physicalConnections; }

    public int getConnectionHandles() { return connectionHandles; }

    public long getJvmFreeMemory() { return jvmFreeMemory; }

    public long getJvmMemoryUsed() { return jvmMemoryUsed; }

    public double getJVMCPU() { return JVMCPU; }

    public double getSystemCPU() { return systemCPU; }

    public int getNumOfSessions() { return numOfSessions; }

    public double getDiskSpace() { return diskSpace; }

    public double getDiskIO() { return diskIO; }

    public double getNetworkIO() { return networkIO; }

    public double getPhysicalMemory() { return physicalMemory; }

    public double getProcVirtualMemory() { return procVirtualMemory; }

    public int getThreadPoolMaxCount() { return threadPoolMaxCount; }

    public int getThreadPoolActiveCount() { return threadPoolActiveCount; }
}
