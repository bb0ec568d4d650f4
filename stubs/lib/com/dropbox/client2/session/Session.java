// Stands in for the Dropbox SDK v1 (no registry serves it): the session type and its access type.
package com.dropbox.client2.session;

public abstract class Session {

    public enum AccessType {
        DROPBOX
    }

    public abstract AccessTokenPair getAccessTokenPair();
}
