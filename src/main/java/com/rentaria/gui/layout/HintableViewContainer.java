/*
 * Ancestor that owns at most one Hint and places it over whichever HintableView was clicked last.
 * Hints and hintable views find it by walking up their parent chains when attached. A click
 * arrives through onHintableViewClick, which stores the view, sizes and offsets the hint from
 * screen coordinates and shows it. Each measure pass repositions a visible hint, or hides it once
 * its view is no longer shown.
 */
package com.rentaria.gui.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * A parent for HintableViews. Holds one Hint (only one hint can be attached at the time).
 * Handles hintable view clicks, positions and shows the hint upon the clicked view.
 */
public class HintableViewContainer extends FrameLayout {

	private Hint hint;
	private View hintedView;

	public HintableViewContainer(Context context) {
		super(context);
	}

	public HintableViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HintableViewContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	void attach(Hint hint) {
		// Attaching the same Hint again is allowed, since a Hint registers on every window attach.
		if (this.hint != null && this.hint != hint) {
			throw new IllegalStateException("Only one Hint at a time can be attached to HintableViewContainer");
		}

		this.hint = hint;
	}

	static HintableViewContainer findParentHintableViewContainer(View view) {
		ViewParent parent = view.getParent();
		while (parent != null && !(parent instanceof HintableViewContainer)) {
			parent = parent.getParent();
		}
		// Null when the chain ends without a container.
		return (HintableViewContainer)parent;
	}

	void onHintableViewClick(View hintableView) {
		if (hint != null) {
			this.hintedView = hintableView;
			positionHintUponView();
			hint.setVisibility(VISIBLE);
		}
	}

	private void positionHintUponView() {
		Rect containerScreenRect = getScreenRect(this);
		Rect targetViewScreenRect = getScreenRect(hintedView);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(targetViewScreenRect.width(), LayoutParams.WRAP_CONTENT, Gravity.TOP);
		// Example: a container at screen (0,100)-(480,800) and a target at (40,300)-(440,360) give
		// a hint width of 400 and margins of left 40, top 200, right 40.
		lp.setMargins(targetViewScreenRect.left - containerScreenRect.left, targetViewScreenRect.top - containerScreenRect.top, containerScreenRect.right - targetViewScreenRect.right, 0);
		hint.setLayoutParams(lp);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (hint != null && hint.getVisibility() == VISIBLE && hintedView != null) {
			if (!hintedView.isShown()) { // hide hint in case hintedView is no longer on screen
				hint.setVisibility(GONE);
			} else {
				positionHintUponView();
			}
		}
	}

	private static Rect getScreenRect(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
	}
}
