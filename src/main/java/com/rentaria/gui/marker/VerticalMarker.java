/*
 * Draws a marker as a vertical line through its x position, split at a set fraction of the view
 * height into a thin blue upper part and a thicker lower part in the marker's own colour. The
 * marker's y gets a small dot, and a name, if one is set, gets a filled label at the bottom. Touch
 * distance is measured across the view only, so a touch at any height near the line counts. The
 * paints are made on the first draw and reused after that.
 */
package com.rentaria.gui.marker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

public class VerticalMarker extends Marker {

    /**
     * Fraction of the height where the upper part ends and the lower part begins; the one-argument
     * constructor leaves it at 0, so the upper line runs from 0 to 0 and the lower part starts at
     * the very top.
     */
    private float topBottomPartsRatio;

    private Paints paints;

    public VerticalMarker(MarkerLayer markerLayer) {
        super(markerLayer);
    }

    public VerticalMarker(MarkerLayer markerLayer, float topBottomPartsRatio) {
        super(markerLayer);

        if (topBottomPartsRatio < 0.0f) {
            throw new IllegalArgumentException("topBottomPartsRatio should be >= 0.0");
        }

        this.topBottomPartsRatio = topBottomPartsRatio;
    }

    /**
     * Only the horizontal gap counts; the added 1 keeps the result at least 1 even when the touch
     * lands right on the line.
     */
    @Override
    protected float getPurePixelDistance(float touchX, float touchY) {
        return Math.abs(markerLayer.xRelativeToPixels(x) - touchX) + 1;
    }

    @Override
    protected void draw(Canvas canvas, float w, float h) {
        if (paints == null) {
            paints = new Paints();
        }

        // A highlighted marker gets a glow in its own colour, with the alpha byte capped at 0x80
        // by the mask.
        paints.linePaint.setShadowLayer(isHighlighted ? 7.0f : 0.0f, 0.0f, 0.0f, (color & 0x80FFFFFF));

        float pixelX = markerLayer.xRelativeToPixels(x);
        float pixelY = markerLayer.yRelativeToPixels(y);

        paints.linePaint.setStrokeWidth(2);
        // Masking with ~0xFFFF00 keeps only the alpha and blue bytes, so the upper part is blue:
        // 0xFF0000FF when highlighted and 0xA00000FF otherwise.
        paints.linePaint.setColor((isHighlighted ? 0xFFFFFFFF : 0xA0FFFFFF) & ~0xFFFF00);
        canvas.drawLine(pixelX, 0, pixelX, h * topBottomPartsRatio, paints.linePaint);

        paints.linePaint.setStrokeWidth(4);
        // The marker colour is kept as is when highlighted, and otherwise its alpha is capped at
        // 0xA0.
        paints.linePaint.setColor((isHighlighted ? 0xFFFFFFFF : 0xA0FFFFFF) & color);
        // A nonzero ratio leaves a 5 px gap between the two parts; with h = 100 and ratio 0.3, the
        // upper part spans 0 to 30 and the lower part 35 to 100.
        canvas.drawLine(pixelX, topBottomPartsRatio == 0 ? 0 : h * topBottomPartsRatio + 5, pixelX, h, paints.linePaint);

        // Drawn with the lower part's colour and stroke, so the dot matches the line below it.
        canvas.drawCircle(pixelX, pixelY, 3, paints.linePaint);

        if (getName() != null) {
            RectF bounds = new RectF(0, 0, paints.textPaint.measureText(getName()), paints.textPaint.getTextSize());
            // Centres the text box on the line and sets it on the bottom edge.
            bounds.offset(pixelX - bounds.width() / 2, h - bounds.height());
            // A negative inset of half the width doubles the box width around the same centre,
            // padding the text on both sides.
            bounds.inset(-bounds.width() / 2, 0);
            // The label background takes the lower line's colour, so it follows the highlight
            // state.
            paints.textBackgroundPaint.setColor(paints.linePaint.getColor());
            canvas.drawRect(bounds, paints.textBackgroundPaint);
            canvas.drawText(getName(), bounds.centerX(), bounds.bottom - 2, paints.textPaint);
        }
    }

    private static class Paints {
        Paint linePaint;
        Paint textPaint;
        Paint textBackgroundPaint;

        Paints() {
            linePaint = new Paint();
            linePaint.setStyle(Paint.Style.STROKE);

            textPaint = new TextPaint();
            textPaint.setColor(0x80000000);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(16);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);

            textBackgroundPaint = new Paint();
            textBackgroundPaint.setStyle(Paint.Style.FILL);
            textBackgroundPaint.setAlpha(255);
        }
    }
}
