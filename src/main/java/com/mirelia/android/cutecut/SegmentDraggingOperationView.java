/*
 * Shows a panel with duplicate and trash buttons that slides up from the bottom of a parent while
 * a segment is dragged. The buttons get no click listeners. Instead the caller passes drag
 * coordinates to checkXYOnOperationButton, which highlights the button under the point and returns
 * 0, 1 or -1. getTrashPointFromParentView gives the panel's centre in parent coordinates. It must
 * be built with newInstance, so onFinishInflate has set up both buttons before any hit test.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SegmentDraggingOperationView extends FrameLayout {
	
	private TooltipButton duplicateButton;
	private TooltipButton trashButton;
	/**
	 * Pixel margin passed equally for all four sides to each hit test.
	 */
	private int inset;
	
	
	public SegmentDraggingOperationView(Context context) {
		super(context);
		init();
	}

	public SegmentDraggingOperationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SegmentDraggingOperationView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	void init() {
		inset = getContext().getResources().getDimensionPixelOffset(R.dimen.main_segment_dragging_operation_inset);
	}
	
	@Override 
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		duplicateButton = (TooltipButton) findViewById(R.id.dulplicate_id);
		duplicateButton.setNormalImageResource(R.drawable.duplicate_opr);
		duplicateButton.setHighlightedImageResource(R.drawable.duplicate_opr2);
		duplicateButton.setTooltip(getContext().getString(R.string.main_segment_dragging_operation_duplicate_tooltip_text));
		duplicateButton.setAlwaysShowTip(true);
		// we do not set onClick on this duplicateButton
		
		trashButton = (TooltipButton) findViewById(R.id.remove_id);
		trashButton.setNormalImageResource(R.drawable.remove_opr);
		trashButton.setHighlightedImageResource(R.drawable.remove_opr2);
		trashButton.setTooltip(getContext().getString(R.string.main_segment_dragging_operation_remove_tooltip_text));
		trashButton.setAlwaysShowTip(true);
		// we do not set onClick on this removeButton
	}

    /**
     * Inflated with a null root, so the view has no parent until showInLayout adds it.
     */
    static SegmentDraggingOperationView newInstance(Context context) {
    	LayoutInflater  inflater = LayoutInflater.from(context);
    	return (SegmentDraggingOperationView) inflater.inflate(R.layout.segment_dragging_operation_layout, null);
    }
    
    void showInLayout(final ViewGroup parentLayout) {
    	
        parentLayout.addView(this);
        FrameLayout.LayoutParams lp = (LayoutParams) getLayoutParams();
        lp.height = getContext().getResources().getDimensionPixelSize(R.dimen.main_segment_dragging_operation_area_height);
        setLayoutParams(lp);

        // final state: visible and alpha 1.0, place at bottom of the parentLayout
    	setY(parentLayout.getMeasuredHeight());
        setAlpha(0.0f);
        // Uses the parent's measured height, e.g. parent 1000 and area 150 slide Y from 1000 to
        // 850.
        animate()
			.y(parentLayout.getMeasuredHeight() - lp.height) // final y position
			.alpha(1.0f) // final alpha
			.setDuration(200L);
    		
    }
    
    /**
     * Detaches at once with no animation.
     */
    void hide() {
    	if (this.getParent() != null) {
    		((ViewGroup)this.getParent()).removeView(this);
    	}
    	
    }

	/**
	 * Updates the button's highlight on every call, hit or miss, so a stale highlight clears as
	 * the point moves away.
	 */
	boolean _checkXYOnButton(float x, float y, TooltipButton button) {

		if (Util.isTouchPointInView(button, x, y, inset, inset, inset, inset)) {
	    	button.setHighlighted(true);
			return true;
	}
	else {
		button.setHighlighted(false);
		return false;
	}
		
	}
	
	/**
	 * Duplicate is tested first and wins if the point falls in both areas. On a miss both buttons
	 * end up unhighlighted by the two checks.
	 */
	int checkXYOnOperationButton(float x, float y) {
		 
		// check to see if the point inside Duplicate button, return 0
		if (_checkXYOnButton(x, y, duplicateButton)) {
			trashButton.setHighlighted(false);
			return 0;
		}
		
		// check to see if the point inside Remove button, return 1
		if (_checkXYOnButton(x, y, trashButton)) {
			duplicateButton.setHighlighted(false);
    		return 1;
		}

		// not on operation button
		return -1;
	}
	
	Util.Point getTrashPointFromParentView() {
		// Integer centre in this view's own coordinates, e.g. 400x150 gives (200, 75), then
		// converted into the parent's coordinates; needs the view attached to a parent.
		Util.Point pt = new Util.Point(this.getMeasuredWidth()/2, this.getMeasuredHeight()/2);
		return Util.convertPoint(pt, this, (View) this.getParent());
	}
}
