/*
 * Robolectric tests that drive the measurement panel, the settings view model, the engine service
 * and the progress notification against an OtdrDevice that the panel reaches over IP. setUp makes
 * a fresh device and a plain Activity for each test; tearDown destroys any panel the test made,
 * disconnects the engine if it is loaded and then closes the device. The engine is loaded
 * process-wide and stays loaded between tests, so the methods run in name order: the a tests
 * expect it unloaded, b loads it through the settings view model, and c and d prepare and load it
 * themselves. The private helpers bind the panel layout to a view model, find views by their text
 * and read observable lists as plain strings.
 */
package com.rentaria.fiberizer.viewmodels.measurement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.Ui;
import com.rentaria.fiberizer.activities.handheld.MeasurementActivity;
import com.rentaria.otdr.OtdrDevice;
import com.rentaria.otdrmeasengine.OtdrMeasEngine;
import com.rentaria.otdrmeasengine.service.OtdrMeasEngineService;
import com.rentaria.otdrmeasengine.service.ProgressBarNotificationHelper;
import com.rentaria.sor.SorHandle;
import com.rentaria.sor.SorInfo;
import com.rentaria.sor.SorUtils;
import com.rentaria.utils.common.BluetoothManager;
import com.rentaria.utils.common.BroadcastReceiversManager;
import com.rentaria.utils.observer.Subscription;

import gueei.binding.Binder;
import gueei.binding.collections.ArrayListObservable;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // a and b run before the engine is loaded
public class MeasurementTest {
    /**
     * The device the panel connects to; its port is read with getPort() when the test types it
     * into the IP dialog, and its plugged flag is switched off to make parameter selection fail.
     */
    private OtdrDevice device;
    private Activity activity;
    /**
     * Set only by show or panelOnAClosedPort; JUnit builds a new instance per test, so it is null
     * in tearDown for tests that never made a panel.
     */
    private MeasurementPanelViewModel panel;

    @Before
    public void setUp() throws Exception {
        device = new OtdrDevice(0);
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() throws Exception {
        // Destroying the panel first lets it drop its engine subscriptions before the engine is
        // disconnected below.
        if (panel != null) {
            panel.onActivityDestroy();
        }
        // The a tests never load the engine, so disconnecting unconditionally there would act on
        // an engine that is not loaded.
        if (OtdrMeasEngine.isLoaded()) {
            OtdrMeasEngine.disconnectOtdr();
        }
        // Closed last, after the engine has let go of its connection to it.
        device.close();
    }

    @Test
    public void aPhoneWithoutBluetoothOpensTheScreenAndStopsTheServiceBeforeTheEngineLoads() {
        // A created and started service whose binder is registered with the shadow application, so
        // the activity's bindService call receives it.
        ServiceController<OtdrMeasEngineService> service =
                Robolectric.buildService(OtdrMeasEngineService.class).create().startCommand(0, 1);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, OtdrMeasEngineService.class), service.get().onBind(null));
        // With no Bluetooth adapter, setting up and destroying the screen must leave the engine
        // unloaded, which the assertion checks.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.buildActivity(MeasurementActivity.class).setup().destroy();
        assertFalse(OtdrMeasEngine.isLoaded());
        // Destroyed by hand because Robolectric does not tear down a service built with
        // buildService.
        service.destroy();
    }

    @Test
    public void aBluetoothChosenWhileItIsOffFallsBackToIp() {
        // A real BluetoothManager makes choosing Bluetooth check the adapter; the test expects the
        // "disabled" toast and the choice to fall back to IP, with the radio button left
        // unchecked.
        show(new MeasurementPanelViewModel(activity, null, new BluetoothManager(new BroadcastReceiversManager(activity))));
        button("Bluetooth").performClick();
        assertEquals("Bluetooth is disabled", ShadowToast.getTextOfLatestToast());
        assertTrue(panel.IsIpSelected.get() && !((RadioButton) button("Bluetooth")).isChecked());
    }

    @Test
    public void aNotificationStartedWithTextShowsTheTextAndTheBarWhateverWasShownBefore() {
        ProgressBarNotificationHelper helper = new ProgressBarNotificationHelper(activity);
        // The first start passes only a title, the second a title and text, so the text view has
        // to be made visible even though the earlier notification had none.
        helper.startNotification("Preparing");
        helper.startNotification("Measuring", "1310 nm");
        assertEquals(View.VISIBLE, shownNotification().findViewById(R.id.notification_text).getVisibility());
        // endProgress changes the shown notification, and the next start must show the progress
        // bar again regardless of that.
        helper.endProgress("Done");
        helper.startNotification("Measuring", "1550 nm");
        assertEquals(View.VISIBLE, shownNotification().findViewById(R.id.notification_progress_bar).getVisibility());
    }

    @Test
    public void bPreparedEngineConnectsSetsAndSelectsParametersAndMeasures() throws Exception {
        // No Bluetooth manager is given; this test only uses the IP connection.
        show(new MeasurementPanelViewModel(activity, null, null));
        // Connect stays hidden until the engine is loaded.
        assertFalse(button("Connect").isShown());
        final MeasurementSettingsViewModel settings = new MeasurementSettingsViewModel(activity);
        // EnableMeasurements prepares and loads the engine in the background; the wait holds until
        // the settings report nothing left to do and the engine is loaded.
        settings.EnableMeasurements.Invoke(null);
        Ui.settle(() -> settings.IsNothingToDo.get() && OtdrMeasEngine.isLoaded());
        settings.onActivityDestroy();
        // Once loaded, Connect appears and the "to be able to perform measurements" hint is gone.
        assertTrue(button("Connect").isShown() && !button(activity.getString(R.string.to_be_able_to_perform_measurements)).isShown());

        panel.restorePreferences(activity);
        button("Edit").performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // In the edit dialog the first field is the address and the second the port; the first
        // button confirms, and IpParameters then reads "(address:port)".
        List<EditText> fields = Ui.all(dialog, EditText.class);
        fields.get(0).setText("127.0.0.1");
        fields.get(1).setText(Integer.toString(device.getPort()));
        Ui.all(dialog, Button.class).get(0).performClick();
        assertEquals("(127.0.0.1:" + device.getPort() + ")", panel.IpParameters.get());

        button("Connect").performClick();
        // Connect runs asynchronously, so the name, wavelengths and pulse widths are checked only
        // after IsConnected turns true.
        Ui.settle(() -> panel.IsConnected.get());
        assertEquals("(OTDR-1 1001)", panel.OtdrName.get());
        assertArrayEquals(new String[] {"1310 nm", "1550 nm"}, values(panel.Wavelengths));
        assertArrayEquals(new String[] {"30 ns", "100 ns", "300 ns", "1000 ns"}, values(panel.PulseWidths));
        // Position 1 of the four pulse widths is 100 ns.
        assertEquals(1, (int) panel.PulseWidthSelectedPosition.get());

        panel.DistanceRangeSelectedPosition.set(0); // 10 km allows shorter pulses
        // The 10 km range adds 10 ns at the front, so 100 ns moves from position 1 to 2 and the
        // selected position follows it, keeping the same width.
        assertArrayEquals(new String[] {"10 ns", "30 ns", "100 ns", "300 ns", "1000 ns"}, values(panel.PulseWidths));
        assertEquals(2, (int) panel.PulseWidthSelectedPosition.get());

        panel.DistanceRangeSelectedPosition.set(3);
        // Automatic selection starts from range position 3 and is expected to settle on position 0
        // with 30 ns once the interface is unblocked.
        panel.SelectParametersAutomatically.Invoke(null);
        Ui.settle(() -> !panel.InterfaceBlocked.get());
        assertEquals(0, (int) panel.DistanceRangeSelectedPosition.get());
        assertEquals("30 ns", values(panel.PulseWidths)[panel.PulseWidthSelectedPosition.get()]);

        // With no fibre plugged, automatic selection ends with a toast instead of new parameters.
        device.plugged = false;
        panel.SelectParametersAutomatically.Invoke(null);
        Ui.settle(() -> !panel.InterfaceBlocked.get());
        assertEquals("No fibre connected", ShadowToast.getTextOfLatestToast());
        // Plugged again so the measurement below can run.
        device.plugged = true;

        ServiceController<OtdrMeasEngineService> service =
                Robolectric.buildService(OtdrMeasEngineService.class).create().startCommand(0, 1);
        // The panel stores and later opens the last measurement through the service's data store,
        // so the service must exist before Run.
        panel.setLastMeasurementDataStore(((OtdrMeasEngineService.LocalBinder) service.get().onBind(null))
                .getLastMeasurementDataStore());
        button("Run").performClick();
        Ui.settle(() -> panel.IsMeasuring.get() && panel.MeasurementProgress.get() != null
                && panel.MeasurementProgress.get() > 0); // 2 s into the device's 5 s
        // While measuring, every spinner on the screen is disabled so the parameters cannot change
        // mid-measurement.
        for (Spinner spinner : Ui.all(activity.getWindow().getDecorView(), Spinner.class)) {
            assertFalse(spinner.isEnabled());
        }
        assertFalse(button("Disconnect").isEnabled() || button("Choose automatically").isEnabled());
        // Timing the call checks that restorePreferences returns within a second while a
        // measurement is still running.
        long start = System.currentTimeMillis();
        panel.restorePreferences(activity); // as the screen reopened does: the engine answers from what it holds
        assertTrue(panel.IsConnected.get() && System.currentTimeMillis() - start < 1000);
        assertEquals("30 ns", values(panel.PulseWidths)[panel.PulseWidthSelectedPosition.get()]);
        // The first posted notification uses the layout with a progress bar.
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(R.layout.notification_with_a_progressbar, notification.contentView.getLayoutId());
        // Waiting for both flags ensures the measurement has finished and been stored before it is
        // opened.
        Ui.settle(() -> panel.IsLastMeasurementExist.get() && !panel.IsMeasuring.get());
        final List<byte[]> opened = new ArrayList<byte[]>();
        // The test reads opened right after the click, so it relies on the broadcast being
        // delivered during performClick; unsubscribing at once keeps later broadcasts out of the
        // list.
        Subscription subscription = BroadcastCommands.MeasurementDataReady.subscribe((name, sender, data) ->
                opened.add(data.getByteArray(BroadcastCommands.MeasurementDataReady.DATA_PARAMETER)));
        button("Open last measurement").performClick();
        subscription.unsubscribe();
        SorHandle trace = SorUtils.deserialize(opened.get(0));
        // The stored trace carries the parameters chosen automatically above (30 ns, 10 km), the
        // device's serial number and five events.
        assertEquals(30, SorInfo.getPulseWidth(trace), 1e-9);
        assertEquals(10, SorInfo.getDistanceRange(trace), 1e-3);
        assertEquals("1001", SorInfo.getOtdrMainframeSn(trace));
        assertEquals(5, SorInfo.getEventsCount(trace));
        // Destroyed before Disconnect so the service is not left running after this test.
        service.destroy();

        panel.Disconnect.Invoke(null);
        // A clean disconnect leaves no error text and no OTDR name in the engine.
        assertTrue(!panel.IsConnected.get() && panel.OtdrError.get().isEmpty());
        assertNull(OtdrMeasEngine.tryGetOtdrName());
    }

    @Test
    public void cFailedConnectionShowsEngineError() throws Exception {
        // The preferences point the panel at a port where nothing listens, so the connection is
        // refused.
        int port = panelOnAClosedPort();
        panel.Connect.Invoke(null);
        // The first wait holds until the attempt has started; without it the second wait could
        // pass at once, before connecting began.
        Ui.settle(() -> OtdrMeasEngine.isConnecting());
        Ui.settle(() -> !OtdrMeasEngine.isConnecting() && !panel.InterfaceBlocked.get());
        assertTrue(!panel.IsConnected.get());
        // The engine's error is shown in parentheses with the address, port and reason.
        assertEquals("(cannot connect to 127.0.0.1:" + port + ": Connection refused)", panel.OtdrError.get());
    }

    @Test
    public void dFailedConnectionWithTheSystemLogOptionToastsWhyTheLogIsMissingAndGoesOn() throws Exception {
        panelOnAClosedPort();
        // With the system log option on, a failed connection must still report its error, as the
        // last assertion checks.
        panel.IsSystemLogToProvide.set(true);
        panel.Connect.Invoke(null);
        // no logcat here: the helper toasts that, and its thread lives on to switch the option off
        Ui.settle(() -> !panel.IsSystemLogToProvide.get());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to obtain the system log: "));
        assertTrue(panel.OtdrError.get().startsWith("(cannot connect to 127.0.0.1:"));
    }

    /**
     * Prepares and loads the engine directly, then makes a panel whose stored IP parameters point
     * at a port with nothing listening. Binding and closing a ServerSocket on port 0 yields a port
     * the system just handed out and that is now free. The preferences are written with commit so
     * they are on disk before restorePreferences reads them under the same file name and keys.
     * Returns that port for the error text check.
     */
    private int panelOnAClosedPort() throws Exception {
        OtdrMeasEngine.prepare(activity);
        OtdrMeasEngine.load(activity);
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        activity.getSharedPreferences(MeasurementPanelViewModel.class.getName(), 0).edit()
                .putBoolean("IS_IP_PARAMETERS_STORED_PARAM", true)
                .putString("IP_PARAMETERS_ADDRESS_PARAM", "127.0.0.1")
                .putInt("IP_PARAMETERS_PORT_PARAM", closed.getLocalPort()).commit();
        panel = new MeasurementPanelViewModel(activity, null, null);
        panel.restorePreferences(activity);
        return closed.getLocalPort();
    }

    /**
     * Inflates the RemoteViews of the first posted notification so the tests can check the
     * visibility of its views.
     */
    private View shownNotification() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).contentView.apply(activity, null);
    }

    /**
     * Inflates the measurement panel layout, binds it to the given view model and shows it in the
     * test activity; the panel field is set first so tearDown destroys it.
     */
    private void show(MeasurementPanelViewModel model) {
        panel = model;
        Binder.InflateResult screen = Binder.inflateView(activity, R.layout.measurement_panel, null, false);
        Binder.bindView(activity, screen, panel);
        activity.setContentView(screen.rootView);
        shadowOf(Looper.getMainLooper()).idle(); // laid out, as a shown screen is
    }

    /**
     * Matches any TextView subclass with exactly this text, so buttons and radio buttons are found
     * too; a missing view fails with the text as the message.
     */
    private TextView button(String text) {
        TextView found = Ui.withText(activity.getWindow().getDecorView(), TextView.class, text);
        if (found == null) {
            throw new AssertionError(text);
        }
        return found;
    }

    /**
     * Reads the Value of each entry in list order, so arrays can be compared with
     * assertArrayEquals.
     */
    private static String[] values(ArrayListObservable<MeasurementPanelViewModel.StringViewModel> list) {
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i).Value.get();
        }
        return result;
    }
}
