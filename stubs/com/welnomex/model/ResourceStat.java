/*
 * Stand-in for the maker's data model (com.welnomex.model.ResourceStat), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;

public class ResourceStat implements Serializable {
    private final String name;
    private final double avgRespTime;
    private final int count;

    public ResourceStat(String name, double avgRespTime, int count) {
        this.name = name;
        this.avgRespTime = avgRespTime;
        this.count = count;
    }

    public String getName() { return name; }

    public double getAvgRespTime() { return avgRespTime; }

    public int getCount() { return count; }
}
