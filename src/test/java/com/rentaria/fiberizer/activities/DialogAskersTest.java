/*
 * Drives the app's dialog-based askers under Robolectric and checks what their callbacks pass to
 * the shared answers list. Each dialog test hands a ContentCreator to TestActivity and builds the
 * activity so that creator shows a dialog, then types into it or clicks one of its buttons. The
 * number asker is checked for OK and the report-name asker for Cancel, the node-deletion asker for
 * its No button, and SorActivity for a hint dialog shown on its first start only.
 */
package com.rentaria.fiberizer.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.activities.handheld.SorActivity;
import com.rentaria.fiberizer.document.SorDocument;
import com.rentaria.fiberizer.test.TestActivity;
import com.rentaria.fiberizer.viewmodels.FilesystemViewModel.UserPermissionsAsker;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.utils.common.StreamUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogAskersTest {

    /**
     * Every value any callback hands over, in call order; JUnit makes a new test object per test
     * method, so its size counts only calls within the current test.
     */
    private final List<Object> answers = new ArrayList<>();

    /**
     * Sets the creator for one activity start only and builds the activity through setup so the
     * creator runs and shows its dialog, then returns the newest dialog Robolectric recorded after
     * asserting it is visible.
     */
    private static Dialog open(TestActivity.ContentCreator asking) {
        TestActivity.setOneTimeContentCreator(asking);
        Robolectric.buildActivity(TestActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void type(Dialog dialog, int editId, String text) {
        ((EditText) dialog.findViewById(editId)).setText(text);
    }

    @Test
    public void okHandsTheTypedInputToTheCallbackAndCancelHandsNothing() {
        // The typed "1.4682" replaces the default text "1.4", and OK must parse it into the Double
        // 1.4682 handed to the callback.
        Dialog number = open((activity, state) -> new DialogNumberAsker(activity).askForNumber("IOR", "1.4", answers::add));
        type(number, R.id.number_edit, "1.4682");
        number.findViewById(R.id.ok).performClick();

        assertEquals(1, answers.size());
        assertEquals(1.4682, (Double) answers.get(0), 1e-9);
        assertFalse(number.isShowing());

        // This dialog's field starts out holding "Report"; after Cancel the list still holds only
        // the number from the first dialog, so the callback was not called.
        Dialog cancelled = open((activity, state) -> new DialogReportNameAsker(activity).askForString(answers::add));
        assertEquals("Report", ((EditText) cancelled.findViewById(R.id.new_folder_name_edit)).getText().toString());
        cancelled.findViewById(R.id.cancel).performClick();
        assertFalse(cancelled.isShowing());
        assertEquals(1, answers.size());
    }

    @Test
    public void deletionIsDeniedByNo() {
        AlertDialog question = (AlertDialog) open((activity, state) ->
                new DialogNodeDeletionUserPermissionsAsker(activity).askForPermission(answers::add));
        // The Denied result reaches the callback only once the main looper has run its queued
        // work, so the idle comes before the asserts.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertEquals(UserPermissionsAsker.Callback.Result.Denied, answers.get(0));
    }

    @Test
    public void firstSorScreenShowsTheRotatingHintOnce() throws Exception {
        Application app = Application.current();
        // A raw sample trace is made the current document so that SorActivity has something to
        // display when it starts.
        byte[] trace = StreamUtils.readWholeStreamData(app.getResources().openRawResource(R.raw.sample1310_lowdr));
        app.getDocumentsList().deserializeAndSetCurrentDocument(trace,
                Locator.makeFromPath("com-rentaria-filesystem-local", "/trace.sor"), SorDocument.MIME_TYPE);

        Robolectric.buildActivity(SorActivity.class).setup();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        hint.findViewById(R.id.rotating_hint_text).performClick();
        assertFalse(hint.isShowing());

        // A second SorActivity start must not show a new dialog, so the latest dialog is still the
        // hint dismissed above.
        Robolectric.buildActivity(SorActivity.class).setup();
        assertSame(hint, ShadowDialog.getLatestDialog());
    }
}
