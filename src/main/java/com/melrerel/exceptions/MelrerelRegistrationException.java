package com.melrerel.exceptions;

/**
 * Unchecked, because MelrerelException extends RuntimeException. Every constructor just forwards to
 * the parent.
 */
public class MelrerelRegistrationException extends MelrerelException
{
    public MelrerelRegistrationException() {
    }

    public MelrerelRegistrationException(String detailMessage) {
        super(detailMessage);
    }

    public MelrerelRegistrationException(Throwable throwable) {
        super(throwable);
    }

    public MelrerelRegistrationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
