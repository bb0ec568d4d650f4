// Stands in for the Dropbox SDK v1 (no registry serves it): a linked account's token pair; the key names the account.
package com.dropbox.client2.session;

public class AccessTokenPair {

    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
