/*
 * Settings screen for data sources, built on ServicesAwareActivity so that log-ins started here
 * block its view. The view model is made from the shared services container and the "OData"
 * login/password store. It is bound to the layout and also serves as the interaction blocker. This
 * class adds its own subscription that opens web pages in a browser.
 */
package com.rentaria.fiberizer.activities.handheld;

import android.net.Uri;
import android.os.Bundle;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.UserInteractionBlocker;
import com.rentaria.fiberizer.activities.ActivitiesManager;
import com.rentaria.fiberizer.activities.DataSourcesSettingsViewModelFactory;
import com.rentaria.fiberizer.activities.ServicesAwareActivity;
import com.rentaria.fiberizer.viewmodels.DataSourcesSettingsViewModel;
import com.rentaria.filesystem.ServicesContainer;
import com.rentaria.utils.observer.Subscriptions;

import gueei.binding.labs.EventSubscriber;

public class DataSourcesSettingsActivity extends ServicesAwareActivity {
	/**
	 * Separate from the base class's set, which is private there; each set is released by its own
	 * onDestroy.
	 */
	private Subscriptions subscriptions = new Subscriptions();
	private UserInteractionBlocker userInteractionBlocker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DataSourcesSettingsViewModel dataSourcesSettingsViewModel = 
				DataSourcesSettingsViewModelFactory.makeDataSourcesSettingsViewModel(this, 
						getServicesContainer(), Application.current().getLoginPasswordStore("OData"));
		// Set only after super.onCreate, so getUserInteractionBlocker returns null until this line
		// has run.
		userInteractionBlocker = dataSourcesSettingsViewModel;
		inflateAndBind(R.xml.data_sources_settings_activity_metadata, dataSourcesSettingsViewModel);
		
		subscribeToBroadcastCommands();
	}
	
	private void subscribeToBroadcastCommands() {
		subscriptions.add(
			BroadcastCommands.ShowWebPage.subscribe(new EventSubscriber() {
				@Override
				public void onEventTriggered(String eventName, Object publisher,
						Bundle data) {
					// The page address comes from the "Url" entry of the broadcast bundle.
					Uri uri = Uri.parse(data.getString("Url"));
					ActivitiesManager.startBrowserActivity(DataSourcesSettingsActivity.this, uri);
				}
			}));		
	}

	@Override
	protected ServicesContainer getServicesContainer() {
		return Application.current().getServicesContainer();
	}
		
	@Override
	protected UserInteractionBlocker getUserInteractionBlocker() {
		return userInteractionBlocker;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		subscriptions.unsubscribeAll();
	}
}
