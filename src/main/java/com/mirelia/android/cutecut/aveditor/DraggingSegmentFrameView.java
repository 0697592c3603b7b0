/*
 * Frame layout that draws a stroked rectangle along its own edges, in the dragging-segment frame
 * colour, with the stroke width from Util.dip2px of 3.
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
import com.mirelia.android.cutecut.Util;

public class DraggingSegmentFrameView extends FrameLayout {
    private float lineWidth;

    private Paint strokePaint;
    private RectF frameRect;

    public DraggingSegmentFrameView(Context context) {
        super(context);
        init();
    }

    public DraggingSegmentFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DraggingSegmentFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        // FrameLayout skips onDraw by default; without this the frame would never be drawn.
        this.setWillNotDraw(false);
        lineWidth = Util.dip2px(getContext(), 3);
        frameRect = new RectF();
        strokePaint = new Paint();
        strokePaint.setStrokeWidth(lineWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.main_track_view_dragging_segment_frame_color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the line width keeps the whole stroke inside the view: with a 3 px
        // line on a 100 px width, the rect runs from 1.5 to 98.5 and the stroke covers 0 to 100.
        frameRect.left = lineWidth/2;
        frameRect.top = lineWidth/2;
        frameRect.right = this.getMeasuredWidth()-lineWidth/2;
        frameRect.bottom = this.getMeasuredHeight()-lineWidth/2;
        canvas.drawRect(frameRect, strokePaint);
    }
}
