/*
 * Draws a heart outline from two mirrored cubic Bézier curves that both run from the touch-down
 * point to the current touch point. Each move stores the new point and schedules a redraw. That
 * redraw first calls the listener's backup/restore hook, then strokes the path. The reported
 * redisplay area is widened to cover the curves' control points and the previous frame.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

public class HeartShape extends Shape {
    RectF savedRect;
    Util.Point pt0;
    Util.Point pt1;
    /**
     * Reused for every redraw and reset at the start of drawShape.
     */
    Path path;

    HeartShape(int shapeId, CanvasContext context, ShapeListener listener) {
        super(shapeId, context, listener);

        pt0 = new Util.Point();
        pt1 = new Util.Point();
        path = new Path();
    }

    @Override
    void touchBeganAt(float x, float y) {
        pt1.x = x; pt0.x = x;
        pt1.y = y; pt0.y = y;

        savedRect = new RectF();

        listener.shapeRequestBackupRestoreCanvasImage(this, true);
    }

    @Override
    void touchMovedAt(float x, float y) {
        pt1.x = x;
        pt1.y = y;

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

        path.reset();

        // Distance between the two points; the sorted corners give the same value as pt0 and pt1.
        double line = Math.sqrt((right - left) * (right - left) + (bottom - top) * (bottom - top));
        double x0 = pt0.x, y0 = pt0.y;
        double x1 = pt1.x, y1 = pt1.y;

        // acos only yields 0 to pi, so the sign is taken from the y direction to get the segment's
        // full angle; e.g. from (0, 0) to (100, 0) the angle is 0.
        double radian = Math.acos((x1 - x0) / line);
        if (y1 <= y0) radian = -radian;

        // Both control points lie one segment length away, rotated from the segment by 60 degrees
        // at the start and 2pi/7 at the end; for (0, 0) to (100, 0) they are about (50, -86.6) and
        // (162.3, -78.2).
        double x3 = x0 + Math.cos(radian - Math.PI / 3) * line;
        double y3 = y0 + Math.sin(radian - Math.PI / 3) * line;
        double x4 = x1 + Math.cos(radian - 2 * Math.PI / 7) * line;
        double y4 = y1 + Math.sin(radian - 2 * Math.PI / 7) * line;

        path.moveTo((float)x0, (float)y0);
        path.cubicTo((float)x3, (float)y3, (float)x4, (float)y4, (float)x1, (float)y1);

        // A cubic Bézier stays inside the hull of its control points, so growing the box to
        // include them covers the whole curve.
        if ( x3 < left) {
            left = (float)x3;
        }
        if ( x3 > right) {
            right = (float)x3;
        }
        if ( y3 < top) {
            top = (float)y3;
        }
        if ( y3 > bottom) {
            bottom = (float)y3;
        }
        if ( x4 < left) {
            left = (float)x4;
        }
        if ( x4 > right) {
            right = (float)x4;
        }
        if ( y4 < top) {
            top = (float)y4;
        }
        if ( y4 > bottom) {
            bottom = (float)y4;
        }

        // Second curve uses the opposite rotations, mirroring the first across the segment. In the
        // example its controls are about (50, 86.6) and (162.3, 78.2), so the box spans 0 to 162.3
        // by -86.6 to 86.6.
        x3 = x0 + Math.cos(radian + Math.PI / 3) * line;
        y3 = y0 + Math.sin(radian + Math.PI / 3) * line;
        x4 = x1 + Math.cos(radian + 2 * Math.PI / 7) * line;
        y4 = y1 + Math.sin(radian + 2 * Math.PI / 7) * line;

        path.moveTo((float)x0, (float)y0);
        path.cubicTo((float)x3, (float)y3, (float)x4, (float)y4, (float)x1, (float)y1);

        if ( x3 < left) {
            left = (float)x3;
        }
        if ( x3 > right) {
            right = (float)x3;
        }
        if ( y3 < top) {
            top = (float)y3;
        }
        if ( y3 > bottom) {
            bottom = (float)y3;
        }
        if ( x4 < left) {
            left = (float)x4;
        }
        if ( x4 > right) {
            right = (float)x4;
        }
        if ( y4 < top) {
            top = (float)y4;
        }
        if ( y4 > bottom) {
            bottom = (float)y4;
        }

        context.canvas.drawPath(path, context.paint);

        // Widened by the stroke plus one pixel and joined with the previous frame's area, so the
        // last outline is redisplayed along with the new one.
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

    void _issueDraw() {
        listener.shapeRequestBackupRestoreCanvasImage(this, false);
        drawShape();
    }
}
