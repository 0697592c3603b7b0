/*
 * A `FrameLayout` shown behind a segment while it is edited. It asks the segment to draw its
 * editing-state background over the view's measured size at the current pixels-per-second, then
 * fills the same rectangle with a color resource on top. The segment and scale are set only by the
 * three-argument constructor, and `setScale` updates the scale on zoom.
 */
package com.mirelia.android.cutecut.aveditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.RulerView;

public class SegmentEditingStateBackgroundView extends FrameLayout {
    private Segment segment;
    private RectF drawRect;
    private Paint overlayPaint;
    private float scale;

    public SegmentEditingStateBackgroundView(Context context, Segment segment, float scale) {
        super(context);
        this.segment = segment;
        this.scale = scale;
        init();
    }

    public SegmentEditingStateBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SegmentEditingStateBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        // `FrameLayout` skips `onDraw` by default, so this is required for the segment image and
        // overlay to appear.
        setWillNotDraw(false);

        drawRect = new RectF( 0, 0, 0, 0 );
        overlayPaint = new Paint();
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setColor(ContextCompat.getColor(getContext(), R.color.main_segment_view_editing_state_background_color));
    }

    public void setScale(float newScale) {
        this.scale = newScale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The rectangle is refreshed from the measured size on every draw, so layout-parameter
        // changes made on zoom are picked up.
        drawRect.right = drawRect.left + getMeasuredWidth();
        drawRect.bottom = drawRect.top + getMeasuredHeight();
        // Converts the zoom into pixels per second (scale times the ruler's one-second size), the
        // same unit the timeline uses.
        segment.drawEditingStateBackgroundImage(canvas, drawRect, 0xff, scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND);
        canvas.drawRect(drawRect, overlayPaint);
    }
}
