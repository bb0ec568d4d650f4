/*
 * Frame that, once attached, reports its own clicks to the nearest HintableViewContainer ancestor
 * so the container can show its hint over it. Click listeners accumulate instead of replacing each
 * other, so callers can add their own alongside the internal one.
 */
package com.rentaria.gui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A view being hintable. Should have a HintableViewContainer up in the hierarchy.
 */
public class HintableView extends FrameLayout implements View.OnClickListener {

	/**
	 * Looked up again on each attach; onClick relies on it being set.
	 */
	private HintableViewContainer parent;

	private List<View.OnClickListener> onClickListeners;

	public HintableView(Context context) {
		super(context);
	}

	public HintableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HintableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Adds the listener instead of replacing, since this view uses its own click listener
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		
		// The first call installs one dispatcher with the superclass, which calls every collected
		// listener in the order they were added; later calls only append to the list.
		if (onClickListeners == null) {
			onClickListeners = new ArrayList<View.OnClickListener>();
			super.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					for(OnClickListener listener : onClickListeners) {
						listener.onClick(v);
					}
				}
			});
		}
		
		onClickListeners.add(listener);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		parent = HintableViewContainer.findParentHintableViewContainer(this);
		if (parent == null) {
			throw new IllegalStateException("HintableView must have a HintableViewContainer up in the hierarchy");
		}
		// The contains check stops a detach followed by a re-attach from registering this view
		// twice.
		if (onClickListeners == null || !onClickListeners.contains(this)) {
			setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		parent.onHintableViewClick(this);
	}
}
