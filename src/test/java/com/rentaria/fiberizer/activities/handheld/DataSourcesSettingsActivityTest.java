/*
 * Logs in to the OData data source from DataSourcesSettingsActivity. A wrong password must show
 * the login-failure toast and leave the service disconnected; the right one with saving ticked
 * must connect and show the connected label. A second Application, built and started by hand, must
 * then connect by itself from the saved credentials. ODataServiceTest starts the service once
 * before the class and stops it after.
 */
package com.rentaria.fiberizer.activities.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.ODataServiceTest;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.Ui;
import com.rentaria.filesystem.Service;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/** Logging in to the cloud from the data-source settings, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class DataSourcesSettingsActivityTest {
    /**
     * Scheme key for looking up the OData service, in the running application and in the second
     * one.
     */
    private static final String ODATA = "com-rentaria-filesystem-odata";

    @BeforeClass
    public static void startStandIn() throws Exception {
        ODataServiceTest.startStandIn();
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        ODataServiceTest.stopStandIn();
    }

    @Test
    public void wrongPasswordFailsRightOneConnectsAndSavedCredentialsLogInAtTheNextStart() throws Exception {
        Activity activity = Robolectric.setupActivity(DataSourcesSettingsActivity.class);
        Service odata = Application.current().getServicesContainer().getServiceForScheme(ODATA);

        logIn(activity, "wrong", false);
        // Waits until some toast has been shown before reading its text.
        Ui.settle(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.login_failure), ShadowToast.getTextOfLatestToast());
        assertFalse(odata.isConnected());

        logIn(activity, "secret", true);
        Ui.settle(odata::isConnected);
        // Lets the main looper run so the screen reflects the connection before the connected
        // label is looked for.
        ShadowLooper.idleMainLooper();
        assertTrue(find(activity, R.string.odata_connected).isShown());

        // The next start of the application logs in by itself with the saved credentials.
        Application next = new Application();
        // attachBaseContext is protected in ContextWrapper, so it is reached by reflection to give
        // the new Application a base context before its onCreate runs.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(next, RuntimeEnvironment.getApplication().getBaseContext());
        next.onCreate();
        // The service comes from the new application's own services container, not from the first
        // one's.
        Ui.settle(next.getServicesContainer().getServiceForScheme(ODATA)::isConnected);
    }

    /**
     * Opens the connect dialog, fills in the login and the given password, ticks saving if asked,
     * and presses OK.
     */
    private static void logIn(Activity activity, String password, boolean save) {
        find(activity, R.string.connect).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_edit)).setText("anna");
        ((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
        // A click toggles the checkbox, so this relies on it being unticked each time the dialog
        // opens.
        if (save)
            dialog.findViewById(R.id.save_credentials_checkbox).performClick();
        dialog.findViewById(R.id.ok).performClick();
    }

    /**
     * Finds a TextView by the text of a string resource in the activity's view tree; the result
     * comes straight from Ui.withText.
     */
    private static View find(Activity activity, int textId) {
        return Ui.withText(activity.getWindow().getDecorView(), TextView.class, activity.getString(textId));
    }
}
