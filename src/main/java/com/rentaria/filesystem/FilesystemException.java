/*
 * Checked exception thrown by Node and Provider operations; each of the four constructors passes
 * its message and cause straight to Exception.
 */
package com.rentaria.filesystem;

public class FilesystemException extends Exception
{
    public FilesystemException() {
    }

    public FilesystemException(String detailMessage) {
        super(detailMessage);
    }

    public FilesystemException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public FilesystemException(Throwable throwable) {
        super(throwable);
    }
}
