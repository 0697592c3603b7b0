/*
 * Draws an ellipse, or a circle when the flag is set, spanning the touch-down point and the
 * current touch point. Each move stores the new corner and schedules a redraw. That redraw calls
 * the listener's backup/restore hook, draws the oval on the shared canvas and reports the area
 * that needs redisplay.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

public class EllipseShape extends com.mirelia.android.cutecut.drawing.Shape {
    Util.Point pt0;
    Util.Point pt1;
    private boolean circle;

    EllipseShape(int shapeId, CanvasContext context, ShapeListener listener, boolean circle) {
        super(shapeId, context, listener);

        this.circle = circle;

        pt0 = new Util.Point();
        pt1 = new Util.Point();
    }

    @Override
    void touchBeganAt(float x, float y) {
        pt1.x = x; pt0.x = x;
        pt1.y = y; pt0.y = y;

        // Starting from an empty rect means the first redraw reports only the shape's own area,
        // because RectF.union ignores an empty rect.
        savedRect = new RectF();

        // Called with true once per gesture, while every redraw in _issueDraw calls it with false
        // just before drawing.
        listener.shapeRequestBackupRestoreCanvasImage(this, true);
    }

    @Override
    void touchMovedAt(float x, float y) {
        pt1.x = x;
        pt1.y = y;

        // Each move posts its own redraw 10 ms later on the calling thread's looper; each redraw
        // uses pt1 as it is when the redraw runs.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                _issueDraw();
            }
        }, 10);
    }

    @Override
    void touchEndedAt(float x, float y) {

    }

    @Override
    void drawShape() {
        float lineWidth = context.lineWidth;

        float left = pt0.x;
        float right = pt1.x;
        float top = pt0.y;
        float bottom = pt1.y;

        if (left > right) {
            float t = left;
            left = right;
            right = t;
        }

        if (top > bottom) {
            float t = top;
            top = bottom;
            bottom = t;
        }

        // Circle mode keeps the top-left corner and uses the shorter side as diameter; e.g.
        // corners (10, 10) and (110, 60) give the square (10, 10) to (60, 60).
        if (circle) {
            float width = right - left;
            float height = bottom - top;
            float diameter = Math.min(width, height);

            right = left + diameter;
            bottom = top + diameter;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            context.canvas.drawOval(left, top, right, bottom, context.paint);
        }
        else
        {
            RectF rectF = new RectF(left, top, right, bottom);
            context.canvas.drawOval(rectF, context.paint);
        }

        // Reported area grows by 1 plus the line width on each side, e.g. 5 px for a width of 4,
        // to cover the stroke. It is then joined with the previous area so the last outline's
        // pixels are redisplayed too.
        left -= 1 + lineWidth;
        top -= 1 + lineWidth;
        right += 1 + lineWidth;
        bottom += 1 + lineWidth;

        RectF rc = new RectF(left, top, right, bottom);

        if (savedRect != null) {
            rc.union(savedRect);
        }

        listener.shapeNeedDisplayInRect(this, rc.left, rc.top, rc.right, rc.bottom);
        savedRect = rc;
    }

    RectF savedRect;

    void _issueDraw() {
        listener.shapeRequestBackupRestoreCanvasImage(this, false);
        drawShape();
    }
}
