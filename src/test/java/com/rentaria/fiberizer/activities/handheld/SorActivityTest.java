/*
 * Opens a sample trace as a view intent would, through EntryActivity into SorActivity, and
 * exercises the trace screen: five-marker mode, zooming to an event and resetting, and the info
 * menu. It then changes the refraction index, saves in place and under a new name, and reads the
 * written files back through SorUtils. Finally it marks the document modified again and checks
 * that Back asks what to do instead of finishing.
 */
package com.rentaria.fiberizer.activities.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.Ui;
import com.rentaria.fiberizer.activities.EntryActivity;
import com.rentaria.fiberizer.document.SorDocument;
import com.rentaria.gui.TraceView;
import com.rentaria.sor.SorInfo;
import com.rentaria.sor.SorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SorActivityTest {

    @Test
    public void viewIntentOpensTraceEventsAndInfoThenSaveAndSaveAsWriteTheEdit() throws Exception {
        // Runs AsyncTask work on the calling thread, so saves have finished before the files are
        // read back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File folder = Application.current().getDataFolderPath();
        File sample = new File(folder, "sample1550_lowDR.sor");
        // EntryActivity is only created; the intent it starts carries the file into SorActivity.
        Activity entry = Robolectric.buildActivity(EntryActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(sample))).create().get();
        SorActivity sor = Robolectric.buildActivity(SorActivity.class,
                shadowOf(entry).getNextStartedActivity()).setup().get();
        ShadowDialog.getLatestDialog().dismiss(); // the one-time rotating hint
        TraceView trace = (TraceView) sor.findViewById(R.id.trace_view);
        assertNotNull(trace.getSorHandle());

        sor.findViewById(R.id.five_markers).performClick();
        assertEquals(TraceView.MarkersMode.FIVE_MARKERS, trace.getMarkersMode());
        ListView events = (ListView) sor.findViewById(R.id.events_list);
        // Clicking the event at position 1 zooms the trace in, so the x zoom drops below 1 until
        // reset.
        events.performItemClick(null, 1, 1);
        assertTrue(trace.getZoom().x < 1);
        sor.findViewById(R.id.reset_zoom).performClick();
        assertEquals(1f, trace.getZoom().x, 0);

        shadowOf(sor).clickMenuItem(R.id.show_info);
        assertEquals(InfoActivity.class.getName(),
                shadowOf(sor).getNextStartedActivity().getComponent().getClassName());

        SorDocument doc = (SorDocument) Application.current().getDocumentsList().getCurrentDocument();
        // The index is changed on the document's handle directly, and notifyModified marks the
        // document as changed so Save has an edit to write.
        SorInfo.setRefractionIndex(doc.getSorHandle(), 1.4712);
        doc.notifyModified();
        Ui.tap(sor.getWindow().getDecorView(), "Save");
        // The saved file is read back and compared within 1e-4, and the document is no longer
        // dirty.
        assertEquals(1.4712, refractionIndex(sample), 1e-4);
        assertFalse(doc.isDirty());

        Ui.tap(sor.getWindow().getDecorView(), "Save as");
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.new_folder_name_edit)).setText("edited");
        nameDialog.findViewById(R.id.ok).performClick();
        // After naming, a list dialog appears and its first item is picked; the write completes
        // once the main looper idles.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1.4712, refractionIndex(new File(folder, "edited.sor")), 1e-4);

        // Marks the document changed again so Back meets unsaved changes and shows a three-item
        // choice instead of closing.
        doc.notifyModified();
        sor.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals(3, shadowOf(ask).getItems().length);
        assertFalse(sor.isFinishing());
    }

    /**
     * Reads the whole file, deserializes it and returns its stored refraction index.
     */
    private static double refractionIndex(File file) throws Exception {
        return SorInfo.getRefractionIndex(SorUtils.deserialize(Files.readAllBytes(file.toPath())));
    }
}
