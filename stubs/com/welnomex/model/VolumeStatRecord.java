/*
 * Stand-in for the maker's data model (com.welnomex.model.VolumeStatRecord), which can't be had:
 * a Serializable record filled through its setters.
 */
package com.welnomex.model;

import java.io.Serializable;

public class VolumeStatRecord implements Serializable {
    private String probeId;
    private long requestCount;
    private long timeInMillis;

    public String getProbeId() { return probeId; }

    public void setProbeId(String probeId) { this.probeId = probeId; }

    public long getRequestCount() { return requestCount; }

    public void setRequestCount(long requestCount) { this.requestCount = requestCount; }

    public long getTimeInMillis() { return timeInMillis; }

    public void setTimeInMillis(long timeInMillis) { this.timeInMillis = timeInMillis; }
}
