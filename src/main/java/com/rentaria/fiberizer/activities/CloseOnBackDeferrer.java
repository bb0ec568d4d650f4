/*
 * Implements "press back twice to close": a first press shows a toast and records the time, and a
 * second press within 3 seconds runs the callback. The stored time starts at the epoch, so the
 * very first press only shows the toast.
 */
package com.rentaria.fiberizer.activities;

import android.content.Context;
import android.widget.Toast;

import com.rentaria.fiberizer.R;

import java.util.Date;

public class CloseOnBackDeferrer {
    public interface DeferredBackCallback {
        void back();
    }

    private Date lastBackPressingTime = new Date(0);

    public void handleBackPressing(final Context context, final DeferredBackCallback deferredBackCallback) {
        final Date currentTime = new Date();
        // The window is inclusive: a press 3,000 ms after the recorded one calls back, while 3,001
        // ms shows the toast again and restarts the window. The time is not reset on callback, so
        // further presses inside the same window also call back.
        if (currentTime.getTime() - lastBackPressingTime.getTime() <= 3_000) {
            deferredBackCallback.back();
        } else {
            lastBackPressingTime = new Date();
            Toast.makeText(context, R.string.press_back_again_to_close_application, Toast.LENGTH_LONG).show();
        }
    }
}
