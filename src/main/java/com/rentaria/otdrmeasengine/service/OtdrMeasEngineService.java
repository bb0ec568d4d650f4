/*
 * A started Android service registers listeners on OtdrMeasEngine while it exists. It mirrors
 * preparation and measurement progress in a progress-bar notification, shows each outcome as a
 * toast, and saves every successful measurement to lastmeas.sor. Activities bind through
 * DefaultConnection, which checks engine readiness and marks the application active on connect.
 * Pausing an activity or unbinding marks it inactive, which schedules stopSelf after 300 seconds
 * unless the application becomes active again first. While inactive, finished work leaves a
 * notification showing the result that opens EntryActivity when tapped; while active, the
 * notification is removed.
 */
package com.rentaria.otdrmeasengine.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.activities.EntryActivity;
import com.rentaria.otdrmeasengine.LastMeasurementDataStore;
import com.rentaria.otdrmeasengine.MeasurementEnginePreparationHelper;
import com.rentaria.otdrmeasengine.OtdrMeasEngine;
import com.rentaria.otdrmeasengine.listeners.MeasurementListener;
import com.rentaria.otdrmeasengine.listeners.PreparationListener;
import com.rentaria.sor.SorHandle;
import com.rentaria.utils.common.ExceptionsUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class OtdrMeasEngineService extends Service {
    /**
     * Uses an explicit intent to start the service; this must happen before any bind, because
     * onBind throws unless onStartCommand has already run.
     */
    public static void start(Context starter) {
        ExceptionsUtils.throwIfArgumentIsNull(starter, "starter");
        Intent intent = new Intent(starter, OtdrMeasEngineService.class);
        starter.startService(intent);

    }

    /**
     * Only binders returned by this service's onBind can be cast; any other IBinder makes the cast
     * throw ClassCastException.
     */
    public static LocalBinder getBinder(IBinder binder){
        return (LocalBinder)binder;
    }

    /**
     * A ServiceConnection that holds the LocalBinder while connected; subclasses override
     * onOtdrMeasEngineServiceConnected to act once the binder is stored and the application has
     * been marked active.
     */
    public static class DefaultConnection implements ServiceConnection {
        private final Context uiContext;
        private LocalBinder localBinder;

        public DefaultConnection(Context uiContext) {
            ExceptionsUtils.throwIfArgumentIsNull(uiContext, "uiContext");
            this.uiContext = uiContext;
        }

        public void onOtdrMeasEngineServiceConnected(LocalBinder localBinder) {
        }

        /**
         * True only between onServiceConnected and onServiceDisconnected.
         */
        public boolean isBound(){
            return localBinder!=null;
        }

        public LocalBinder getLocalBinder(){
            return localBinder;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is stored first so the hook and getLocalBinder already see it;
            // onActivityResumed then cancels any notification and pending auto-stop.
            localBinder = OtdrMeasEngineService.getBinder(service);
            localBinder.checkEngineReady(uiContext);
            localBinder.onActivityResumed();

            onOtdrMeasEngineServiceConnected(localBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the connection is lost, not on unbindService, so after an
            // ordinary unbind isBound can stay true.
            localBinder = null;
        }
    }

    private static final String LAST_MEASUREMENT_FILENAME = "lastmeas.sor";
    /**
     * Delay from the application going inactive until the service stops itself: 300 s, which is
     * five minutes.
     */
    private static final int SERVICE_AUTO_STOP_DELAY_SECONDS = 300;
    /**
     * One static scheduler thread shared by all instances; the only work it gets here is the
     * auto-stop task.
     */
    private static ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Null when no stop is pending; onApplicationActive uses this so it never schedules two stops.
     */
    private ScheduledFuture autoCloser;
    private ProgressBarNotificationHelper progressBarNotificationHelper;
    private MeasurementEnginePreparationHelper measurementEnginePreparationHelper;
    private LastMeasurementDataStore lastMeasurementDataStore;
    private final PreparationListener preparationListener = new PreparationListener() {
        @Override
        public void onPreparationStarted() {
            progressBarNotificationHelper.startNotification(getText(R.string.otdrmeasengine_is_being_prepared));
        }

        @Override
        public void onPreparationFinished(final boolean ready) {
            // In the foreground the toast is enough, so the notification is removed; otherwise it
            // keeps showing the outcome and opens EntryActivity when tapped.
            if (applicationActive) {
                progressBarNotificationHelper.cancelNotification();
            } else {
                progressBarNotificationHelper
                        .endProgress(ready ? getText(R.string.otdrmeasengine_prepared) : getText(R.string.otdrmeasengine_loading_error));
                progressBarNotificationHelper.setIntent(createEntryActivityPendingIntent());
            }

            // Posted through handler so the toast runs on the thread that constructed the service,
            // whatever thread delivers the callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(OtdrMeasEngineService.this, ready ? R.string.otdrmeasengine_prepared : R.string.otdrmeasengine_loading_error, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onPreparationProgress(float progress) {
            progressBarNotificationHelper.updateProgress(progress);
        }
    };
    private final MeasurementListener measurementListener = new MeasurementListener() {
        @Override
        public void onMeasurementStarted() {
            // Clearing the stored result at the start means a failed measurement leaves no earlier
            // result behind.
            lastMeasurementDataStore.remove();
            progressBarNotificationHelper.startNotification(getText(R.string.otdr_measurement));
        }

        @Override
        public void onMeasurementFinished(SorHandle sorHandle) {
            // A null handle counts as failure; only non-null results are saved.
            final boolean result = sorHandle != null;
            if (sorHandle!=null)
                lastMeasurementDataStore.trySave(sorHandle);


            if (applicationActive) {
                progressBarNotificationHelper.cancelNotification();
            } else {
                progressBarNotificationHelper
                        .endProgress(result ? getText(R.string.measurement_done) : getText(R.string.measurement_failed));
                progressBarNotificationHelper.setIntent(createEntryActivityPendingIntent());
            }


            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(OtdrMeasEngineService.this, result ? R.string.measurement_done : R.string.measurement_failed, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onMeasurementProgress(float progress) {
            progressBarNotificationHelper.updateProgress(progress);
        }
    };

    /**
     * The listeners above only read this when they are called, after onCreate, so by then it is
     * set even though it is declared after them.
     */
    private final Handler handler = new Handler();
    private boolean started = false;
    /**
     * True while a bound activity reports itself resumed; it decides how finished work is shown
     * and whether auto-stop is pending.
     */
    private boolean applicationActive = false;


    @Override
    public void onCreate() {
        // The helpers must exist before the listeners are registered, because the callbacks use
        // them at once.
        progressBarNotificationHelper = new ProgressBarNotificationHelper(this);
        measurementEnginePreparationHelper = new MeasurementEnginePreparationHelper(this);
        lastMeasurementDataStore = new LastMeasurementDataStore(this, LAST_MEASUREMENT_FILENAME);
        OtdrMeasEngine.addPreparationListener(preparationListener);
        OtdrMeasEngine.addMeasurementListener(measurementListener);
    }

    @Override
    public void onDestroy() {
        // Unregistering keeps the engine from calling into a destroyed service.
        OtdrMeasEngine.removePreparationListener(preparationListener);
        OtdrMeasEngine.removeMeasurementListener(measurementListener);

        // Destroying the service also ends the OTDR connection of a loaded engine.
        if (OtdrMeasEngine.isLoaded())
            OtdrMeasEngine.disconnectOtdr();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        started = true;
        // After being killed, the service is not recreated until start is called again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (!started)
            throw new IllegalStateException("The service is not started, use startService() before binding to the service.");

        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Called once every client has unbound; it starts the auto-stop countdown. Returning true
        // asks for onRebind on later binds.
        onApplicationActive(false);
        return  true;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    /**
     * The interface that bound activities use to call into this service instance.
     */
    public class LocalBinder extends Binder {
        public void checkEngineReady(Context uiContext){
            measurementEnginePreparationHelper.checkEngineReady(uiContext);
        }

        public void onActivityPaused() {
            onApplicationActive(false);
        }

        public void onActivityResumed() {
            onApplicationActive(true);
        }

        public LastMeasurementDataStore getLastMeasurementDataStore(){
            return lastMeasurementDataStore;
        }
    }

    /**
     * Acts only when the state changes. Becoming active cancels the notification and any pending
     * stop without interrupting it. Becoming inactive schedules stopSelf on the executor thread.
     */
    private void onApplicationActive(boolean active) {
        if (applicationActive != active) {
            applicationActive = active;
            if (active){
                progressBarNotificationHelper.cancelNotification();
                if (autoCloser!=null){
                    autoCloser.cancel(false);
                    autoCloser = null;
                }
            }
            else {
                if (autoCloser == null) {
                    autoCloser = executorService.schedule(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf();
                        }
                    }, SERVICE_AUTO_STOP_DELAY_SECONDS, TimeUnit.SECONDS);
                }
            }
        }
    }

    private PendingIntent createEntryActivityPendingIntent() {
        Intent intent = new Intent(this, EntryActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // and updates its intent.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }
}
