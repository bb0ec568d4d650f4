/*
 * Binds the tablet events, trace and info panels to their view models over one SorDocument, lays
 * them side by side, and edits through taps on the bound views. FileModified broadcasts are
 * counted and the last EventMoved index recorded while the refraction index is edited and an event
 * is marked deleted and reverted, moved and applied, moved and saved as new, and deleted. The
 * event count is compared with the document after each change, and a second test checks that
 * EventViewModel.clone gives an independent row.
 */
package com.rentaria.fiberizer.viewmodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.MimeTypes;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.Ui;
import com.rentaria.fiberizer.document.SorDocument;
import com.rentaria.filesystem.local.Provider;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.gui.marker.MarkersPosition;
import com.rentaria.sor.EventPosition;
import com.rentaria.sor.SorInfo;
import com.rentaria.utils.observer.Subscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import gueei.binding.Binder;

/** Tablet panels as SorDocumentScreen joins them: trace, events and editable info over one document. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletTraceEditingTest {
    /**
     * Row each panel is added to; tap searches this whole row for a label.
     */
    private LinearLayout root;

    @Test
    public void refractionIndexIsEditedAndEventsMovedCopiedDeletedAndUndone() throws Exception {
        File sample = new File(Application.current().getDataFolderPath(), "sample1550_lowDR.sor");
        Application.current().getDocumentsList().deserializeAndSetCurrentDocument(Files.readAllBytes(sample.toPath()),
                Locator.makeFromPath(Provider.SCHEME, sample.getPath()), MimeTypes.SOR_FILE);
        SorDocument doc = (SorDocument) Application.current().getDocumentsList().getCurrentDocument();
        // One-element arrays so the broadcast lambdas can change the counters.
        final int[] modified = {0};
        Subscription subscription = BroadcastCommands.FileModified.subscribe((name, publisher, data) -> modified[0]++);
        // Starts at -2 so an unset value differs from any event index.
        final int[] moved = {-2};
        Subscription movedSubscription = BroadcastCommands.EventMoved.subscribe(
                (name, publisher, data) -> moved[0] = data.getInt(BroadcastCommands.EventMoved.EVENT_INDEX_PARAMETER));
        Activity activity = Robolectric.setupActivity(Activity.class);
        TracePanelViewModel trace = new TracePanelViewModel(activity, doc, new CommonToolbarViewModel(activity, doc));
        EventsPanelViewModel events = new EventsPanelViewModel(doc);
        root = new LinearLayout(activity);
        bind(activity, R.layout.events_panel_tablet, events);
        bind(activity, R.layout.trace_panel_tablet, trace);
        // The number asker given to the info panel answers 1.4712 at once, so no dialog is
        // involved.
        View info = bind(activity, R.layout.info_panel, new InfoPanelViewModel(doc, (name, value, callback) -> callback.onNumberReceived(1.4712), true));
        activity.setContentView(root);
        // Lets posted binding work run before anything is tapped.
        idle();

        Ui.tap(info, activity.getString(R.string.refraction_index));
        Ui.tap(info, activity.getString(R.string.edit));
        assertEquals(1.4712, SorInfo.getRefractionIndex(doc.getSorHandle()), 1e-9);
        // The index edit produced exactly one FileModified broadcast.
        assertEquals(1, modified[0]);

        int count = SorInfo.getEventsCount(doc.getSorHandle());
        ((ListView) root.findViewById(R.id.events_list)).performItemClick(null, 1, 1);
        assertEquals(1, (int) trace.EventIndex.get());
        tap(activity.getString(R.string.edit));
        assertTrue(trace.EventsEditingMode.get());
        tap(activity.getString(R.string.delete));
        assertTrue(events.Events.get(1).MarkedAsDeleted.get());
        // Revert clears the deletion mark; the counter staying at 1 until the applies below shows
        // the mark and revert did not count as a file change.
        tap(activity.getString(R.string.revert));
        assertFalse(events.Events.get(1).MarkedAsDeleted.get());

        double distance = SorInfo.getEventDistance(doc.getSorHandle(), 1);
        // Shifts every marker point 0.02 to the right, which reports event 1 as moved and turns on
        // event editing.
        moveMarkers(trace, 0.02f);
        assertEquals(1, moved[0]);
        assertTrue(events.EventEditingModeActive.get());
        tap(activity.getString(R.string.apply));
        assertTrue(SorInfo.getEventDistance(doc.getSorHandle(), 1) > distance);
        // The row must display the new distance text after apply.
        assertNotNull(Ui.withText(root.findViewById(R.id.events_list), TextView.class, events.Events.get(1).Distance.get()));
        moveMarkers(trace, 0.02f);
        // A second shift saved as new adds one event instead of moving it; after both applies the
        // counter reads 2.
        tap(activity.getString(R.string.save_as_new));
        tap(activity.getString(R.string.apply));
        assertEquals(count + 1, SorInfo.getEventsCount(doc.getSorHandle()));
        assertEquals(2, modified[0]);

        ((ListView) root.findViewById(R.id.events_list)).performItemClick(null, 2, 2);
        tap(activity.getString(R.string.edit));
        tap(activity.getString(R.string.delete));
        tap(activity.getString(R.string.apply));
        assertEquals(count, SorInfo.getEventsCount(doc.getSorHandle()));
        assertEquals(count, events.Events.size());
        assertEquals(3, modified[0]);
        subscription.unsubscribe();
        movedSubscription.unsubscribe();
    }

    @Test
    public void eventRowIsCopiedApart() throws Exception {
        EventViewModel event = new EventViewModel(new EventPosition(1, 2, 3, 4, 5), 2);
        event.Description.set("Splice");
        // Changing the copy's Description leaves the original's untouched, and the copy keeps
        // index 2 as the text "2".
        EventViewModel copy = event.clone();
        copy.Description.set("Reflectance");
        assertEquals("Splice", event.Description.get());
        assertEquals("2", copy.Index.get());
    }

    /**
     * Inflates the layout, binds it to the model, and adds it to the root with zero width and
     * weight 1 so the panels share the row equally.
     */
    private View bind(Activity activity, int layout, Object model) {
        Binder.InflateResult result = Binder.inflateView(activity, layout, null, false);
        Binder.bindView(activity, result, model);
        root.addView(result.rootView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        return result.rootView;
    }

    /**
     * Builds a new MarkersPosition with each of the five points moved by dx along x, y unchanged,
     * hands it to the trace panel's moved-event command, and idles the looper.
     */
    private static void moveMarkers(TracePanelViewModel trace, float dx) {
        MarkersPosition p = trace.FiveMarkerLayerMarkersPosition.get();
        trace.SendEventMovedEvents.Invoke(null, new MarkersPosition(
                Pair.create(shift(p.leftArm.first, dx), shift(p.leftArm.second, dx)), shift(p.center, dx),
                Pair.create(shift(p.rightArm.first, dx), shift(p.rightArm.second, dx))));
        idle();
    }

    private static PointF shift(PointF point, float dx) {
        return new PointF(point.x + dx, point.y);
    }

    private void tap(String text) {
        Ui.tap(root, text);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
