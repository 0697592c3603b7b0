/*
 * Draws a freehand polyline of touch points straight onto the canvas with no backup or restore, so
 * strokes accumulate. Each move and the touch end add a point and post a draw 10 ms later. A draw
 * strokes all pending points, then keeps only the last one, so the next segment starts where this
 * one ended. Only the bounds of the newly drawn points, grown by lineWidth + 1, are reported as
 * dirty.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.Path;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

import java.util.ArrayList;

public class RubberShape extends Shape {
    ArrayList<Util.Point> pts = new ArrayList<Util.Point>();
    Path path = new Path();

    RubberShape(int id, CanvasContext context, ShapeListener listener) {
        super(id, context, listener);
    }

    @Override
    void touchBeganAt(float x, float y) {
        // A new stroke drops any point left over from the previous one.
        pts.clear();
        pts.add(new Util.Point(x, y));
    }

    @Override
    void touchMovedAt(float x, float y) {
        pts.add(new Util.Point(x, y));

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _issueDraw();
            }
        }, 10);
    }

    @Override
    void touchEndedAt(float x, float y) {
        pts.add(new Util.Point(x, y));

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _issueDraw();
            }
        }, 10);
    }

    @Override
    void drawShape() {
        float lineWidth = this.context.lineWidth;

        float left, top, right, bottom;
        // The bounds start at 0 but are reset to the first point in the loop, so they never
        // wrongly include the origin.
        left = top = right = bottom = 0;

        Util.Point pt;
        path.reset();
        for (int i = 0; i < pts.size(); i++) {
            pt = pts.get(i);
            if (i == 0) {
                path.moveTo(pt.x, pt.y);
                left = right = pt.x;
                top = bottom = pt.y;
            } else {
                path.lineTo(pt.x, pt.y);
            }

            if (pt.x < left) left = pt.x;
            if (pt.x > right) right = pt.x;
            if (pt.y < top) top = pt.y;
            if (pt.y > bottom) bottom = pt.y;
        }
        // With no points, nothing is drawn or reported. For example, points (10, 10), (20, 5) and
        // (15, 30) with lineWidth 2 give the dirty rect (7, 2, 23, 33).
        if (pts.size() > 0) {
            this.context.canvas.drawPath(path, this.context.paint);
            // keep orginal last point to draw continous lines
            Util.Point lastPt = pts.get(pts.size() - 1);
            pts.clear();
            pts.add(lastPt);

            left -= lineWidth + 1;
            top -= lineWidth + 1;
            right += lineWidth + 1;
            bottom += lineWidth + 1;
            this.listener.shapeNeedDisplayInRect(this, left, top, right, bottom);
        }
    }

    void _issueDraw() {
        drawShape();
    }
}
