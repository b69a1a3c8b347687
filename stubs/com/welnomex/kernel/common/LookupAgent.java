/*
 * Stand-in for the maker's kernel (com.welnomex.kernel.common.LookupAgent): reads back the registration
 * that WelnomexService.join wrote for a type and component id.
 */
package com.welnomex.kernel.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class LookupAgent {

    /** The registered service, or null when none is registered under the attribute. */
    public ServiceProxy lookup(ServiceAttribute attribute) throws KernelException {
        File file = attribute.registrationFile();
        if (!file.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return new ServiceProxy(in.readObject());
        } catch (Exception e) {
            throw new KernelException("cannot read " + file, e);
        }
    }
}
