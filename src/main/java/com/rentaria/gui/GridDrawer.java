/*
 * Draws a dashed, labelled grid onto a bitmap, mapping the data rectangle boundingBox onto the
 * whole bitmap. For each axis, getStep picks a 1, 2 or 5 times a power of ten spacing, about
 * GridStepInPixels apart on screen. getPoints lists the multiples of that step inside the range,
 * getBitmapCoordinate maps each to pixels, and getLabelFormat chooses how many decimals to print.
 * Vertical positions are flipped so larger values sit higher. The first vertical label is dropped
 * when it overlaps the first horizontal label near the bottom-left corner.
 */
package com.rentaria.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class GridDrawer {

    private Paint linePaint;
    private Paint textPaint;

    private int color = Color.WHITE;
    private float textSize = 20.0f;

    private static final float GridStepInPixels = 50.0f;

    public void setColor(int color) {
        this.color = color;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        if (textPaint != null) {
            textPaint.setTextSize(textSize);
        }
    }

    public void draw(Bitmap bitmap, RectF boundingBox) {

        Canvas canvas = new Canvas(bitmap);
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // The paints are built on the first draw only. setColor called after that does not affect
        // them; setTextSize updates the text paint.
        createLinePaint();
        createTextPaint();

        // Stays empty when there are no horizontal points, so the overlap test below then finds no
        // intersection.
        RectF filledRect = new RectF();

        //
        // Lines along the horizontal axis
        //
        final float hstep = getStep(bitmapWidth, (boundingBox.right - boundingBox.left));
        final List<Float> hPoints = getPoints(boundingBox.left, boundingBox.right, hstep);
        final String hFormat = getLabelFormat(hstep);
        for (int i = 0; i < hPoints.size(); ++i) {
            float p = hPoints.get(i);
            float xBitmap = getBitmapCoordinate(bitmapWidth, boundingBox.left, boundingBox.right, p);
            canvas.drawLine(xBitmap, 0, xBitmap, bitmapHeight, linePaint);

            String label = String.format(hFormat, p);
            // Each label starts half a text size right of its line, with its baseline half a text
            // size above the bottom edge.
            float textX = xBitmap + textSize * 0.5f;
            float textY = bitmapHeight - textSize * 0.5f;
            canvas.drawText(label, textX, textY, textPaint);

            // Remembers the bounds of the first, leftmost label, which is checked against the
            // lowest vertical label.
            if (i == 0) {
                filledRect = new RectF(textX, textY - textSize, textX + textPaint.measureText(label), textY);
            }
        }

        //
        // Lines along the vertical axis
        //
        final float vstep = getStep(bitmapHeight, boundingBox.bottom - boundingBox.top);
        final List<Float> vPoints = getPoints(boundingBox.top, boundingBox.bottom, vstep);
        final String vFormat = getLabelFormat(vstep);
        for (int i = 0; i < vPoints.size(); ++i) {
            float p = vPoints.get(i);
            // Bitmap y grows downward, so the offset is subtracted from the height to put
            // boundingBox.top at the bottom.
            float yBitmap = bitmapHeight - getBitmapCoordinate(bitmapHeight, boundingBox.top, boundingBox.bottom, p);
            canvas.drawLine(0, yBitmap, bitmapWidth, yBitmap, linePaint);

            String label = String.format(vFormat, p);
            float textX = textSize * 0.5f;
            float textY = yBitmap - textSize * 0.5f;
            if (i == 0) {
                RectF currentRect = new RectF(textX, textY - textSize, textX + textPaint.measureText(label), textY);
                // Only the lowest vertical label can collide with the first horizontal label. It
                // is skipped, but its grid line has already been drawn.
                if (filledRect.intersect(currentRect)) {
                    continue;
                }
            }
            canvas.drawText(label, textX, textY, textPaint);
        }

    }

    private void createTextPaint() {
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setColor(color);
            textPaint.setTextSize(textSize);
        }
    }

    private void createLinePaint() {
        if (linePaint == null) {
            linePaint = new Paint();
            linePaint.setColor(color);
            linePaint.setStyle(Paint.Style.STROKE);
            PathEffect effect = new DashPathEffect(new float[]{5, 5}, 0);
            linePaint.setPathEffect(effect);
        }
    }

    private List<Float> getPoints(final float xMin, final float xMax, final float step) {
        List<Float> points = new ArrayList<>();
        // The cast truncates toward zero, so the start is rounded up to the next multiple when it
        // lands below xMin. Example: xMin 3.7 and step 2 give 2, raised to 4; xMin -3.7 gives -2
        // directly. xMax itself is excluded.
        float p = ((int) (xMin / step)) * step;
        if (p < xMin) {
            p += step;
        }
        for (; p < xMax; p += step) {
            points.add(p);
        }
        return points;
    }

    private float getBitmapCoordinate(float bitmapWidth, final float xMin, final float xMax, float x) {
        float w = xMax - xMin;
        float deltaX = x - xMin;
        // Linear map from data value to pixels. xMin maps to 0 and xMax to the full bitmap width.
        return bitmapWidth * deltaX / w;
    }

    private float getStep(int bitmapWidth, float width) {
        // Converts the GridStepInPixels spacing into data units, then snaps it to 1, 2 or 5 times
        // a power of ten. Example: data width 37 over 500 px gives 3.7, the power is 1, divider
        // 3.7 snaps to 5, and the step is 5. Data width 31 gives 3.1, which also snaps to 5. A raw
        // 0.062 has power 0.01, divider 6.2 falls through to the last branch, and the step becomes
        // 0.1. The 0.05 margins keep values just above a boundary from jumping up a size.
        float step = width / bitmapWidth * GridStepInPixels;
        float powerOfTen = (float) Math.pow(10, Math.floor(Math.log10(step)));
        float divider = step / powerOfTen;
        if (divider < 1.05) {
            divider = 1;
        } else if (divider < 2.05) {
            divider = 2;
        } else if (divider < 5.05) {
            divider = 5;
        } else {
            divider = 1;
            powerOfTen *= 10;
        }
        return divider * powerOfTen;
    }

    private String getLabelFormat(final float step) {
        final String format;
        // Whole or near-whole steps print without decimals. Smaller steps get one decimal per
        // order of magnitude below one. Example: step 0.05 has log10 -1.3, floor -2, so the format
        // is "%.2f"; the doubled %% yields a literal percent sign.
        if (step >= 0.99) {
            format = "%.0f";
        } else {
            int decimals = (int) Math.floor(Math.log10(step));
            decimals = -decimals;
            format = String.format("%%.%df", decimals);
        }
        return format;
    }

}
