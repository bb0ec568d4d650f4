/*
 * Settings screen with the category menu fixed on the left. The right panel starts as interface
 * settings, and three broadcast events swap it for interface, data source or measurement settings.
 * Each event sets the right model and then its layout id on the inherited observables. This
 * notifies the Screen observers, so the main view model copies the panels again if this screen is
 * current.
 */
package com.rentaria.fiberizer.viewmodels.tablet;

import android.os.Bundle;

import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.viewmodels.AndroidBindingUtils;
import com.rentaria.fiberizer.viewmodels.DataSourcesSettingsViewModel;
import com.rentaria.fiberizer.viewmodels.InterfaceSettingsViewModel;
import com.rentaria.fiberizer.viewmodels.SettingsCategoriesViewModel;
import com.rentaria.fiberizer.viewmodels.measurement.MeasurementSettingsViewModel;
import com.rentaria.utils.observer.Subscriptions;

import gueei.binding.labs.EventSubscriber;

public class SettingsScreen extends Screen
{
  /**
   * Holds the handles of the three broadcast subscriptions made in the constructor for as long as
   * the screen lives.
   */
  private final Subscriptions subscriptions = new Subscriptions();
  private final InterfaceSettingsViewModel interfaceSettingsViewModel;
  private final DataSourcesSettingsViewModel dataSourcesSettingsViewModel;
  private final MeasurementSettingsViewModel measurementSettingsViewModel;

  public SettingsScreen(SettingsCategoriesViewModel settingsCategoriesViewModel,
                        InterfaceSettingsViewModel interfaceSettingsViewModel,
                        DataSourcesSettingsViewModel dataSourcesSettingsViewModel,
                        MeasurementSettingsViewModel measurementSettingsViewModel)
  {
    // The initial right panel is the same model and layout pair that ShowInterfaceSettings sets.
    super(settingsCategoriesViewModel, R.layout.settings_menu_panel, interfaceSettingsViewModel, R.layout.interface_settings_panel);

    this.interfaceSettingsViewModel = interfaceSettingsViewModel;
    this.dataSourcesSettingsViewModel = dataSourcesSettingsViewModel;
    this.measurementSettingsViewModel = measurementSettingsViewModel;

    subscribeToBroadcastCommands();
  }

  private void subscribeToBroadcastCommands() {
    subscriptions.add(BroadcastCommands.ShowInterfaceSettings.weakSubscribe(new EventSubscriber() {
      @Override
      public void onEventTriggered(String eventName, Object publisher, Bundle data) {
        // The model is set before the layout id, so an observer reacting to the first change sees
        // the new model still paired with the previous layout.
        AndroidBindingUtils.setIfDiffers(rightPanelVM, interfaceSettingsViewModel);
        AndroidBindingUtils.setIfDiffers(rightPanelLayoutId, R.layout.interface_settings_panel);
      }
    }));

    subscriptions.add(BroadcastCommands.ShowDataSourcesSettings.weakSubscribe(new EventSubscriber() {
      @Override
      public void onEventTriggered(String eventName, Object publisher, Bundle data) {
        // Only the right panel changes; the category menu on the left stays.
        AndroidBindingUtils.setIfDiffers(rightPanelVM, dataSourcesSettingsViewModel);
        AndroidBindingUtils.setIfDiffers(rightPanelLayoutId, R.layout.data_sources_settings_panel);
      }
    }));

    subscriptions.add(BroadcastCommands.ShowMeasurementSettings.weakSubscribe(new EventSubscriber() {
      @Override
      public void onEventTriggered(String eventName, Object publisher, Bundle data) {
        AndroidBindingUtils.setIfDiffers(rightPanelVM, measurementSettingsViewModel);
        AndroidBindingUtils.setIfDiffers(rightPanelLayoutId, R.layout.measurement_settings_panel);
      }
    }));
  }
}
