package com.rentaria.gui.marker;

import android.graphics.Canvas;

/**
 * A marker on a MarkerLayer. x and y are relative: x is 0..1 of the full trace length, y is 0..1
 * from the top of the full level range.
 */
public abstract class Marker {

    protected MarkerLayer markerLayer;
    protected float x;
    protected float y;
    protected int color;
    protected boolean isHighlighted;

    private String name;
    private float touchY;
    private float slipperiness;

    public Marker(MarkerLayer markerLayer) {
        this.markerLayer = markerLayer;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setXY(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setHighlighted(boolean isHighlighted) {
        this.isHighlighted = isHighlighted;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getTouchY() {
        return touchY;
    }

    public void setTouchY(float touchY) {
        this.touchY = touchY;
    }

    /**
     * Added to the pixel distance, so that other markers win where they overlap this one.
     */
    public void setSlipperiness(float slipperiness) {
        this.slipperiness = slipperiness;
    }

    public float getPixelDistance(float touchX, float touchY) {
        return getPurePixelDistance(touchX, touchY) + slipperiness;
    }

    protected abstract float getPurePixelDistance(float touchX, float touchY);

    protected abstract void draw(Canvas canvas, float width, float height);
}
