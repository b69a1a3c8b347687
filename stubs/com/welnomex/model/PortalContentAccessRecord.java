/*
 * Stand-in for the maker's data model (com.welnomex.model.PortalContentAccessRecord), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;

public class PortalContentAccessRecord implements Serializable {
    private final String octigateID;
    private final int getInputStreamCount;
    private final long getInputStreamAvgTime;
    private final int getMarkupCount;
    private final long getMarkupAvgTime;
    private final int getURLCount;
    private final long getURLAvgTime;
    private final int includeCount;
    private final long includeAvgTime;

    public PortalContentAccessRecord(String octigateID, int getInputStreamCount, long getInputStreamAvgTime, int getMarkupCount, long getMarkupAvgTime, int getURLCount, long getURLAvgTime, int includeCount, long includeAvgTime) {
        this.octigateID = octigateID;
        this.getInputStreamCount = getInputStreamCount;
        this.getInputStreamAvgTime = getInputStreamAvgTime;
        this.getMarkupCount = getMarkupCount;
        this.getMarkupAvgTime = getMarkupAvgTime;
        this.getURLCount = getURLCount;
        this.getURLAvgTime = getURLAvgTime;
        this.includeCount = includeCount;
        this.includeAvgTime = includeAvgTime;
    }

    public String getOctigateID() { return octigateID; }

    public int getGetInputStreamCount() { return getInputStreamCount; }

    public long getGetInputStreamAvgTime() { return getInputStreamAvgTime; }

    public int getGetMarkupCount() { return getMarkupCount; }

    public long getGetMarkupAvgTime() { return getMarkupAvgTime; }

    public int getGetURLCount() { return getURLCount; }

    public long getGetURLAvgTime() { return getURLAvgTime; }

    public int getIncludeCount() { return includeCount; }

    public long getIncludeAvgTime() { return includeAvgTime; }
}
