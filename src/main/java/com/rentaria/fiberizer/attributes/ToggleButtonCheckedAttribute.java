/*
 * Two-way binding of a ToggleButton's checked state to a Boolean: values are written with
 * setChecked and read back live from the button, so nothing is cached here.
 */
package com.rentaria.fiberizer.attributes;

import android.widget.ToggleButton;

import gueei.binding.ViewAttribute;

/**
 * Atribute for ToggleButton that bind its internal state.
 */
public class ToggleButtonCheckedAttribute extends ViewAttribute<ToggleButton, Boolean> {

    public ToggleButtonCheckedAttribute(ToggleButton view, String attributeId) {
        super(Boolean.class, view, attributeId);
    }

    @Override
    protected void doSetAttributeValue(Object newValue) {
        // Null and non-Boolean values are ignored.
        if (newValue instanceof Boolean) {
            getView().setChecked((Boolean) newValue);
        }
    }

    @Override
    public Boolean get() {
        return getView().isChecked();
    }
}
