/*
 * Stand-in for the maker's kernel (com.welnomex.kernel.common.KernelException): the kernel could not
 * take or give a registration.
 */
package com.welnomex.kernel.common;

public class KernelException extends Exception {
    public KernelException(String message, Throwable cause) {
        super(message, cause);
    }
}
