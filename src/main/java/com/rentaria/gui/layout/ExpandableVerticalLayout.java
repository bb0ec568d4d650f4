/*
 * Vertical container that gives each direct ExpandableLayoutItem child a header inflated from one
 * shared template and relays their toggles to a single OnChildExpandedListener. The template id
 * comes either from the constructor or from the required item_header_template attribute.
 */
package com.rentaria.gui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;
import android.widget.LinearLayout;

import com.rentaria.fiberizer.R;

/**
 * The layout which can have its items expanded/collapsed.
 * Only one children level is supported.
 */
public class ExpandableVerticalLayout extends LinearLayout implements ExpandableLayoutItem.OnExpandedListener {

	/**
	 * 0 is never a valid resource id, so it marks an absent attribute.
	 */
	private final int UNSPECIFIED_ID = 0;

	private int itemHeaderTemplateId = UNSPECIFIED_ID;
	
	private OnChildExpandedListener onChildExpandedListener;
	
	public static interface OnChildExpandedListener {
		public void onChildExpanded();
	}
	
	public ExpandableVerticalLayout(Context context, int itemHeaderTemplateId) {
		super(context);

		this.itemHeaderTemplateId = itemHeaderTemplateId;

		setOrientation(VERTICAL);
	}

	public ExpandableVerticalLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableVerticalLayout);
		itemHeaderTemplateId = a.getResourceId(R.styleable.ExpandableVerticalLayout_item_header_template, UNSPECIFIED_ID);
		if (itemHeaderTemplateId == UNSPECIFIED_ID) {
			throw new InflateException("item_header_template property must be defined");
		}	
		a.recycle();
	}

	/**
	 * Android calls onFinishInflate only after XML inflation, so only children declared in the
	 * layout file get headers and listeners here; children of other types are left alone.
	 */
	@Override
	protected void onFinishInflate() {
		
		int childCount = getChildCount();
		for(int i = 0; i < childCount; ++i) {
			View child = getChildAt(i);
			if (child instanceof ExpandableLayoutItem) {
				((ExpandableLayoutItem)child).setHeader(itemHeaderTemplateId);
				((ExpandableLayoutItem)child).setOnExpandedListener(this);
			}
		}
		
		super.onFinishInflate();
	}

	@Override
	public void onExpanded(boolean expanded) {
		if (onChildExpandedListener != null) {
			// The expanded flag is dropped, so listeners learn only that some item toggled.
			onChildExpandedListener.onChildExpanded();
		}
	}
	
	public void setOnChildExpandedListener(OnChildExpandedListener onChildExpandedListener) {
		this.onChildExpandedListener = onChildExpandedListener;
	}

}
