/*
 * Builds a collapsible toolbar inside a RelativeLayout from a toggle-button child and a content
 * child whose size is animated open or shut when the toggle changes. Inflation finds both children
 * and makes this class the button's listener. The first layout reads which parent edge the toolbar
 * is aligned to, then sets orientation and child order, gives both children a colour background
 * rounded away from that edge, and sets the content's starting size. Once the alignment field is
 * set, later layouts skip this setup.
 */
package com.rentaria.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentaria.fiberizer.R;

public class PulldownToolbar extends LinearLayout implements
		CompoundButton.OnCheckedChangeListener {
	/**
	 * UNDEFINED means the alignment has not yet been read from the layout params; onLayout uses it
	 * to decide whether to run the one-time setup.
	 */
	private static enum ParentAlignment {UNDEFINED, TOP, RIGHT, BOTTOM, LEFT};
	
	private PulldownToolbarButton uiButton;
	private PulldownToolbarContent uiContent;
	private ParentAlignment parentAlignment = ParentAlignment.UNDEFINED;
	/**
	 * ARGB fill for the children's backgrounds; replaced by android:colorBackground when that
	 * attribute is set in XML.
	 */
	private int backgroundColor = 0x80808080;
	/**
	 * Starting toggle state and content size; the XML attribute "expanded" overrides it.
	 */
	private boolean isExpanded = true;
	/**
	 * Radius applied to the two rounded corners of each background shape.
	 */
	private final int CORNER_RADIUS = 15;
	
	public PulldownToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray pulldownColorAttributes 
			= getContext().obtainStyledAttributes(attrs, R.styleable.PulldownToolbar);
		// The field values stay as defaults when an attribute is absent.
		backgroundColor = pulldownColorAttributes.getColor(R.styleable.PulldownToolbar_android_colorBackground, backgroundColor);
		isExpanded = pulldownColorAttributes.getBoolean(R.styleable.PulldownToolbar_expanded, isExpanded);
		pulldownColorAttributes.recycle();
	}
	
	/**
	 * Passes each toggle on to the content's animation; uiContent is never null here because
	 * onFinishInflate throws without it.
	 */
	@Override public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		uiContent.animateExpanding(isChecked);
	}

	/**
	 * Only direct children are scanned, and if two share a type the last one wins. The checked
	 * state is set before the listener is attached, so setting the initial state starts no
	 * animation.
	 */
	@Override protected void onFinishInflate() {
		for (int i = 0; i < getChildCount(); i++) {
			View uiChild = getChildAt(i);
			if (uiChild instanceof PulldownToolbarButton) {
				uiButton = (PulldownToolbarButton)uiChild;
				uiButton.setChecked(isExpanded);
				uiButton.setOnCheckedChangeListener(this);
			}
			else if (uiChild instanceof PulldownToolbarContent) {
				uiContent = (PulldownToolbarContent)uiChild;
			}
		}
		if ((uiButton == null) || (uiContent == null)) {
			throw new InflateException("Pulldown toolbar must contain" +
				" both PulldownToolbarButton and PulldownToolbarContent"
			);
		}
		super.onFinishInflate();
	}
	
	/**
	 * The setup runs before the LinearLayout positions its children, so the new orientation and
	 * child order apply to this pass.
	 */
	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (parentAlignment == ParentAlignment.UNDEFINED) {
			detectAlignment();
			layoutChildrenAndSelf();
		}
		super.onLayout(changed, l, t, r, b);
	}
	
	/**
	 * Rules are checked top, bottom, left, right, and the first one present wins, so a toolbar
	 * aligned to both top and left counts as TOP. If none is set the field stays UNDEFINED and
	 * setOrientation then throws.
	 */
	private void detectAlignment() {
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if (!(layoutParams instanceof RelativeLayout.LayoutParams)) {
			throw new UnsupportedOperationException(
				"PulldownToolbar must have " +
				"RelativeLayout.LatoutParams"
			);
		}
		int[] rules = ((RelativeLayout.LayoutParams)layoutParams).getRules();
		if (rules[RelativeLayout.ALIGN_PARENT_TOP] != 0) {
			parentAlignment = ParentAlignment.TOP;
			return;
		}
		if (rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0) {
			parentAlignment = ParentAlignment.BOTTOM;
			return;
		}
		if (rules[RelativeLayout.ALIGN_PARENT_LEFT] != 0) {
			parentAlignment = ParentAlignment.LEFT;
			return;
		}
		if (rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0) {
			parentAlignment = ParentAlignment.RIGHT;
			return;
		}
	}

	/**
	 * Order matters: backgrounds need the alignment for their corners, and the axis must be set
	 * before expand because getEndSize picks width or height from it.
	 */
	private void layoutChildrenAndSelf() {
		setOrientation();
		setChildrenOrder();
		setToolbarBackground(uiButton);
		setToolbarBackground(uiContent);
		uiContent.setExpandingHorizontal((parentAlignment == ParentAlignment.LEFT) 
			|| (parentAlignment == ParentAlignment.RIGHT)
		);
		uiContent.expand(isExpanded);
	}
	
	private void setOrientation() {
		switch (parentAlignment) {
		case TOP:
		case BOTTOM:
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER_HORIZONTAL);
			break;
		case LEFT:
		case RIGHT:
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			break;
		default:
			throw new UnsupportedOperationException("Alignment is undefined or unsupported");
		}
	}
	
	/**
	 * The content sits on the side touching the parent edge and the button on the inner side:
	 * first child for TOP and LEFT, last child for BOTTOM and RIGHT. The remove and re-add is
	 * skipped when the content is already in place.
	 */
	private void setChildrenOrder() {
		switch (parentAlignment) {
		case TOP: case LEFT:
			if (uiContent != getChildAt(0)) {
				removeView(uiContent);
				addView(uiContent, 0);
			}
			break;
		case BOTTOM: case RIGHT:
			if (uiContent != getChildAt(getChildCount() - 1)) {
				removeView(uiContent);
				addView(uiContent);
			}
			break;
		default:
			throw new UnsupportedOperationException("Alignment is undefined or unsupported");
		}
	}
	
	/**
	 * Any existing background is kept by stacking it above the colour shape in a LayerDrawable, so
	 * the colour shows through its transparent parts.
	 */
	private void setToolbarBackground(View view) {
		Drawable backgroundOrig = view.getBackground();
		ShapeDrawable backgroundColorShape = new ShapeDrawable(createRoundRect());
		backgroundColorShape.getPaint().setColor(backgroundColor);
		Drawable toolbarBackground = null;
		if (backgroundOrig != null) {
			toolbarBackground = new LayerDrawable(new Drawable[] { backgroundColorShape, backgroundOrig });
		}
		else {
			toolbarBackground = backgroundColorShape;
		}
		view.setBackgroundDrawable(toolbarBackground);
	}

	/**
	 * Radii come in x,y pairs for the top-left, top-right, bottom-right and bottom-left corners.
	 * The corners facing the aligned edge stay square; for TOP, the last four values round only
	 * the bottom two corners by 15.
	 */
	private RoundRectShape createRoundRect() {
		float radius = CORNER_RADIUS;
		switch (parentAlignment) {
		case TOP:
			return new RoundRectShape(
				new float[] { 0, 0,  0, 0,  radius, radius,  radius, radius }, null, null
			);
		case LEFT:
			return new RoundRectShape(
				new float[] { 0, 0,  radius, radius,  radius, radius,  0, 0 }, null, null
			);
		case BOTTOM:
			return new RoundRectShape(
				new float[] { radius, radius,  radius, radius,  0, 0,  0, 0 }, null, null
			);
		case RIGHT:
			return new RoundRectShape(
				new float[] { radius, radius,  0, 0,  0, 0,  radius, radius }, null, null
			);
		default:
			throw new UnsupportedOperationException("Alignment is unsupported");
		}
	}

}
