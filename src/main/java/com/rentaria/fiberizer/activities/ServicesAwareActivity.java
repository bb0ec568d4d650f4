/*
 * Base activity that turns broadcast log-in and log-out commands into calls on the services held
 * by a subclass-supplied container, and blocks user interaction while a registered service is
 * logging in. onCreate subscribes both to the broadcast commands and to each service's log-in
 * progress, and all of these subscriptions go into one Subscriptions set that onDestroy releases.
 * A log-in returns an AuthenticationFinalizer that is queued and run only on the next onResume.
 * Subclasses supply the container and the interaction blocker.
 */
package com.rentaria.fiberizer.activities;

import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import com.rentaria.fiberizer.BaseServiceLogInProcessObserver;
import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.UserInteractionBlocker;
import com.rentaria.filesystem.AuthenticationFinalizer;
import com.rentaria.filesystem.Service;
import com.rentaria.filesystem.ServicesContainer;
import com.rentaria.utils.observer.Subscriptions;

import gueei.binding.labs.EventSubscriber;
import gueei.binding.v30.app.BindingActivityV30;

import java.util.LinkedList;
import java.util.List;

abstract public class ServicesAwareActivity extends BindingActivityV30 {
	/**
	 * Holds finalizers from asyncLogIn calls that have not run yet; the LogInToService handler
	 * fills it and onResume drains it.
	 */
	private List<AuthenticationFinalizer> pendingAuthenticationFinalizers = new LinkedList<AuthenticationFinalizer>();
	private Subscriptions subscriptions = new Subscriptions();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		subscribeToBroadcastCommands();
		subscribeToLoginProcessNotifications();
	}

	private void subscribeToLoginProcessNotifications() {
		final ServicesContainer servicesContainer = getServicesContainer();		
		// The container's schemes are read only here, so a service registered after onCreate gets
		// no log-in observer.
		for(String scheme : servicesContainer.getRegisteredServicesSchemes()) {
			Service service = servicesContainer.getServiceForScheme(scheme);
			subscriptions.add(
				service.weakSubscribeToLogInProcessNotifications(
					new UserInteractionBlockingLogInProcessObserver(scheme)));
		}
	}

	/**
	 * Called from this class's onCreate, so an implementation must work before the subclass's own
	 * onCreate body has run.
	 */
	abstract protected ServicesContainer getServicesContainer();

	/**
	 * Called when a log-in starts or finishes, to block and then unblock interaction.
	 */
	abstract protected UserInteractionBlocker getUserInteractionBlocker();
	
	private void finalizePendingAuthenticationFinalizers() {
		for(AuthenticationFinalizer finalizer : pendingAuthenticationFinalizers) {
			finalizer.finalizeAuthentication();
		}
		// Clearing after the loop stops a finalizer from running again on a later resume.
		pendingAuthenticationFinalizers.clear();		
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		finalizePendingAuthenticationFinalizers();		
	}
	
	private String getSchemeFromBundle(Bundle bundle) {
		return bundle.getString("Scheme");
	}

	private Service getServiceAccordingToSchemeInBundle(final String scheme) {
		ServicesContainer servicesContainer = getServicesContainer();		
		Service service = servicesContainer.getServiceForScheme(scheme);
		if(service == null) {
			// A command that names a scheme the container does not know fails here, instead of
			// with a null dereference later.
			throw new IllegalStateException("trying to interact with unexistant service");
		}
		return service;
	}

	private static Pair<String, String> getCredentialsFromBundle(Bundle bundle) {
		return Pair.create(bundle.getString("Login"),
				bundle.getString("Password"));
	}

	private void addPendingAuthenticationFinalizer(
			AuthenticationFinalizer finalizer) {
		pendingAuthenticationFinalizers.add(finalizer);
	}

	private void subscribeToBroadcastCommands() {
		subscriptions.add(BroadcastCommands.LogInToService.subscribe(new EventSubscriber() {			
			@Override
			public void onEventTriggered(String eventName, Object publisher, Bundle data) {
				String scheme = getSchemeFromBundle(data);
				Service service = getServiceAccordingToSchemeInBundle(scheme);
				// The activity itself is passed to asyncLogIn, and the returned finalizer waits in
				// the queue until onResume.
				AuthenticationFinalizer finalizer = 
					service.asyncLogIn(getCredentialsFromBundle(data), ServicesAwareActivity.this);
				addPendingAuthenticationFinalizer(finalizer);
			}
		}));

		subscriptions.add(BroadcastCommands.LogOutFromService.subscribe(new EventSubscriber() {			
			@Override
			public void onEventTriggered(String eventName, Object publisher, Bundle data) {
				String scheme = getSchemeFromBundle(data);
				getServiceAccordingToSchemeInBundle(scheme).asyncLogOut();
			}
		}));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases both the command subscriptions and every per-service log-in observer.
		subscriptions.unsubscribeAll();
	}

	private class UserInteractionBlockingLogInProcessObserver extends BaseServiceLogInProcessObserver {
    	private String scheme;    	
    	
    	public UserInteractionBlockingLogInProcessObserver(String scheme) {
			this.scheme = scheme;
		}
    	
		@Override
		public void logInStarted() {
			super.logInStarted();
			getUserInteractionBlocker().blockInteraction();
		}

		@Override
		public void logInFailure(FailureDetails details) {
			super.logInFailure(details);
			// Only a failure without details gets the generic toast; any other failure details
			// produce no message here.
			if (details == FailureDetails.NoDetails) {
				Toast.makeText(ServicesAwareActivity.this, 
						getString(R.string.login_failure), Toast.LENGTH_SHORT)
					 .show();
			}
		}

		@Override
		public void logInFinished() {
			super.logInFinished();
			getUserInteractionBlocker().unblockInteraction();
		}
	}
}
