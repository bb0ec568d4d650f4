/*
 * View model for preparing the measurement engine before use. It registers a preparation listener
 * through OtdrMeasEngine's static methods and seeds InProgress and IsNothingToDo from the
 * preparation helper. After that, listener callbacks posted through a Handler keep those flags and
 * Progress current. EnableMeasurements starts asynchronous preparation unless the engine is
 * already prepared. onActivityDestroy removes the listener, so the owner must call it to end
 * updates to this object.
 */
package com.rentaria.fiberizer.viewmodels.measurement;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.rentaria.otdrmeasengine.MeasurementEnginePreparationHelper;
import com.rentaria.otdrmeasengine.OtdrMeasEngine;
import com.rentaria.otdrmeasengine.listeners.PreparationListener;
import com.rentaria.utils.common.ExceptionsUtils;

import gueei.binding.Command;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.FloatObservable;

public class MeasurementSettingsViewModel {

    public MeasurementSettingsViewModel(final Context context){
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        measurementEnginePreparationHelper = new MeasurementEnginePreparationHelper(context);
        // A Handler built without a Looper argument binds to the constructing thread's looper.
        // That thread must therefore have a looper, and every listener update runs there.
        handler = new Handler();

        OtdrMeasEngine.addPreparationListener(preparationListener);
        // Initial state is read after the listener is added, so no change between them is missed.
        updateUi();
    }

    /**
     * The counterpart of the registration in the constructor. Without this call the static
     * listener list keeps referencing this view model.
     */
    public void onActivityDestroy(){
        OtdrMeasEngine.removePreparationListener(preparationListener);
    }

    public final BooleanObservable IsNothingToDo = new BooleanObservable(false);
    public final BooleanObservable InProgress = new BooleanObservable(false);
    public final FloatObservable Progress = new FloatObservable();

    /**
     * The only skip is when IsNothingToDo is true. A click while preparation is already running
     * still calls asyncPrepareEngine.
     */
    public final Command EnableMeasurements = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            if (!IsNothingToDo.get())
                measurementEnginePreparationHelper.asyncPrepareEngine();
        }
    };

    /**
     * Reads both states directly from the helper rather than from listener events.
     */
    private void updateUi() {
        InProgress.set(measurementEnginePreparationHelper.isPreparing());
        IsNothingToDo.set(measurementEnginePreparationHelper.isEnginePrepared());
    }

    private final MeasurementEnginePreparationHelper measurementEnginePreparationHelper;
    private final Handler handler;

    /**
     * Each callback posts its work instead of setting observables directly. Bound values therefore
     * change only on the handler's thread, in the order the callbacks were posted.
     */
    private final PreparationListener preparationListener = new PreparationListener() {
        @Override
        public void onPreparationStarted() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    InProgress.set(true);
                    // Progress restarts at zero for each new preparation run.
                    Progress.set(.0f);
                }
            });
        }

        @Override
        public void onPreparationFinished(final boolean success) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    InProgress.set(false);
                    // A successful result makes IsNothingToDo true, which turns EnableMeasurements
                    // into a no-op. A failure leaves the command active.
                    IsNothingToDo.set(success);
                }
            });
        }

        @Override
        public void onPreparationProgress(final float progress) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Progress.set(progress);
                }
            });
        }
    };
}
