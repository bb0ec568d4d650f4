// Stands in for the Dropbox SDK v1 (no registry serves it): the application's key pair.
package com.dropbox.client2.session;

public class AppKeyPair {

    public final String key;

    public AppKeyPair(String key, String secret) {
        this.key = key;
    }
}
