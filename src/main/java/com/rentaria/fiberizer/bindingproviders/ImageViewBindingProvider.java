/*
 * Maps the layout attribute name "level" on an ImageView to an ImageViewLevelAttribute; any other
 * view or attribute name yields null, meaning this provider does not handle it.
 */
package com.rentaria.fiberizer.bindingproviders;

import android.view.View;
import android.widget.ImageView;

import com.rentaria.fiberizer.attributes.ImageViewLevelAttribute;

import gueei.binding.ViewAttribute;
import gueei.binding.bindingProviders.BindingProvider;

/**
 * Binding provider for the image level attribute of ImageView.
 */
public class ImageViewBindingProvider extends BindingProvider {

    /**
     * Compared with equals, so the match is exact and case-sensitive.
     */
    public static final String LEVEL_ATTRIBUTE = "level";

    @SuppressWarnings("unchecked")
    @Override
    public <Tv extends View> ViewAttribute<Tv, ?> createAttributeForView(View view, String attribute) {
        if (view instanceof ImageView && LEVEL_ATTRIBUTE.equals(attribute)) {
            return (ViewAttribute<Tv, ?>) new ImageViewLevelAttribute((ImageView) view, LEVEL_ATTRIBUTE);
        } else {
            return null;
        }
    }
}
