/*
 * Draws a movie segment on the timeline ruler with a frame that spans the whole untrimmed asset.
 * The frame is placed where the asset would begin, rangeStart minus trimStart, and is as wide as
 * duration(). While editing, it adds a SegmentEditingStateBackgroundView of the same frame beneath
 * itself. That view fades in and out over 200 ms and is resized when the scale changes.
 */
package com.mirelia.android.cutecut.aveditor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.mirelia.android.cutecut.RulerView;
import com.mirelia.android.cutecut.Util;

public class MovieSegmentView extends SegmentView {
    private SegmentEditingStateBackgroundView editingStateBackgroundView;

    public MovieSegmentView(Context context) {
        super(context);
    }

    public MovieSegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovieSegmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MovieSegmentView(Context context, Util.Rect frame) {
        super(context, frame);
    }

    /**
     * The frame's x is the ruler start plus pixels per second times scale times (rangeStart −
     * trimStart). For example, at scale 1 with rangeStart 5 and trimStart 2, x is the ruler start
     * plus three seconds of ruler. A null segment gives an empty rect.
     */
    Util.Rect _frameWithScale(float scale) {
        Util.Rect frame;
        if (this.segment == null) {
            frame = new Util.Rect();
        }
        else {
            MovieSegment movieSegment = (MovieSegment)this.segment;
            float x = RulerView.DEFAULT_RULER_START_POSITION;
            x += RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale * (movieSegment.rangeStart() - movieSegment.trimStart());
            float y = 0.0F;
            x += 0.0f;

            float width = RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale * movieSegment.duration();
            frame = new Util.Rect(x, y, width, this.frameHeight());
        }
        return frame;
    }

    @Override
    public void setEditing(boolean editing) {
        super.setEditing(editing);

        Util.Rect newFrame = _frameWithScale(scale);

        if (editing) {
            this.editingStateBackgroundView = new SegmentEditingStateBackgroundView(getContext(), this.segment, this.scale);
            this.editingStateBackgroundView.setLayoutParams(Util.layoutParamsByFrame(newFrame));
            this.editingStateBackgroundView.setAlpha(0.0f);
            ((ViewGroup)this.getParent()).addView(this.editingStateBackgroundView);
            ((ViewGroup)this.getParent()).bringChildToFront(this);
            this.editingStateBackgroundView.animate().alpha(1.0f).setDuration(200);
        }
        else {
            // Leaving editing fades the background out and removes it when the animation ends.
            if (this.editingStateBackgroundView != null) {
                final SegmentEditingStateBackgroundView fadingView = this.editingStateBackgroundView;
                fadingView.animate().alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (MovieSegmentView.this.getParent() != null) {
                            ((ViewGroup) MovieSegmentView.this.getParent()).removeView(fadingView);
                        }
                        // Cleared only if no newer background was created during the fade, so a
                        // later editing session keeps its own view.
                        if (MovieSegmentView.this.editingStateBackgroundView == fadingView) {
                            MovieSegmentView.this.editingStateBackgroundView = null;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void updateSegmentWithScale(float newScale, boolean animate) {
        super.updateSegmentWithScale(newScale, animate);
        if (this.editingStateBackgroundView != null) {
            Util.Rect newFrame = _frameWithScale(newScale);
            this.editingStateBackgroundView.setScale(newScale);
            this.editingStateBackgroundView.setLayoutParams(Util.layoutParamsByFrame(newFrame));
        }
    }
}
