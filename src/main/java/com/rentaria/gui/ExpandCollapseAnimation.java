/*
 * Animates a view's width or height from startSize to endSize by rewriting its layout params on
 * every frame. The view is set to GONE while the interpolated size is zero or less, and to VISIBLE
 * otherwise.
 */
package com.rentaria.gui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandCollapseAnimation extends Animation {

    public enum Orientation {
        HORIZONTAL_ANIMATION,
        VERTICAL_ANIMATION
    }

    private Orientation orientation;

    private final View view;
    private final int startSize;
    private final int deltaSize;

    public ExpandCollapseAnimation(View view, Orientation orientation, int startSize, int endSize) {
        assert (view != null);
        this.view = view;
        this.startSize = startSize;
        // Negative when collapsing, for example 200 to 0 gives -200.
        this.deltaSize = endSize - startSize;
        this.orientation = orientation;
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: startSize 0, endSize 200 and interpolatedTime 0.25 give 0 + 200 * 0.25 = 50;
        // the cast truncates any fraction.
        int resultSize = (int) (startSize + deltaSize * interpolatedTime);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        switch (orientation) {
            case HORIZONTAL_ANIMATION:
                lp.width = resultSize;
                break;
            case VERTICAL_ANIMATION:
                lp.height = resultSize;
                break;
        }
        view.setLayoutParams(lp);

        int visibility = resultSize > 0 ? View.VISIBLE : View.GONE;
        // Visibility is only set when it changes, which avoids a redundant call on every frame.
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }
}
