/*
 * Callbacks marking when connecting starts and when it finishes, with the OTDR's name.
 */
package com.rentaria.otdrmeasengine.listeners;

public interface DeviceConnectionListener {
    public void onConnectingStarted();
    public void onConnectingFinished(String otdrName);
}
