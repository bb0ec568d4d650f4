/*
 * Keeps two vertical markers named from the a and b string resources, both in the first marker
 * color and placed at one and two thirds of the visible span on creation. After every move the
 * names are reassigned so that the marker further left carries the left name. A MarkersPosition
 * maps to them through the inner points of its arms.
 */
package com.rentaria.gui.marker;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Pair;

import com.rentaria.fiberizer.R;

/**
 * Responsible for maintaining two markers
 */
public class TwoMarkerLayer extends MarkerLayer {
    private String leftMarkerName;
    private String rightMarkerName;

    public TwoMarkerLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        leftMarkerName = context.getString(R.string.a);
        rightMarkerName = context.getString(R.string.b);
        markers = new Marker[]{new VerticalMarker(this), new VerticalMarker(this)};
        markers[0].setName(leftMarkerName);
        markers[1].setName(rightMarkerName);
        for (Marker marker : markers) {
            marker.setColor(markerColor1);
        }
        bringMarkersToView();
    }

    private Marker[] markers;

    @Override
    public Marker[] getMarkers() {
        return markers;
    }

    @Override
    public void onMarkerPositionChanged(Marker marker, float oldX) {
        // Equal x keeps marker 0 as the left marker.
        boolean markersInNaturalOrder = markers[0].getX() <= markers[1].getX();
        markers[0].setName(markersInNaturalOrder ? leftMarkerName : rightMarkerName);
        markers[1].setName(markersInNaturalOrder ? rightMarkerName : leftMarkerName);
    }

    @Override
    public void setMarkersPositionImpl(MarkersPosition markersPosition) {
        assert markers.length == 2;
        // Marker 0 takes the second point of the left arm, and marker 1 the first point of the
        // right arm.
        markers[0].setXY(markersPosition.leftArm.second.x, markersPosition.leftArm.second.y);
        markers[1].setXY(markersPosition.rightArm.first.x, markersPosition.rightArm.first.y);
    }

    @Override
    public MarkersPosition getMarkersPosition() {
        assert markers.length == 2;
        // Both points of each arm are the marker itself and the center is their midpoint: markers
        // at (0.2, 0.4) and (0.6, 0.8) give a center of (0.4, 0.6).
        return new MarkersPosition(
                Pair.create(new PointF(markers[0].x, markers[0].y), new PointF(markers[0].x, markers[0].y)),
                new PointF((markers[0].x + markers[1].x) / 2, (markers[0].y + markers[1].y) / 2),
                Pair.create(new PointF(markers[1].x, markers[1].y), new PointF(markers[1].x, markers[1].y))
        );
    }

}
