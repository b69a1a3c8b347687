/*
 * Stand-in for the maker's data model (com.welnomex.model.TrapMethodTrace), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;
import java.util.ArrayList;

public class TrapMethodTrace implements Serializable {
    private final ArrayList methodTrace;

    public TrapMethodTrace(ArrayList methodTrace) {
        this.methodTrace = methodTrace;
    }

    public ArrayList getMethodTrace() { return methodTrace; }
}
