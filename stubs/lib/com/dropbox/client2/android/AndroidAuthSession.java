// Stands in for the Dropbox SDK v1 (no registry serves it): a plain sign-in that links the one local account at once.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession extends Session {

    private static final String LOCAL_ACCOUNT = "local";

    private final AppKeyPair appKeyPair;
    private AccessTokenPair pendingTokens;
    private AccessTokenPair tokens;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
        this.appKeyPair = appKeyPair;
    }

    public boolean isLinked() {
        return tokens != null;
    }

    /**
     * No browser sign-in here: the local account is granted at once, for finishAuthentication to take.
     */
    public void startAuthentication(Context context) {
        pendingTokens = new AccessTokenPair(LOCAL_ACCOUNT, appKeyPair.key);
    }

    public boolean authenticationSuccessful() {
        return pendingTokens != null;
    }

    public String finishAuthentication() throws IllegalStateException {
        if (pendingTokens == null) {
            throw new IllegalStateException("Authentication was not started");
        }
        tokens = pendingTokens;
        pendingTokens = null;
        return tokens.key;
    }

    @Override
    public AccessTokenPair getAccessTokenPair() {
        return tokens;
    }

    public void setAccessTokenPair(AccessTokenPair tokens) {
        this.tokens = tokens;
    }

    public void unlink() {
        tokens = null;
    }
}
