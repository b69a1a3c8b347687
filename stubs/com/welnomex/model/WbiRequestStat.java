/*
 * Stand-in for the maker's data model (com.welnomex.model.WbiRequestStat), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;

public class WbiRequestStat implements Serializable {
    private final int recordType;
    private final String verb;
    private final String businessObject;
    private final long responseTime;

    public WbiRequestStat(int recordType, String verb, String businessObject, long responseTime) {
        this.recordType = recordType;
        this.verb = verb;
        this.businessObject = businessObject;
        this.responseTime = responseTime;
    }

    public int getRecordType() { return recordType; }

    public String getVerb() { return verb; }

    public String getBusinessObject() { return businessObject; }

    public long getResponseTime() { return responseTime; }
}
