/*
 * Wraps an OTDR connection attempt over TCP or Bluetooth and can add diagnostics to it. Both
 * public methods pass a callback to the shared connect routine, which returns the OTDR name, or
 * null on failure. When logOnFail is set, the system log is cleared and Bluetooth port logging is
 * made verbose before the attempt. On failure, the captured log is offered to the user by email.
 */
package com.rentaria.otdrmeasengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.rentaria.fiberizer.R;
import com.rentaria.utils.common.ExceptionsUtils;
import com.rentaria.utils.debug.EmailUtils;
import com.rentaria.utils.debug.LogcatUtils;

import java.io.IOException;

public class OtdrDeviceConnectingHelper {
    /**
     * Count of trailing characters of the engine log that are copied to the system log after a
     * failed connection.
     */
    private static final int REFLECT_LOG_LENGTH_TO_OUTPUT = 2000;

    private final Context context;
    private boolean logOnFail;

    public OtdrDeviceConnectingHelper(Context context) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        this.context = context;
    }

    public boolean getLogOnFail() {
        return logOnFail;
    }

    public void setLogOnFail(boolean logOnFail) {
        this.logOnFail = logOnFail;
    }

    public String connectByTcp(final String address, final int port) {
        ExceptionsUtils.throwIfArgumentIsNull(address, "address");
        return connect(new Connectable() {
            @Override
            public String connect() {
                return OtdrMeasEngine.connectOtdrByTcp(address, port);
            }
        });
    }

    public String connectByBluetooth(final String address) {
        ExceptionsUtils.throwIfArgumentIsNull(address, "address");
        return connect(new Connectable() {
            @Override
            public String connect() {
                return OtdrMeasEngine.connectOtdrByBluetooth(address);
            }
        });
    }

    private String connect(Connectable connectable) {
        if (logOnFail) {
            // Clearing the log and writing a marker line makes the log captured later start at
            // this attempt.
            clearSystemLog();
            android.util.Log.v("Fiberizer", "OTDR connection log starting point");
            BluetoothPort.enableVerboseLogging();
        }

        String name = connectable.connect();

        // Null covers both a failed link and a device name that could not be read, since the
        // engine returns null in either case.
        if (name == null) {
            Log.e("Fiberizer", "Failed to connect to OTDR");
            String log = OtdrMeasEngine.getLatestLog(REFLECT_LOG_LENGTH_TO_OUTPUT);
            android.util.Log.v("Fiberizer", log);
            if (logOnFail) {
                getSystemLog();
            }
        }

        // Runs whether or not logOnFail is set, so verbose logging ends after every attempt.
        BluetoothPort.disableVerboseLogging();
        return name;
    }

    private void clearSystemLog() {
        LogcatUtils.tryClearLogcat();
    }

    private void getSystemLog() {
        String log = null;
        try {
            log = LogcatUtils.getLogcat();
            EmailUtils.askUserToSendEmailWithZippedString(
                    context, "Fiberizer log", "logcat", log);
        } catch (IOException e) {
            // A null log means reading logcat failed; otherwise reading worked and sending the
            // email failed.
            String message = context.getResources().getString(
                    log == null ? R.string.failed_to_obtain_system_log : R.string.failed_to_send_system_log);
            final String text = String.format(message, e.getMessage());
            // Connecting runs on a worker thread, and a toast needs the UI thread's looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
            // Turns diagnostics off after an IO failure, so later failed connections do not clear
            // and collect the log again.
            logOnFail = false;
        }
    }

    private interface Connectable {
        String connect();
    }
}
