// Stands in for the Dropbox SDK v1 (no registry serves it): an error the server answers with its HTTP status.
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {

    public static final int _404_NOT_FOUND = 404;

    public final int error;

    public DropboxServerException(int error, String message) {
        super(error + " " + message);
        this.error = error;
    }
}
