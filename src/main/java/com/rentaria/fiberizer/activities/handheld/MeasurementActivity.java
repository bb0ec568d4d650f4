/*
 * Hosts the handheld measurement panel. It builds the panel view model, binds it to the layout,
 * then starts and binds the OTDR measurement engine service, and hands the service's
 * last-measurement store to the view model once the service connects. Broadcast commands received
 * while the activity lives open the filesystem, data-source, interface and measurement settings
 * screens. Lifecycle callbacks keep preferences, broadcast receivers and the service's paused or
 * resumed state in step with the activity. An intent flagged for exit finishes the activity,
 * whether it arrives at creation or later.
 */
package com.rentaria.fiberizer.activities.handheld;

import android.content.Intent;
import android.os.Bundle;

import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.activities.ActivitiesManager;
import com.rentaria.fiberizer.viewmodels.measurement.MeasurementPanelViewModel;
import com.rentaria.otdrmeasengine.service.OtdrMeasEngineService;
import com.rentaria.utils.common.BluetoothManager;
import com.rentaria.utils.common.BroadcastReceiversManager;
import com.rentaria.utils.observer.Subscriptions;

import gueei.binding.labs.EventSubscriber;
import gueei.binding.v30.app.BindingActivityV30;

public class MeasurementActivity extends BindingActivityV30 {
	
	/**
	 * Stays null when onCreate takes the exit path, which is why onDestroy checks it.
	 */
	private MeasurementPanelViewModel measurementPanelViewModel;
	/**
	 * Extends the default connection so that, after the base class handles the binder, the view
	 * model receives the service's last-measurement store. This depends on onCreate creating the
	 * view model before it binds.
	 */
	private final OtdrMeasEngineService.DefaultConnection otdrServiceConnection = new OtdrMeasEngineService.DefaultConnection (this) {
		@Override
		public void onOtdrMeasEngineServiceConnected(OtdrMeasEngineService.LocalBinder localBinder) {
			super.onOtdrMeasEngineServiceConnected(localBinder);
			measurementPanelViewModel.setLastMeasurementDataStore (localBinder.getLastMeasurementDataStore());
		}		
	};
	
	private final BroadcastReceiversManager broadcastReceiversManager = new BroadcastReceiversManager(this);
	private final Subscriptions subscriptions = new Subscriptions();
	
	@Override
	protected void onCreate (final Bundle savedInstanceState) {					
		super.onCreate(savedInstanceState);
		// On the exit path nothing is subscribed, built or bound, so onDestroy's null and isBound
		// checks find nothing to release.
		if (ActivitiesManager.Handheld.isForExit(getIntent())) {
			finish();
		} else {
			subscribeToBroadcastCommands();
			
			// The Bluetooth manager is passed only on hardware that supports Bluetooth; otherwise
			// the view model gets null.
			measurementPanelViewModel = new MeasurementPanelViewModel(this, null,
					BluetoothManager.isBluetoothSupported() ? new BluetoothManager (broadcastReceiversManager) : null);			
			inflateAndBind(R.xml.measurement_activity_metadata, measurementPanelViewModel);
			measurementPanelViewModel.restorePreferences (this);
			
			// Binding with flag 0 does not create the service, so it is started explicitly first
			// and the binding then attaches to the running instance.
			OtdrMeasEngineService.start(this);
			bindService(new Intent(this, OtdrMeasEngineService.class), otdrServiceConnection, 0);
		}
	}	

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (ActivitiesManager.Handheld.isForExit(intent)) {
			finish();
		}
	}
	
	@Override
	protected void onResume () {
		super.onResume();
		broadcastReceiversManager.resumeReceivers();
		
		// The binder may not have been delivered yet, and in that case the service is not told
		// about the resume.
		if (otdrServiceConnection.getLocalBinder() != null) {
			otdrServiceConnection.getLocalBinder().onActivityResumed();
		}
	}
	
	@Override
	protected void onPause () {		
		super.onPause ();
		// Preferences are saved on every pause and read back once in onCreate through
		// restorePreferences.
		measurementPanelViewModel.savePreferences(this);
        broadcastReceiversManager.suspendReceivers();
        
        if (otdrServiceConnection.getLocalBinder() != null) {
			otdrServiceConnection.getLocalBinder().onActivityPaused();
		}
	}	
	
	@Override
	protected void onDestroy () {
		super.onDestroy();
		subscriptions.unsubscribeAll();
		
		if (measurementPanelViewModel != null) {
			measurementPanelViewModel.onActivityDestroy();
		}
		
		if (otdrServiceConnection.isBound()) {
			unbindService (otdrServiceConnection);
		}
	}
	
	@Override
	public void onBackPressed () {
		ActivitiesManager.Handheld.showFilesystemActivity (this);
	}
	
	private void subscribeToBroadcastCommands () {
		subscriptions.add (BroadcastCommands.ShowFilesystemActivity.subscribe(new EventSubscriber () {
			@Override
			public void onEventTriggered(String event, Object publisher, Bundle data) {
				ActivitiesManager.Handheld.showFilesystemActivity(MeasurementActivity.this);
			}
		}));
		
		subscriptions.add (BroadcastCommands.ShowDataSourcesSettings.subscribe(new EventSubscriber () {
			@Override
			public void onEventTriggered(String event, Object publisher, Bundle data) {
				ActivitiesManager.Handheld.startDataSourcesSettingsActivity(MeasurementActivity.this);
			}
		}));
		
		subscriptions.add (BroadcastCommands.ShowInterfaceSettings.subscribe(new EventSubscriber () {
			@Override
			public void onEventTriggered(String event, Object publisher, Bundle data) {
				ActivitiesManager.Handheld.showInterfaceSettingsActivity(MeasurementActivity.this);
			}
		}));
		
		subscriptions.add (BroadcastCommands.ShowMeasurementSettings.subscribe(new EventSubscriber () {
			@Override
			public void onEventTriggered(String event, Object publisher, Bundle data) {
				ActivitiesManager.Handheld.showMeasurementSettingsActivity(MeasurementActivity.this);
			}
		}));
	}
}
