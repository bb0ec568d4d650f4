/*
 * Four-row info box for a five-marker layer: it converts each marker to a distance in km and asks
 * SorInfo for event parameters at the central marker, passing the four side markers alongside it.
 * It then writes the position, splice loss, reflection and attenuation into the rows.
 */
package com.rentaria.gui.marker;

import android.content.Context;
import android.util.AttributeSet;

import com.rentaria.fiberizer.R;
import com.rentaria.sor.SorHandle;
import com.rentaria.sor.SorInfo;
import com.rentaria.sor.StringFormatter;

import java.security.InvalidParameterException;

public class FiveMarkersInfoBox extends MarkersInfoBox {

	public FiveMarkersInfoBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMarkerPositionChanged(MarkerLayer sender, Marker[] markers) {
		SorHandle sorHandle = getSorHandle();
		if (sorHandle == null) return;

		// Markers 0 and 1 form the left arm, 3 and 4 the right, with 2 in the centre; fewer than
		// five cannot be mapped this way.
		if (markers.length < 5) throw new InvalidParameterException("markers");
		double kmPos = markerToKm(markers[2]);
		double[] kmReflectionPos = { markerToKm(markers[0]), markerToKm(markers[1]), markerToKm(markers[3]), markerToKm(markers[4]) };
		double eventParameters[] = SorInfo.getEventParameters(getSorHandle(), kmPos, kmReflectionPos);
		StringFormatter formatter = getStringFormatter();
		setRowValueText(0, formatter.formatLengthKmWithUnit(kmPos));
		setRowValueText(1, formatter.formatLevelDbWithUnit(eventParameters[0])); // splice loss
		setRowValueText(2, formatter.formatLevelDbWithUnit(eventParameters[1])); // reflection
		setRowValueText(3, formatter.formatLevelPerLengthDbKmWithUnit(eventParameters[2])); // attenuation
	}

	@Override
	protected void onFinishInflate() {
		Context context = getContext();
		// Rows must be added in this order because onMarkerPositionChanged fills them by index, 0
		// to 3.
		addRow(context.getString(R.string.pos));
		addRow(context.getString(R.string.splice)); // splice loss
		addRow(context.getString(R.string.refl)); // reflection
		addRow(context.getString(R.string.attn)); // attenuation
		super.onFinishInflate();
	}
}
