/*
 * Stand-in for the maker's data model (com.welnomex.model.TrapThreadDump), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;

public class TrapThreadDump implements Serializable {
    private final SerializableInputStream dumpStream;

    public TrapThreadDump(SerializableInputStream dumpStream) {
        this.dumpStream = dumpStream;
    }

    public SerializableInputStream getDumpStream() { return dumpStream; }
}
