/*
 * A freehand pencil stroke that collects touch points and draws them onto the shared canvas as a
 * polyline path. Each move and the touch end append a point and schedule a redraw 10 ms later on a
 * Handler; drawShape strokes the path and reports the dirty rectangle. Opaque colours draw
 * incrementally, keeping only the last point between draws. Translucent colours keep every point
 * and restore the canvas backup before each redraw, so overlapping segments are not painted twice.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.Color;
import android.graphics.Path;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

import java.util.ArrayList;

public class PencilShape extends Shape {
    ArrayList<Util.Point> pts = new ArrayList<>();
    /**
     * True when the stroke colour is translucent; it is fixed at touch down for the whole stroke.
     */
    boolean alphaDrawing = false;

    Path path = new Path();

    PencilShape(int shapeId, CanvasContext context, ShapeListener shapeListener) {
        super(shapeId, context, shapeListener);
    }

    @Override
    void touchBeganAt(float x, float y) {
        pts.clear();
        pts.add(new Util.Point(x, y));

        if (Color.alpha(context.color) != 255) {
            alphaDrawing = true;
        } else {
            alphaDrawing = false;
        }

        if (alphaDrawing) {
            // The backup request passes true only at stroke start; _issueDraw passes false before
            // each redraw.
            listener.shapeRequestBackupRestoreCanvasImage(this, true);
        }
    }

    @Override
    void touchMovedAt(float x, float y) {
        pts.add(new Util.Point(x, y));

        // The Handler is bound to the calling thread's looper, so _issueDraw runs on that thread
        // after at least 10 ms.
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
        float lineWidth = context.lineWidth;

        float left = 0, top = 0, right = 0, bottom = 0;

        path.reset();
        // The bounds start at the first point and widen to cover each later point.
        for (int i = 0; i < pts.size(); i++) {
            Util.Point pt = pts.get(i);

            if (i == 0) {
                path.moveTo(pt.x, pt.y);

                left = right = pt.x;
                top = bottom = pt.y;
            } else {
                path.lineTo(pt.x, pt.y);
            }

            if (pt.x < left) {
                left = pt.x;
            }
            if (pt.x > right) {
                right = pt.x;
            }
            if (pt.y < top) {
                top = pt.y;
            }
            if (pt.y > bottom) {
                bottom = pt.y;
            }
        }

        if (pts.size() > 0) {
            context.canvas.drawPath(path, context.paint);

            // Opaque mode keeps only the last point, so the next draw continues from it and
            // strokes only the new segments.
            if (!alphaDrawing) {
                Util.Point lastPt = pts.get(pts.size() - 1);
                pts.clear();
                pts.add(lastPt);
            }

            // Padding is line width plus 1; for example, points spanning x 10 to 50 with line
            // width 4 report left 5 and right 55.
            left = left - lineWidth - 1;
            top = top - lineWidth - 1;
            right = right + lineWidth + 1;
            bottom = bottom + lineWidth + 1;

            listener.shapeNeedDisplayInRect(this, left, top, right, bottom);
        }
    }

    // -------------------------------------------------------------------------------------------------
    // private methods
    // -------------------------------------------------------------------------------------------------
    void _issueDraw() {
        if (alphaDrawing) {
            listener.shapeRequestBackupRestoreCanvasImage(this, false);
        }
        drawShape();
    }
}
