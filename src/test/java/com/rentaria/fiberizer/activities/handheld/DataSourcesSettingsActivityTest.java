package com.rentaria.fiberizer.activities.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.ODataServiceTest;
import com.rentaria.fiberizer.R;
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
        for (int i = 0; i < 1000 && ShadowToast.getLatestToast() == null; i++)
            idle();
        assertEquals(activity.getString(R.string.login_failure), ShadowToast.getTextOfLatestToast());
        assertFalse(odata.isConnected());

        logIn(activity, "secret", true);
        awaitConnected(odata);
        idle();
        assertTrue(find(activity.getWindow().getDecorView(), activity.getString(R.string.odata_connected)).isShown());

        // The next start of the application logs in by itself with the saved credentials.
        Application next = new Application();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(next, RuntimeEnvironment.getApplication().getBaseContext());
        next.onCreate();
        awaitConnected(next.getServicesContainer().getServiceForScheme(ODATA));
    }

    private static void logIn(Activity activity, String password, boolean save) {
        find(activity.getWindow().getDecorView(), activity.getString(R.string.connect)).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_edit)).setText("anna");
        ((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
        if (save)
            dialog.findViewById(R.id.save_credentials_checkbox).performClick();
        dialog.findViewById(R.id.ok).performClick();
    }

    private static void awaitConnected(Service service) {
        for (int i = 0; i < 1000 && !service.isConnected(); i++)
            idle();
        assertTrue(service.isConnected());
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(10);
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
