/*
 * Unchecked exception that carries a message plus an id string and a type string in public,
 * mutable fields.
 */
package com.melrerel.exceptions;

public class IdentifierNotFoundException extends MelrerelException
{

    public String id;
    public String type;

    public IdentifierNotFoundException(String detailMessage, String id, String type){
        super(detailMessage);
        this.id = id;
        this.type = type;
    }
}
