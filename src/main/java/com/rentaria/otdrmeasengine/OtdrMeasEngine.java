/*
 * Gives static access to a native OTDR measurement library through JNI and holds state that every
 * caller in the process shares. The engine is prepared, which lays out its filesystem, and then
 * loaded: load loads the shared libraries and passes the filesystem's log, lib and etc directories
 * to the native init. Connecting and measuring are blocking calls that set status flags and notify
 * registered listeners when they start and finish. Measurement progress is estimated by a timer on
 * a single-thread executor. The parameter getters and setters pass a parameter kind to the native
 * layer and work with indices into lists of available values.
 */
package com.rentaria.otdrmeasengine;

import android.content.Context;

import com.rentaria.jni.LibrariesLoader;
import com.rentaria.otdrmeasengine.listeners.DeviceConnectionListener;
import com.rentaria.otdrmeasengine.listeners.MeasurementListener;
import com.rentaria.otdrmeasengine.listeners.PreparationListener;
import com.rentaria.sor.SorHandle;
import com.rentaria.utils.common.ExceptionsUtils;
import com.rentaria.utils.common.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class OtdrMeasEngine {
    public enum SettingAutomaticParametersResult {
        FAIL, SUCCESS, NO_FIBER
    }
    /**
     * Created by whichever of prepare or load runs first and reused afterwards; getLog needs it to
     * exist.
     */
    private static Filesystem filesystem;
    private static boolean loaded;
    private static final ArrayList<PreparationListener> preparationListeners = new ArrayList<PreparationListener>();
    private static final ArrayList<DeviceConnectionListener> deviceConnectionListeners = new ArrayList<DeviceConnectionListener>();
    private static boolean connecting;
    /**
     * Its single thread runs the measurement ticker, so progress callbacks arrive on this thread
     * and not on the thread that measures.
     */
    private static ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private static boolean measuring;
    private static final ArrayList<MeasurementListener> measurementListeners = new ArrayList<MeasurementListener>();

    public static void addPreparationListener(PreparationListener preparationListener) {
        ExceptionsUtils.throwIfArgumentIsNull(preparationListener, "preparationListener");

        // Each listener list is its own lock. Notifications hold that lock while calling
        // listeners, so a callback that adds or removes a listener on the same thread changes the
        // list during iteration, and ArrayList throws ConcurrentModificationException.
        // Registration from other threads waits until the notification ends.
        synchronized (preparationListeners) {
            preparationListeners.add(preparationListener);
        }
    }

    public static boolean removePreparationListener(PreparationListener preparationListener) {
        ExceptionsUtils.throwIfArgumentIsNull(preparationListener, "preparationListener");

        synchronized (preparationListeners) {
            return preparationListeners.remove(preparationListener);
        }
    }

    private static void onPreparationStarted() {
        synchronized (preparationListeners) {
            for (PreparationListener listener : preparationListeners) {
                listener.onPreparationStarted();
            }
        }
    }

    private static void onPreparationFinished(boolean succeeded) {
        synchronized (preparationListeners) {
            for (PreparationListener listener : preparationListeners) {
                listener.onPreparationFinished(succeeded);
            }
        }
    }

    private static void onPreparationProgress(float progress) {
        synchronized (preparationListeners) {
            for (PreparationListener listener : preparationListeners) {
                listener.onPreparationProgress(progress);
            }
        }
    }

    /**
     * Notifies start, forwards each filesystem progress value to listeners, and always notifies
     * finish. An IOException from the filesystem reaches listeners as finished(false) and then
     * propagates to the caller.
     */
    public static void prepare(Context context) throws IOException {
        if (filesystem == null) {
            filesystem = new Filesystem(context);
        }
        onPreparationStarted();
        boolean succeeded = false;
        try {
            filesystem.prepare(new Filesystem.PrepareListener() {
                @Override
                public void onProgress(float progress) {
                    onPreparationProgress(progress);
                }
            });
            succeeded = true;
        } finally {
            onPreparationFinished(succeeded);
        }
    }

    public static void load(Context context) throws Exception {
        if (!loaded) {
            if (filesystem == null) {
                filesystem = new Filesystem(context);
            }
            // The libraries are loaded before initLibrary because no native method can be called
            // until its library is in memory.
            loadLibraries();
            Native.initLibrary(
                    filesystem.getLogDir().getAbsolutePath(),
                    filesystem.getLibDir().getAbsolutePath(),
                    filesystem.getEtcDir().getAbsolutePath());
            // Set only after native init succeeds, so a load that throws can be retried.
            loaded = true;
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static String getLog() {
        return filesystem.getLog();
    }

    /**
     * Returns the last maxSize characters. A 5000-character log with maxSize 2000 is cut from
     * index 3000; a 500-character log is returned whole. A negative maxSize throws, but only after
     * the log has been read.
     */
    public static String getLatestLog(int maxSize) {
        String log = getLog();
        if (maxSize < 0) {
            throw new IllegalArgumentException("maxSize must be non negative");
        }
        return log.substring(Math.max(log.length() - maxSize, 0));
    }

    public static void addConnectionListener(DeviceConnectionListener connectionListener) {
        ExceptionsUtils.throwIfArgumentIsNull(connectionListener, "connectionListener");

        synchronized (deviceConnectionListeners) {
            deviceConnectionListeners.add(connectionListener);
        }
    }

    public static boolean removeConnectionListener(DeviceConnectionListener connectionListener) {
        ExceptionsUtils.throwIfArgumentIsNull(connectionListener, "connectionListener");

        synchronized (deviceConnectionListeners) {
            return deviceConnectionListeners.remove(connectionListener);
        }
    }

    private static void onConnectingStarted() {
        synchronized (deviceConnectionListeners) {
            for (DeviceConnectionListener listener : deviceConnectionListeners) {
                listener.onConnectingStarted();
            }
        }
    }

    private static void onConnectingFinished(String otdrName) {
        synchronized (deviceConnectionListeners) {
            for (DeviceConnectionListener listener : deviceConnectionListeners) {
                listener.onConnectingFinished(otdrName);
            }
        }
    }

    public static String connectOtdrByTcp(final String address, final int port) {
        return connect(new Connectable() {
            @Override
            public boolean connect() {
                return Native.connectOtdrByTcp(address, port);
            }
        });
    }

    public static String connectOtdrByBluetooth(final String address) {
        return connect(new Connectable() {
            @Override
            public boolean connect() {
                return Native.connectOtdrByBluetooth(address);
            }
        });
    }

    public static boolean isConnecting() {
        return connecting;
    }

    private static String connect(Connectable connectable) {
        // Blocks the calling thread for at least ten seconds plus the time the native connect
        // takes.
        connecting = true;
        onConnectingStarted();

        // Fixed delay before connecting
        try {
            Thread.sleep(10000, 0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        boolean success = connectable.connect();
        // The name is read only after a successful link. A link that connects but yields no name
        // counts as a failure and is disconnected, so listeners and callers see null in both
        // cases.
        String otdrName = success ? tryGetOtdrName() : null;
        if (otdrName == null) {
            disconnectOtdr();
        }
        onConnectingFinished(otdrName);
        connecting = false;
        return otdrName;
    }

    public static void disconnectOtdr() {
        Native.disconnectOtdr();
    }

    public static String getLastOtdrError() {
        return Native.getLastOtdrError();
    }

    /**
     * Joins the mainframe id and a serial number with a space. A mainframe serial that does not
     * parse as an integer, or that parses as zero, such as "0", is replaced by the optical module
     * serial. trim drops the separator when either part is empty.
     */
    public static String getOtdrName() throws Exception {
        String name = Native.getOtdrMainframeId();
        String number = Native.getOtdrMainframeSerialNumber();
        Integer parsed = Utils.tryParseInt(number);
        if (parsed == null || parsed == 0) {
            number = Native.getOtdrOpticalModuleSerialNumber();
        }
        return (name + " " + number).trim();
    }

    /**
     * Turns any exception from the native name queries into a null result.
     */
    public static String tryGetOtdrName() {
        String otdrName = null;
        try {
            otdrName = getOtdrName();
        } catch (Exception e) {
        }
        return otdrName;
    }

    /**
     * Each parameter group follows one pattern: the available values come back as display strings,
     * and the selection is read and written as an index into that array.
     */
    public static String[] getOtdrAvailableWavelengths() throws Exception {
        return Native.getOtdrAvailableMeasurementParameters(Native.OtdrMeasurementParameter.WAVELENGTH);
    }

    public static int getOtdrSelectedWavelengthIndex() throws Exception {
        return Native.getOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.WAVELENGTH);
    }

    public static void setOtdrSelectedWavelengthIndex(int index) throws Exception {
        Native.setOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.WAVELENGTH, index);
    }

    public static String[] getOtdrAvailableDistanceRanges() throws Exception {
        return Native.getOtdrAvailableMeasurementParameters(Native.OtdrMeasurementParameter.DISTANCE_RANGE);
    }

    public static int getOtdrSelectedDistanceRangeIndex() throws Exception {
        return Native.getOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.DISTANCE_RANGE);
    }

    public static void setOtdrSelectedDistanceRangeIndex(int index) throws Exception {
        Native.setOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.DISTANCE_RANGE, index);
    }

    public static String[] getOtdrAvailablePulseWidths() throws Exception {
        return Native.getOtdrAvailableMeasurementParameters(Native.OtdrMeasurementParameter.PULSE_WIDTH);
    }

    public static int getOtdrSelectedPulseWidthIndex() throws Exception {
        return Native.getOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.PULSE_WIDTH);
    }

    public static void setOtdrSelectedPulseWidthIndex(int index) throws Exception {
        Native.setOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.PULSE_WIDTH, index);
    }

    public static String[] getOtdrAvailableMeasurementTimes() throws Exception {
        return Native.getOtdrAvailableMeasurementParameters(Native.OtdrMeasurementParameter.MEASUREMENT_TIME);
    }

    public static int getOtdrSelectedMeasurementTimeIndex() throws Exception {
        return Native.getOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.MEASUREMENT_TIME);
    }

    public static void setOtdrSelectedMeasurementTimeIndex(int index) throws Exception {
        Native.setOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.MEASUREMENT_TIME, index);
    }

    public static String[] getOtdrAvailableResolutions() throws Exception {
        return Native.getOtdrAvailableMeasurementParameters(Native.OtdrMeasurementParameter.RESOLUTION);
    }

    public static int getOtdrSelectedResolutionIndex() throws Exception {
        return Native.getOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.RESOLUTION);
    }

    public static void setOtdrSelectedResolutionIndex(int index) throws Exception {
        Native.setOtdrSelectedMeasurementParameterIndex(Native.OtdrMeasurementParameter.RESOLUTION, index);
    }

    /**
     * High resolution and time limit are boolean parameters, so they use the boolean native pair
     * instead of an index.
     */
    public static boolean isOtdrHighResolutionSelected() throws Exception {
        return Native.getOtdrSelectedMeasurementParameterBooleanValue(Native.OtdrMeasurementParameter.IS_HIGH_RESOLUTION);
    }

    public static void setOtdrHighResolution(boolean value) throws Exception {
        Native.setOtdrSelectedMeasurementParameterBooleanValue(Native.OtdrMeasurementParameter.IS_HIGH_RESOLUTION, value);
    }

    public static void setOtdrMeasurementLimitedByTime(boolean value) throws Exception {
        Native.setOtdrSelectedMeasurementParameterBooleanValue(Native.OtdrMeasurementParameter.IS_MEASUREMENT_LIMITED_BY_TIME, value);
    }

    public static SettingAutomaticParametersResult selectParametersAutomatically() throws Exception {
        return Native.selectParametersAutomatically();
    }

    // Returns the selected measurement time ("mm:ss") in seconds
    private static int getOtdrSelectedMeasurementTimeInSeconds() throws Exception {


        // Looks up the selected entry by index, parses it as minutes and seconds, and converts it:
        // an entry of "02:30" gives 2 * 60 + 30 = 150 seconds.
        String[] available = getOtdrAvailableMeasurementTimes();
        String selected = available[getOtdrSelectedMeasurementTimeIndex()];

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
        Date parsed = simpleDateFormat.parse(selected);

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(parsed);

        return calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
    }

    public static void addMeasurementListener(MeasurementListener measurementListener) {
        ExceptionsUtils.throwIfArgumentIsNull(measurementListener, "measurementListener");

        synchronized (measurementListeners) {
            measurementListeners.add(measurementListener);
        }
    }

    public static boolean removeMeasurementListener(MeasurementListener measurementListener) {
        ExceptionsUtils.throwIfArgumentIsNull(measurementListener, "measurementListener");

        synchronized (measurementListeners) {
            return measurementListeners.remove(measurementListener);
        }
    }

    /**
     * Sets measuring inside the listener lock. Progress notification checks the flag under the
     * same lock, so it cannot interleave with the start or finish notifications.
     */
    private static void onMeasurementStarted() {
        synchronized (measurementListeners) {
            measuring = true;
            for (MeasurementListener listener : measurementListeners) {
                listener.onMeasurementStarted();
            }
        }
    }

    private static void onMeasurementFinished(SorHandle sorHandle) {
        synchronized (measurementListeners) {
            measuring = false;
            for (MeasurementListener listener : measurementListeners) {
                listener.onMeasurementFinished(sorHandle);
            }
        }
    }

    private static void onMeasurementProgress(float progress) {
        synchronized (measurementListeners) {
            // Drops ticks that fire after onMeasurementFinished, because a tick may already be
            // running when the task is cancelled.
            if (measuring) {
                for (MeasurementListener listener : measurementListeners) {
                    listener.onMeasurementProgress(progress);
                }
            }
        }
    }

    /**
     * Blocks until the native measurement returns. Listeners get start, then periodic progress,
     * then finish with the resulting handle, or with null if any step throws; the exception still
     * reaches the caller.
     */
    public static SorHandle measure() throws Exception {
        onMeasurementStarted();

        SorHandle sorHandle = null;
        ScheduledFuture task = null;
        try {
            int measurementTimeInSeconds = getOtdrSelectedMeasurementTimeInSeconds();

            // Scheduled before the native call so that progress is reported while that call
            // blocks; the first tick fires at once with progress 0.
            task = MeasurementTicker.schedule(executorService, measurementTimeInSeconds);

            sorHandle = Native.measure();
        } finally {
            if (task != null) {
                // Passing false lets a tick that is already running finish instead of interrupting
                // it; the measuring check then discards that tick's value.
                task.cancel(false);
            }

            onMeasurementFinished(sorHandle);
        }

        return sorHandle;
    }

    public static boolean isMeasuring() {
        return measuring;
    }

    /**
     * The common libraries load first, then the engine's own libraries in this order. A missing
     * library makes System.loadLibrary throw UnsatisfiedLinkError, which load passes on before
     * native init runs.
     */
    private static void loadLibraries() {
        LibrariesLoader.loadCommonLibraries();
        System.loadLibrary("sorhandle");
        System.loadLibrary("otdrmeasengine");
        System.loadLibrary("id_btAndroid");
    }

    // Reports estimated measurement progress from the elapsed time
    private static class MeasurementTicker implements Runnable {

        /**
         * Ticks fire every two seconds and secondsPassed advances by the same step, so it tracks
         * elapsed time.
         */
        public static final int TICK_STEP_SECONDS = 2;
        private final int awaitedMeasurementSeconds;
        private int secondsPassed;

        @Override
        public void run() {
            // Uses float division. With 150 awaited seconds the ticks report 0, 2/150 ≈ 0.013,
            // 4/150 ≈ 0.027 and so on, reaching 1.0 at 150 seconds and going past it if the native
            // measurement runs longer.
            onMeasurementProgress((float) secondsPassed / awaitedMeasurementSeconds);
            secondsPassed += TICK_STEP_SECONDS;
        }

        public static ScheduledFuture schedule(ScheduledExecutorService executorService, int measurementTimeInSeconds) {
            return executorService.scheduleAtFixedRate(
                    new MeasurementTicker(measurementTimeInSeconds), 0, TICK_STEP_SECONDS, TimeUnit.SECONDS);
        }

        private MeasurementTicker(int awaitedMeasurementSeconds) {
            this.awaitedMeasurementSeconds = awaitedMeasurementSeconds;
            secondsPassed = 0;
        }
    }

    private interface Connectable {
        boolean connect();
    }

    /**
     * JNI bindings implemented in the libraries that loadLibraries loads; none of them can be
     * called before that has run.
     */
    private static class Native {
        /**
         * Passed as the parameter argument to the native getters and setters to choose which
         * setting they act on.
         */
        private enum OtdrMeasurementParameter {
            WAVELENGTH, DISTANCE_RANGE, PULSE_WIDTH, MEASUREMENT_TIME, RESOLUTION, IS_HIGH_RESOLUTION, IS_MEASUREMENT_LIMITED_BY_TIME
        }

        private native static void initLibrary(
                String logPath, String libPath, String etcPath) throws Exception;

        private native static boolean connectOtdrByTcp(String ipAddress, int port);

        private native static boolean connectOtdrByBluetooth(String address);

        private native static void disconnectOtdr();

        private native static String getLastOtdrError();

        private native static String getOtdrMainframeId() throws Exception;

        private native static String getOtdrMainframeSerialNumber() throws Exception;

        private native static String getOtdrOpticalModuleSerialNumber() throws Exception;

        private native static String[] getOtdrAvailableMeasurementParameters(
                OtdrMeasurementParameter parameter) throws Exception;

        private native static int getOtdrSelectedMeasurementParameterIndex(
                OtdrMeasurementParameter parameter) throws Exception;

        private native static void setOtdrSelectedMeasurementParameterIndex(
                OtdrMeasurementParameter parameter, int index) throws Exception;

        private native static boolean getOtdrSelectedMeasurementParameterBooleanValue(
                OtdrMeasurementParameter parameter) throws Exception;

        private native static void setOtdrSelectedMeasurementParameterBooleanValue(
                OtdrMeasurementParameter parameter, boolean value) throws Exception;

        private native static SettingAutomaticParametersResult selectParametersAutomatically() throws Exception;

        private native static SorHandle measure() throws Exception;
    }
}
