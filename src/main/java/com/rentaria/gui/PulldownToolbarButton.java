/*
 * Toggle button with empty text in both states, so it shows no label.
 */
package com.rentaria.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class PulldownToolbarButton extends ToggleButton {

	public PulldownToolbarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTextOff("");
		setTextOn("");
		setText("");
	}

}
