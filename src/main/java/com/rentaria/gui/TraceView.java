/*
 * Draws a trace from a SorHandle into a cached bitmap over a vertical gradient, with pan and zoom
 * kept as fractions of the trace's full length and level ranges. A single PanAndZoom object is fed
 * by touch events and handed to the marker layers found among the inflated children, so markers
 * and trace share one view transform. Changes to the handle, pan, zoom or size invalidate the back
 * buffer, and the next onDraw rebuilds grid and trace; other redraws reuse the cached bitmap.
 * Marker layers call back through calculateIntersection to read the trace level at a position, and
 * pan and zoom survive state saving through a Bundle that wraps the parent's state.
 */
package com.rentaria.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.R;
import com.rentaria.gui.marker.FiveMarkersInfoBox;
import com.rentaria.gui.marker.FiveMarkersLayer;
import com.rentaria.gui.marker.MarkerLayer;
import com.rentaria.gui.marker.TwoMarkerLayer;
import com.rentaria.gui.marker.TwoMarkersInfoBox;
import com.rentaria.sor.SorHandle;
import com.rentaria.sor.SorInfo;
import com.rentaria.sor.StringFormatter;

/**
 * Layout whose direct children may include the two-marker and five-marker layers and info boxes;
 * the view also acts as their intersection calculator.
 */
public class TraceView extends RelativeLayout implements MarkerLayer.MarkerIntersectionCalculator
{
    /**
     * Selects which pair of marker layer and info box is visible.
     */
    public enum MarkersMode
    {
        NONE, TWO_MARKERS, FIVE_MARKERS
    }

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState; each key must match in
     * both.
     */
    private static final String SUPER_CLASS_INSTANCE_STATE_PARAM = "SUPER_CLASS_INSTANCE_STATE_PARAM";
    private static final String PAN_X_INSTANCE_STATE_PARAM = "PAN_X_INSTANCE_STATE_PARAM";
    private static final String PAN_Y_INSTANCE_STATE_PARAM = "PAN_Y_INSTANCE_STATE_PARAM";
    private static final String ZOOM_X_INSTANCE_STATE_PARAM = "ZOOM_X_INSTANCE_STATE_PARAM";
    private static final String ZOOM_Y_INSTANCE_STATE_PARAM = "ZOOM_Y_INSTANCE_STATE_PARAM";

    /**
     * Runs once when the class is initialised, before any instance can use SorInfo or SorDrawer
     * with a handle.
     */
    static
    {
        SorHandle.load();
    }

    private FiveMarkersInfoBox fiveMarkersInfoBox;
    private FiveMarkersLayer fiveMarkersLayer;

    private SorHandle sorHandle;

    private TwoMarkerLayer twoMarkerLayer;
    private TwoMarkersInfoBox twoMarkersInfoBox;

    /**
     * -1 means no event is selected; setEventIndex only zooms for an index within the handle's
     * event count.
     */
    private int eventIndex = -1;

    private int traceColor = Color.GREEN;
    private int backgroundColor1 = Color.BLACK;
    private int backgroundColor2 = Color.WHITE;

    /**
     * This instance is shared by reference with the marker layers in onFinishInflate, so replacing
     * it would desynchronise them.
     */
    private PanAndZoom panAndZoom = new PanAndZoom(1, 1, 0.1f, 0.1f);

    /**
     * Holds the rendered grid and trace, reused until invalidateBitmaps marks it stale.
     */
    private BitmapCache backBuffer = new BitmapCache();
    private GridDrawer gridDrawer = new GridDrawer();
    private StringFormatter stringFormatter = Application.current().getStringFormatter();

    private MarkersMode markersMode = MarkersMode.NONE;

    public TraceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SorView);
        traceColor = typedArray.getColor(R.styleable.SorView_trace_color, traceColor);
        backgroundColor1 = typedArray.getColor(R.styleable.SorView_background_color_1, backgroundColor1);
        backgroundColor2 = typedArray.getColor(R.styleable.SorView_background_color_2, backgroundColor2);

        int gridColor = typedArray.getColor(R.styleable.SorView_grid_color, Color.WHITE);
        gridDrawer.setColor(gridColor);

        typedArray.recycle();

        // ViewGroups skip onDraw by default; without this the gradient and trace would never be
        // painted.
        setWillNotDraw(false);
    }

    public void setEventIndex(int eventIndex)
    {
        this.eventIndex = eventIndex;
        // The index is stored even when no handle is set or it is out of range; in that case no
        // zoom happens.
        if (sorHandle != null && eventIndex >= 0 && eventIndex < SorInfo.getEventsCount(sorHandle))
            zoomToEvent(eventIndex);
    }

    /**
     * Requires all four marker children to have been found in onFinishInflate, since each is used
     * without a null check.
     */
    public void setMarkersMode(MarkersMode markersMode)
    {
        this.markersMode = markersMode;
        twoMarkerLayer.setVisibility(markersMode == MarkersMode.TWO_MARKERS ? VISIBLE : INVISIBLE);
        twoMarkersInfoBox.setVisibility(markersMode == MarkersMode.TWO_MARKERS ? VISIBLE : INVISIBLE);
        fiveMarkersLayer.setVisibility(markersMode == MarkersMode.FIVE_MARKERS ? VISIBLE : INVISIBLE);
        fiveMarkersInfoBox.setVisibility(markersMode == MarkersMode.FIVE_MARKERS ? VISIBLE : INVISIBLE);
    }

    public MarkersMode getMarkersMode()
    {
        return markersMode;
    }

    public void bringMarkersToView()
    {
        if (twoMarkerLayer != null)
            twoMarkerLayer.bringMarkersToView();
        if (fiveMarkersLayer != null)
            fiveMarkersLayer.bringMarkersToView();
    }

    public void resetPanAndZoom()
    {
        // Zoom 1 and pan 0 on both axes show the whole trace.
        panAndZoom.set(1, 1, 0, 0);
        invalidateBitmaps();
    }

    public PointF getPan()
    {
        return new PointF(panAndZoom.getPanX(), panAndZoom.getPanY());
    }

    public PointF getZoom()
    {
        return new PointF(panAndZoom.getZoomX(), panAndZoom.getZoomY());
    }

    public void setPanAndZoom(PointF pan, PointF zoom)
    {
        // The set order is zoom X, zoom Y, pan X, pan Y, unlike this method's parameter order.
        panAndZoom.set(zoom.x, zoom.y, pan.x, pan.y);
        invalidateBitmaps();
    }

    public void setSorHandle(SorHandle sorHandle)
    {
        // Children receive the handle here as well as at inflation, because the handle is usually
        // set after layout inflation.
        this.sorHandle = sorHandle;
        if (twoMarkersInfoBox != null)
            twoMarkersInfoBox.setSorHandle(sorHandle);
        if (twoMarkerLayer != null)
            ;
        if (fiveMarkersInfoBox != null)
            fiveMarkersInfoBox.setSorHandle(sorHandle);
        if (fiveMarkersLayer != null)
            fiveMarkersLayer.setSorHandle(sorHandle);

        bringMarkersToView();
        invalidateBitmaps();
    }

    public SorHandle getSorHandle()
    {
        return sorHandle;
    }

    public StringFormatter getStringFormatter()
    {
        return stringFormatter;
    }

    public void setStringFormatter(StringFormatter stringFormatter)
    {
        this.stringFormatter = stringFormatter;
        if (twoMarkersInfoBox != null)
            twoMarkersInfoBox.setStringFormatter(stringFormatter);
        if (fiveMarkersInfoBox != null)
            fiveMarkersInfoBox.setStringFormatter(stringFormatter);
    }

    public void setView(double minLength, double maxLength, double minLevel, double maxLevel)
    {
        // An inverted range is ignored and the view stays as it was.
        if (minLength > maxLength || minLevel > maxLevel)
            return;
        // Uses the handle without a null check, so a handle must be set before calling.
        double sorMinLength = SorInfo.getMinLength(sorHandle);
        double sorMaxLength = SorInfo.getMaxLength(sorHandle);
        double sorMinLevel = SorInfo.getMinLevel(sorHandle);
        double sorMaxLevel = SorInfo.getMaxLevel(sorHandle);

        // A flat trace range would make the divisions below divide by zero, so the request is
        // dropped.
        if (sorMinLength == sorMaxLength || sorMinLevel == sorMaxLevel)
            return;
        if (minLength < sorMinLength)
            minLength = sorMinLength;
        if (maxLength > sorMaxLength)
            maxLength = sorMaxLength;
        if (minLevel < sorMinLevel)
            minLevel = sorMinLevel;
        if (maxLevel > sorMaxLevel)
            maxLevel = sorMaxLevel;

        // Converts data ranges into fractions: for lengths 0..100 and levels 0..40, a request of
        // 20..70 and 10..30 gives zoom 0.5 and 0.5, pan X 0.2, and pan Y (40-30)/40 = 0.25,
        // measured down from the top level.
        panAndZoom.set((float) ((maxLength - minLength) / (sorMaxLength - sorMinLength)),
                (float) ((maxLevel - minLevel) / (sorMaxLevel - sorMinLevel)),
                (float) ((minLength - sorMinLength) / (sorMaxLength - sorMinLength)),
                (float) ((sorMaxLevel - maxLevel) / (sorMaxLevel - sorMinLevel)));
        invalidateBitmaps();
    }

    /**
     * Frames an event using the span between its inner markers, then fits the level range of the
     * trace within that span.
     */
    private void zoomToEvent(int index)
    {
        assert sorHandle != null;
        assert index < SorInfo.getEventsCount(sorHandle);

        double distance = SorInfo.getEventDistance(sorHandle, index);
        double range = SorInfo.getMaxLength(sorHandle);
        SorInfo.EventMarkers markers = SorInfo.getEventMarkers(sorHandle, index);
        SorInfo.MinMax minMaxDistance = new SorInfo.MinMax(markers.getLeftInner(), markers.getRightInner());

        // If the event lies outside its inner markers, a window of a tenth of the full length on
        // each side is used instead; at length 50000 and distance 12000 this gives 7000..17000.
        if (distance < markers.getLeftInner() || distance > markers.getRightInner())
            minMaxDistance = new SorInfo.MinMax(distance - range / 10.0, distance + range / 10.0);

        SorInfo.MinMax minMaxLevel = SorInfo.getMinMaxLevel(sorHandle, minMaxDistance.getMin(), minMaxDistance.getMax());

        // setView clamps the window to the trace bounds, so a window near either end is cut short.
        setView(minMaxDistance.getMin(), minMaxDistance.getMax(), minMaxLevel.getMin(), minMaxLevel.getMax());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The touch is always consumed so that later move events keep arriving; a redraw happens
        // only when the pan and zoom reports a change.
        if (panAndZoom.onMotionEvent(event))
            invalidateBitmaps();

        return true;
    }

    /**
     * The position is a fraction of the full trace length, not of the visible area; the result is
     * a level fraction from the top, or -1 without a handle.
     */
    @Override
    public float calculateIntersection(MarkerLayer sender, float position)
    {
        if(sorHandle == null)
            return -1;
        double sorMinLength = SorInfo.getMinLength(sorHandle);
        double sorMaxLength = SorInfo.getMaxLength(sorHandle);
        double sorMinLevel = SorInfo.getMinLevel(sorHandle);
        double sorMaxLevel = SorInfo.getMaxLevel(sorHandle);
        // For lengths 0..100 and position 0.3 this is 30; a level of 25 within levels 0..40 then
        // returns (40-25)/40 = 0.375.
        double length = sorMinLength + position * (sorMaxLength - sorMinLength);
        double level = SorInfo.lengthToLevel(sorHandle, length);
        return (float) ((sorMaxLevel - level) / (sorMaxLevel - sorMinLevel));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int width = getWidth();
        int height = getHeight();
        // A zero width or height skips drawing, so no bitmap of zero size is requested.
        if (width * height > 0)
        {
            Paint paint = new Paint();
            // The gradient is repainted every frame underneath the cached bitmap.
            paint.setShader(new LinearGradient(0, 0, 0, height, backgroundColor1, backgroundColor2, Shader.TileMode.CLAMP));
            canvas.drawPaint(paint);

            // The cache reports through this flag whether the returned bitmap still holds valid
            // content.
            BitmapCache.MutableBoolean isCached = backBuffer.new MutableBoolean();
            Bitmap backBufferBitmap = backBuffer.getBitmap(width, height, Bitmap.Config.ARGB_8888, isCached);
            if (!isCached.value)
            {
                // The bitmap is cleared to transparent so the gradient shows through, and the grid
                // is drawn before the trace so the trace stays on top.
                backBufferBitmap.eraseColor(Color.TRANSPARENT);
                if (sorHandle != null)
                    gridDrawer.draw(backBufferBitmap, getSorBoundaries());

                if (sorHandle != null)
                    SorDrawer.draw(sorHandle, panAndZoom.getZoomX(), panAndZoom.getZoomY(), panAndZoom.getPanX(),
                            panAndZoom.getPanY(), backBufferBitmap, traceColor);
            }

            canvas.drawBitmap(backBufferBitmap, 0, 0, null);
        }
    }

    @Override
    protected void onFinishInflate()
    {
        // Only direct children are scanned; marker views nested deeper are not found.
        int count = getChildCount();
        for (int i = 0; i < count; ++i)
        {
            View child = getChildAt(i);
            if (child instanceof TwoMarkersInfoBox)
            {
                twoMarkersInfoBox = (TwoMarkersInfoBox) child;
                twoMarkersInfoBox.setSorHandle(sorHandle);
                twoMarkersInfoBox.setStringFormatter(stringFormatter);
            } else if (child instanceof TwoMarkerLayer)
            {
                twoMarkerLayer = (TwoMarkerLayer) child;
                twoMarkerLayer.setIntersectionCalculator(this);
                twoMarkerLayer.setPanAndZoom(panAndZoom);
            } else if (child instanceof FiveMarkersInfoBox)
            {
                fiveMarkersInfoBox = (FiveMarkersInfoBox) child;
                fiveMarkersInfoBox.setSorHandle(sorHandle);
                fiveMarkersInfoBox.setStringFormatter(stringFormatter);
            } else if (child instanceof FiveMarkersLayer)
            {
                fiveMarkersLayer = (FiveMarkersLayer) child;
                fiveMarkersLayer.setIntersectionCalculator(this);
                fiveMarkersLayer.setPanAndZoom(panAndZoom);
                fiveMarkersLayer.setSorHandle(sorHandle);
            }
        }
        if (twoMarkerLayer != null)
            twoMarkerLayer.subscribeOnMarkerPositionChanges(twoMarkersInfoBox);
        if (fiveMarkersLayer != null)
            fiveMarkersLayer.subscribeOnMarkerPositionChanges(fiveMarkersInfoBox);

        // All marker views start hidden only when both layers exist.
        if (twoMarkerLayer != null && fiveMarkersLayer != null)
            setMarkersMode(MarkersMode.NONE);

        // The parent's hook runs after the children are wired.
        super.onFinishInflate();
    }

    /**
     * Returns the visible area in data units: lengths from pan X over zoom X, levels inverted
     * because pan Y counts down from the top level.
     */
    private RectF getSorBoundaries()
    {
        double sorMinLength = SorInfo.getMinLength(sorHandle);
        double sorMaxLength = SorInfo.getMaxLength(sorHandle);
        double sorMinLevel = SorInfo.getMinLevel(sorHandle);
        double sorMaxLevel = SorInfo.getMaxLevel(sorHandle);

        float offsetX = panAndZoom.getPanX();
        float offsetY = panAndZoom.getPanY();
        float zoomX = panAndZoom.getZoomX();
        float zoomY = panAndZoom.getZoomY();

        double minLength = sorMinLength + (sorMaxLength - sorMinLength) * offsetX;
        double maxLength = sorMinLength + (sorMaxLength - sorMinLength) * (offsetX + zoomX);

        // There are reversed calculations.
        double minLevel = sorMaxLevel - (sorMaxLevel - sorMinLevel) * (offsetY + zoomY);
        // With levels 0..40, pan Y 0.25 and zoom Y 0.5, minLevel is 40 - 40*0.75 = 10 and maxLevel
        // is 40 - 40*0.25 = 30.
        double maxLevel = sorMaxLevel - (sorMaxLevel - sorMinLevel) * offsetY;

        return new RectF((float) minLength, (float) minLevel, (float) maxLength, (float) maxLevel);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Passes the new pixel size to the shared pan and zoom, and the cache is dropped because
        // the bitmap size has changed.
        panAndZoom.setSize(w, h);
        invalidateBitmaps();

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Marks the cached bitmap stale and schedules onDraw to rebuild it.
     */
    private void invalidateBitmaps()
    {
        backBuffer.invalidate();
        invalidate();
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Bundle bundle = new Bundle();
        // The parent's state is nested so that onRestoreInstanceState can pass it back unchanged.
        bundle.putParcelable(SUPER_CLASS_INSTANCE_STATE_PARAM, super.onSaveInstanceState());
        bundle.putFloat(ZOOM_X_INSTANCE_STATE_PARAM, panAndZoom.getZoomX());
        bundle.putFloat(ZOOM_Y_INSTANCE_STATE_PARAM, panAndZoom.getZoomY());
        bundle.putFloat(PAN_X_INSTANCE_STATE_PARAM, panAndZoom.getPanX());
        bundle.putFloat(PAN_Y_INSTANCE_STATE_PARAM, panAndZoom.getPanY());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof Bundle)
        {
            Bundle bundle = (Bundle) state;
            // A missing key falls back to the current value, so partial state leaves that axis
            // unchanged.
            setPanAndZoom(new PointF(bundle.getFloat(PAN_X_INSTANCE_STATE_PARAM, panAndZoom.getPanX()), bundle.getFloat(
                    PAN_Y_INSTANCE_STATE_PARAM, panAndZoom.getPanY())), new PointF(bundle.getFloat(ZOOM_X_INSTANCE_STATE_PARAM,
                            panAndZoom.getZoomX()), bundle.getFloat(ZOOM_Y_INSTANCE_STATE_PARAM, panAndZoom.getZoomY())));
            // Any state that is not a Bundle did not come from onSaveInstanceState and is passed
            // straight to the parent.
            super.onRestoreInstanceState(bundle.getParcelable(SUPER_CLASS_INSTANCE_STATE_PARAM));
        } else
            super.onRestoreInstanceState(state);
    }

}
