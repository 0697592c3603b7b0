/*
 * Draws the crop frame that CropView positions and sizes. The border is a stroked rectangle inset
 * by half its width, and two vertical and two horizontal lines split the area into thirds. The
 * frame passed in sets only the initial layout params.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.FrameLayout;

/**
 * The crop rectangle inside CropView: a border with a 3 x 3 grid, both in the line colour. CropView
 * moves and resizes it through its layout params.
 */
public class CropAreaView extends FrameLayout {

    private Paint borderPaint;
    private Paint gridPaint;

    public CropAreaView(Context context, Util.Rect frame, int lineColor) {
        super(context);
        // FrameLayout skips onDraw by default; without this line neither the border nor the grid
        // appears.
        setWillNotDraw(false);
        setLayoutParams(Util.layoutParamsByFrame(frame));

        borderPaint = new Paint();
        borderPaint.setColor(lineColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(Util.dip2px(context, 2));

        gridPaint = new Paint(borderPaint);
        gridPaint.setStrokeWidth(Util.dip2px(context, 1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // A stroke is centred on its path, so insetting by half the stroke width keeps the 2 dp
        // border from being clipped at the view's edges.
        float half = borderPaint.getStrokeWidth() / 2;
        canvas.drawRect(half, half, width - half, height - half, borderPaint);
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(width * i / 3, 0, width * i / 3, height, gridPaint);
            canvas.drawLine(0, height * i / 3, width, height * i / 3, gridPaint);
        }
    }
}
