/*
 * Completes the Dropbox sign-in after the SDK's authentication activity has run. On success it
 * finishes the session, saves the access tokens through the key store, and notifies both log-in
 * observers and state observers. Otherwise it reports a log-in failure. Both branches end with a
 * log-in-finished notification.
 */
package com.rentaria.filesystem.dropbox;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.rentaria.filesystem.Service;
import com.rentaria.filesystem.WeakServiceLogInProcessObservable;
import com.rentaria.filesystem.WeakServiceStateChangesObservable;

public class AuthenticationFinalizer implements com.rentaria.filesystem.AuthenticationFinalizer
{
	private final WeakServiceLogInProcessObservable logInProcessObservable;
	private final DropboxAPI<AndroidAuthSession> dropboxAPI;
	private final KeysStore keysStore;
	private final Dropbox dropbox;
	private final WeakServiceStateChangesObservable stateChangesObservable;

	/**
	 * Receives the observables created by the owning service, so its notifications reach that
	 * service's subscribers.
	 */
	public AuthenticationFinalizer(DropboxAPI<AndroidAuthSession> dropboxAPI,
								   KeysStore keysStore, Dropbox dropbox,
								   WeakServiceStateChangesObservable stateChangesObservable,
								   WeakServiceLogInProcessObservable logInProcessObservable)
	{
		this.dropboxAPI = dropboxAPI;
		this.keysStore = keysStore;
		this.dropbox = dropbox;
		this.logInProcessObservable = logInProcessObservable;
		this.stateChangesObservable = stateChangesObservable;
	}

	@Override
	public void finalizeAuthentication()
	{
		if(dropboxAPI.getSession().authenticationSuccessful())
		{
			dropboxAPI.getSession().finishAuthentication();
			// MANDATORY call to complete auth.
			// Sets the access token on the session
			AccessTokenPair tokens = dropboxAPI.getSession().getAccessTokenPair();
			// Persisted so the service can restore the session from the key store the next time it
			// is constructed.
			keysStore.storeKeys(tokens);
			logInProcessObservable.notifyAboutLogInSuccess(Service.LogInProcessObserver.SuccessDetails.NoDetails);
			stateChangesObservable.notifyAboutLoggingIn();
		}
		else
		{
			logInProcessObservable.notifyAboutLogInFailure(Service.LogInProcessObserver.FailureDetails.NoDetails);
		}

		// Sent after success or failure alike, so observers get a closing event on both paths.
		logInProcessObservable.notifyAboutLogInFinished();
	}
}
