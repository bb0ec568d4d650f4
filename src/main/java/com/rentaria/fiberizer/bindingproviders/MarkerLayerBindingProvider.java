/*
 * Creates the bindable attributes of a MarkerLayer: "markersPosition" yields the two-way position
 * attribute and "onMarkerDragging" the drag command attribute. Any other name, or a view that is
 * not a MarkerLayer, returns null, meaning this provider does not handle it.
 */
package com.rentaria.fiberizer.bindingproviders;

import android.view.View;

import com.rentaria.fiberizer.attributes.MarkerLayerMarkersPositionAttribute;
import com.rentaria.fiberizer.attributes.MarkerLayerOnMarkerDragging;
import com.rentaria.gui.marker.MarkerLayer;

import gueei.binding.ViewAttribute;
import gueei.binding.bindingProviders.BindingProvider;

public class MarkerLayerBindingProvider extends BindingProvider {

    public static final String MARKERS_POSITION_ATTRIBUTE = "markersPosition";
    public static final String ON_MARKER_DRAGGING_COMMAND = "onMarkerDragging";

    @SuppressWarnings("unchecked")
    @Override
    public <Tv extends View> ViewAttribute<Tv, ?> createAttributeForView(
            View view, String attribute) {
        // Raw type lets both attribute classes be assigned here before the unchecked generic
        // return.
        ViewAttribute result = null;
        if (view instanceof MarkerLayer) {
            if (MARKERS_POSITION_ATTRIBUTE.equals(attribute)) {
                result = new MarkerLayerMarkersPositionAttribute(
                        (MarkerLayer) view, MARKERS_POSITION_ATTRIBUTE);
            } else if (ON_MARKER_DRAGGING_COMMAND.equals(attribute)) {
                result = new MarkerLayerOnMarkerDragging(
                        (MarkerLayer) view
                        , ON_MARKER_DRAGGING_COMMAND);

            }
        }
        return result;
    }
}
