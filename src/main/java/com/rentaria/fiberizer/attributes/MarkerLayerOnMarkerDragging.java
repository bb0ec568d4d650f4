/*
 * Turns marker drags on a MarkerLayer into calls of a bound command: the attribute subscribes when
 * the framework registers it, and each drag notification invokes the command with the layer and
 * its current markers position.
 */
package com.rentaria.fiberizer.attributes;

import com.rentaria.gui.marker.Marker;
import com.rentaria.gui.marker.MarkerLayer;

import gueei.binding.viewAttributes.ViewEventAttribute;

public class MarkerLayerOnMarkerDragging extends ViewEventAttribute<MarkerLayer> implements
        MarkerLayer.OnMarkerDraggingListener {

    public MarkerLayerOnMarkerDragging(MarkerLayer view, String attributeId) {
        super(view, attributeId);
    }

    @Override
    protected void registerToListener(MarkerLayer view) {
        view.subscribeOnMarkerDragging(this);
    }

    @Override
    public void onMarkerWasDragged(MarkerLayer sender, Marker[] markers) {
        invokeCommand(sender, sender.getMarkersPosition());
    }
}
