/*
 * Starts EntryActivity as the launcher would and reads the intent it starts, which must target
 * MainActivity. That intent then builds MainActivity, and the test waits through Ui.settle until a
 * TextView reading "Local files" appears in its view tree.
 */
package com.rentaria.fiberizer.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.rentaria.fiberizer.Ui;
import com.rentaria.fiberizer.activities.tablet.MainActivity;
import com.rentaria.otdrmeasengine.service.OtdrMeasEngineService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The start as the launcher makes it: on a tablet-sized screen the main screen lists the data sources. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class EntryActivityTest {

    @Test
    public void tabletStartsOnTheMainScreenListingTheDataSources() {
        // Binding to the measurement engine service is declared unbindable, so any bindService
        // call for it fails under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), OtdrMeasEngineService.class));
        // Only create is run on EntryActivity; the started intent is read from its shadow.
        Intent started = shadowOf(Robolectric.buildActivity(EntryActivity.class).create().get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        Ui.settle(() -> Ui.withText(main.getWindow().getDecorView(), TextView.class, "Local files") != null);
    }
}
