/*
 * Straight segment y = slope*x + intercept, kept in the marker layer's relative coordinates
 * between x = left and x = right; draw maps both endpoints to pixels through the MarkerLayer and
 * strokes a line between them in the current color.
 */
package com.rentaria.gui.marker;

import android.graphics.Canvas;
import android.graphics.Paint;

public class ApproximationLine {

	private float slope; //y = slope*x + intercept
	private float intercept;
	private float left;
	private float right;
	private MarkerLayer markerLayer;
	private int color;

	public ApproximationLine(MarkerLayer markerLayer) {
		this.markerLayer = markerLayer;
	}

	public void setA(float slope) {
		this.slope = slope;
	}

	public void setB(float intercept) {
		this.intercept = intercept;
	}

	public void setLeft(float left) {
		this.left = left;
	}

	public void setRight(float right) {
		this.right = right;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * Created on the first draw; the color is reapplied on every draw, so setColor takes effect
	 * without rebuilding the paint.
	 */
	Paints paints;

	public void draw(Canvas canvas, float surfaceWidth, float surfaceHeight) {
		if (paints == null) paints = new Paints();

		paints.linePaint.setColor(color);

		float x0 = markerLayer.xRelativeToPixels(left);
		float y0 = markerLayer.yRelativeToPixels(left * slope + intercept);
		float x1 = markerLayer.xRelativeToPixels(right);
		float y1 = markerLayer.yRelativeToPixels(right * slope + intercept);
		canvas.drawLine(x0, y0, x1, y1, paints.linePaint);
	}

	/**
	 * Holds all paint objects for rendering the line
	 */
	private class Paints {
		public Paint linePaint;

		public Paints() {
			linePaint = new Paint();
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(2);
			linePaint.setAntiAlias(true);
		}
	}
}
