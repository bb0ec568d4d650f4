/*
 * Wraps the device's default Bluetooth adapter to check whether it is enabled, look up bonded
 * devices and receive adapter state-change notifications. State-change receivers are registered
 * through the shared BroadcastReceiversManager, so they are suspended and resumed along with its
 * other receivers.
 */
package com.rentaria.utils.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import java.util.Set;

public class BluetoothManager {
    
    /**
     * Lets callers check for an adapter first, since the constructor throws
     * UnsupportedOperationException when there is none.
     */
    public static boolean isBluetoothSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }
    
    private final BroadcastReceiversManager broadcastReceiversManager;
    private final BluetoothAdapter adapter;
    
    public BluetoothManager(BroadcastReceiversManager broadcastReceiversManager) {
        ExceptionsUtils.throwIfArgumentIsNull(broadcastReceiversManager, "broadcastReceiversManager");
        this.broadcastReceiversManager = broadcastReceiversManager;
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            throw new UnsupportedOperationException("Bluetooth is not supported on the device");
    }

    public boolean isEnabled() {
        return adapter.isEnabled();
    }
    
    public void registerStateChangedBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        ExceptionsUtils.throwIfArgumentIsNull(broadcastReceiver, "broadcastReceiver");
        broadcastReceiversManager.registerBroadcastReceiver(broadcastReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Returns the adapter's bonded devices, that is, those already paired.
     */
    public Set<BluetoothDevice> getPairedDevices() {
        return adapter.getBondedDevices();
    }
}
