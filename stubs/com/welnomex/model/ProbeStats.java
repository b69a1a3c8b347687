/*
 * Stand-in for the maker's data model (com.welnomex.model.ProbeStats), which can't be had:
 * a Serializable record holding the values its getters return; the maker's reads its\n * throughput remotely, so that getter declares RemoteException.
 */
package com.welnomex.model;

import java.io.Serializable;
import java.rmi.RemoteException;

public class ProbeStats implements Serializable {
    private final long requestThroughput;
    private final double averageResponseTime;
    private final int activeSessions;
    private final double CPUUtilization;
    private final long totalMemory;
    private final long freeMemory;
    private final double pagingRate;
    private final long EDSATotalMemory;
    private final long EDSAFreeMemory;

    public ProbeStats(long requestThroughput, double averageResponseTime, int activeSessions, double CPUUtilization,
            long totalMemory, long freeMemory, double pagingRate, long EDSATotalMemory, long EDSAFreeMemory) {
        this.requestThroughput = requestThroughput;
        this.averageResponseTime = averageResponseTime;
        this.activeSessions = activeSessions;
        this.CPUUtilization = CPUUtilization;
        this.totalMemory = totalMemory;
        this.freeMemory = freeMemory;
        this.pagingRate = pagingRate;
        this.EDSATotalMemory = EDSATotalMemory;
        this.EDSAFreeMemory = EDSAFreeMemory;
    }

    public long getRequestThroughput() throws RemoteException { return requestThroughput; }

    public double getAverageResponseTime() { return averageResponseTime; }

    public int getActiveSessions() { return activeSessions; }

    public double getCPUUtilization() { return CPUUtilization; }

    public long getTotalMemory() { return totalMemory; }

    public long getFreeMemory() { return freeMemory; }

    public double getPagingRate() { return pagingRate; }

    public long getEDSATotalMemory() { return EDSATotalMemory; }

    public long getEDSAFreeMemory() { return EDSAFreeMemory; }
}
