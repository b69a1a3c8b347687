/*
 * Stand-in for the maker's kernel (com.welnomex.kernel.common.ServiceAttribute), a lookup server that is
 * not rebuilt: the type, component id and port under which a service registers, and the file that holds
 * its registration in the directory named by the system property kernel.rfs.address.
 */
package com.welnomex.kernel.common;

import java.io.File;
import java.io.Serializable;

public class ServiceAttribute implements Serializable {
    private final String type;
    private final String componentID;
    private final int port;

    public ServiceAttribute(String type, String componentID, int port) {
        this.type = type;
        this.componentID = componentID;
        this.port = port;
    }

    public ServiceAttribute(String type, String componentID) {
        this(type, componentID, 0);
    }

    File registrationFile() {
        String dir = System.getProperty("kernel.rfs.address",
                new File(System.getProperty("java.io.tmpdir"), "welnomex-kernel").getPath());
        return new File(dir, type + "-" + componentID + ".ser");
    }
}
