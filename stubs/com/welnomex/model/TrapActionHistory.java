/*
 * Stand-in for the maker's data model (com.welnomex.model.TrapActionHistory), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;
import java.util.Date;

public class TrapActionHistory implements Serializable {
    private final int trapDefnId;
    private final String trapInstanceId;
    private final Date triggerTime;
    private final String probeId;
    private final double offendingValue;
    private final int numHits;
    private final long residentTime;
    private final long cpuTime;
    private final int actionType;
    private final int severity;
    private final boolean suppressed;
    private final Object actionDetail;

    public TrapActionHistory(int trapDefnId, String trapInstanceId, Date triggerTime, String probeId, double offendingValue, int numHits, long residentTime, long cpuTime, int actionType, int severity, boolean suppressed, Object actionDetail) {
        this.trapDefnId = trapDefnId;
        this.trapInstanceId = trapInstanceId;
        this.triggerTime = triggerTime;
        this.probeId = probeId;
        this.offendingValue = offendingValue;
        this.numHits = numHits;
        this.residentTime = residentTime;
        this.cpuTime = cpuTime;
        this.actionType = actionType;
        this.severity = severity;
        this.suppressed = suppressed;
        this.actionDetail = actionDetail;
    }

    public int getTrapDefnId() { return trapDefnId; }

    public String getTrapInstanceId() { return trapInstanceId; }

    public Date getTriggerTime() { return triggerTime; }

    public String getProbeId() { return probeId; }

    public double getOffendingValue() { return offendingValue; }

    public int getNumHits() { return numHits; }

    public long getResidentTime() { return residentTime; }

    public long getCpuTime() { return cpuTime; }

    public int getActionType() { return actionType; }

    public int getSeverity() { return severity; }

    public boolean isSuppressed() { return suppressed; }

    public Object getActionDetail() { return actionDetail; }
}
