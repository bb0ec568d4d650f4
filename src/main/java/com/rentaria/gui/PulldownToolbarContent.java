/*
 * Holds the toolbar's collapsible content and switches its width or height between zero and the
 * size it had when first measured. expand does this at once through its layout params, and
 * animateExpanding does it by animation. The parent calls setExpandingHorizontal first to choose
 * the axis.
 */
package com.rentaria.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PulldownToolbarContent extends FrameLayout {
	
	/**
	 * -1 marks a size not yet measured; onMeasure records the first measured value and never
	 * updates it afterwards.
	 */
	private int height = -1;
	private int width = -1;
	private boolean isExpandingHorizontal = false;

	public PulldownToolbarContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void animateExpanding(boolean isExpanding) {
		ExpandCollapseAnimation a = new ExpandCollapseAnimation(
			this, (isExpandingHorizontal ?
				ExpandCollapseAnimation.Orientation.HORIZONTAL_ANIMATION :
				ExpandCollapseAnimation.Orientation.VERTICAL_ANIMATION),
			getStartSize(isExpanding), getEndSize(isExpanding)
		);
		a.setDuration(150);
		startAnimation(a);
	}
	
	public void expand(boolean isExpanding) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		int size = getEndSize(isExpanding);
		if (isExpandingHorizontal) {
			lp.width = size;
		}
		else {
			lp.height = size;
		}
		setLayoutParams(lp);
	}
	
	public void setExpandingHorizontal(boolean isHorizontal) {
		isExpandingHorizontal = isHorizontal;
	}
	
	/**
	 * Expanding runs from 0 to the recorded size and collapsing runs back to 0; for example, a
	 * vertical height of 120 collapses from 120 to 0.
	 */
	private int getStartSize(boolean isExpanding) {
		if (isExpanding) {
			return 0;
		}
		else {
			return isExpandingHorizontal ? width : height;
		}
	}

	private int getEndSize(boolean isExpanding) {
		if (isExpanding) {
			return isExpandingHorizontal ? width : height;
		}
		else {
			return 0;
		}
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (height < 0) {
			height = getMeasuredHeight();
		}
		if (width < 0) {
			width = getMeasuredWidth();
		}
	}
	
}
