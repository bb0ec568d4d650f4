/*
 * Binds an integer model value to an ImageView's drawable level, pushing each Integer to the view
 * and keeping a copy so the bound value can be read back.
 */
package com.rentaria.fiberizer.attributes;

import android.widget.ImageView;

import gueei.binding.ViewAttribute;

/**
 * Attribute for ImageView, that correspond to image level.
 */
public class ImageViewLevelAttribute extends ViewAttribute<ImageView, Integer> {

    /**
     * Last level pushed to the view; null until an Integer arrives.
     */
    private Integer level;

    public ImageViewLevelAttribute(ImageView view, String attributeId) {
        super(Integer.class, view, attributeId);
    }

    @Override
    protected void doSetAttributeValue(Object newValue) {
        if (newValue instanceof Integer) {
            level = (Integer) newValue;
            getView().setImageLevel(level);
        }
    }

    @Override
    public Integer get() {
        return level;
    }
}
