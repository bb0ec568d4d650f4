/*
 * Callbacks for engine preparation's start, progress and end, reporting whether it became ready.
 */
package com.rentaria.otdrmeasengine.listeners;

public interface PreparationListener {
    public void onPreparationStarted();
    public void onPreparationFinished(boolean ready);
    public void onPreparationProgress(float progress);
}
