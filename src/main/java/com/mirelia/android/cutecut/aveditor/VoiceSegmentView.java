/*
 * Shows a VoiceSegment on the timeline and, while editing, a waveform background view behind it.
 * _frameWithScale sizes that background to span the whole recording: it begins where the asset's
 * start would sit (rangeStart - trimStart) and its width is the full asset duration. setEditing
 * adds the background to the parent and fades it in, or fades it out and removes it.
 * updateSegmentWithScale resizes the background on every zoom change.
 */
package com.mirelia.android.cutecut.aveditor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.mirelia.android.cutecut.RulerView;
import com.mirelia.android.cutecut.Util;

public class VoiceSegmentView extends SegmentView {

    /**
     * Non-null while the background is shown or fading out.
     */
    private SegmentEditingStateBackgroundView editingStateBackgroundView;

    // init
    public VoiceSegmentView(Context context) {
        super(context);
    }

    public VoiceSegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoiceSegmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VoiceSegmentView(Context context, Util.Rect frame){
        super(context, frame);
    }


    Util.Rect _frameWithScale(float scale){
        Util.Rect frame;
        if(this.segment == null){
            frame = new Util.Rect();
            return frame;
        }

        VoiceSegment segment = (VoiceSegment)this.segment;
        float x = RulerView.DEFAULT_RULER_START_POSITION;
        // Example: rangeStart 10 and trimStart 2 place x at the ruler start plus 8 seconds of
        // ruler length times scale.
        x += scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * (segment.rangeStart() - segment.trimStart());
        x += 0f;
        float width = scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * segment.duration();
        frame = new Util.Rect(x, 0, width, this.frameHeight());

        return frame;
    }

    @Override
    public void setEditing(boolean editing){
        super.setEditing(editing);
        Util.Rect frame2 = _frameWithScale(this.scale);
        if(editing){
            // show background edit image
            editingStateBackgroundView = new SegmentEditingStateBackgroundView(this.getContext(), this.segment, this.scale);
            // The background is added to the parent first, and this view is then raised so the
            // segment stays drawn above it.
            editingStateBackgroundView.setLayoutParams(Util.layoutParamsByFrame(frame2));

            editingStateBackgroundView.setBackgroundColor(this.getBackgroundColor());
            editingStateBackgroundView.setAlpha(0.f);
            ((ViewGroup) this.getParent()).addView(editingStateBackgroundView);
            // at front
            this.getParent().bringChildToFront(this);
            // animating to 1
            editingStateBackgroundView.animate().alpha(1.f).setDuration(200L);
        }else{
            // animating to 0
            if(editingStateBackgroundView != null) {
                // The view is removed and cleared only after the 200 ms fade-out ends; the
                // listener removes the view it faded and clears the field only if it still holds it.
                final SegmentEditingStateBackgroundView fadingView = editingStateBackgroundView;
                fadingView.animate().alpha(0.f).setDuration(200L).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if(getParent() != null) {
                            ((ViewGroup) getParent()).removeView(fadingView);
                        }
                        if(editingStateBackgroundView == fadingView) {
                            editingStateBackgroundView = null;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void updateSegmentWithScale(float scale, boolean animation){
        super.updateSegmentWithScale(scale, animation);
        // Only a background that is present needs its scale and frame refreshed.
        if(editingStateBackgroundView != null) {
            Util.Rect frame2 = _frameWithScale(scale);
            editingStateBackgroundView.setScale(scale);
            editingStateBackgroundView.setLayoutParams(Util.layoutParamsByFrame(frame2));
        }
    }

}
