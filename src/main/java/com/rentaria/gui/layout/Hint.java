/*
 * Overlay that, once attached to a window, registers with the nearest HintableViewContainer
 * ancestor, starts hidden and hides itself again on any click; the container makes it visible over
 * a clicked HintableView.
 */
package com.rentaria.gui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A hint shown upon a clicked HintableView; hides itself when clicked.
 * Must have a HintableViewContainer up in the hierarchy.
 */
public class Hint extends FrameLayout implements View.OnClickListener {

	public Hint(Context context) {
		super(context);
	}

	public Hint(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Hint(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Registration repeats on every attach; the container accepts the same Hint again but
		// rejects a different one.
		HintableViewContainer container = HintableViewContainer.findParentHintableViewContainer(this);
		if (container == null) {
			throw new IllegalStateException("Hint must have a HintableViewContainer up in the hierarchy");
		} else {
			container.attach(this);
		}

		setVisibility(GONE);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		setVisibility(GONE);
	}
}
