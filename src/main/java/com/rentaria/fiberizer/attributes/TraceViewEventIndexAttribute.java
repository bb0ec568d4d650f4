/*
 * Sends a bound integer to a TraceView as its event index; values are only written to the view,
 * and non-Integer values, including null, are ignored.
 */
package com.rentaria.fiberizer.attributes;

import com.rentaria.gui.TraceView;

import gueei.binding.ViewAttribute;

public class TraceViewEventIndexAttribute extends ViewAttribute<TraceView, Integer> {

    public TraceViewEventIndexAttribute(TraceView view, String attributeId) {
        super(Integer.class, view, attributeId);
    }

    @Override
    protected void doSetAttributeValue(Object newValue) {
        if (newValue instanceof Integer) {
            getView().setEventIndex((Integer) newValue);
        }
    }

    @Override
    public Integer get() {
        return null;
    }
}
