/*
 * Stand-in for the maker's data model (com.welnomex.model.MethodRecord), which can't be had:
 * a Serializable method entry (1) or exit (2) record; the archive agent numbers\n * (seq) and nests (depth) it, and makes dummy counterparts through its setters.
 */
package com.welnomex.model;

import java.io.Serializable;

public class MethodRecord implements Serializable {
    private int methodType;
    private String className;
    private String methodName;
    private int classType;
    private long timeMillis;
    private long elapsedClock;
    private long elapsedCpu;
    private int methodID;
    private int seq;
    private int depth;

    public MethodRecord() {}

    public MethodRecord(int methodType, String className, String methodName, int classType, long timeMillis,
            long elapsedClock, long elapsedCpu) {
        this.methodType = methodType;
        this.className = className;
        this.methodName = methodName;
        this.classType = classType;
        this.timeMillis = timeMillis;
        this.elapsedClock = elapsedClock;
        this.elapsedCpu = elapsedCpu;
    }

    public int getMethodType() { return methodType; }

    public void setMethodType(int methodType) { this.methodType = methodType; }

    public void setMethodID(int methodID) { this.methodID = methodID; }

    public String getClassName() { return className; }

    public String getMethodName() { return methodName; }

    public int getClassType() { return classType; }

    public long getTimeMillis() { return timeMillis; }

    public long getElapsedClock() { return elapsedClock; }

    public long getElapsedCpu() { return elapsedCpu; }

    public int getSeq() { return seq; }

    public void setSeq(int seq) { this.seq = seq; }

    public int getDepth() { return depth; }

    public void setDepth(int depth) { this.depth = depth; }
}
