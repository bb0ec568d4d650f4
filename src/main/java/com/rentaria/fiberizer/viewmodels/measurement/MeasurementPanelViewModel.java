/*
 * Backs an OTDR measurement panel through data-binding observables and commands. It lets the user
 * pick a connection route (IP or Bluetooth), connects on a worker thread, copies the engine's
 * selectable measurement parameters into list and position pairs and writes user changes back,
 * runs measurements and automatic parameter selection, and reopens the last stored measurement.
 * Engine and data-store callbacks are re-posted through a Handler created in the constructor
 * before they touch any observable. The settingUiFromOtdr flag is shared between the refresh
 * method and the parameter observer so a refresh from the engine is not sent back to it. The
 * activity is expected to call restorePreferences, setLastMeasurementDataStore, savePreferences
 * and onActivityDestroy around its lifecycle.
 */
package com.rentaria.fiberizer.viewmodels.measurement;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.UserInteractionBlocker;
import com.rentaria.fiberizer.viewmodels.AndroidBindingUtils;
import com.rentaria.otdrmeasengine.AsyncAutomaticParametersSelectionTask;
import com.rentaria.otdrmeasengine.LastMeasurementDataStore;
import com.rentaria.otdrmeasengine.OtdrDeviceConnectingHelper;
import com.rentaria.otdrmeasengine.OtdrMeasEngine;
import com.rentaria.otdrmeasengine.listeners.DeviceConnectionListener;
import com.rentaria.otdrmeasengine.listeners.MeasurementListener;
import com.rentaria.sor.SorHandle;
import com.rentaria.utils.common.BluetoothManager;
import com.rentaria.utils.common.ExceptionsUtils;
import com.rentaria.utils.observer.Subscriptions;

import gueei.binding.Command;
import gueei.binding.IObservable;
import gueei.binding.Observer;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.labs.EventSubscriber;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.FloatObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

import java.io.IOException;
import java.util.Collection;

/**
 * Also acts as a UserInteractionBlocker: it forwards to the injected blocker when one was given,
 * and otherwise toggles the bindable InterfaceBlocked flag.
 */
public class MeasurementPanelViewModel implements UserInteractionBlocker {

    /**
     * The navigation commands only broadcast a BroadcastCommands event with the command as sender;
     * the screens are opened by whoever subscribes to those events.
     */
    public final Command ShowFilesystemPanel = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            BroadcastCommands.ShowFilesystemActivity.send(this);
        }
    };
    public final Command ShowDataSourcesSettings_2 = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            BroadcastCommands.ShowDataSourcesSettings.send(this);
        }
    };
    public final Command ShowInterfaceSettings_2 = new Command() {
        @Override
        public void Invoke(View v, Object... args) {
            BroadcastCommands.ShowInterfaceSettings.send(this);
        }
    };
    public final Command ShowMeasurementSettings_2 = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            BroadcastCommands.ShowMeasurementSettings.send(this);
        }
    };
    /**
     * Read once from the engine here and re-read whenever OtdrMeasEngineStateChanged is broadcast.
     */
    public final BooleanObservable IsMeasurementEnabled = new BooleanObservable(OtdrMeasEngine.isLoaded());
    public final BooleanObservable IsSystemLogToProvide = new BooleanObservable(false);
    /**
     * Changes only when no external UserInteractionBlocker was injected.
     */
    public final BooleanObservable InterfaceBlocked = new BooleanObservable(false);
    public final BooleanObservable IsConnected = new BooleanObservable(false);
    public final StringObservable OtdrName = new StringObservable("");
    public final StringObservable OtdrError = new StringObservable("");
    public final BooleanObservable IsBluetoothAvailable = new BooleanObservable(false);
    public final BooleanObservable IsBluetoothSelected = new BooleanObservable(false);
    /**
     * IP starts both available and selected, so updateIsConnectEnabled yields true from the start.
     */
    public final BooleanObservable IsIpAvailable = new BooleanObservable(true);
    public final BooleanObservable IsIpSelected = new BooleanObservable(true);
    public final StringObservable IpParameters = new StringObservable("");
    /**
     * Initial value comes from the engine; after that measurementListener keeps it in step.
     */
    public final BooleanObservable IsMeasuring = new BooleanObservable(OtdrMeasEngine.isMeasuring());
    public final BooleanObservable IsLastMeasurementExist = new BooleanObservable(false);
    public final FloatObservable MeasurementProgress = new FloatObservable();
    /**
     * Does nothing when the store holds no data. It reads lastMeasurementDataStore without a null
     * check, so setLastMeasurementDataStore must have been called first.
     */
    public final Command OpenLastMeasurement = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            if (lastMeasurementDataStore.exists()) {
                try {
                    byte[] buffer = lastMeasurementDataStore.loadAsByteArray();
                    // The loaded bytes go out as a broadcast; a load failure is logged and shown
                    // as a toast instead of propagating.
                    BroadcastCommands.MeasurementDataReady.send(this, buffer);
                }
                catch (IOException e) {
                    Log.e("Fiberizer", "Failed to load saved measurement data", e);
                    Toast.makeText(context, R.string.invalid_measurement_data, Toast.LENGTH_LONG).show();
                }
            }
        }
    };
    public final Command SelectParametersAutomatically = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            asyncSelectParametersAutomatically();
        }
    };
    /**
     * Each parameter is a list of display strings plus a selected index into the engine's array of
     * available values; updateMeasurementParametersControls fills both, and
     * measurementParametersControlsObserver sends index changes back.
     */
    public final ArrayListObservable<StringViewModel> Wavelengths = new ArrayListObservable<StringViewModel>(StringViewModel.class);
    public final IntegerObservable WavelengthSelectedPosition = new IntegerObservable();
    public final ArrayListObservable<StringViewModel> DistanceRanges = new ArrayListObservable<StringViewModel>(StringViewModel.class);
    public final IntegerObservable DistanceRangeSelectedPosition = new IntegerObservable();
    public final ArrayListObservable<StringViewModel> PulseWidths = new ArrayListObservable<StringViewModel>(StringViewModel.class);
    public final IntegerObservable PulseWidthSelectedPosition = new IntegerObservable();
    public final ArrayListObservable<StringViewModel> MeasurementTimes = new ArrayListObservable<StringViewModel>(StringViewModel.class);
    public final IntegerObservable MeasurementTimeSelectedPosition = new IntegerObservable();
    public final ArrayListObservable<StringViewModel> Resolutions = new ArrayListObservable<StringViewModel>(StringViewModel.class);
    public final IntegerObservable ResolutionSelectedPosition = new IntegerObservable();
    public final BooleanObservable IsOptimizedDeadZoneChecked = new BooleanObservable();
    public final BooleanObservable IsConnectEnabled = new BooleanObservable();
    public final Command Connect = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            startAsyncConnection();
        }
    };
    public final Command Disconnect = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // Passing false clears OtdrError instead of filling it with the engine's last error.
            OtdrMeasEngine.disconnectOtdr();
            onOtdrDisconnected(false);
        }
    };
    public final Command EditIpSettings = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            showIpSettingsDialog();
        }
    };
    public final Command EditBluetoothSettings = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            showBluetoothSettingsDialog();
        }
    };
    public final Command Run = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            asyncMeasure();
        }
    };
    /**
     * Shares its name with the imported android.bluetooth.BluetoothDevice type; where a simple
     * name could mean either, Java picks the field, so BluetoothDevice.set in setBluetoothDevice
     * targets this observable.
     */
    public final StringObservable BluetoothDevice = new StringObservable();
    /**
     * Holds the subscription returned by weakSubscribe, so it stays referenced for as long as this
     * view model.
     */
    private final Subscriptions subscriptions = new Subscriptions();
    /**
     * Makes the IP and Bluetooth flags behave as a radio pair: when both become true, the one that
     * did not just change is cleared. Example: IP is true and the user sets Bluetooth true, so IP
     * is set false; that set re-enters this observer, finds only one flag true, and just
     * recomputes IsConnectEnabled. Both flags false is not corrected here.
     */
    private final Observer connectionRadioButtonsObserver = new Observer() {
        @Override
        public void onPropertyChanged(IObservable<?> property, Collection<Object> initiators) {
            if (IsIpSelected.get() && IsBluetoothSelected.get()) {
                if (property == IsIpSelected) {
                    IsBluetoothSelected.set(false);
                }
                else if (property == IsBluetoothSelected) {
                    IsIpSelected.set(false);
                }
                else {
                    Log.e("Fiberizer", "Unknown radio button observable");
                }
            }
            // Runs on every change, including the nested one caused by clearing the other flag.
            updateIsConnectEnabled();
        }
    };

    private final BluetoothManager bluetoothManager;
    /**
     * Sends one control's new index or flag to the engine, then re-reads every list and position
     * from the engine.
     */
    private final Observer measurementParametersControlsObserver = new Observer() {
        @Override
        public void onPropertyChanged(IObservable<?> property, Collection<Object> initiators) {
            // Skipped while updateMeasurementParametersControls writes these observables;
            // otherwise every refresh would send the same values back to the engine and trigger
            // another refresh.
            if (!settingUiFromOtdr) {
                try {
                    if (property == WavelengthSelectedPosition) {
                        OtdrMeasEngine.setOtdrSelectedWavelengthIndex(WavelengthSelectedPosition.get());
                    } else if (property == DistanceRangeSelectedPosition) {
                        OtdrMeasEngine.setOtdrSelectedDistanceRangeIndex(DistanceRangeSelectedPosition.get());
                    } else if (property == PulseWidthSelectedPosition) {
                        OtdrMeasEngine.setOtdrSelectedPulseWidthIndex(PulseWidthSelectedPosition.get());
                    } else if (property == MeasurementTimeSelectedPosition) {
                        OtdrMeasEngine.setOtdrSelectedMeasurementTimeIndex(MeasurementTimeSelectedPosition.get());
                    } else if (property == ResolutionSelectedPosition) {
                        OtdrMeasEngine.setOtdrSelectedResolutionIndex(ResolutionSelectedPosition.get());
                    } else if (property == IsOptimizedDeadZoneChecked) {
                        OtdrMeasEngine.setOtdrHighResolution(IsOptimizedDeadZoneChecked.get());
                    } else {
                        Log.e("Fiberizer", "Unknown control's change handled");
                        // Returns before the refresh so an unrecognised source causes no engine
                        // reads.
                        return;
                    }
                    updateMeasurementParametersControls();
                }
                catch (Exception e) {
                    Log.e("Fiberizer", "", e);
                }
            }
        }
    };
    /**
     * Handles adapter state broadcasts. A missing extra reads as 0, which is not STATE_ON, so it
     * counts as disabled. Selecting IP then lets the radio observer clear Bluetooth.
     */
    private final BroadcastReceiver bluetoothStateChangedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            boolean isEnabled = state == BluetoothAdapter.STATE_ON;

            if (!isEnabled && IsBluetoothSelected.get()) {
                IsIpSelected.set(true);
            }
        }
    };

    /**
     * Subscribed only when a BluetoothManager was supplied. Setting IP to true here also makes
     * connectionRadioButtonsObserver clear Bluetooth.
     */
    private final Observer isBluetoothSelectedObserver = new Observer() {
        @Override
        public void onPropertyChanged(IObservable<?> property, Collection<Object> initiators) {
            // Bluetooth selected while the adapter is off: fall back to IP
            if (IsBluetoothSelected.get() && !bluetoothManager.isEnabled()) {
                Toast.makeText(context, R.string.bluetooth_is_disabled, Toast.LENGTH_SHORT).show();
                IsIpSelected.set(true);
            }
        }
    };

    /**
     * Every call opens the same private preferences file, named after this class.
     */
    private SharedPreferences getSharedPreferences(Activity activity) {
        return activity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
    /**
     * Stores the current IP address and port so restorePreferences can reload them later.
     */
    public void savePreferences(Activity activity) {
        ExceptionsUtils.throwIfArgumentIsNull(activity, "activity");
        new SharedPreferencesHelper().store(getSharedPreferences(activity));
    }

    /**
     * Loads the stored IP settings, resyncs the connected state with the engine, and sets blocking
     * to match the engine. A connection still in progress keeps the panel blocked until
     * connectionListener's onConnectingFinished unblocks it.
     */
    public void restorePreferences(Activity activity) {
        ExceptionsUtils.throwIfArgumentIsNull(activity, "activity");
        new SharedPreferencesHelper().load(getSharedPreferences(activity));
        tryReconnectOtdr();
        if (!OtdrMeasEngine.isConnecting()) {
            unblockInteraction();
        }
        else {
            blockInteraction();
        }
    }

    // restores the connected state if the engine is loaded and not connecting
    private void tryReconnectOtdr() {
        if (OtdrMeasEngine.isLoaded() && !OtdrMeasEngine.isConnecting()) {
            // A null name is treated by onOtdrConnected as a failed connection.
            onOtdrConnected(OtdrMeasEngine.tryGetOtdrName());
        }
    }

    private final OtdrDeviceConnectingHelper otdrDeviceConnectingHelper;
    private final Handler handler;
    /**
     * Each callback is posted to handler, so blocking and observable updates run on the thread
     * that built this view model, not on the thread the engine calls from.
     */
    private final DeviceConnectionListener connectionListener = new DeviceConnectionListener() {
        @Override
        public void onConnectingStarted() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    blockInteraction();
                }
            });
        }

        @Override
        public void onConnectingFinished(final String otdrName) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Unblocks before reporting the outcome; with a null name the panel is marked
                    // disconnected and shows the engine's last error.
                    unblockInteraction();
                    onOtdrConnected(otdrName);
                }
            });
        }
    };

    /**
     * Forwards start, finish and progress to the observables through handler; the SorHandle passed
     * on finish is not used here.
     */
    private final MeasurementListener measurementListener = new MeasurementListener() {
        @Override
        public void onMeasurementStarted() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    IsMeasuring.set(true);
                }
            });
        }

        @Override
        public void onMeasurementFinished(SorHandle sorHandle) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    IsMeasuring.set(false);
                }
            });
        }

        @Override
        public void onMeasurementProgress(final float percentage) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MeasurementProgress.set(percentage);
                }
            });
        }
    };

    /**
     * Keeps IsLastMeasurementExist in step with the store, posted through handler like the engine
     * callbacks.
     */
    private final LastMeasurementDataStore.DataAvailabilityListener dataAvailabilityListener =
            new LastMeasurementDataStore.DataAvailabilityListener() {
        @Override
        public void onDataAvailabilityChanged(final boolean isAvailable) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    IsLastMeasurementExist.set(isAvailable);
                }
            });
        }
    };

    private final Context context;
    private final UserInteractionBlocker userInteractionBlocker;
    /**
     * Changed only through updateIpParams; starts at the defaults set in the constructor.
     */
    private String ipAddress;
    private int ipPort;
    /**
     * Null until a device is picked, and while it is null a Bluetooth selection cannot enable
     * Connect.
     */
    private String bluetoothAddress;
    private LastMeasurementDataStore lastMeasurementDataStore;
    /**
     * True only while updateMeasurementParametersControls runs;
     * measurementParametersControlsObserver ignores changes while it is set.
     */
    private boolean settingUiFromOtdr = false;
    /**
     * context must be non-null; userInteractionBlocker and bluetoothManager may be null. A null
     * bluetoothManager marks Bluetooth unavailable and skips its receiver and observer. new
     * Handler() binds to the calling thread's Looper, so this must be built on a thread that has
     * one.
     */
    public MeasurementPanelViewModel(Context context, UserInteractionBlocker userInteractionBlocker,
                                     BluetoothManager bluetoothManager)
    {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        this.userInteractionBlocker = userInteractionBlocker;
        this.context = context;
        handler = new Handler();
        IsIpSelected.subscribe(connectionRadioButtonsObserver);
        IsBluetoothSelected.subscribe(connectionRadioButtonsObserver);
        updateIpParams(DEFAULT_IP_ADDRESS, DEFAULT_IP_PORT);
        IsBluetoothAvailable.set(bluetoothManager != null);
        // Assigned before isBluetoothSelectedObserver is subscribed, because that observer reads
        // it.
        this.bluetoothManager = bluetoothManager;
        if (bluetoothManager != null) {
            bluetoothManager.registerStateChangedBroadcastReceiver(bluetoothStateChangedBroadcastReceiver);
            IsBluetoothSelected.subscribe(isBluetoothSelectedObserver);
        }
        subscribeToBroadcastCommands();
        subscribeMeasurementControls();
        // Sets the first IsConnectEnabled value; with IP selected by default it is true.
        updateIsConnectEnabled();
        otdrDeviceConnectingHelper = new OtdrDeviceConnectingHelper(context);
        // Copies the log-on-fail checkbox into the helper. startAsyncConnection copies the
        // helper's value back after each attempt, so the helper's value is what the UI shows
        // afterwards.
        IsSystemLogToProvide.subscribe(new Observer() {
            @Override
            public void onPropertyChanged(IObservable<?> property, Collection<Object> initiators) {
                otdrDeviceConnectingHelper.setLogOnFail(IsSystemLogToProvide.get());
            }
        });
        // These engine listeners are removed in onActivityDestroy.
        OtdrMeasEngine.addConnectionListener(connectionListener);
        OtdrMeasEngine.addMeasurementListener(measurementListener);
    }

    /**
     * Registers the listener before reading exists(), so IsLastMeasurementExist is correct right
     * away and stays updated afterwards.
     */
    public void setLastMeasurementDataStore(LastMeasurementDataStore lastMeasurementDataStore) {
        ExceptionsUtils.throwIfArgumentIsNull(lastMeasurementDataStore, "lastMeasurementDataStore");
        this.lastMeasurementDataStore = lastMeasurementDataStore;
        lastMeasurementDataStore.addDataAvailabilityListener(dataAvailabilityListener);
        IsLastMeasurementExist.set(lastMeasurementDataStore.exists());
    }

    /**
     * Unregisters the engine listeners and, if a store was set, the availability listener.
     */
    public void onActivityDestroy() {
        OtdrMeasEngine.removeConnectionListener(connectionListener);
        OtdrMeasEngine.removeMeasurementListener(measurementListener);
        if (lastMeasurementDataStore != null) {
            lastMeasurementDataStore.removeDataAvailabilityListener(dataAvailabilityListener);
        }
    }

    private void subscribeToBroadcastCommands() {
        // The event's sender and extras are ignored; it only re-reads whether the engine is
        // loaded.
        subscriptions.add(BroadcastCommands.OtdrMeasEngineStateChanged.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String eventName, Object sender, Bundle extras) {
                IsMeasurementEnabled.set(OtdrMeasEngine.isLoaded());
            }
        }));
    }

    /**
     * The route is read on the worker thread, and IP wins when both flags are set. Blocking comes
     * from the engine's onConnectingStarted callback, not from here; after the blocking connect
     * call returns, the helper's log flag is posted back to the UI.
     */
    private void startAsyncConnection() {
        Thread connectionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (IsIpSelected.get()) {
                    otdrDeviceConnectingHelper.connectByTcp(ipAddress, ipPort);
                }
                else if (IsBluetoothSelected.get()) {
                    otdrDeviceConnectingHelper.connectByBluetooth(bluetoothAddress);
                }
                else {
                    Log.e("Fiberizer", "Don't know what connection type to use");
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        IsSystemLogToProvide.set(otdrDeviceConnectingHelper.getLogOnFail());
                    }
                });
            }
        });
        connectionThread.start();
    }

    /**
     * The dialog starts with the current address and port. Cancel changes nothing; Ok closes the
     * dialog, selects IP (the radio observer clears Bluetooth) and stores the new values.
     */
    private void showIpSettingsDialog() {
        final Dialog dialog = new Dialog(context);
        final IpConnectionSettingsViewModel viewModel =
                new IpConnectionSettingsViewModel(ipAddress, ipPort);
        viewModel.Cancel = new Command() {
            @Override
            public void Invoke(View view, Object... args) {
                dialog.cancel();
            }
        };
        viewModel.Ok = new Command() {
            @Override
            public void Invoke(View view, Object... args) {
                dialog.dismiss();
                // The guard avoids firing the radio observers when IP is already selected.
                if (!IsIpSelected.get()) {
                    IsIpSelected.set(true);
                }
                updateIpParams(viewModel.getIpOrHostname(), viewModel.getPort());
            }
        };

        AndroidBindingUtils.inflateAndBind(dialog, context, R.layout.ip_connection_settings_dialog, viewModel);
        dialog.show();
    }

    @Override
    public void blockInteraction() {
        if (userInteractionBlocker != null) {
            userInteractionBlocker.blockInteraction();
        }
        else {
            InterfaceBlocked.set(true);
        }
    }

    @Override
    public void unblockInteraction() {
        if (userInteractionBlocker != null) {
            userInteractionBlocker.unblockInteraction();
        }
        else {
            InterfaceBlocked.set(false);
        }
    }

    /**
     * All six controls share one observer, which tells them apart by object identity.
     */
    private void subscribeMeasurementControls() {
        WavelengthSelectedPosition.subscribe(measurementParametersControlsObserver);
        DistanceRangeSelectedPosition.subscribe(measurementParametersControlsObserver);
        PulseWidthSelectedPosition.subscribe(measurementParametersControlsObserver);
        MeasurementTimeSelectedPosition.subscribe(measurementParametersControlsObserver);
        ResolutionSelectedPosition.subscribe(measurementParametersControlsObserver);
        IsOptimizedDeadZoneChecked.subscribe(measurementParametersControlsObserver);
    }

    /**
     * Stores the values and builds their display text, e.g. "host" and 1500 become "(host:1500)".
     */
    private void updateIpParams(String ipAddress, int port) {
        this.ipAddress = ipAddress;
        this.ipPort = port;
        IpParameters.set(String.format("(%1$s:%2$s)", ipAddress, port));
    }

    /**
     * A null name means the connection failed. Otherwise the panel is marked connected, the engine
     * is switched to time-limited measurement, and the parameter lists are loaded.
     */
    private void onOtdrConnected(String otdrName) {
        if (otdrName == null) {
            onOtdrDisconnected(true);
        }
        else {
            IsConnected.set(true);
            OtdrName.set(String.format("(%s)", otdrName));
            setTimeMeasurement();
            updateMeasurementParametersControls();
        }
    }

    /**
     * Only updates the UI state; it does not ask the engine to disconnect. When fail is true the
     * engine's last error text x is shown as "(x)".
     */
    private void onOtdrDisconnected(boolean fail) {
        IsConnected.set(false);
        OtdrError.set(fail ? String.format("(%s)", OtdrMeasEngine.getLastOtdrError()) : "");
    }

    /**
     * A failure here is treated like a lost connection and sets IsConnected to false.
     */
    private void setTimeMeasurement() {
        try {
            OtdrMeasEngine.setOtdrMeasurementLimitedByTime(true);
        }
        catch (Exception ex) {
            IsConnected.set(false);
        }
    }

    /**
     * Each list is replaced before its position is set, so the index refers to the new list. Any
     * engine exception marks the panel disconnected and leaves the remaining controls unrefreshed;
     * finally clears the flag on every path.
     */
    private void updateMeasurementParametersControls() {
        try {
            settingUiFromOtdr = true;
            Wavelengths.setArray(toStringViewModelArray(OtdrMeasEngine.getOtdrAvailableWavelengths()));
            WavelengthSelectedPosition.set(OtdrMeasEngine.getOtdrSelectedWavelengthIndex());

            DistanceRanges.setArray(toStringViewModelArray(OtdrMeasEngine.getOtdrAvailableDistanceRanges()));
            DistanceRangeSelectedPosition.set(OtdrMeasEngine.getOtdrSelectedDistanceRangeIndex());

            PulseWidths.setArray(toStringViewModelArray(OtdrMeasEngine.getOtdrAvailablePulseWidths()));
            PulseWidthSelectedPosition.set(OtdrMeasEngine.getOtdrSelectedPulseWidthIndex());

            MeasurementTimes.setArray(toStringViewModelArray(OtdrMeasEngine.getOtdrAvailableMeasurementTimes()));
            MeasurementTimeSelectedPosition.set(OtdrMeasEngine.getOtdrSelectedMeasurementTimeIndex());

            Resolutions.setArray(toStringViewModelArray(OtdrMeasEngine.getOtdrAvailableResolutions()));
            ResolutionSelectedPosition.set(OtdrMeasEngine.getOtdrSelectedResolutionIndex());

            IsOptimizedDeadZoneChecked.set(OtdrMeasEngine.isOtdrHighResolutionSelected());
        }
        catch (Exception ex) {
            IsConnected.set(false);
        }
        finally {
            settingUiFromOtdr = false;
        }
    }

    /**
     * Runs the blocking measure call on a new thread; IsMeasuring and progress arrive through
     * measurementListener. On failure the engine's latest log is written to the verbose log and a
     * toast is posted through handler to the UI thread.
     */
    private void asyncMeasure() {
        Thread measuringThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OtdrMeasEngine.measure();
                }
                catch (Exception e) {
                    Log.e("Fiberizer", "Failed to measure OTDR", e);
                    String latestLog = OtdrMeasEngine.getLatestLog(REFLECT_LOG_LENGTH_TO_OUTPUT);
                    Log.v("Fiberizer", latestLog);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.measurement_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
        measuringThread.start();
    }

    /**
     * Blocks interaction before the task runs and unblocks it after every outcome. SUCCESS and
     * NO_FIBER both reload the parameter lists, NO_FIBER also shows a toast, FAIL only shows a
     * toast, and a null result is handled like FAIL.
     */
    private void asyncSelectParametersAutomatically() {
        AsyncAutomaticParametersSelectionTask autoSelectParametersTask =
                new AsyncAutomaticParametersSelectionTask() {
            @Override
            protected void onPreExecute() {
                blockInteraction();
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(OtdrMeasEngine.SettingAutomaticParametersResult result) {
                super.onPostExecute(result);

                if (result != null) {
                    switch (result) {
                        case SUCCESS:
                            updateMeasurementParametersControls();
                            break;
                        case NO_FIBER:
                            Toast.makeText(context, R.string.no_fiber, Toast.LENGTH_LONG).show();
                            updateMeasurementParametersControls();
                            break;
                        case FAIL:
                            Toast.makeText(context, R.string.failed_to_select_measurement_parameters,
                                    Toast.LENGTH_LONG).show();
                            break;
                    }
                }
                else {
                    Toast.makeText(context, R.string.failed_to_select_measurement_parameters,
                            Toast.LENGTH_LONG).show();
                }

                unblockInteraction();
            }
        };
        autoSelectParametersTask.execute();
    }

    /**
     * Wraps each string in a StringViewModel and keeps the order; an empty input gives an empty
     * array.
     */
    private static StringViewModel[] toStringViewModelArray(String[] stringArray) {
        StringViewModel[] result = new StringViewModel[stringArray.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new StringViewModel(stringArray[i]);
        }

        return result;
    }

    /**
     * Picking a device closes the dialog, selects Bluetooth and stores the device. The radio
     * observer then clears IP, and if the adapter is off, isBluetoothSelectedObserver switches
     * back to IP.
     */
    private void showBluetoothSettingsDialog() {
        final Dialog dialog = new Dialog(context);
        final BluetoothConnectionSettingsViewModel viewModel =
                new BluetoothConnectionSettingsViewModel(bluetoothManager) {
            @Override
            protected void onDeviceClick(BluetoothDevice device) {
                dialog.dismiss();
                if (!IsBluetoothSelected.get()) {
                    IsBluetoothSelected.set(true);
                }
                setBluetoothDevice(device);
            }
        };
        viewModel.Cancel = new Command() {
            @Override
            public void Invoke(View view, Object... args) {
                dialog.cancel();
            }
        };

        AndroidBindingUtils.inflateAndBind(dialog, context, R.layout.bluetooth_connection_settings_dialog, viewModel);
        dialog.show();
    }
    private void updateIsConnectEnabled() {
        // IP is always connectable
        boolean isConnectableViaBluetooth = IsBluetoothSelected.get() && bluetoothAddress != null;
        // Example: Bluetooth selected with no device picked gives false; IP selected gives true
        // whatever bluetoothAddress holds.
        boolean isConnectable = IsIpSelected.get() || isConnectableViaBluetooth;
        IsConnectEnabled.set(isConnectable);
    }

    /**
     * The address is stored before updateIsConnectEnabled so the Connect state reflects the picked
     * device; the name is shown as "(name)".
     */
    private void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        bluetoothAddress = bluetoothDevice.getAddress();
        BluetoothDevice.set(String.format("(%1$s)", bluetoothDevice != null ? bluetoothDevice.getName() : ""));
        updateIsConnectEnabled();
    }

    /**
     * Wraps a single string in an observable so list items can bind to Value.
     */
    public static class StringViewModel {

        public final StringObservable Value;

        public StringViewModel(String str) {
            Value = new StringObservable();
            Value.set(str);
        }
    }

    /**
     * An inner class so it can read and write the enclosing ipAddress and ipPort. The stored flag
     * tells whether IP values were ever saved, so load leaves the constructor defaults alone until
     * they have been.
     */
    private class SharedPreferencesHelper {
        private static final String IS_IP_PARAMETERS_STORED_PARAM = "IS_IP_PARAMETERS_STORED_PARAM";
        private static final String IP_PARAMETERS_ADDRESS_PARAM = "IP_PARAMETERS_ADDRESS_PARAM";
        private static final String IP_PARAMETERS_PORT_PARAM = "IP_PARAMETERS_PORT_PARAM";

        public void store(SharedPreferences preferences) {
            ExceptionsUtils.throwIfArgumentIsNull(preferences, "preferences");
            SharedPreferences.Editor editor = preferences.edit();
            boolean isIpInfoStored = ipAddress != null;
            if (isIpInfoStored) {
                editor.putBoolean(IS_IP_PARAMETERS_STORED_PARAM, isIpInfoStored);
                editor.putString(IP_PARAMETERS_ADDRESS_PARAM, ipAddress);
                editor.putInt(IP_PARAMETERS_PORT_PARAM, ipPort);
            }
            // commit writes synchronously on the calling thread; its boolean result is not
            // checked.
            editor.commit();
        }

        public void load(SharedPreferences preferences) {
            ExceptionsUtils.throwIfArgumentIsNull(preferences, "preferences");
            boolean isIpInfoStored = preferences.getBoolean(IS_IP_PARAMETERS_STORED_PARAM, false);
            if (isIpInfoStored) {
                // The defaults apply only if the flag is present but a value key is missing.
                updateIpParams(preferences.getString(IP_PARAMETERS_ADDRESS_PARAM, DEFAULT_IP_ADDRESS),
                        preferences.getInt(IP_PARAMETERS_PORT_PARAM, DEFAULT_IP_PORT));
            }
        }
    }

    /**
     * Defaults applied by the constructor and used as fallbacks by SharedPreferencesHelper.load.
     */
    private static final String DEFAULT_IP_ADDRESS = "192.168.1.1";
    private static final int DEFAULT_IP_PORT = 1500;
    /**
     * Length argument passed to getLatestLog when a measurement fails.
     */
    private static final int REFLECT_LOG_LENGTH_TO_OUTPUT = 2000;
    /**
     * Preferences file name; it is the fully qualified name of this class.
     */
    private final String SHARED_PREFERENCES_NAME = MeasurementPanelViewModel.class.getName();
}
