/*
 * Checked exception carrying only a detail message, with no underlying cause attached.
 */
package com.rentaria.fiberizer;

public class SerializationException extends Exception
{
    public SerializationException(String detailMessage) {
        super(detailMessage);
    }
}
