/*
 * Unchecked exception whose message can be prefixed with a client's toString; the two-argument
 * form needs a non-null client.
 */
package com.melrerel.exceptions;

import com.melrerel.connection.JSONServerClient;

public class ServiceNotAvailableException extends MelrerelException
{
    public ServiceNotAvailableException(String msg) {
        super(msg);
    }

    public ServiceNotAvailableException(JSONServerClient client, String msg)
    {
        super(client.toString() + " " + msg);
    }
}
