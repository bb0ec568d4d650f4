/*
 * Tracks a viewport over a unit square on each axis from touch events. Zoom is the visible
 * fraction, kept between maxZoom and 1, and pan is the offset of the viewport's start, kept
 * between 0 and 1 - zoom. onMotionEvent switches modes: one finger drags the pan; a second finger
 * at least MinPinchSpacing pixels away starts a pinch that scales about the point the fingers move
 * away from; lifting fingers ends the gesture. Updates smaller than sensitivityDelta, one
 * hundredth of maxZoom, are not applied. It returns true only when zoom or pan actually changed,
 * which tells the caller to redraw. setSize must be given the view's pixel size; a zero size
 * disables handling.
 */
package com.rentaria.gui;

import android.graphics.Point;
import android.view.MotionEvent;

public class PanAndZoom {

    private enum Mode {
        NONE,
        DRAGGING,
        ZOOMING
    }

    private Mode mode;

    private int width = 1;
    private int height = 1;

    private float zoomX = 1.0f;
    private float zoomY = 1.0f;
    private float maxZoomX = 0.1f;
    private float maxZoomY = 0.1f;

    private float sensitivityDeltaX = 0.001f;
    private float sensitivityDeltaY = 0.001f;

    private float panX = 0.0f;
    private float panY = 0.0f;

    /**
     * Finger position when the pan was last applied. It is not moved for ignored small steps, so
     * slow drags accumulate until they pass the threshold.
     */
    private Point prevDragPoint;

    private Point prevZoomPoint0;
    private Point prevZoomPoint1;

    /**
     * Identifies the first pinch finger by pointer id, so the two fingers are matched correctly
     * even if their indices swap between events.
     */
    private int pointerId0;

    private final int MinPinchSpacing = 100;

    public PanAndZoom(int width, int height, float maxZoomX, float maxZoomY) {
        mode = Mode.NONE;
        prevDragPoint = new Point();

        prevZoomPoint0 = new Point();
        prevZoomPoint1 = new Point();

        setSize(width, height);
        this.maxZoomX = maxZoomX;
        this.maxZoomY = maxZoomY;

        sensitivityDeltaX = this.maxZoomX / 100.0f;
        sensitivityDeltaY = this.maxZoomY / 100.0f;
    }

    public float getZoomX() {
        return zoomX;
    }

    public float getZoomY() {
        return zoomY;
    }

    public float getPanX() {
        return panX;
    }

    public float getPanY() {
        return panY;
    }

    public void set(float zoomX, float zoomY, float panX, float panY) {
        // When the requested zoom is below the limit, pan shifts back by half the excess so the
        // clamped view keeps the same center. Example: maxZoomX 0.1, zoomX 0.04 and panX 0.5
        // become panX 0.47 and zoomX 0.1; both views center on 0.52.
        if (zoomX < maxZoomX) { // overzooming
            panX -= (maxZoomX - zoomX) / 2.0f;
        }
        if (zoomY < maxZoomY) { // overzooming
            panY -= (maxZoomY - zoomY) / 2.0f;
        }

        this.zoomX = zoomX > 1.0f ? 1.0f : (zoomX < maxZoomX ? maxZoomX : zoomX);
        this.zoomY = zoomY > 1.0f ? 1.0f : (zoomY < maxZoomY ? maxZoomY : zoomY);

        // Pan is clamped after zoom so that 1 - zoom uses the clamped zoom.
        if (panX < 0.0f) {
            panX = 0.0f;
        } else if (panX > 1.0f - this.zoomX) {
            panX = 1.0f - this.zoomX;
        }
        if (panY < 0.0f) {
            panY = 0.0f;
        } else if (panY > 1.0f - this.zoomY) {
            panY = 1.0f - this.zoomY;
        }

        this.panX = panX;
        this.panY = panY;
    }

    public boolean onMotionEvent(final MotionEvent event) {
        boolean changed = false;

        if (width == 0 || height == 0) {
            return changed;
        }

        // ACTION_MASK strips the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match for any finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                changed = startDragging(event);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2 && spacing(event) >= MinPinchSpacing) {
                    changed = startZooming(event);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == Mode.DRAGGING) {
                    changed = moveDragging(event);
                } else if (mode == Mode.ZOOMING && event.getPointerCount() == 2) {
                    changed = moveZooming(event);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                changed = cancel();
                break;

            case MotionEvent.ACTION_UP:
                if (mode == Mode.DRAGGING) {
                    changed = stopDragging(event);
                } else if (mode == Mode.ZOOMING) {
                    changed = cancel();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the finger being lifted, so 2 means one finger remains.
                // After a pinch, that finger does not resume dragging until a new ACTION_DOWN.
                if (event.getPointerCount() == 2) {
                    changed = mode == Mode.ZOOMING ? stopZooming(event) : cancel();
                }
                break;
        }

        return changed;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    private boolean startDragging(final MotionEvent event) {
        prevDragPoint.set((int)event.getX(), (int)event.getY());
        mode = Mode.DRAGGING;
        return false;
    }

    private boolean stopDragging(final MotionEvent event) {
        mode = Mode.NONE;
        return moveDragging(event);
    }

    private boolean moveDragging(final MotionEvent event) {
        boolean changed = false;

        int x = (int)event.getX();
        int y = (int)event.getY();

        // Example: width 1000, zoomX 0.5 and a 100 px move to the right lower panX by 0.05, so the
        // content follows the finger.
        float newPanX = calculateNewPan(x, prevDragPoint.x, width, zoomX, panX);
        float newPanY = calculateNewPan(y, prevDragPoint.y, height, zoomY, panY);

        if (Math.abs(newPanX - panX) > sensitivityDeltaX || Math.abs(newPanY - panY) > sensitivityDeltaY) {
            prevDragPoint.set(x, y);

            panX = newPanX;
            panY = newPanY;
            changed = true;
        }

        return changed;
    }

    private boolean startZooming(final MotionEvent event) {
        mode = Mode.ZOOMING;

        pointerId0 = event.getPointerId(0);

        prevZoomPoint0.set((int)event.getX(0), (int)event.getY(0));
        prevZoomPoint1.set((int)event.getX(1), (int)event.getY(1));

        return false;
    }

    private boolean moveZooming(final MotionEvent event) {
        boolean changed = false;

        // Finds which index now holds the remembered first finger, so the current and previous
        // positions are compared per finger.
        int index0 = event.getPointerId(0) == pointerId0 ? 0 : 1;
        int index1 = index0 == 0 ? 1 : 0;
        int x0 = (int)event.getX(index0);
        int y0 = (int)event.getY(index0);
        int x1 = (int)event.getX(index1);
        int y1 = (int)event.getY(index1);

        int xCenter = calculateZoomCenter(x0, x1, prevZoomPoint0.x, prevZoomPoint1.x);
        int yCenter = calculateZoomCenter(y0, y1, prevZoomPoint0.y, prevZoomPoint1.y);

        float newZoomX = calculateNewZoom(x0, x1, prevZoomPoint0.x, prevZoomPoint1.x, zoomX, maxZoomX);
        float newZoomY = calculateNewZoom(y0, y1, prevZoomPoint0.y, prevZoomPoint1.y, zoomY, maxZoomY);

        float newPanX = calculateNewPan(xCenter, width, zoomX, newZoomX, panX);
        float newPanY = calculateNewPan(yCenter, height, zoomY, newZoomY, panY);

        if (Math.abs(newZoomX - zoomX) > sensitivityDeltaX || Math.abs(newZoomY - zoomY) > sensitivityDeltaY
                || Math.abs(newPanX - panX) > sensitivityDeltaX || Math.abs(newPanY - panY) > sensitivityDeltaY) {
            zoomX = newZoomX;
            zoomY = newZoomY;

            panX = newPanX;
            panY = newPanY;

            // References are reset by index and the id is re-read at index 0, which keeps
            // pointerId0 consistent with prevZoomPoint0.
            pointerId0 = event.getPointerId(0);
            prevZoomPoint0.set((int)event.getX(0), (int)event.getY(0));
            prevZoomPoint1.set((int)event.getX(1), (int)event.getY(1));

            changed = true;
        }

        return changed;
    }

    private boolean stopZooming(final MotionEvent event) {
        mode = Mode.NONE;
        return moveZooming(event);
    }

    private boolean cancel() {
        mode = Mode.NONE;
        return false;
    }

    private float calculateNewPan(int curr, int prev, int max, float zoom, float pan) {
        // Clamped to [0, 1 - zoom] so the viewport never leaves the unit square.
        float newPan = pan - zoom * (curr - prev) / max;
        if (newPan < 0.0f) {
            newPan = 0.0f;
        }
        if (newPan > 1.0f - zoom) {
            newPan = 1.0f - zoom;
        }
        return newPan;
    }

    private int calculateZoomCenter(int pointer0, int pointer1, int pointer0Prev, int pointer1Prev) {
        // The result is the coordinate that stays fixed while the finger spacing scales. The
        // denominator is the change in spacing; when it is zero, the fingers only translated and
        // the previous midpoint is used. Example: fingers moving from 100 and 300 to 50 and 350
        // give 300 - 200 * 50 / 100 = 200. Integer division truncates.
        if (pointer1 - pointer1Prev + pointer0Prev - pointer0 == 0) {
            return (pointer1Prev + pointer0Prev) / 2;
        }
        return pointer1Prev - (pointer1Prev - pointer0Prev) * (pointer1 - pointer1Prev) / (pointer1 - pointer1Prev + pointer0Prev - pointer0);
    }

    private float calculateNewZoom(int pointer0, int pointer1, int pointer0Prev, int pointer1Prev, float zoom, float zoomMax) {
        if (pointer0Prev != pointer1Prev) {
            // The zoom scales by previous spacing over current spacing, so spreading the fingers
            // lowers zoom and shows less. Example: 200 px growing to 400 px turns zoom 0.5 into
            // 0.25. If the fingers now share a coordinate, the float division gives infinity,
            // which is clamped to 1. When the previous positions were equal, this axis keeps its
            // zoom.
            float newZoom = Math.abs((pointer0Prev - pointer1Prev) * zoom / (pointer0 - pointer1));
            if (newZoom > 1.0f) {
                newZoom = 1.0f;
            }
            if (newZoom < zoomMax) { // overzooming
                newZoom = zoomMax;
            }
            zoom = newZoom;
        }
        return zoom;
    }

    private float calculateNewPan(int center, int max, float zoom, float newZoom, float pan) {
        // Shifts pan so the content under center stays under it. Example: zoom 0.5 to 0.25, center
        // 500 of max 1000 and pan 0 give 0.125.
        float newPan = pan + (zoom - newZoom) * center / max;
        if (newPan < 0.0f) {
            newPan = 0.0f;
        }
        if (newPan > 1.0f - newZoom) {
            newPan = 1.0f - newZoom;
        }
        return newPan;
    }

    private int spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // Straight-line pixel distance between the first two pointers, truncated to an int and
        // compared with MinPinchSpacing.
        return (int) Math.sqrt(x * x + y * y);
    }
}
