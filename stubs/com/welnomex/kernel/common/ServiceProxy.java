/*
 * Stand-in for the maker's kernel (com.welnomex.kernel.common.ServiceProxy): a registered service as a
 * lookup returns it.
 */
package com.welnomex.kernel.common;

public class ServiceProxy {
    private final Object service;

    ServiceProxy(Object service) {
        this.service = service;
    }

    public Object getService() {
        return service;
    }
}
