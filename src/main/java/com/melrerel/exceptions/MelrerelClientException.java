/*
 * Unchecked MelrerelException subtype with only the implicit no-argument constructor, so it has no
 * message.
 */
package com.melrerel.exceptions;

public class MelrerelClientException extends MelrerelException
{
}
