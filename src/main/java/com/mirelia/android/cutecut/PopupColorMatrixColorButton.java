/*
 * A Button that draws its normal content and then a black frame 2 dp wide around its measured
 * bounds; every constructor calls init to build the frame paint.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class PopupColorMatrixColorButton extends Button {
    private Paint framePaint;

    public PopupColorMatrixColorButton(Context context) {
        super(context);
        init(context);
    }

    public PopupColorMatrixColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupColorMatrixColorButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PopupColorMatrixColorButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    void init(Context context) {
        framePaint = new Paint();
        framePaint.setColor(Color.BLACK);
        framePaint.setStyle(Paint.Style.STROKE);
        // The width is 2 dp converted to pixels for the device density.
        framePaint.setStrokeWidth(Util.dip2px(context, 2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawn after super.onDraw so the frame sits on top; the stroke is centred on the view's
        // edges, so its outer half falls outside the bounds.
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), framePaint);
    }
}
