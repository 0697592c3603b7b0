/*
 * The timeline view for a music segment. While the segment is being edited, it shows a
 * `SegmentEditingStateBackgroundView` behind itself that spans the whole source audio, so the
 * trimmed part can be seen within the full clip. `setEditing` adds the background to the parent
 * and fades it in, or fades it out and removes it. `updateSegmentWithScale` keeps the background's
 * frame and scale in step with zoom changes.
 */
package com.mirelia.android.cutecut.aveditor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.mirelia.android.cutecut.RulerView;
import com.mirelia.android.cutecut.Util;

public class MusicSegmentView extends SegmentView {

    private SegmentEditingStateBackgroundView editingStateBackgroundView;

    public MusicSegmentView(Context context) {
        super(context);
    }

    public MusicSegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicSegmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MusicSegmentView(Context context, Util.Rect frame) {
        super(context, frame);
    }

    /**
     * Computes the frame of the whole source audio at the given zoom, not just the visible clip:
     * it starts `trimStart` seconds before `rangeStart` and is as wide as the asset duration.
     * Example: scale 1, rangeStart 5, trimStart 2 puts x at the ruler start plus 3 seconds' worth
     * of pixels. This assumes the segment is a `MusicSegment`.
     */
    Util.Rect _frameWithScale( float scale ) {
        Util.Rect rect;
        if( segment == null ) {
            rect = new Util.Rect();
        }
        else {
            MusicSegment musicSegment = (MusicSegment)segment;

            float x = RulerView.DEFAULT_RULER_START_POSITION + RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale * (musicSegment.rangeStart() - musicSegment.trimStart());
            float y = 0;
            x += 0;
            float width = RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale * musicSegment.duration();
            rect = new Util.Rect( x, y, width, frameHeight() );
        }

        return rect;
    }

    public void setEditing( boolean editing ) {
        super.setEditing(editing);

        Util.Rect frame = _frameWithScale( scale );
        if(editing) {
            editingStateBackgroundView = new SegmentEditingStateBackgroundView(getContext(), segment, scale);
            editingStateBackgroundView.setLayoutParams(Util.layoutParamsByFrame(frame));
            editingStateBackgroundView.setBackgroundColor(getBackgroundColor());
            editingStateBackgroundView.setAlpha(0.0f);
            ((ViewGroup) getParent()).addView(editingStateBackgroundView);
            // The background is added on top of the parent's children, so this view is brought
            // back to the front to stay drawn over it.
            getParent().bringChildToFront(this);

            editingStateBackgroundView.animate().alpha(1.0f).setDuration(200);
        }
        else {
            if(editingStateBackgroundView != null) {
                // The view being faded is captured so the end callback removes only that view. A
                // background created by a quick re-enter of editing during the 200 ms fade is not
                // cleared from the field.
                final SegmentEditingStateBackgroundView fadingView = editingStateBackgroundView;
                fadingView.animate().alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (getParent() != null) ((ViewGroup) getParent()).removeView(fadingView);
                        if (editingStateBackgroundView == fadingView) editingStateBackgroundView = null;
                    }
                });
            }
        }
    }

    public void updateSegmentWithScale(float newScale, boolean animated ) {
        super.updateSegmentWithScale( newScale, animated );

        // Nothing to update when not editing; the scale is passed on because the background uses
        // it to draw the segment at the new zoom.
        if(editingStateBackgroundView != null) {
            Util.Rect frame = _frameWithScale( newScale );
            editingStateBackgroundView.setScale(newScale);
            editingStateBackgroundView.setLayoutParams(Util.layoutParamsByFrame(frame));
        }
    }
}
