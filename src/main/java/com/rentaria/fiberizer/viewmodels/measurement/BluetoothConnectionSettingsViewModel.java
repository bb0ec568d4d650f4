/*
 * View model listing paired Bluetooth devices for selection. The list is filled from the
 * BluetoothManager's paired set at construction and again on each Refresh, and every fill replaces
 * all entries. Clicks arrive through the ClickedDevice observable. When it holds a
 * BluetoothDeviceViewModel, that device is passed to onDeviceClick, a no-op hook that subclasses
 * override. Cancel is left unassigned for the owner to set.
 */
package com.rentaria.fiberizer.viewmodels.measurement;

import android.bluetooth.BluetoothDevice;
import android.view.View;

import com.rentaria.utils.common.BluetoothManager;
import com.rentaria.utils.common.ExceptionsUtils;

import gueei.binding.Command;
import gueei.binding.IObservable;
import gueei.binding.Observer;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.ObjectObservable;
import gueei.binding.observables.StringObservable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class BluetoothConnectionSettingsViewModel {

    /**
     * Empty by default. It is reached from clickedDeviceObserver each time ClickedDevice changes
     * to a device view model.
     */
    protected void onDeviceClick(final BluetoothDevice selectedDevice){}

    public BluetoothConnectionSettingsViewModel(final BluetoothManager bluetoothManager) {
        ExceptionsUtils.throwIfArgumentIsNull(bluetoothManager, "bluetoothManager");
        this.bluetoothManager = bluetoothManager;
        // The list is filled before the click observer is attached, so no click can be handled
        // before devices exist.
        fillAvailableDevices();
        ClickedDevice.subscribe(clickedDeviceObserver);
    }

    /**
     * Wraps one device together with its name as read at construction. A later change of the
     * device name is not reflected in Name.
     */
    public static class BluetoothDeviceViewModel {
        public final StringObservable Name = new StringObservable();

        public BluetoothDeviceViewModel(final BluetoothDevice device) {
            ExceptionsUtils.throwIfArgumentIsNull(device, "device");
            this.device = device;
            Name.set(device.getName());
        }

        public BluetoothDevice getDevice() { return device; }

        private final BluetoothDevice device;
    }

    public Command Cancel;
    public Command Refresh = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            fillAvailableDevices();
        }
    };

    public ObjectObservable ClickedDevice = new ObjectObservable();
    public ArrayListObservable<BluetoothDeviceViewModel> AvailableDevices =
                new ArrayListObservable<BluetoothDeviceViewModel>(BluetoothDeviceViewModel.class);

    private final BluetoothManager bluetoothManager;

    private void fillAvailableDevices() {
        final Set<BluetoothDevice> devices = bluetoothManager.getPairedDevices();
        final List<BluetoothDeviceViewModel> deviceVMs = new ArrayList<BluetoothDeviceViewModel>(devices.size());
        for (final BluetoothDevice device : devices)
            deviceVMs.add(new BluetoothDeviceViewModel(device));
        // setAll replaces the whole list in one call, so an empty paired set empties it. Entry
        // order follows the set's iteration order.
        AvailableDevices.setAll(deviceVMs);
    }

    private final Observer clickedDeviceObserver = new  Observer() {
        @Override
        public void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators) {
            // isInstance is false for null and for any other type. Clearing ClickedDevice or
            // setting an unrelated value therefore never reaches onDeviceClick.
            if (BluetoothDeviceViewModel.class.isInstance(ClickedDevice.get())) {
                BluetoothDeviceViewModel deviceVm = (BluetoothDeviceViewModel) ClickedDevice.get();
                onDeviceClick(deviceVm.getDevice());
            }
        }
    };
}
