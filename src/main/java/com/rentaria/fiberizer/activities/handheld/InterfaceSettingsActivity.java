/*
 * Settings screen that binds an InterfaceSettingsViewModel to its layout, backed by the
 * "LayoutTypeSettings" shared preferences file.
 */
package com.rentaria.fiberizer.activities.handheld;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.viewmodels.InterfaceSettingsViewModel;

import gueei.binding.v30.app.BindingActivityV30;

public class InterfaceSettingsActivity extends BindingActivityV30 {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = 
				getSharedPreferences("LayoutTypeSettings", Context.MODE_PRIVATE);
		InterfaceSettingsViewModel interfaceSettingsViewModel = new InterfaceSettingsViewModel(prefs);
		inflateAndBind(R.xml.interface_settings_activity_metadata, interfaceSettingsViewModel);
	}

}
