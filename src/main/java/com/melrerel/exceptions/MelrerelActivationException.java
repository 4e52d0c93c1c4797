package com.melrerel.exceptions;

/**
 * Unchecked, because MelrerelException extends RuntimeException. Every constructor just forwards to
 * the parent.
 */
public class MelrerelActivationException extends MelrerelException
{
    public MelrerelActivationException() {
    }

    public MelrerelActivationException(String detailMessage) {
        super(detailMessage);
    }

    public MelrerelActivationException(Throwable throwable) {
        super(throwable);
    }

    public MelrerelActivationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
