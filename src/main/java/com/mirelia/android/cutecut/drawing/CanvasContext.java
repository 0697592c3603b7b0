/*
 * Holds the drawing state shared by the view and its shapes: the target canvas, colour, line
 * width, style code, clear flag and a Paint kept in step with them. setStyle maps code 1 to stroke
 * and 2 to fill, and setClear switches the paint between the CLEAR and SRC_OVER transfer modes.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

//
// Wrap Android Canvas and paint for backing up and setting
//

public class CanvasContext {

    public Canvas canvas;
    public int color;
    public float lineWidth;
    public int style;
    public Bitmap patternImage;
    public boolean clear;
    public Paint paint;

    CanvasContext(Canvas in_canvas) {
        super();
        canvas = in_canvas;
        color = Color.argb(255, 0, 255, 0);
        lineWidth = 1.0f;
        style = 1;
        patternImage = null;
        clear = false;

        // Anti-aliased with round caps, starting in stroke mode to match style code 1.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    void setClear(boolean bClear) {
        clear = bClear;
        if (bClear)
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        else
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    }

    void setStyle(int in_style) {
        style = in_style;
        // Codes other than 1 and 2 are stored in style but leave the paint's style unchanged.
        if (style == 1)
            paint.setStyle(Paint.Style.STROKE);
        else if (style == 2)
            paint.setStyle(Paint.Style.FILL);
    }


}
