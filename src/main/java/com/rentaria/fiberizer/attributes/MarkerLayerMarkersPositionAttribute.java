/*
 * Two-way binding between a MarkerLayer's marker positions and a MarkersPosition model value.
 * Setting a value hands it to the layer, reads go straight to the layer, and the layer's
 * position-change callback tells the binding framework that the value changed.
 */
package com.rentaria.fiberizer.attributes;

import com.rentaria.gui.marker.Marker;
import com.rentaria.gui.marker.MarkerLayer;
import com.rentaria.gui.marker.MarkersPosition;

import gueei.binding.ViewAttribute;

public class MarkerLayerMarkersPositionAttribute extends ViewAttribute<MarkerLayer, MarkersPosition>
        implements MarkerLayer.OnMarkerPositionChangedListener {

    public MarkerLayerMarkersPositionAttribute(MarkerLayer view, String attributeId) {
        super(MarkersPosition.class, view, attributeId);
        view.subscribeOnMarkerPositionChanges(this);
    }

    @Override
    protected void doSetAttributeValue(Object newValue) {
        MarkersPosition markersPosition = (MarkersPosition) newValue;
        getView().setMarkersPosition(markersPosition);
    }

    @Override
    public MarkersPosition get() {
        return getView().getMarkersPosition();
    }

    @Override
    public void onMarkerPositionChanged(MarkerLayer sender, Marker[] markers) {
        // The marker array is not used; the layer itself holds the positions that get() returns.
        notifyChanged();
    }
}
