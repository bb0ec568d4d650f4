/*
 * Argument guards that throw IllegalArgumentException for null or empty values. The message names
 * the argument when a name is given; when the name is null, the exception has no message.
 */
package com.rentaria.utils.common;

public class ExceptionsUtils {

    public static void throwIfArgumentIsNull(Object argument, String argumentName) {
        if (argument == null) {
            if (argumentName != null)
                throw new IllegalArgumentException(argumentName + " cannot be null");
            else {
                throw new IllegalArgumentException();}
        }
    }

    /**
     * Null and empty give different messages: for a name "path", a null value yields "path cannot
     * be null" and an empty string yields "path cannot be empty".
     */
    public static void throwIfArgumentIsNullOrEmpty(String argument, String argumentName) {
        if (argument == null || argument.length() <= 0) {
            if (argumentName != null)
                throw new IllegalArgumentException(argumentName + (argument == null ? " cannot be null" : " cannot be empty"));
            else
                throw new IllegalArgumentException();
        }
    }
    
    public static <T> void throwIfArgumentIsNullOrEmpty(T[] argument, String argumentName) {
        if (argument == null || argument.length <= 0) {
            if (argumentName != null)
                throw new IllegalArgumentException(argumentName + (argument == null ? " cannot be null" : " cannot be empty"));
            else
                throw new IllegalArgumentException();
        }
    }

    /**
     * A separate byte[] overload is needed because primitive arrays do not match the generic T[]
     * version.
     */
    public static void throwIfArgumentIsNullOrEmpty(byte[] argument, String argumentName) {
        if (argument == null || argument.length <= 0) {
            if (argumentName != null)
                throw new IllegalArgumentException(argumentName + (argument == null ? " cannot be null" : " cannot be empty"));
            else
                throw new IllegalArgumentException();
        }
    }
}
