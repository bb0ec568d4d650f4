/*
 * Draws a marker as a ring of a given pixel radius with a 1 px dot at its center, and hit-tests it
 * by straight-line pixel distance from its relative position.
 */
package com.rentaria.gui.marker;

import android.graphics.Canvas;
import android.graphics.Paint;

public class RoundMarker extends Marker {

    public RoundMarker(MarkerLayer markerLayer) {
        super(markerLayer);
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    private class Paints {
        Paint linePaint;

        Paints() {
            linePaint = new Paint();
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(2);
            linePaint.setAntiAlias(true);
        }
    }

    Paints paints;
    /**
     * Radius in pixels; a change takes effect on the next draw.
     */
    private float radius = 15;

    @Override
    protected float getPurePixelDistance(float eventX, float eventY) {
        float deltaX = markerLayer.xRelativeToPixels(x) - eventX;
        float deltaY = markerLayer.yRelativeToPixels(y) - eventY;
        return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    @Override
    protected void draw(Canvas canvas, float width, float height) {
        // The paint is created on the first draw and reused afterwards.
        if (paints == null) {
            paints = new Paints();
        }

        // When not highlighted, the alpha is ANDed with 0xa0, so an opaque color is drawn at about
        // 63% opacity; a highlighted marker keeps its full color and gets a glow of radius 7.
        paints.linePaint.setColor(color & (isHighlighted ? 0xffffffff : 0xa0ffffff));
        paints.linePaint.setShadowLayer(isHighlighted ? 7 : 0, 0, 0, 0x80ffffff & color);

        float pixelX = markerLayer.xRelativeToPixels(x);
        float pixelY = markerLayer.yRelativeToPixels(y);


        canvas.drawCircle(pixelX, pixelY, radius, paints.linePaint);
        canvas.drawCircle(pixelX, pixelY, 1, paints.linePaint);
    }
}
