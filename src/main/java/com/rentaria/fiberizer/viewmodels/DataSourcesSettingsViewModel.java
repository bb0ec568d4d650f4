/*
 * Drives a data-sources settings screen for two services. For the local filesystem it shows the
 * directory path. For the OData service it shows connection state, title icon, host and user name,
 * and offers connect, disconnect and register commands. Connect and disconnect only broadcast
 * requests, and the OData observables then follow the service's loggedIn and loggedOut
 * notifications. InterfaceBlocked is set and cleared by the UserInteractionBlocker calls.
 */
package com.rentaria.fiberizer.viewmodels;

import android.util.Pair;
import android.view.View;

import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.UserInteractionBlocker;
import com.rentaria.filesystem.Service;
import com.rentaria.utils.common.ExceptionsUtils;
import com.rentaria.utils.common.LoginPasswordStore;
import com.rentaria.utils.observer.Subscriptions;

import gueei.binding.Command;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

public class DataSourcesSettingsViewModel implements UserInteractionBlocker {
	
	public static interface LoginPasswordAsker {
		public static interface Callback {
			void onLoginPasswordReceived(String login, String password, boolean saveCredentials);
		}
				
		void askForLoginPassword(String currLogin, String currPassword, Callback callback);			
	}
	
	/**
	 * Pairs a service with its title and the two icon values that ODataTitleIcon switches between
	 * according to connection state.
	 */
	public static final class ServiceEntry {
		public final Service service;
		public final String title;
		public final int connectedIcon;
		public final int disconnectedIcon;
	
		public ServiceEntry(Service service, String title, int connectedIcon, int disconnectedIcon) {			
			this.service = service;
			this.title = title;
			this.connectedIcon = connectedIcon;
			this.disconnectedIcon = disconnectedIcon;
		}
	}
	
	private final LoginPasswordAsker loginPasswordAsker;
	private final LoginPasswordStore loginPasswordStore;
	private final ServiceEntry odataServiceEntry;
	
	/**
	 * Holds the state-change subscription made in initODataPart for the view model's lifetime.
	 */
	private Subscriptions subscriptions = new Subscriptions();
	
	public final BooleanObservable InterfaceBlocked = new BooleanObservable(false);	
	

	public final StringObservable LocalFilesDirectory = new StringObservable();
	
	public final BooleanObservable ODataConnected = new BooleanObservable(false);
	public final StringObservable ODataUserName = new StringObservable(null);
	public final StringObservable ODataHostName = new StringObservable(null);
	public final IntegerObservable ODataTitleIcon = new IntegerObservable();
	
	public final Command ConnectOData = new Command() {
		@Override
		public void Invoke(View view, Object... objects) {
			// While an asynchronous login is running, a message is shown and no second prompt
			// opens.
			if(odataServiceEntry.service.isAsyncLoginInProgress()) {
				BroadcastCommands.ShowMessage.send(this, R.string.another_login_attempt_in_progress, BroadcastCommands.ShowMessage.Duration.Long);
			} else {
				Pair<String, String> storedLoginPassword = loginPasswordStore.retrieve();
				// retrieve may return null when nothing is stored, and the asker then receives
				// null login and password.
				String storedLogin = storedLoginPassword == null ? null : storedLoginPassword.first;
				String storedPassword = storedLoginPassword == null ? null : storedLoginPassword.second;
				loginPasswordAsker.askForLoginPassword(storedLogin, storedPassword, new LoginPasswordAsker.Callback() {
					@Override
					public void onLoginPasswordReceived(String login, String password, boolean saveCredentials) {
						// TODO add progress indication part
						if(login.length() == 0 || password.length() == 0)
							return;
						
						// This point is reached only with a non-empty login and password. The
						// login request is broadcast first. After that the credentials are stored
						// if saveCredentials is set, or cleared from the store otherwise.
						BroadcastCommands.LogInToService.send(this, "com-rentaria-filesystem-odata", login, password);
						if(saveCredentials)
							loginPasswordStore.store(login, password);
						else
							loginPasswordStore.reset();
					}
				});
			}
		}		
	};
	
	public final Command DisconnectOData = new Command() {
		@Override
		public void Invoke(View view, Object... objects) {
			// ODataConnected drops at once, while the icon and user name change only when the
			// service reports loggedOut.
			BroadcastCommands.LogOutFromService.send(this, "com-rentaria-filesystem-odata");
			ODataConnected.set(false);
		}		
	};
	
	public final Command RegisterOData = new Command() {
		@Override
		public void Invoke(View view, Object... objects) {
			BroadcastCommands.ShowWebPage.send(this, "https://vendor.example/Newuserregistration.aspx?utm_source=mobile_app&utm_medium=FMA&utm_campaign=Register_from_FMA");								
		}								
	};
		
	public DataSourcesSettingsViewModel(ServiceEntry filesystemServiceEntry
										, ServiceEntry odataServiceEntry
										, LoginPasswordAsker odataLoginPasswordAsker
										, LoginPasswordStore odataLoginPasswordStore										
										) {		
		
		
		// The filesystem part is set up before the OData fields. The asker and the store are
		// assigned last and are used only when ConnectOData runs.
		ExceptionsUtils.throwIfArgumentIsNull(filesystemServiceEntry, "filesystemServiceEntry");
		initFilesystemPart(filesystemServiceEntry);
		
		ExceptionsUtils.throwIfArgumentIsNull(odataServiceEntry, "odataServiceEntry");		
		this.odataServiceEntry = odataServiceEntry;		
		initODataPart(odataServiceEntry);
		
		ExceptionsUtils.throwIfArgumentIsNull(odataLoginPasswordAsker, "loginPasswordAsker");
		this.loginPasswordAsker = odataLoginPasswordAsker;
		
		ExceptionsUtils.throwIfArgumentIsNull(odataLoginPasswordStore, "odataLoginPasswordStore");
		this.loginPasswordStore = odataLoginPasswordStore;
	}
		 
	@Override
	public void blockInteraction() {
		InterfaceBlocked.set(true);
	}

	@Override
	public void unblockInteraction() {
		InterfaceBlocked.set(false);
	}
	
	private void initFilesystemPart(ServiceEntry filesystemServiceEntry) {
		// Only the path part of the filesystem backend URL is shown, while the OData host gets the
		// full URL string.
		LocalFilesDirectory.set(filesystemServiceEntry.service.getBackendURL().getPath());
	}
	
	private void initODataPart(final ServiceEntry entry) {
		// The initial values come from the service's current state, and the state-change observer
		// below keeps them updated afterwards.
		ODataTitleIcon.set(entry.service.isConnected() ? entry.connectedIcon : entry.disconnectedIcon);
		ODataConnected.set(entry.service.isConnected());
		ODataHostName.set(entry.service.getBackendURL().toString());
		// The user name arrives through a callback, and a null name is shown as an empty string. A
		// null in ODataUserName therefore means either the logged-out state set by loggedOut or a
		// name not yet received.
		entry.service.requestUserName(new Service.UserNameRequestCallback() {
			@Override
			public void userNameReceived(String userName) {
				ODataUserName.set(userName == null ? "" : userName);				
			}
		});
		
		subscriptions.add(entry.service.weakSubscribeToStateChanges(new Service.StateChangesObserver() {
			@Override
			public void loggedIn() {
				ODataTitleIcon.set(entry.connectedIcon);
				ODataConnected.set(true);
				// loggedOut clears the user name, so each login fetches it again.
				entry.service.requestUserName(new Service.UserNameRequestCallback() {
					@Override
					public void userNameReceived(String userName) {
						ODataUserName.set(userName == null ? "" : userName);
					}					
				});				
			}

			@Override
			public void loggedOut() {
				ODataTitleIcon.set(entry.disconnectedIcon);
				ODataConnected.set(false);
				ODataUserName.set(null);				
			}			
		}));
						
	}	
}
