/*
 * Implements the Service contract for Dropbox on top of one shared DropboxAPI session.
 * Construction builds the client, restores any saved tokens and creates the Provider that serves
 * nodes. Log-in is split in two: asyncLogIn announces the start and launches the SDK's
 * authentication activity, and the returned finalizer completes the session, stores the keys and
 * notifies observers. Connection state is read straight from whether the session is linked.
 */
package com.rentaria.filesystem.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Pair;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.Session;
import com.rentaria.filesystem.Service;
import com.rentaria.filesystem.TypesMapper;
import com.rentaria.filesystem.WeakServiceLogInProcessObservable;
import com.rentaria.filesystem.WeakServiceStateChangesObservable;
import com.rentaria.utils.common.ExceptionsUtils;
import com.rentaria.utils.observer.Subscription;

import java.net.URI;
import java.net.URISyntaxException;

public class Dropbox implements Service
{
	public static final String SCHEME = "com-rentaria-filesystem-dropbox";

	private final KeysStore keysStore;
	private final DropboxAPI<AndroidAuthSession> dropboxAPI;
	private final com.rentaria.filesystem.dropbox.Provider provider;
	/**
	 * Each service owns its own observables and passes them to every finalizer, so subscribers
	 * registered here also get events raised by a finalizer.
	 */
	private final WeakServiceStateChangesObservable stateChangesObservable = new WeakServiceStateChangesObservable();
	private final WeakServiceLogInProcessObservable logInProcessObservable = new WeakServiceLogInProcessObservable();

	private final static Session.AccessType accessType = Session.AccessType.DROPBOX;


	public Dropbox(SharedPreferences preferences, TypesMapper mimeTypesMapper)
	{
		dropboxAPI = ApiFactory.makeDropboxAPI(ApiKeys.DROPBOX_APP_KEY, ApiKeys.getDropboxAppSecret(), accessType);
		keysStore = new KeysStore(preferences);
		// Runs after dropboxAPI and keysStore are assigned, since it uses both; the provider is
		// then built on the same API object.
		tryQuickLink();
		provider = new com.rentaria.filesystem.dropbox.Provider(dropboxAPI, mimeTypesMapper);
	}

	@Override
	public Subscription weakSubscribeToStateChanges(StateChangesObserver observer)
	{
		return stateChangesObservable.weakSubscribe(observer);
	}

	@Override
	public Subscription weakSubscribeToLogInProcessNotifications(LogInProcessObserver observer)
	{
		return logInProcessObservable.weakSubscribe(observer);
	}

	@Override
	public String getScheme()
	{
		return SCHEME;
	}

	@Override
	public com.rentaria.filesystem.dropbox.Provider getProvider()
	{
		return provider;
	}

	@Override
	public boolean isConnected()
	{
		return dropboxAPI.getSession().isLinked();
	}

	@Override
	public boolean isRemote()
	{
		return true;
	}

	@Override
	public URI getBackendURL()
	{
		URI result;
		try
		{
			// The four-argument URI constructor with null scheme, host and fragment gives a URI
			// holding only the provider's root path.
			result = new URI(null, null, provider.getRootPath(), null);
		}
		catch (URISyntaxException e)
		{
			throw new IllegalStateException("wrong scheme or path of dropbox service ?");
		}
		return result;
	}

	@Override
	public boolean isLoginRequired()
	{
		return true;
	}

	@Override
	public boolean isAsyncLoginInProgress()
	{
		return false;
	}

	@Override
	public com.rentaria.filesystem.AuthenticationFinalizer asyncLogIn(Pair<String, String> credentials, Context context)
	{
		// The credentials argument is not read; only the context is needed to start the SDK's
		// sign-in.
		ExceptionsUtils.throwIfArgumentIsNull(context, "context");

		logInProcessObservable.notifyAboutLogInStarted();

		dropboxAPI.getSession().startAuthentication(context); // DropboxSDK starts activity which handles authentication

		// The finalizer gets the same API, key store and observables, so its success path updates
		// this service's state and subscribers.
		return new com.rentaria.filesystem.dropbox.AuthenticationFinalizer(dropboxAPI, keysStore, this, stateChangesObservable, logInProcessObservable);
	}

	@Override
	public void asyncLogOut()
	{
		// The session is unlinked and the stored keys are erased before observers are notified, so
		// they react only after both steps are done.
		dropboxAPI.getSession().unlink();
		keysStore.eraseKeys();
		stateChangesObservable.notifyAboutLoggingOut();
	}

	@Override
	public boolean isAutoLogInPossible()
	{
		return false;
	}

	@Override
	public void asyncAutoLogIn()
	{
		throw new UnsupportedOperationException("Local filesystem doesn't support authentication");
	}

	@Override
	public void requestUserName(final UserNameRequestCallback callback)
	{
		// accountInfo runs in doInBackground off the main thread, and the callback is invoked from
		// onPostExecute on the main thread.
		new AsyncTask<Void, Void, DropboxAPI.Account>()
		{
			@Override
			protected DropboxAPI.Account doInBackground(Void... params)
			{
				DropboxAPI.Account account = null;
				try
				{
					account = dropboxAPI.accountInfo();
				}
				catch(DropboxException e){
					// account stays null, no name is reported
				}
				return account;
			}

			@Override
			protected void onPostExecute(DropboxAPI.Account account)
			{
				if(account != null)
				{
					callback.userNameReceived(account.displayName);
				}
			}
		}.execute();
	}

	@Override
	public void prolongAuthentication()
	{
	}

	// restores a previously stored session, if any
	private void tryQuickLink()
	{
		AccessTokenPair tokens = keysStore.readKeys();
		// With no stored keys the session is left as the constructor created it.
		if(tokens != null)
		{
			dropboxAPI.getSession().setAccessTokenPair(tokens);
		}
	}
}
