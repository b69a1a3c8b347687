/*
 * Stand-in for the maker's data model (com.welnomex.model.RequestRecord), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;
import java.util.ArrayList;

public class RequestRecord implements Serializable {
    private final String probeId;
    private final int requestType;
    private final String applicationName;
    private final String requestName;
    private final String url;
    private final int monitorLevel;
    private final double multiplier;
    private final boolean methodTraceWrapped;
    private final boolean requestSampled;
    private final int multiServerRequestType;
    private final ArrayList methodList;
    private final String threadID;
    private final int threadType;

    public RequestRecord(String probeId, int requestType, String applicationName, String requestName, String url, int monitorLevel, double multiplier, boolean methodTraceWrapped, boolean requestSampled, int multiServerRequestType, ArrayList methodList, String threadID, int threadType) {
        this.probeId = probeId;
        this.requestType = requestType;
        this.applicationName = applicationName;
        this.requestName = requestName;
        this.url = url;
        this.monitorLevel = monitorLevel;
        this.multiplier = multiplier;
        this.methodTraceWrapped = methodTraceWrapped;
        this.requestSampled = requestSampled;
        this.multiServerRequestType = multiServerRequestType;
        this.methodList = methodList;
        this.threadID = threadID;
        this.threadType = threadType;
    }

    public String getProbeId() { return probeId; }

    public int getRequestType() { return requestType; }

    public String getApplicationName() { return applicationName; }

    public String getRequestName() { return requestName; }

    public String getUrl() { return url; }

    public int getMonitorLevel() { return monitorLevel; }

    public double getMultiplier() { return multiplier; }

    public boolean isMethodTraceWrapped() { return methodTraceWrapped; }

    public boolean isRequestSampled() { return requestSampled; }

    public int getMultiServerRequestType() { return multiServerRequestType; }

    public ArrayList getMethodList() { return methodList; }

    public String getThreadID() { return threadID; }

    public int getThreadType() { return threadType; }
}
