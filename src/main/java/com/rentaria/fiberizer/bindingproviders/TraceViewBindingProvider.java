/*
 * Creates the bindable attributes of a TraceView from their layout names. Three bind data: sorData
 * (two-way SorHandle), eventIndex (an integer sent to the view) and markersMode (two-way mode).
 * Two bind Commands, bringMarkersToView and resetPanAndZoom, whose invocation triggers the
 * matching view action. A view that is not a TraceView, or an unknown name, gives null, meaning
 * this provider does not handle it.
 */
package com.rentaria.fiberizer.bindingproviders;

import android.view.View;

import com.rentaria.fiberizer.attributes.TraceViewBringMarkersToViewAttribute;
import com.rentaria.fiberizer.attributes.TraceViewEventIndexAttribute;
import com.rentaria.fiberizer.attributes.TraceViewMarkersModeAttribute;
import com.rentaria.fiberizer.attributes.TraceViewResetPanAndZoomAttribute;
import com.rentaria.fiberizer.attributes.TraceViewSorDataAttribute;
import com.rentaria.gui.TraceView;

import gueei.binding.ViewAttribute;
import gueei.binding.bindingProviders.BindingProvider;

public class TraceViewBindingProvider extends BindingProvider {

    public static final String SOR_DATA_ATTRIBUTE = "sorData";
    public static final String EVENT_INDEX_ATTRIBUTE = "eventIndex";
    public static final String MARKERS_MODE_ATTRIBUTE = "markersMode";
    public static final String BRING_MARKERS_TO_VIEW_ATTRIBUTE = "bringMarkersToView";
    public static final String RESET_PAN_AND_ZOOM_ATTRIBUTE = "resetPanAndZoom";

    @SuppressWarnings("unchecked")
    @Override
    public <Tv extends View> ViewAttribute<Tv, ?> createAttributeForView(
            View view, String attribute) {
        // Raw type so each branch can assign a different attribute class before the single
        // unchecked cast on return.
        ViewAttribute result = null;
        // Each name is matched exactly and case-sensitively, and the created attribute receives
        // the same constant as its id.
        if (view instanceof TraceView) {
            if (SOR_DATA_ATTRIBUTE.equals(attribute)) {
                result = new TraceViewSorDataAttribute((TraceView) view, SOR_DATA_ATTRIBUTE);
            } else if (EVENT_INDEX_ATTRIBUTE.equals(attribute)) {
                result = new TraceViewEventIndexAttribute((TraceView) view, EVENT_INDEX_ATTRIBUTE);
            } else if (MARKERS_MODE_ATTRIBUTE.equals(attribute)) {
                result = new TraceViewMarkersModeAttribute((TraceView) view, MARKERS_MODE_ATTRIBUTE);
            } else if (BRING_MARKERS_TO_VIEW_ATTRIBUTE.equals(attribute)) {
                result = new TraceViewBringMarkersToViewAttribute((TraceView) view, BRING_MARKERS_TO_VIEW_ATTRIBUTE);
            } else if (RESET_PAN_AND_ZOOM_ATTRIBUTE.equals(attribute)) {
                result = new TraceViewResetPanAndZoomAttribute((TraceView) view, RESET_PAN_AND_ZOOM_ATTRIBUTE);
            }
        }
        return result;
    }
}
