/*
 * Contract for one filesystem backend reachable under a scheme, combining its Provider with
 * log-in, log-out and connection state. Log-in and log-out are asynchronous. Progress and outcome
 * reach LogInProcessObserver subscribers, and logged-in or logged-out transitions reach
 * StateChangesObserver subscribers. Both kinds subscribe weakly and get a Subscription back.
 */
package com.rentaria.filesystem;

import android.content.Context;
import android.util.Pair;

import com.rentaria.utils.observer.Subscription;

import java.net.URI;

public interface Service {
    interface UserNameRequestCallback {
        void userNameReceived(String userName);
    }

    interface StateChangesObserver {
        void loggedIn();
        void loggedOut();
    }

    /**
     * SuccessDetails.WrongMinorVersion lets a log-in succeed while still reporting a version
     * difference, whereas WrongMajorVersion is only carried by a failure.
     */
    interface LogInProcessObserver {
        enum SuccessDetails {
            NoDetails,
            WrongMinorVersion,
        }
        enum FailureDetails {
            NoDetails,
            WrongMajorVersion,
        }

        void logInStarted();
        void logInSuccess(SuccessDetails details);
        void logInFailure(FailureDetails details);
        void logInFinished();
    }

    boolean isRemote();
    String getScheme();
    Provider getProvider();
    boolean isConnected();

    AuthenticationFinalizer asyncLogIn(Pair<String, String> credentials, Context context);
    void asyncAutoLogIn();
    void asyncLogOut();
    boolean isAutoLogInPossible();
    boolean isLoginRequired();

    void requestUserName(UserNameRequestCallback callback);

    void prolongAuthentication();

    boolean isAsyncLoginInProgress();

    Subscription weakSubscribeToStateChanges(StateChangesObserver observer);
    Subscription weakSubscribeToLogInProcessNotifications(LogInProcessObserver logInProcessObserver);

    URI getBackendURL();
}
