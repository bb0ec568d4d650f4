/*
 * Shows the measurement settings view model and keeps the OTDR measurement engine service started
 * and bound while the activity lives. It tells the service when the activity pauses or resumes,
 * and unbinds before the view model is released on destroy.
 */
package com.rentaria.fiberizer.activities.handheld;

import android.content.Intent;
import android.os.Bundle;

import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.viewmodels.measurement.MeasurementSettingsViewModel;
import com.rentaria.otdrmeasengine.service.OtdrMeasEngineService;

import gueei.binding.v30.app.BindingActivityV30;

public class MeasurementSettingsActivity extends BindingActivityV30 {
	private MeasurementSettingsViewModel measurementSettingsViewModel;
	private final OtdrMeasEngineService.DefaultConnection otdrServiceConnection = new OtdrMeasEngineService.DefaultConnection (this);
	
	@Override
	protected void onCreate (final Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
				
		measurementSettingsViewModel = new MeasurementSettingsViewModel(this);
		inflateAndBind(R.xml.measurement_settings_activity_metadata, measurementSettingsViewModel);
		
		// Started before binding because flag 0 does not create the service on bind.
		OtdrMeasEngineService.start(this);
		bindService(new Intent(this, OtdrMeasEngineService.class), otdrServiceConnection, 0);

	}
	
	@Override
	protected void onDestroy () {
		super.onDestroy();
		
		if (otdrServiceConnection.isBound()) {
			unbindService (otdrServiceConnection);
		}
		measurementSettingsViewModel.onActivityDestroy();
	}
	
	@Override
	protected void onPause () {
		super.onPause();
		// The binder may not have been delivered yet, so pause and resume notifications are
		// skipped until it has.
		if (otdrServiceConnection.getLocalBinder() != null) {
			otdrServiceConnection.getLocalBinder().onActivityPaused();
		}
	}
	
	@Override
	protected void onResume () {
		super.onResume();
		if (otdrServiceConnection.getLocalBinder() != null) {
			otdrServiceConnection.getLocalBinder().onActivityResumed();
		}
	}
}
