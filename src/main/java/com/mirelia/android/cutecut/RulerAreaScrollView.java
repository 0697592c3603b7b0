/*
 * A horizontal scroll view holding the ruler. It ignores touches, so it is scrolled and the ruler
 * resized only by code.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

public class RulerAreaScrollView extends HorizontalScrollView {
    private RulerView rulerView;
    /**
     * When true, updateRulerByScale leaves the ruler's width and scale unchanged.
     */
    public boolean stopUpdateRuler;

    public RulerAreaScrollView(Context context) {
        super(context);
        init();
    }

    public RulerAreaScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RulerAreaScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RulerAreaScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    void init() {
        stopUpdateRuler = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false lets touches pass through without scrolling, so the position changes
        // only through updateOffset.
        return false;
    }

    void updateRulerByScale(float scale, float durationInSecond) {
        if( rulerView == null) {
            // The ruler child is looked up by id on first use and then cached.
            rulerView = (RulerView)findViewById(R.id.ruler_view_id);
        }

        if ( stopUpdateRuler == false ) {
            float rulerWidth = RulerView.rulerWidthWithDuration(scale, durationInSecond);
            // Keeps the ruler at least one pixel wider than this view. For example, a 300 px ruler
            // in a 720 px view gets width 721.
            if ( rulerWidth < getMeasuredWidth() ) {
                rulerWidth = getMeasuredWidth() + 1;
            }

            ViewGroup.LayoutParams lp = rulerView.getLayoutParams();
            lp.width = (int)rulerWidth;
            rulerView.setLayoutParams(lp);

            // Redraws the ticks for the new scale after the width change.
            rulerView.updateRuler(scale);
        }
    }

    void updateOffset(float newOffset) {
        // The offset is truncated to whole pixels, and the vertical scroll stays 0.
        scrollTo((int)newOffset, 0);
    }
}
