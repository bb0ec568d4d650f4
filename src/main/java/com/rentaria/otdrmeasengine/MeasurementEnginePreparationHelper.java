/*
 * Decides whether the native OTDR measurement engine still needs preparing or loading, and asks
 * the user whether to prepare it now. Two flags kept in private shared preferences record that
 * preparation completed and that the user answered the dialog. checkEngineReady loads the engine
 * when the prepared flag is set and shows the dialog when the asked flag is not. Choosing to
 * prepare starts a worker thread that runs OtdrMeasEngine.prepare and stores the prepared flag;
 * the main thread then broadcasts the state change and loads the engine.
 */
package com.rentaria.otdrmeasengine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.R;
import com.rentaria.utils.common.ExceptionsUtils;

public class MeasurementEnginePreparationHelper {
    /**
     * The class's fully qualified name is the preferences file name, so moving or renaming this
     * class starts an empty store and both flags read as false again.
     */
    private static final String SHARED_PREFERENCES_STORE_ID = MeasurementEnginePreparationHelper.class.getName();
    private static final String ENGINE_ALREADY_PREPARED_STORE_ID = "EngineAlreadyPrepared";
    private static final String USER_HAS_BEEN_ALREADY_ASKED_STORE_ID = "UserAlreadyAsked";

    private final Context context;
    private final SharedPreferences sharedPreferences;
    /**
     * Guards only the check-and-set of preparing, so two concurrent calls cannot both start a
     * worker; the worker clears the flag itself without taking this lock.
     */
    private final Object asyncPrepareEngineSynchronizer = new Object();
    private boolean preparing;

    public MeasurementEnginePreparationHelper(Context context) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        this.context = context;
        this.sharedPreferences = getSharedPreferences(context);
    }

    /**
     * Does nothing once the engine is loaded. The two checks are independent: a stored prepared
     * flag triggers a load, and a missing asked flag still shows the dialog, even in the same
     * call.
     */
    public void checkEngineReady(Context uiContext) {
        ExceptionsUtils.throwIfArgumentIsNull(uiContext, "uiContext");
        if (!OtdrMeasEngine.isLoaded()) {
            if (getEngineHasBeenPrepared(sharedPreferences)) {
                loadEngine();
            }
            if (!getUserHasBeenAsked(sharedPreferences)) {
                askUser(uiContext);
            }
        }
    }

    public boolean isEnginePrepared() {
        return getEngineHasBeenPrepared(sharedPreferences);
    }

    public boolean isPreparing() {
        return preparing;
    }

    public void asyncPrepareEngine() {
        synchronized (asyncPrepareEngineSynchronizer) {
            asyncPrepareEngineUnsynchronized();
        }
    }

    private void asyncPrepareEngineUnsynchronized() {
        if (!preparing) {
            preparing = true;
            if (isEnginePrepared()) {
                preparing = false;
            } else {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            OtdrMeasEngine.prepare(context);
                            // Stored only after prepare returns without throwing, so a failed run
                            // leaves the engine unprepared; commit writes synchronously, so the
                            // flag is on disk before the main thread is notified.
                            setEngineHasBeenPrepared(sharedPreferences);
                            // Subscribers update views and loadEngine may toast: both on the UI thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    BroadcastCommands.OtdrMeasEngineStateChanged.send(this);
                                    loadEngine();
                                }
                            });
                        } catch (Exception e) {
                            // Failures are only logged. The asked flag is already stored, so the
                            // dialog will not come back, and preparation must be started again
                            // through asyncPrepareEngine.
                            Log.e("OtdrMeasEngine", "Could not prepare OtdrMeasEngine", e);
                        } finally {
                            preparing = false;
                        }
                    }
                };
                thread.start();
            }
        }
    }

    /**
     * A load failure is logged and shown in a toast, but the prepared flag stays set, so the next
     * checkEngineReady call tries the load again.
     */
    private void loadEngine() {
        try {
            OtdrMeasEngine.load(context);
            BroadcastCommands.OtdrMeasEngineStateChanged.send(this);
        } catch (Exception e) {
            Log.e("Fiberizer", "Failed to load OtdrMeasEngine", e);
            Toast.makeText(context, R.string.otdrmeasengine_loading_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Either button stores the asked flag, so the question is shown at most once per preference
     * store. Closing the dialog without pressing a button leaves the flag unset, and the next
     * check asks again.
     */
    private void askUser(Context uiContext) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(uiContext);
        dialogBuilder
                .setMessage(getDialogMessage())
                .setPositiveButton(R.string.now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setUserHasBeenAsked(sharedPreferences);
                        asyncPrepareEngine();
                    }
                })
                .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setUserHasBeenAsked(sharedPreferences);
                    }
                });
        dialogBuilder.show();
    }

    private String getDialogMessage() {
        return context.getString(R.string.to_be_able_to_perform_measurements)
                + " " + context.getString(R.string.do_you_want_to_prepare_otdr_measurement_engine_now);
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_STORE_ID, Context.MODE_PRIVATE);
    }

    private static boolean getEngineHasBeenPrepared(final SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(ENGINE_ALREADY_PREPARED_STORE_ID, false);
    }

    private static void setEngineHasBeenPrepared(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ENGINE_ALREADY_PREPARED_STORE_ID, true);
        editor.commit();
    }

    private static boolean getUserHasBeenAsked(final SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(USER_HAS_BEEN_ALREADY_ASKED_STORE_ID, false);
    }

    private static void setUserHasBeenAsked(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(USER_HAS_BEEN_ALREADY_ASKED_STORE_ID, true);
        editor.commit();
    }
}
