/*
 * Callbacks for a measurement's start, progress and end; the service treats a null SorHandle as
 * failure.
 */
package com.rentaria.otdrmeasengine.listeners;

import com.rentaria.sor.SorHandle;

public interface MeasurementListener {
    public void onMeasurementStarted();
    public void onMeasurementFinished(SorHandle sorHandle);
    public void onMeasurementProgress(float progress);
}
