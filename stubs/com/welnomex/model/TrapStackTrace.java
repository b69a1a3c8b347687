/*
 * Stand-in for the maker's data model (com.welnomex.model.TrapStackTrace), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;

public class TrapStackTrace implements Serializable {
    private final String[] stackTrace;

    public TrapStackTrace(String[] stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String[] getStackTrace() { return stackTrace; }
}
