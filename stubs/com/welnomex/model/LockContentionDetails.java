/*
 * Stand-in for the maker's data model (com.welnomex.model.LockContentionDetails), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;

public class LockContentionDetails implements Serializable {
    private final String lockOwningClassName;
    private final String lockOwningMethodName;

    public LockContentionDetails(String lockOwningClassName, String lockOwningMethodName) {
        this.lockOwningClassName = lockOwningClassName;
        this.lockOwningMethodName = lockOwningMethodName;
    }

    public String getLockOwningClassName() { return lockOwningClassName; }

    public String getLockOwningMethodName() { return lockOwningMethodName; }
}
