/*
 * Stand-in for the maker's kernel (com.welnomex.kernel.common.WelnomexService), a lookup server that is
 * not rebuilt. join keeps the serialized service as a file named for its type and component id in the
 * kernel directory (see ServiceAttribute), where a second JVM on this machine finds it; leave deletes it.
 */
package com.welnomex.kernel.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class WelnomexService {
    private final Map<String, File> registrations = new HashMap<>();

    public String join(Object service, ServiceAttribute attribute) throws KernelException {
        File file = attribute.registrationFile();
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(service);
        } catch (IOException e) {
            throw new KernelException("cannot register " + file, e);
        }
        String serviceID = UUID.randomUUID().toString();
        synchronized (registrations) {
            registrations.put(serviceID, file);
        }
        return serviceID;
    }

    public void leave(String serviceID) {
        File file;
        synchronized (registrations) {
            file = registrations.remove(serviceID);
        }
        if (file != null) file.delete();
    }
}
