/*
 * Stand-in for the maker's data model (com.welnomex.model.SerializableInputStream), which can't be had:
 * a Serializable stream: it holds the bytes and hands them out as an InputStream.
 */
package com.welnomex.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;

public class SerializableInputStream implements Serializable {
    private final byte[] data;

    public SerializableInputStream(byte[] data) {
        this.data = data;
    }

    public InputStream getStream() { return new ByteArrayInputStream(data); }

    public long getSize() { return data.length; }
}
