/*
 * Exposes the local disk under one root path as a Service that is always connected, not remote and
 * needs no login. Node access goes through the Provider built from the root path and types mapper.
 * The authentication methods throw UnsupportedOperationException, and the subscription methods
 * only keep their observer reachable, since this service never changes state.
 */
package com.rentaria.filesystem.local;

import android.content.Context;
import android.util.Pair;

import com.rentaria.filesystem.AuthenticationFinalizer;
import com.rentaria.filesystem.Service;
import com.rentaria.filesystem.TypesMapper;
import com.rentaria.utils.observer.Subscription;

import java.net.URI;
import java.net.URISyntaxException;

public class Filesystem implements Service {
    private static final String LOCAL_FILESYSTEM_SCHEME = "file";
    public static final String SCHEME ="com-rentaria-filesystem-local";

    private Provider provider;

    public Filesystem(String rootPath, TypesMapper typesMapper) {
        this.provider = new Provider(rootPath, typesMapper);
    }

    @Override
    public String getScheme() {
        return SCHEME;
    }

    @Override
    public Provider getProvider() {
        return provider;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public URI getBackendURL() {
        try {
            // With a scheme given, URI rejects a non-empty relative path, so the root path must be
            // absolute; the result is a file URI of the root.
            return new URI(LOCAL_FILESYSTEM_SCHEME, null, provider.getRootPath(), null);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("wrong scheme or path of filesystem service ?");
        }
    }

    @Override
    public boolean isLoginRequired() {
        return false;
    }

    /**
     * Shared by the login, logout, user-name and prolong methods, since none of them applies to a
     * local disk.
     */
    private void throwLocalFilesystemDoesntSupportAuthentication() {
        throw new UnsupportedOperationException("Local filesystem doesn't support authentication");
    }

    @Override
    public AuthenticationFinalizer asyncLogIn(Pair<String, String> credentials, Context context) {
        throwLocalFilesystemDoesntSupportAuthentication();
        return null;
    }

    @Override
    public void asyncLogOut() {
        throwLocalFilesystemDoesntSupportAuthentication();
    }

    @Override
    public boolean isAutoLogInPossible() {
        return false;
    }

    @Override
    public void asyncAutoLogIn() {
        throwLocalFilesystemDoesntSupportAuthentication();
    }

    @Override
    public boolean isAsyncLoginInProgress() {
        return false;
    }

    /**
     * The returned subscription holds the observer in a field, so a weakly held observer stays
     * alive as long as the subscription does; this service keeps no reference to it and sends no
     * notifications, so unsubscribing has nothing to undo.
     */
    @Override
    public Subscription weakSubscribeToStateChanges(final StateChangesObserver observer) {
        return new Subscription() {
            @SuppressWarnings({"unused", "CanBeLocal", "FieldCanBeLocal"})
            final StateChangesObserver storedObserver = observer; // stored to make object reachable

            @Override
            public void unsubscribe() {
                // DO NOTHING
            }
        };
    }

    @Override
    public Subscription weakSubscribeToLogInProcessNotifications(final LogInProcessObserver observer) {
        // Same pattern for login progress observers, which a service without login never notifies.
        return new Subscription() {
            @SuppressWarnings({"unused", "CanBeLocal", "FieldCanBeLocal"})
            final LogInProcessObserver storedObserver = observer; // stored to make object reachable

            @Override
            public void unsubscribe() {
                // DO NOTHING
            }
        };
    }

    @Override
    public void requestUserName(UserNameRequestCallback callback) {
        throwLocalFilesystemDoesntSupportAuthentication();
    }

    @Override
    public void prolongAuthentication() {
        throwLocalFilesystemDoesntSupportAuthentication();
    }
}
