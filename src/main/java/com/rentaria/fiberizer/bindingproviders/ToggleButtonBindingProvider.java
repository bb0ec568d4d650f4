/*
 * Maps the "checked" attribute of a ToggleButton to a ToggleButtonCheckedAttribute for two-way
 * binding of its state; any other view or attribute name returns null, meaning this provider does
 * not handle it.
 */
package com.rentaria.fiberizer.bindingproviders;

import android.view.View;
import android.widget.ToggleButton;

import com.rentaria.fiberizer.attributes.ToggleButtonCheckedAttribute;

import gueei.binding.ViewAttribute;
import gueei.binding.bindingProviders.BindingProvider;

public class ToggleButtonBindingProvider extends BindingProvider {

    public static final String CHECKED_ATTRIBUTE = "checked";

    @Override
    public <Tv extends View> ViewAttribute<Tv, ?> createAttributeForView(View view, String attribute) {

        if (view instanceof ToggleButton && CHECKED_ATTRIBUTE.equals(attribute)) {
            return (ViewAttribute<Tv, ?>) new ToggleButtonCheckedAttribute((ToggleButton) view, CHECKED_ATTRIBUTE);
        } else {
            return null;
        }
    }
}
