package com.rentaria.fiberizer;

public class DeserializationException extends Exception
{
    public DeserializationException() {
    }

    public DeserializationException(String detailMessage) {
        super(detailMessage);
    }

    public DeserializationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DeserializationException(Throwable throwable) {
        super(throwable);
    }
}
