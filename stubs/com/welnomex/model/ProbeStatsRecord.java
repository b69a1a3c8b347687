/*
 * Stand-in for the maker's data model (com.welnomex.model.ProbeStatsRecord), which can't be had:
 * a Serializable record holding the ProbeStats of each probe, keyed by probe id.
 */
package com.welnomex.model;

import java.io.Serializable;
import java.util.Map;

public class ProbeStatsRecord implements Serializable {
    private final long timeInMillis;
    private final Map probeStatsMap;

    public ProbeStatsRecord(long timeInMillis, Map probeStatsMap) {
        this.timeInMillis = timeInMillis;
        this.probeStatsMap = probeStatsMap;
    }

    public long getTimeInMillis() { return timeInMillis; }

    public Map getProbeStatsMap() { return probeStatsMap; }

    public ProbeStats getProbeStatsById(String probeId) { return (ProbeStats) probeStatsMap.get(probeId); }
}
