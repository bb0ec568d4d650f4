/*
 * Draggable markers are drawn over this view, with marker positions kept in relative units that a
 * PanAndZoom maps onto the visible pixels. Subclasses own the marker array and decide how a
 * MarkersPosition is applied and read back. This base class draws the markers, converts
 * coordinates and turns touch events into drags. A drag goes through onDown, onMove and onUp into
 * moveDraggingMarker, which clamps x to 0..1 and asks the optional intersection calculator for y.
 * It then tells the subclass hook, the position listeners and the dragging listeners, in that
 * order. Listeners are held weakly, so each one must stay reachable elsewhere while it is
 * subscribed.
 */
package com.rentaria.gui.marker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rentaria.fiberizer.R;
import com.rentaria.gui.PanAndZoom;
import com.rentaria.utils.common.ExceptionsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

abstract public class MarkerLayer extends View {

    /**
     * Diameter in pixels of the touch zone; findTouchedMarker accepts a marker only if it is
     * closer than half of this, which is 50 px.
     */
    private static final float TOUCH_WIDTH = 100.0f;

    /**
     * These defaults apply only when the layout gives no marker_color attributes; the constructor
     * overwrites them from the styled attributes.
     */
    protected int markerColor1 = Color.BLUE;
    protected int markerColor2 = Color.GREEN;
    protected int markerColor3 = Color.RED;

    /**
     * The marker under the current touch, set in onDown and cleared in onUp; null means no drag is
     * in progress, so onMove ignores move events.
     */
    Marker draggingMarker;
    /**
     * Maps relative coordinates to pixels; setPanAndZoom replaces it but does not redraw or
     * recalculate anything by itself.
     */
    PanAndZoom panAndZoom;
    /**
     * Optional; while it is null, markers keep whatever y they already have.
     */
    MarkerIntersectionCalculator intersectionCalculator;
    /**
     * A listener that is collected while still subscribed makes the next notification throw, so
     * owners must unsubscribe it or keep it reachable.
     */
    List<WeakReference<OnMarkerPositionChangedListener>> markerPositionChangesListeners = new ArrayList<WeakReference<OnMarkerPositionChangedListener>>();
    List<WeakReference<OnMarkerDraggingListener>> markerDraggingListeners = new ArrayList<WeakReference<OnMarkerDraggingListener>>();

    protected abstract void setMarkersPositionImpl(MarkersPosition markersPosition);

    public interface MarkerIntersectionCalculator {
        /**
         * Returns the relative y for a marker at the given relative x; it is called once per
         * marker on recalculation and once per move event while dragging.
         */
        float calculateIntersection(MarkerLayer sender, float xRelative);
    }

    public MarkerLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        panAndZoom = new PanAndZoom(1, 1, 0.1f, 0.1f);

        // The TypedArray must be recycled after reading.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MarkerLayer);

        markerColor1 = a.getColor(R.styleable.MarkerLayer_marker_color_1, markerColor1);
        markerColor2 = a.getColor(R.styleable.MarkerLayer_marker_color_2, markerColor2);
        markerColor3 = a.getColor(R.styleable.MarkerLayer_marker_color_3, markerColor3);

        a.recycle();
        // A View skips onDraw by default; clearing this flag lets the markers be painted.
        setWillNotDraw(false);
    }

    /**
     * Hook run after setMarkersPosition places the markers; subclasses can extend it to refresh
     * further values.
     */
    protected void recalculateValuesDependentOnMarkersPosition() {
        recalculateIntersections();
    }

    public void setMarkersPosition(final MarkersPosition position) {
        if (position == null) {
            return;
        }
        // An approximately equal position is skipped, so setting the same position again neither
        // redraws nor fires listeners.
        if (getMarkersPosition().isApproximatelyEqual(position)) {
            return;
        }
        // Order matters: y is recalculated after the subclass applies the position, so with a
        // calculator set the stored y values are overwritten, and listeners then see the final
        // markers.
        setMarkersPositionImpl(position);
        recalculateValuesDependentOnMarkersPosition();
        invalidate();
        notifyMarkerPositionChangedListeners();
    }

    public void setPanAndZoom(PanAndZoom panAndZoom) {
        this.panAndZoom = panAndZoom;
    }

    public abstract MarkersPosition getMarkersPosition();

    public abstract Marker[] getMarkers();

    /**
     * Spreads the markers evenly across the visible span: marker i goes to screen fraction
     * (i+1)/(n+1), so two markers land at 1/3 and 2/3, which with pan 0.2 and zoom 0.5 become
     * relative x 0.367 and 0.533.
     */
    public void bringMarkersToView() {
        Marker[] markers = getMarkers();
        for (int i = 0; i < markers.length; i++) {
            markers[i].setX(xScreenRelativeToRelative(1f * (i + 1) / (markers.length + 1)));
        }
        recalculateIntersections();
        // Passes the current draggingMarker (null outside a drag) with oldX 0, then notifies
        // position listeners; dragging listeners are not told.
        onMarkerPositionChanged(0);
        invalidate();
    }

    /**
     * Set intersection calculator and recalculate the markers' intersections with it.
     */
    public void setIntersectionCalculator(MarkerIntersectionCalculator intersectionCalculator) {
        this.intersectionCalculator = intersectionCalculator;
        recalculateIntersections();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer-index bits. Secondary-pointer actions fall through, return
        // false and leave draggingMarker unchanged. A cancel ends the drag as a lift does.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        boolean result = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                result = onDown(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                result = onUp(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                result = onMove(event.getX(), event.getY());
                break;
        }
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Recalculates only when the view goes from 0x0 to its first size; later resizes keep the
        // stored y values.
        if (oldw == 0 && oldh == 0) {
            recalculateIntersections();
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each marker draws itself in pixels from its relative position; markers later in the
        // array paint over earlier ones.
        Marker[] markers = getMarkers();
        for (int i = 0; i < markers.length; i++) {
            markers[i].draw(canvas, getWidth(), getHeight());
        }
    }

    /**
     * Maps a fraction of the view width to relative x without using the width, so it also works
     * before layout.
     */
    float xScreenRelativeToRelative(float pixFraction) {
        return panAndZoom.getPanX() + panAndZoom.getZoomX() * pixFraction;
    }

    /**
     * Pixel to relative is pan plus zoom times the pixel's fraction of the width: with pan 0.2,
     * zoom 0.5 and width 1000, pixel 500 gives 0.45, and xRelativeToPixels turns 0.45 back into
     * 500.
     */
    float xPixelToRelative(float xPixel) {
        return panAndZoom.getPanX() + panAndZoom.getZoomX() * xPixel / getWidth();
    }

    /**
     * The same mapping on the vertical axis, using panY, zoomY and the height.
     */
    float yPixelToRelative(float yPixel) {
        return panAndZoom.getPanY() + panAndZoom.getZoomY() * yPixel / getHeight();
    }

    float xRelativeToPixels(float relativeX) {
        return (relativeX - panAndZoom.getPanX()) / panAndZoom.getZoomX() * getWidth();
    }

    float yRelativeToPixels(float relativeY) {
        return (relativeY - panAndZoom.getPanY()) / panAndZoom.getZoomY() * getHeight();
    }

    public abstract void onMarkerPositionChanged(Marker marker, float oldX);

    /**
     * Shared tail of every drag step: the subclass hook runs first so it can rename or adjust
     * markers before position listeners read them.
     */
    private void onMarkerPositionChanged(float oldX) {
        onMarkerPositionChanged(draggingMarker, oldX);
        notifyMarkerPositionChangedListeners();
    }

    /**
     * Listeners are called in subscription order; a cleared reference throws IllegalStateException
     * and stops the remaining listeners.
     */
    public void notifyMarkerPositionChangedListeners() {
        for (WeakReference<OnMarkerPositionChangedListener> listenerRef : markerPositionChangesListeners) {
            OnMarkerPositionChangedListener listener = listenerRef.get();
            if (listener != null) {
                listener.onMarkerPositionChanged(this, getMarkers());
            } else {
                throw new IllegalStateException("seems like we encountered bug: need to add cleanuplist of weak references");
            }
        }
    }

    /**
     * Runs from moveDraggingMarker after the position listeners, and throws the same way on a
     * cleared reference.
     */
    private void notifyMarkerDraggingListeners() {
        for (WeakReference<OnMarkerDraggingListener> listenerRef : markerDraggingListeners) {
            OnMarkerDraggingListener listener = listenerRef.get();
            if (listener != null) {
                listener.onMarkerWasDragged(this, getMarkers());
            } else {
                throw new IllegalStateException("seems like we encountered bug: need to add cleanuplist of weak references");
            }
        }
    }

    /**
     * With pan 0.9, zoom 0.5 and width 1000, a touch at pixel 1000 gives 1.4, which is stored as
     * 1. Without a calculator y stays as it was, so the marker moves only horizontally.
     */
    private void moveDraggingMarker(float x) {
        float oldX = draggingMarker.getX();
        float xRelative = xPixelToRelative(x);
        if (xRelative < 0) {
            xRelative = 0;
        } else if (xRelative > 1) {
            xRelative = 1;
        }
        draggingMarker.setX(xRelative);
        if (intersectionCalculator != null) {
            draggingMarker.setY(intersectionCalculator.calculateIntersection(this, draggingMarker.getX()));
        }
        onMarkerPositionChanged(oldX);
        notifyMarkerDraggingListeners();
        invalidate();
    }

    /**
     * A touch that hits a marker starts a drag and moves the marker to the touch x at once.
     * Returning false on a miss means the view does not receive the rest of that gesture.
     */
    private boolean onDown(float x, float y) {
        boolean handled;
        Marker marker = findTouchedMarker(x, y);
        if (marker == null) {
            handled = false;
        } else {
            draggingMarker = marker;
            draggingMarker.setHighlighted(true);
            // Stores the touch y on the marker; the drag itself uses only x.
            draggingMarker.setTouchY(y);
            moveDraggingMarker(x);
            handled = true;
        }
        return handled;
    }

    private boolean onMove(float x, float y) {
        boolean handled;
        if (draggingMarker == null) {
            handled = false;
        } else {
            moveDraggingMarker(x);
            handled = true;
        }
        return handled;
    }

    private boolean onUp(float x, float y) {
        boolean handled = false;
        if (draggingMarker != null) {
            // Moves the marker to the lift point before clearing the drag, so the final position
            // matches the last touch.
            moveDraggingMarker(x);
            draggingMarker.setHighlighted(false);
            draggingMarker = null;
            handled = true;
        }
        return handled;
    }

    /**
     * Without a calculator this loop changes nothing; with one, each marker's y is reset from its
     * x.
     */
    protected void recalculateIntersections() {
        Marker[] markers = getMarkers();
        for (int i = 0; i < markers.length; i++) {
            Marker marker = markers[i];
            if (intersectionCalculator != null) {
                marker.setY(intersectionCalculator.calculateIntersection(this, marker.getX()));
            }
        }
    }

    /**
     * Returns the nearest marker that is strictly within 50 px, or null; on equal distance the
     * earlier marker in the array wins because the test is strict.
     */
    private Marker findTouchedMarker(float eventX, float eventY) {
        Marker minMarker = null;
        float minDistance = TOUCH_WIDTH / 2;
        Marker[] markers = getMarkers();
        for (int i = 0; i < markers.length; i++) {
            Marker marker = markers[i];
            float distance = marker.getPixelDistance(eventX, eventY);
            if (distance < minDistance) {
                minDistance = distance;
                minMarker = marker;
            }
        }
        return minMarker;
    }

    /**
     * Calls the new listener right away with the current markers so it starts in sync; nothing
     * prevents the same listener from being added twice, in which case it is called twice per
     * change.
     */
    public void subscribeOnMarkerPositionChanges(OnMarkerPositionChangedListener markerPositionChangedListener) {
        ExceptionsUtils.throwIfArgumentIsNull(markerPositionChangedListener, "markerPositionChangedListener");
        markerPositionChangesListeners.add(new WeakReference<OnMarkerPositionChangedListener>(markerPositionChangedListener));
        markerPositionChangedListener.onMarkerPositionChanged(this, getMarkers());
    }

    /**
     * Matches by identity and removes only the first matching entry; passing null removes the
     * first cleared reference, if there is one.
     */
    public void unsubscribeFromMarkerPositionChanges(OnMarkerPositionChangedListener markerPositionChangedListener) {
        WeakReference<OnMarkerPositionChangedListener> actualReference = null;
        for (WeakReference<OnMarkerPositionChangedListener> observer : markerPositionChangesListeners) {
            if (observer.get() == markerPositionChangedListener) {
                actualReference = observer;
                break;
            }
        }
        if (actualReference != null) {
            markerPositionChangesListeners.remove(actualReference);
        }
    }

    /**
     * Calls the listener immediately and allows duplicates, just as
     * subscribeOnMarkerPositionChanges does.
     */
    public void subscribeOnMarkerDragging(OnMarkerDraggingListener listener) {
        ExceptionsUtils.throwIfArgumentIsNull(listener, "listener");
        markerDraggingListeners.add(new WeakReference<OnMarkerDraggingListener>(listener));
        listener.onMarkerWasDragged(this, getMarkers());
    }

    public void unsubscribeFromMarkerDragging(OnMarkerDraggingListener listener) {
        WeakReference<OnMarkerDraggingListener> actualReference = null;
        for (WeakReference<OnMarkerDraggingListener> observer : markerDraggingListeners) {
            if (observer.get() == listener) {
                actualReference = observer;
                break;
            }
        }
        if (actualReference != null) {
            markerDraggingListeners.remove(actualReference);
        }
    }


    /**
     * Fired on every position change, including setMarkersPosition, bringMarkersToView and
     * subscription.
     */
    public interface OnMarkerPositionChangedListener {
        void onMarkerPositionChanged(MarkerLayer sender, Marker[] markers);
    }

    /**
     * Fired only by drag steps and on subscription.
     */
    public interface OnMarkerDraggingListener {
        void onMarkerWasDragged(MarkerLayer sender, Marker[] markers);
    }
}
