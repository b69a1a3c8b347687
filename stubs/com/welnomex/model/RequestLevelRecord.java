/*
 * Stand-in for the maker's data model (com.welnomex.model.RequestLevelRecord), which can't be had:
 * a Serializable request entry (1) or exit (2) record; the archive agent numbers\n * (seq), nests (depth) and renames it through its setters.
 */
package com.welnomex.model;

import java.io.Serializable;

public class RequestLevelRecord implements Serializable {
    private int requestType;
    private int enterExit;
    private String applicationName;
    private String requestName;
    private String URL;
    private String additionalInfo;
    private long wallClockInMicroSecond;
    private long cpuClock;
    private long timeMillis;
    private int MQActionType;
    private LockContentionDetails lockContentionDetails;
    private int seq;
    private int depth;

    public RequestLevelRecord() {}

    public RequestLevelRecord(int requestType, int enterExit, String applicationName, String requestName, String URL,
            String additionalInfo, long wallClockInMicroSecond, long cpuClock, long timeMillis, int MQActionType,
            LockContentionDetails lockContentionDetails) {
        this.requestType = requestType;
        this.enterExit = enterExit;
        this.applicationName = applicationName;
        this.requestName = requestName;
        this.URL = URL;
        this.additionalInfo = additionalInfo;
        this.wallClockInMicroSecond = wallClockInMicroSecond;
        this.cpuClock = cpuClock;
        this.timeMillis = timeMillis;
        this.MQActionType = MQActionType;
        this.lockContentionDetails = lockContentionDetails;
    }

    public int getRequestType() { return requestType; }

    public int getEnterExit() { return enterExit; }

    public String getApplicationName() { return applicationName; }

    public void setApplicationName(String applicationName) { this.applicationName = applicationName; }

    public String getRequestName() { return requestName; }

    public void setRequestName(String requestName) { this.requestName = requestName; }

    public String getURL() { return URL; }

    public String getAdditionalInfo() { return additionalInfo; }

    public long getWallClockInMicroSecond() { return wallClockInMicroSecond; }

    public long getCpuClock() { return cpuClock; }

    public long getTimeMillis() { return timeMillis; }

    public int getMQActionType() { return MQActionType; }

    public LockContentionDetails getLockContentionDetails() { return lockContentionDetails; }

    public int getSeq() { return seq; }

    public void setSeq(int seq) { this.seq = seq; }

    public int getDepth() { return depth; }

    public void setDepth(int depth) { this.depth = depth; }
}
