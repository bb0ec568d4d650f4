/*
 * Robolectric tests of marker dragging on the two- and five-marker layers, of PanAndZoom clamping
 * and pinch handling, of MarkersPosition serialization, of info box text sizing and of the hint
 * and expandable layout containers. touch, drag and fingers build MotionEvents and pass them in
 * directly. Each layer is laid out at 1000 by 400 px, so a marker's relative x is its pixel x
 * divided by 1000.
 */
package com.rentaria.gui.marker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.rentaria.gui.PanAndZoom;
import com.rentaria.gui.layout.ExpandableLayoutItem;
import com.rentaria.gui.layout.Hint;
import com.rentaria.gui.layout.HintableViewContainer;
import com.rentaria.sor.SorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MarkerLayerDraggingTest {

    /**
     * Returns what dispatchTouchEvent reports, so a test can check whether a touch grabbed a
     * marker; the event is recycled after use.
     */
    private static boolean touch(MarkerLayer layer, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        boolean handled = layer.dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }

    /**
     * A drag is a down, one move halfway and an up at the target, all at the same y.
     */
    private static void drag(MarkerLayer layer, float fromX, float fromY, float toX) {
        touch(layer, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(layer, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, fromY);
        touch(layer, MotionEvent.ACTION_UP, toX, fromY);
    }

    @Test
    public void twoMarkersFollowTheDragAndKeepTheirNamesInOrder() {
        TwoMarkerLayer layer = new TwoMarkerLayer(RuntimeEnvironment.getApplication(), null);
        layer.layout(0, 0, 1000, 400);
        Marker[] markers = layer.getMarkers();

        // A down at x 500 is expected not to be handled.
        assertFalse(touch(layer, MotionEvent.ACTION_DOWN, 500, 200));
        // Dragging from 340 to 800 puts the first marker at 800 / 1000 = 0.8; it has passed the
        // other marker, so the names swap to keep them in left-to-right order.
        drag(layer, 340, 200, 800);
        assertEquals(0.8f, markers[0].getX(), 1e-4f);
        assertEquals("B", markers[0].getName());
        assertEquals("A", markers[1].getName());

        drag(layer, 660, 200, 1200);
        // A drag to 1200 px stops at the right edge, relative x 1.
        assertEquals(1f, markers[1].getX(), 1e-4f);
    }

    @Test
    public void fiveMarkersCentreCarriesOrPushesTheArms() {
        FiveMarkersLayer layer = new FiveMarkersLayer(RuntimeEnvironment.getApplication(), null);
        layer.layout(0, 0, 1000, 400);
        Marker[] markers = layer.getMarkers();

        // Lower part: the arms move by the centre's offset.
        drag(layer, 500, 300, 600);
        // The centre goes from 0.5 to 0.6, so each arm moves by the same 0.1, from 1/6 and 5/6.
        assertEquals(0.6f, markers[2].getX(), 1e-4f);
        assertEquals(1f / 6 + 0.1f, markers[0].getX(), 1e-4f);
        assertEquals(5f / 6 + 0.1f, markers[4].getX(), 1e-4f);

        // Upper part: the centre moves alone and pushes the arm marker it passes.
        drag(layer, 600, 50, 800);
        // Marker 3 was passed by the centre and pushed to 0.8, while marker 4 stays at 5/6 + 0.1,
        // about 0.933.
        assertEquals(0.8f, markers[2].getX(), 1e-4f);
        assertEquals(0.8f, markers[3].getX(), 1e-4f);
        assertEquals(5f / 6 + 0.1f, markers[4].getX(), 1e-4f);
    }

    @Test
    public void roundMarkerOverTheCentreLineIsGrabbedFirstAndStopsAtTheCentre() {
        FiveMarkersLayer layer = new FiveMarkersLayer(RuntimeEnvironment.getApplication(), null);
        layer.layout(0, 0, 1000, 400);
        // The round marker sits at 0.49, one hundredth left of the centre at 0.5.
        layer.setMarkersPosition(new MarkersPosition(
                Pair.create(new PointF(0.1f, 0.5f), new PointF(0.49f, 0.5f)),
                new PointF(0.5f, 0.5f),
                Pair.create(new PointF(0.6f, 0.5f), new PointF(0.9f, 0.5f))));
        Marker[] markers = layer.getMarkers();

        // 7 px from the round marker, 4 px from the centre line, which is slippery.
        drag(layer, 497, 200, 700);
        // The round marker is the one moved, and it stops at the centre instead of following the
        // finger to 0.7; the centre stays at 0.5.
        assertEquals(0.5f, markers[1].getX(), 1e-4f);
        assertEquals(0.5f, markers[2].getX(), 1e-4f);
    }

    @Test
    public void markersBroughtToViewAreReportedWithTheirNewLevels() {
        TwoMarkerLayer layer = new TwoMarkerLayer(RuntimeEnvironment.getApplication(), null);
        layer.layout(0, 0, 1000, 400);
        // y is half of x, so the reported level can be predicted from the marker's new x.
        layer.setIntersectionCalculator(new MarkerLayer.MarkerIntersectionCalculator() {
            @Override
            public float calculateIntersection(MarkerLayer sender, float xRelative) {
                return xRelative / 2;
            }
        });
        final float[] seenY = new float[1];
        MarkerLayer.OnMarkerPositionChangedListener listener = new MarkerLayer.OnMarkerPositionChangedListener() {
            @Override
            public void onMarkerPositionChanged(MarkerLayer sender, Marker[] markers) {
                seenY[0] = markers[0].getY();
            }
        };
        layer.subscribeOnMarkerPositionChanges(listener);
        drag(layer, 340, 200, 900);
        // Bringing the markers into view must notify the listener with y recomputed by the
        // calculator.
        layer.bringMarkersToView();
        assertEquals(layer.getMarkers()[0].getX() / 2, seenY[0], 1e-4f);
    }

    @Test
    public void overZoomedWindowStaysInsideTheTrace() {
        PanAndZoom panAndZoom = new PanAndZoom(1000, 400, 0.1f, 0.1f);
        // After set, the test expects getPanX() plus getZoomX() to come out at exactly 1.
        panAndZoom.set(0.02f, 1f, 0.97f, 0f);
        assertEquals(1f, panAndZoom.getPanX() + panAndZoom.getZoomX(), 1e-4f);
    }

    /** One event with a finger at each x (y 200); action applies to the last finger. */
    private static MotionEvent fingers(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        // Putting the last pointer's index into the action bits makes POINTER_DOWN and POINTER_UP
        // apply to the finger just added or about to be lifted; with two fingers the index is 1.
        int index = (xs.length - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The remaining arguments are meta state, button state, x and y precision, device id, edge
        // flags, source and flags.
        return MotionEvent.obtain(0, 0, action | index, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void secondFingerTooCloseForAPinchLeavesTheZoomOfAnEarlierPinch() {
        PanAndZoom panAndZoom = new PanAndZoom(1000, 400, 0.1f, 0.1f);
        // Two fingers 200 px apart spread to 400 px apart double the span, and the zoom ends at
        // 0.5.
        panAndZoom.onMotionEvent(fingers(MotionEvent.ACTION_DOWN, 400));
        panAndZoom.onMotionEvent(fingers(MotionEvent.ACTION_POINTER_DOWN, 400, 600));
        panAndZoom.onMotionEvent(fingers(MotionEvent.ACTION_MOVE, 300, 700));
        panAndZoom.onMotionEvent(fingers(MotionEvent.ACTION_POINTER_UP, 300, 700));
        panAndZoom.onMotionEvent(fingers(MotionEvent.ACTION_UP, 300));
        assertEquals(0.5f, panAndZoom.getZoomX(), 1e-4f);

        panAndZoom.onMotionEvent(fingers(MotionEvent.ACTION_DOWN, 500));
        // Fingers only 30 px apart are not treated as a pinch, so the zoom from the earlier pinch
        // must stay 0.5.
        panAndZoom.onMotionEvent(fingers(MotionEvent.ACTION_POINTER_DOWN, 500, 530));
        panAndZoom.onMotionEvent(fingers(MotionEvent.ACTION_POINTER_UP, 500, 530));
        assertEquals(0.5f, panAndZoom.getZoomX(), 1e-4f);
    }

    @Test
    public void newTraceDrawsTheApproximationLinesOfPlacedMarkers() throws Exception {
        FiveMarkersLayer layer = new FiveMarkersLayer(RuntimeEnvironment.getApplication(), null);
        layer.layout(0, 0, 1000, 400);
        // The sample is read from the source tree, relative to the test's working directory.
        layer.setSorHandle(SorUtils.deserialize(Files.readAllBytes(Paths.get("src/main/res/raw/sample1310_lowdr.sor"))));
        Bitmap bitmap = Bitmap.createBitmap(1000, 400, Bitmap.Config.ARGB_8888);
        layer.draw(new Canvas(bitmap));
        // Counts pixels that are exactly Color.RED; over 100 of them means the lines were drawn
        // for the markers placed on the new trace.
        int red = 0;
        for (int x = 0; x < 1000; x++) {
            for (int y = 0; y < 400; y++) {
                red += bitmap.getPixel(x, y) == Color.RED ? 1 : 0;
            }
        }
        assertTrue(red > 100);
    }

    @Test
    public void markersPositionIsSavedBySerialization() throws Exception {
        MarkersPosition position = new MarkersPosition(
                Pair.create(new PointF(0.1f, 0.2f), new PointF(0.3f, 0.4f)),
                new PointF(0.5f, 0.6f),
                Pair.create(new PointF(0.7f, 0.8f), new PointF(0.9f, 1f)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(position);
        // A round trip through Java serialization must give a position approximately equal to the
        // original.
        Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(position.isApproximatelyEqual((MarkersPosition) read));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void infoBoxTextSizeInSpIsScaledOnce() {
        TwoMarkersInfoBox box = new TwoMarkersInfoBox(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.textSize, "12sp").build());
        box.addRow("A");
        assertEquals(36f, ((TextView) ((TableRow) box.getChildAt(0)).getChildAt(0)).getTextSize(), 0.01f);
    }

    @Test
    public void hintAttachedAgainAndItemBuiltInCodeDoNotThrow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HintableViewContainer container = new HintableViewContainer(activity);
        Hint hint = new Hint(activity);
        container.addView(hint);
        activity.setContentView(container);
        container.removeView(hint);
        // Adding the hint again after removing it, while the container is shown, must not throw.
        container.addView(hint);

        ExpandableLayoutItem item = new ExpandableLayoutItem(activity, "Title");
        item.addView(new TextView(activity));
        // An item built in code and measured at an exact 300 px width must still get a positive
        // height.
        item.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertTrue(item.getMeasuredHeight() > 0);
    }
}
