package com.rentaria.gui.marker;

import android.graphics.PointF;
import android.util.Pair;
import android.view.MotionEvent;

import com.rentaria.gui.PanAndZoom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MarkerLayerDraggingTest {

    private static boolean touch(MarkerLayer layer, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        boolean handled = layer.dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }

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

        assertFalse(touch(layer, MotionEvent.ACTION_DOWN, 500, 200));
        drag(layer, 340, 200, 800);
        assertEquals(0.8f, markers[0].getX(), 1e-4f);
        assertEquals("B", markers[0].getName());
        assertEquals("A", markers[1].getName());

        drag(layer, 660, 200, 1200);
        assertEquals(1f, markers[1].getX(), 1e-4f);
    }

    @Test
    public void fiveMarkersCentreCarriesOrPushesTheArms() {
        FiveMarkersLayer layer = new FiveMarkersLayer(RuntimeEnvironment.getApplication(), null);
        layer.layout(0, 0, 1000, 400);
        Marker[] markers = layer.getMarkers();

        // Lower part: the arms move by the centre's offset.
        drag(layer, 500, 300, 600);
        assertEquals(0.6f, markers[2].getX(), 1e-4f);
        assertEquals(1f / 6 + 0.1f, markers[0].getX(), 1e-4f);
        assertEquals(5f / 6 + 0.1f, markers[4].getX(), 1e-4f);

        // Upper part: the centre moves alone and pushes the arm marker it passes.
        drag(layer, 600, 50, 800);
        assertEquals(0.8f, markers[2].getX(), 1e-4f);
        assertEquals(0.8f, markers[3].getX(), 1e-4f);
        assertEquals(5f / 6 + 0.1f, markers[4].getX(), 1e-4f);
    }

    @Test
    public void roundMarkerOverTheCentreLineIsGrabbedFirstAndStopsAtTheCentre() {
        FiveMarkersLayer layer = new FiveMarkersLayer(RuntimeEnvironment.getApplication(), null);
        layer.layout(0, 0, 1000, 400);
        layer.setMarkersPosition(new MarkersPosition(
                Pair.create(new PointF(0.1f, 0.5f), new PointF(0.49f, 0.5f)),
                new PointF(0.5f, 0.5f),
                Pair.create(new PointF(0.6f, 0.5f), new PointF(0.9f, 0.5f))));
        Marker[] markers = layer.getMarkers();

        // 7 px from the round marker, 4 px from the centre line, which is slippery.
        drag(layer, 497, 200, 700);
        assertEquals(0.5f, markers[1].getX(), 1e-4f);
        assertEquals(0.5f, markers[2].getX(), 1e-4f);
    }

    @Test
    public void markersBroughtToViewAreReportedWithTheirNewLevels() {
        TwoMarkerLayer layer = new TwoMarkerLayer(RuntimeEnvironment.getApplication(), null);
        layer.layout(0, 0, 1000, 400);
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
        layer.bringMarkersToView();
        assertEquals(layer.getMarkers()[0].getX() / 2, seenY[0], 1e-4f);
    }

    @Test
    public void overZoomedWindowStaysInsideTheTrace() {
        PanAndZoom panAndZoom = new PanAndZoom(1000, 400, 0.1f, 0.1f);
        panAndZoom.set(0.02f, 1f, 0.97f, 0f);
        assertEquals(1f, panAndZoom.getPanX() + panAndZoom.getZoomX(), 1e-4f);
    }
}
