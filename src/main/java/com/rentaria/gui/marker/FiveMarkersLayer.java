/*
 * Marker layer with five markers: a vertical central marker at index 2 flanked by two arms of
 * round markers, indices 0-1 on the left and 3-4 on the right, each with x kept between 0 and 1.
 * Dragging a marker applies ordering rules so the arms stay on their side of the centre, then
 * intersections and the two approximation lines are recomputed. While a SOR handle is set, each
 * line is fitted by SorInfo between its arm's two markers and converted back to relative
 * coordinates for drawing.
 */
package com.rentaria.gui.marker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Pair;

import com.rentaria.sor.SorHandle;
import com.rentaria.sor.SorInfo;
import com.rentaria.utils.common.Utils;

public class FiveMarkersLayer extends MarkerLayer {

	/**
	 * Also used in onMarkerPositionChanged to split drags of the central marker by touch Y at this
	 * fraction of the view height.
	 */
	private static final float CENTRAL_MARKER_TOP_TO_BOTTOM_PART_RATIO = 0.25f;

	private float markerSmallRadius = 10; // in dp
	private float markerLargeRadius = 15; // in dp

	private SorHandleHolder sorHandleHolder;

	@Override
	protected void recalculateValuesDependentOnMarkersPosition() {
		super.recalculateValuesDependentOnMarkersPosition();
		recalculateApproximationLines();
	}

	@Override
	public void setMarkersPositionImpl(MarkersPosition pos) {
		assert markers.length == 5;
		markers[0].setXY(pos.leftArm.first.x, pos.leftArm.first.y);
		markers[1].setXY(pos.leftArm.second.x, pos.leftArm.second.y);
		markers[2].setXY(pos.center.x, pos.center.y);
		markers[3].setXY(pos.rightArm.first.x, pos.rightArm.first.y);
		markers[4].setXY(pos.rightArm.second.x, pos.rightArm.second.y);
	}

	@Override
	public MarkersPosition getMarkersPosition() {
		assert markers.length == 5;
		return new MarkersPosition(
				Pair.create(new PointF(markers[0].x, markers[0].y), new PointF(markers[1].x, markers[1].y)),
				new PointF(markers[2].x, markers[2].y),
				Pair.create(new PointF(markers[3].x, markers[3].y), new PointF(markers[4].x, markers[4].y)));
	}

	public FiveMarkersLayer(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Converted before the markers are created, since createRoundMarker and createCenterMarker
		// read these radii.
		markerSmallRadius = Utils.dpToPx(markerSmallRadius, context);
		markerLargeRadius = Utils.dpToPx(markerLargeRadius, context);

		markers = new Marker[] { createRoundMarker(false), createRoundMarker(true), createCenterMarker(), createRoundMarker(true), createRoundMarker(false) };

		approximationLines = new ApproximationLine[] {	createApproximationLine(), createApproximationLine() };

		bringMarkersToView();
	}

	public void setSorHandle(SorHandle sorHandle) {
		sorHandleHolder = (sorHandle == null ? null : new SorHandleHolder(sorHandle));
		recalculateValuesDependentOnMarkersPosition();
		invalidate();
		notifyMarkerPositionChangedListeners();
	}

	private Marker[] markers;
	private ApproximationLine[] approximationLines;

	private ApproximationLine createApproximationLine() {
		ApproximationLine approximationLine = new ApproximationLine(this);
		approximationLine.setColor(markerColor3);
		return approximationLine;
	}

	private RoundMarker createRoundMarker(boolean large) {
		RoundMarker roundMarker = new RoundMarker(this);
		roundMarker.setColor(markerColor2);
		roundMarker.setRadius(large ? markerLargeRadius : markerSmallRadius);
		return roundMarker;
	}

	private VerticalMarker createCenterMarker() {
		VerticalMarker centerMarker = new VerticalMarker(this, CENTRAL_MARKER_TOP_TO_BOTTOM_PART_RATIO);
		centerMarker.setColor(markerColor1);
		centerMarker.setSlipperiness(markerSmallRadius / 2);
		return centerMarker;
	}

	@Override
	public Marker[] getMarkers() {
		return markers;
	}

	@Override
	public void onMarkerPositionChanged(Marker marker, float previousX) {

		// Left-arm markers are clamped to the range from 0 to the centre's x. Example: with the
		// centre at 0.5, dragging marker 0 to 0.6 clamps it to 0.5 and pushes marker 1 from 0.3 to
		// 0.5.
		if (marker == markers[0]) {
			moveMarker(marker, null, markers[1], 0, markers[2].getX());                    // move the other marker of the same arm too
		} else if (marker == markers[1]) {
			moveMarker(marker, markers[0], null, 0, markers[2].getX());                    // move the other marker of the same arm too
		} else if (marker == markers[2]) {
			// When the touch Y exceeds a quarter of the view height, the four side markers shift
			// by the same delta the centre moved; otherwise the centre pushes any arm marker it
			// crosses.
			if (marker.getTouchY() > (getHeight() * CENTRAL_MARKER_TOP_TO_BOTTOM_PART_RATIO)) {
				offsetSideMarkers(marker.getX() - previousX);
			} else {
				moveMarker(marker, 1, 3, 0, 1);
			}
		} else if (marker == markers[3]) {
			moveMarker(marker, null, markers[4], markers[2].getX(), 1);                    // move the other marker of the same arm too
		} else if (marker == markers[4]) {
			moveMarker(marker, markers[3], null, markers[2].getX(), 1);                    // move the other marker of the same arm too
		}

		recalculateIntersections();
		recalculateApproximationLines();
	}

	private void recalculateApproximationLines() {
		if (sorHandleHolder != null) {
			recalculateApproximationLine(approximationLines[0], markers[0], markers[1]);
			recalculateApproximationLine(approximationLines[1], markers[3], markers[4]);
		}
	}

	private void recalculateApproximationLine(ApproximationLine al, Marker markerLeft, Marker markerRight) {
		al.setLeft(markerLeft.getX());
		al.setRight(markerRight.getX());
		// Relative x is mapped to trace distance as the minimum length plus x times the length
		// span.
		double leftX  = sorHandleHolder.getMinLength() + (markerLeft.getX()  * sorHandleHolder.getLength());
		double rightX = sorHandleHolder.getMinLength() + (markerRight.getX() * sorHandleHolder.getLength());
		double ab[] = SorInfo.getApproximationLine(sorHandleHolder.sorHandle, leftX, rightX);
		// Taking ab as the slope and intercept of level over distance, and relative y as 1 -
		// (level - minLevel) / level span, yields these coefficients. Example: minLength 0, length
		// 10, minLevel 0, level span 20 and ab = (-0.5, 15) give slope 0.25 and intercept 0.25, so
		// x = 1 maps to level 10 and y = 0.5.
		al.setA((float)(-ab[0] * sorHandleHolder.getLength() / sorHandleHolder.getLevel()));
		al.setB(1 - (float)((ab[0] * sorHandleHolder.getMinLength() + ab[1] - sorHandleHolder.getMinLevel()) / sorHandleHolder.getLevel()));
	}

	private void moveMarker(Marker marker, Marker markerFromArmLeft, Marker markerFromArmRight, float limitLeft, float limitRight) {
		if (marker.getX() < limitLeft) marker.setX(limitLeft);
		if (marker.getX() > limitRight) marker.setX(limitRight);

		if (markerFromArmLeft != null && markerFromArmLeft.getX() > marker.getX()) {
			markerFromArmLeft.setX(marker.getX());
		}
		if (markerFromArmRight != null && markerFromArmRight.getX() < marker.getX()) {
			markerFromArmRight.setX(marker.getX());
		}
	}

	/**
	 * Clamps the marker to the limits, then walks outward from the given indices. Any marker at or
	 * below armLeftMarkerIndex that lies right of it, and any marker from armRightMarkerIndex up
	 * that lies left of it, is moved onto it.
	 */
	private void moveMarker(Marker marker, int armLeftMarkerIndex, int armRightMarkerIndex, float limitLeft, float limitRight) {
		if (marker.getX() < limitLeft) marker.setX(limitLeft);
		if (marker.getX() > limitRight) marker.setX(limitRight);

		float markerX = marker.getX();

		for(int i = armLeftMarkerIndex; i >= 0; --i) {
			if (markers[i].getX() > markerX) markers[i].setX(markerX);
		}
		for(int i = armRightMarkerIndex; i < markers.length; ++i) {
			if (markers[i].getX() < markerX) markers[i].setX(markerX);
		}
	}

	private void offsetSideMarkers(float offset) {
		offsetMarker(markers[0], offset);
		offsetMarker(markers[1], offset);
		offsetMarker(markers[3], offset);
		offsetMarker(markers[4], offset);
	}

	/**
	 * Each marker is clamped to [0, 1] on its own, so at an edge an arm's two markers can end up
	 * on the same x.
	 */
	private void offsetMarker(Marker marker, float offset) {
		float newPos = marker.getX() + offset;
		if (newPos < 0) {
			newPos = 0;
		} else if (newPos > 1) {
			newPos = 1;
		}
		marker.setX(newPos);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawn after super.onDraw, so the lines appear over whatever it paints.
		for (ApproximationLine approximationLine : approximationLines) {
			approximationLine.draw(canvas, getWidth(), getHeight());
		}
	}
}
