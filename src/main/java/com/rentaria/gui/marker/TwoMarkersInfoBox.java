/*
 * Shows a six-row readout for two markers named a and b: their positions, the span between them,
 * attenuation per length, level loss and reflectance from SorInfo. The rows are created once the
 * layout is inflated. Values are refreshed on each position callback, but only while a SorHandle
 * is set.
 */
package com.rentaria.gui.marker;

import android.content.Context;
import android.util.AttributeSet;

import com.rentaria.fiberizer.R;
import com.rentaria.sor.SorHandle;
import com.rentaria.sor.SorInfo;
import com.rentaria.sor.StringFormatter;

import java.security.InvalidParameterException;

/**
 * Displays a, b, b-a, attenuation, loss and reflectance info for two markers
 */
public class TwoMarkersInfoBox extends MarkersInfoBox {
    private String leftMarkerName;
    private String rightMarkerName;

    public TwoMarkersInfoBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        leftMarkerName = context.getString(R.string.a);
        rightMarkerName = context.getString(R.string.b);
    }

    @Override
    public void onMarkerPositionChanged(MarkerLayer sender, Marker[] markers) {
        SorHandle sorHandle = getSorHandle();
        if (sorHandle == null) {
            return;
        }
        // At least two markers are required, plus one marker carrying each name; either failure
        // throws.
        if (markers.length < 2) {
            throw new InvalidParameterException("markers");
        }
        Marker leftMarker = getMarkerWithName(markers, leftMarkerName);
        Marker rightMarker = getMarkerWithName(markers, rightMarkerName);
        double leftKm = markerToKm(leftMarker);
        double rightKm = markerToKm(rightMarker);
        double leftDb = markerToDb(leftMarker);
        double rightDb = markerToDb(rightMarker);
        // With left at 2 km and 10 dB and right at 6 km and 9 dB, the span is 4 and the loss is 1,
        // so the attenuation is 0.25 per km.
        double lengthKm = rightKm - leftKm;
        double levelDb = leftDb - rightDb;
        // A formatter must be set whenever a handle is set, because it is used here without a null
        // check.
        StringFormatter stringFormatter = getStringFormatter();
        setRowValueText(0, stringFormatter.formatLengthKmWithUnit(leftKm));
        setRowValueText(1, stringFormatter.formatLengthKmWithUnit(rightKm));
        setRowValueText(2, stringFormatter.formatLengthKmWithUnit(lengthKm));
        // Spans below 1e-5, including negative ones, show 0 instead of being divided by.
        setRowValueText(3, stringFormatter.formatLevelPerLengthDbKmWithUnit(lengthKm < 1e-5 ? 0 : levelDb / lengthKm));
        setRowValueText(4, stringFormatter.formatLevelDbWithUnit(levelDb));
        setRowValueText(5, stringFormatter.formatLevelDbWithUnit(SorInfo.getReflectance(sorHandle, leftKm, rightKm)));
    }

    @Override
    protected void onFinishInflate() {
        Context ctx = getContext();
        // The order of these rows fixes the indices 0 to 5 used in onMarkerPositionChanged.
        addRow(ctx.getString(R.string.a));
        addRow(ctx.getString(R.string.b));
        addRow(String.format("%s-%s", ctx.getString(R.string.b), ctx.getString(R.string.a)));
        addRow(ctx.getString(R.string.attn));
        addRow(ctx.getString(R.string.loss));
        addRow(ctx.getString(R.string.refl));
        super.onFinishInflate();
    }

    private Marker getMarkerWithName(Marker[] markers, String name) {
        for (Marker m : markers) {
            // Returns the first marker with an equal name; every marker checked must have a
            // non-null name.
            if (m.getName().equals(name)) {
                return m;
            }
        }
        throw new IllegalStateException("There is no marker with name " + name);
    }
}
