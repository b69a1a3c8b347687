/*
 * Stand-in for the maker's data model (com.welnomex.model.PollingStatRecord), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;

public class PollingStatRecord implements Serializable {
    private final int serverId;
    private final boolean pendingDelete;
    private final String IP;
    private final int port;
    private final String timeStamp;
    private final int bytesPerSec;
    private final int reqPerSec;
    private final int bytesPerReq;

    public PollingStatRecord(int serverId, boolean pendingDelete, String IP, int port, String timeStamp, int bytesPerSec, int reqPerSec, int bytesPerReq) {
        this.serverId = serverId;
        this.pendingDelete = pendingDelete;
        this.IP = IP;
        this.port = port;
        this.timeStamp = timeStamp;
        this.bytesPerSec = bytesPerSec;
        this.reqPerSec = reqPerSec;
        this.bytesPerReq = bytesPerReq;
    }

    public int getServerId() { return serverId; }

    public boolean getPendingDelete() { return pendingDelete; }

    public String getIP() { return IP; }

    public int getPort() { return port; }

    public String getTimeStamp() { return timeStamp; }

    public int getBytesPerSec() { return bytesPerSec; }

    public int getReqPerSec() { return reqPerSec; }

    public int getBytesPerReq() { return bytesPerReq; }
}
