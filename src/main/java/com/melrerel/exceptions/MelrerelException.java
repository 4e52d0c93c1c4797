/*
 * Base of the unchecked exceptions in this package; it extends RuntimeException, and each
 * constructor passes its message and cause straight to it.
 */
package com.melrerel.exceptions;

public class MelrerelException extends RuntimeException
{
    public MelrerelException() {
    }

    public MelrerelException(String detailMessage) {
        super(detailMessage);
    }

    public MelrerelException(Throwable throwable) {
        super(throwable);
    }

    public MelrerelException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
