/*
 * Two-way binding of a TraceView's SorHandle: SorHandle values are set on the view, others
 * including null are ignored, and reads return whatever handle the view currently holds.
 */
package com.rentaria.fiberizer.attributes;

import com.rentaria.gui.TraceView;
import com.rentaria.sor.SorHandle;

import gueei.binding.ViewAttribute;

public class TraceViewSorDataAttribute extends ViewAttribute<TraceView, SorHandle> {

    public TraceViewSorDataAttribute(TraceView view, String attributeId) {
        super(SorHandle.class, view, attributeId);
    }

    @Override
    protected void doSetAttributeValue(Object newValue) {
        if (newValue instanceof SorHandle) {
            getView().setSorHandle((SorHandle) newValue);
        }
    }

    @Override
    public SorHandle get() {
        return getView().getSorHandle();
    }
}
