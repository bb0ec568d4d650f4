/*
 * Checked exception carrying a detail message together with the throwable that caused it.
 */
package com.rentaria.fiberizer;

public class DeserializationException extends Exception
{
    public DeserializationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
