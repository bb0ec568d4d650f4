/*
 * Two-way binding of a TraceView's markers mode: TraceView.MarkersMode values are set on the view
 * and reads return the view's current mode, so nothing is stored here.
 */
package com.rentaria.fiberizer.attributes;

import com.rentaria.gui.TraceView;

import gueei.binding.ViewAttribute;

public class TraceViewMarkersModeAttribute extends ViewAttribute<TraceView, TraceView.MarkersMode> {

    public TraceViewMarkersModeAttribute(TraceView view, String attributeId) {
        super(TraceView.MarkersMode.class, view, attributeId);
    }

    @Override
    protected void doSetAttributeValue(Object newValue) {
        if (newValue instanceof TraceView.MarkersMode) {
            getView().setMarkersMode((TraceView.MarkersMode) newValue);
        }
    }

    @Override
    public TraceView.MarkersMode get() {
        return getView().getMarkersMode();
    }
}
