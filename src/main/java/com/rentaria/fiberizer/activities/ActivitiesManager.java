/*
 * Builds intents for the app's screens and starts them, with a tablet entry point and a set of
 * handheld screens. "Showing" intents add FLAG_ACTIVITY_REORDER_TO_FRONT, so a running instance of
 * the target is brought forward instead of a new one being stacked. "Starting" intents carry no
 * flags and open a fresh instance each time. The measurement screen can also be shown for exit: a
 * boolean extra is put on the intent, and isForExit reads it back on the receiving side.
 */
package com.rentaria.fiberizer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.rentaria.fiberizer.activities.handheld.DataSourcesSettingsActivity;
import com.rentaria.fiberizer.activities.handheld.FilesystemActivity;
import com.rentaria.fiberizer.activities.handheld.InfoActivity;
import com.rentaria.fiberizer.activities.handheld.InterfaceSettingsActivity;
import com.rentaria.fiberizer.activities.handheld.MeasurementActivity;
import com.rentaria.fiberizer.activities.handheld.MeasurementSettingsActivity;
import com.rentaria.fiberizer.activities.handheld.ReportActivity;
import com.rentaria.fiberizer.activities.handheld.SorActivity;
import com.rentaria.fiberizer.activities.tablet.MainActivity;
import com.rentaria.utils.common.ExceptionsUtils;
import com.rentaria.utils.common.Utils;

public class ActivitiesManager {
    /**
     * A plain explicit intent with no flags, so each start pushes a new instance on top of the
     * task.
     */
    public static Intent createStartingIntent(final Activity starter, final Class<?> activityClass) {
        return new Intent(starter, activityClass);
    }

    /**
     * REORDER_TO_FRONT moves an existing instance of activityClass to the top of the task rather
     * than creating another one, which keeps a single copy of that screen.
     */
    public static Intent createShowingIntent(final Activity starter, final Class<?> activityClass) {
        return
                new Intent(starter, activityClass)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }
    /**
     * Hands uri to whichever app handles ACTION_VIEW; if none does, startActivity throws
     * ActivityNotFoundException.
     */
    public static void startBrowserActivity(Activity starter, Uri uri) {
        ExceptionsUtils.throwIfArgumentIsNull(starter, "starter");
        final Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
        starter.startActivity(launchBrowser);
    }
    public static class Tablet {
        public static void startMainActivity(Activity starter) {
            ExceptionsUtils.throwIfArgumentIsNull(starter, "starter");
            starter.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            starter.startActivity(createStartingIntent(starter, MainActivity.class));
        }
    }

    /**
     * Methods here that use createShowingIntent reuse a running instance. Those that use
     * createStartingIntent push a new one, and this includes the two settings methods named
     * "show".
     */
    public static class Handheld {

        public static void showFilesystemActivity(Activity starter) {
            starter.startActivity(ActivitiesManager.createShowingIntent(starter, FilesystemActivity.class));
        }

        public static void showMeasurementActivity(Activity starter) {
            starter.startActivity(ActivitiesManager.createShowingIntent(starter, MeasurementActivity.class));
        }

        /**
         * Extra key written by showMeasurementActivityForExit and read by isForExit; both sides
         * must use this same name.
         */
        private static final String ACTIVITY_FOR_EXIT = "ACTIVITY_FOR_EXIT";

        /**
         * Brings the measurement screen forward with FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS added and
         * the ACTIVITY_FOR_EXIT extra set to true, the extra that isForExit checks.
         */
        public static void showMeasurementActivityForExit(Activity starter) {
            ExceptionsUtils.throwIfArgumentIsNull(starter, "starter");

            starter.startActivity(
                    new Intent(starter, MeasurementActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            .putExtra(ACTIVITY_FOR_EXIT, true));
        }

        /**
         * Returns true only when the exit extra is set and the intent was not replayed from
         * recents. An intent relaunched from history keeps its old extras and gets
         * FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, so without this check a restore from recents would
         * look like a new exit request. For example, extra true with the flag set gives false,
         * extra true without the flag gives true, and a null intent gives false.
         */
        public static boolean isForExit(Intent intent) {
            return intent != null && intent.getBooleanExtra(ACTIVITY_FOR_EXIT, false)
                    && !Utils.areFlagsSet(intent.getFlags(), Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        }

        public static void startSorActivity(Activity starter) {
            starter.startActivity(ActivitiesManager.createStartingIntent(starter, SorActivity.class));
        }

        public static void startReportActivity(Activity starter) {
            starter.startActivity(ActivitiesManager.createStartingIntent(starter, ReportActivity.class));
        }

        public static void startSorInfoActivity(Activity starter) {
            starter.startActivity(ActivitiesManager.createStartingIntent(starter, InfoActivity.class));
        }

        public static void startDataSourcesSettingsActivity(Activity starter) {
            starter.startActivity(ActivitiesManager.createStartingIntent(starter, DataSourcesSettingsActivity.class));
        }

        /**
         * Uses createStartingIntent, so each call pushes a new instance rather than reordering an
         * existing one.
         */
        public static void showInterfaceSettingsActivity(Activity starter) {
            starter.startActivity(ActivitiesManager.createStartingIntent(starter, InterfaceSettingsActivity.class));
        }

        public static void showMeasurementSettingsActivity(Activity starter) {
            starter.startActivity(ActivitiesManager.createStartingIntent(starter, MeasurementSettingsActivity.class));
        }
    }
}
