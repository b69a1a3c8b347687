/*
 * Stand-in for the maker's data model (com.welnomex.model.MQISRStat), which can't be had:
 * a Serializable record of a queue manager's (or queue's) MQI calls; the MQI_*\n * constants index its per-call averages and counts.
 */
package com.welnomex.model;

import java.io.Serializable;

public class MQISRStat implements Serializable {
    public static final int MQI_BACK = 0;
    public static final int MQI_BEGIN = 1;
    public static final int MQI_CLOSE = 2;
    public static final int MQI_CMIT = 3;
    public static final int MQI_CONN = 4;
    public static final int MQI_CONNX = 5;
    public static final int MQI_DISC = 6;
    public static final int MQI_INQ = 7;
    public static final int MQI_GET = 8;
    public static final int MQI_OPEN = 9;
    public static final int MQI_PUT = 10;
    public static final int MQI_PUT1 = 11;
    public static final int MQI_SET = 12;

    private final String octigateID;
    private final String queueMgrName;
    private final String queueName;
    private final long collectionTime;
    private final long[] avgTimes;
    private final int[] counts;

    public MQISRStat(String octigateID, String queueMgrName, String queueName, long collectionTime,
            long[] avgTimes, int[] counts) {
        this.octigateID = octigateID;
        this.queueMgrName = queueMgrName;
        this.queueName = queueName;
        this.collectionTime = collectionTime;
        this.avgTimes = avgTimes;
        this.counts = counts;
    }

    public String getOctigateID() { return octigateID; }

    public String getQueueMgrName() { return queueMgrName; }

    public String getQueueName() { return queueName; }

    public long getCollectionTime() { return collectionTime; }

    public long getAvgTime(int call) { return avgTimes[call]; }

    public int getCount(int call) { return counts[call]; }
}
