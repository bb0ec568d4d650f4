package com.rentaria.fiberizer;

public class SerializationException extends Exception
{
    public SerializationException() {
    }

    public SerializationException(String detailMessage) {
        super(detailMessage);
    }

    public SerializationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SerializationException(Throwable throwable) {
        super(throwable);
    }
}
