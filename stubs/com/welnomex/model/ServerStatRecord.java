/*
 * Stand-in for the maker's data model (com.welnomex.model.ServerStatRecord), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;
import java.util.Date;

public class ServerStatRecord implements Serializable {
    private final String probeId;
    private final Date currentTime;
    private final int availabilityStatus;

    public ServerStatRecord(String probeId, Date currentTime, int availabilityStatus) {
        this.probeId = probeId;
        this.currentTime = currentTime;
        this.availabilityStatus = availabilityStatus;
    }

    public String getProbeId() { return probeId; }

    public Date getCurrentTime() { return currentTime; }

    public int getAvailabilityStatus() { return availabilityStatus; }
}
