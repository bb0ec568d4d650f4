/*
 * Collapsible vertical container holding a header view and one content child. The header is
 * inflated from a template through setHeader and inserted at index 0; clicking it flips the
 * expanded flag through setExpanded, animates the child and reports the new state to an
 * OnExpandedListener. The first onMeasure finds the content child, applies the initial state
 * without animation and caches the child's full height, which every later animation uses as its
 * expanded size. The expanded flag survives configuration changes in a Bundle that wraps the
 * superclass state.
 */
package com.rentaria.gui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentaria.fiberizer.R;
import com.rentaria.gui.ExpandCollapseAnimation;

/**
 * The layout, able to expand/collapse.
 * This layout may have only one child, similar to ScrollView.
 */
public class ExpandableLayoutItem extends LinearLayout {

	/**
	 * AT_MOST with (1 << 30) - 1, the largest size the 30 size bits of a MeasureSpec can hold, so
	 * the child may be as tall as it wants.
	 */
	private static final int UNLIMITED_HEIGHT_SPEC = MeasureSpec.makeMeasureSpec((1 << 30) - 1, MeasureSpec.AT_MOST);

	private View header;
	private View headerImage;
	private View childView;

	private String title;
	private boolean isExpanded = true;
	/**
	 * -1 means the child has not been measured yet; onMeasure replaces it once with the
	 * unlimited-height measurement and never recomputes it afterwards.
	 */
	private int childExpandedHeight = -1;

	private OnExpandedListener onExpandedListener;

	private static final String EXPANDED_INSTANCE_STATE_PARAM = "EXPANDED_INSTANCE_STATE_PARAM";
	private static final String SUPER_CLASS_INSTANCE_STATE_PARAM = "SUPER_CLASS_INSTANCE_STATE_PARAM";

	public static interface OnExpandedListener {
		public void onExpanded(boolean expanded);
	};

	public void setOnExpandedListener(OnExpandedListener onExpandedListener) {
		this.onExpandedListener = onExpandedListener;
	}

	public ExpandableLayoutItem(Context context, String title) {
		super(context);
		this.title = title;
		setOrientation(VERTICAL);
	}

	public ExpandableLayoutItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(VERTICAL);

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableVerticalLayout);
		title = a.getString(R.styleable.ExpandableVerticalLayout_title);
		
		// expanded by default
		isExpanded = a.getBoolean(R.styleable.ExpandableVerticalLayout_expanded, true); 
		a.recycle();		
	}

	/**
	 * May be called only once, by the enclosing layout; because the header goes to index 0, the
	 * content child ends up at index 1. The title view and image are optional in the template.
	 */
	void setHeader(int itemHeaderTemplateId) {
		if (header != null) {
			throw new IllegalStateException("setHeader() can be called only once");
		}
		header = LayoutInflater.from(getContext()).inflate(itemHeaderTemplateId, this, false);
		
		header.setClickable(true);
		header.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggling before notifying means the listener receives the new state.
				setExpanded(!isExpanded, true);
				if (onExpandedListener != null) {
					onExpandedListener.onExpanded(isExpanded);
				}
			}
		});		
		
		TextView titleView = (TextView) header.findViewById(R.id.title);
		if (titleView != null) {
			titleView.setText(title);
		}
		headerImage = header.findViewById(R.id.image);
		addView(header, 0);
	}

	@Override
	protected void onFinishInflate() {
		if (getChildCount() > 1) {
			throw new InflateException("ExpandableLayoutItem cannot have more than one child");
		}
		// For XML-inflated items this runs before any header is inserted, so child 0 is the
		// content.
		childView = getChildAt(0);
		super.onFinishInflate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (childExpandedHeight == -1) { // calculate expanded height
			if (childView == null) { // child added in code, after the header if there is one
				childView = getChildAt(header == null ? 0 : 1);
			}
			// Applied here rather than in the constructor because only now is the child known.
			setExpanded(isExpanded, false); // apply initial state

			// child's height is unlimited, width requirement is the same as of whole thing  
			childView.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST), UNLIMITED_HEIGHT_SPEC);
			childExpandedHeight = childView.getMeasuredHeight();
		}

		// measure with unlimited height
		super.onMeasure(widthMeasureSpec, UNLIMITED_HEIGHT_SPEC);
	}
	
	private void setExpanded(boolean expanded, boolean animateTransition) {
		final int EXPANDED = VISIBLE;
		final int COLLAPSED = GONE;

		if (headerImage != null) {
			headerImage.setSelected(expanded);
		}
		
		if (childView != null) {
			if (animateTransition) {
				// Collapsing animates from the cached height to 0, and expanding animates from 0
				// back to it.
				int fromHeight = (expanded ? 0 : childExpandedHeight);
				int toHeight = (expanded ? childExpandedHeight : 0);
				Animation expandCollapse = new ExpandCollapseAnimation(childView, ExpandCollapseAnimation.Orientation.VERTICAL_ANIMATION, fromHeight, toHeight);
				expandCollapse.setDuration(150);
				childView.startAnimation(expandCollapse);
			} else {
				childView.setVisibility(expanded ? EXPANDED : COLLAPSED);
			}		
		}

		isExpanded = expanded;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// The superclass state is nested under its own key so onRestoreInstanceState can unwrap
		// it.
		bundle.putParcelable(SUPER_CLASS_INSTANCE_STATE_PARAM, super.onSaveInstanceState());
		bundle.putBoolean(EXPANDED_INSTANCE_STATE_PARAM, isExpanded);
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// Restored without animation, which only toggles the child's visibility.
			setExpanded(bundle.getBoolean(EXPANDED_INSTANCE_STATE_PARAM), false);
			super.onRestoreInstanceState(bundle.getParcelable(SUPER_CLASS_INSTANCE_STATE_PARAM));
		} else {
			super.onRestoreInstanceState(state);
		}
	}	
}
