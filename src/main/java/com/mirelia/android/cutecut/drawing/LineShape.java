/*
 * Draws a straight line segment that follows a drag. The first touch fixes both end points and
 * asks the listener to back up the canvas image. Each move updates the end point and schedules a
 * redraw 10 ms later, which restores the backup and strokes the segment. drawShape reports the
 * union of the old and new bounds, so the area the previous line covered is refreshed too.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

public class LineShape extends Shape {

    LineShape(int id, CanvasContext ctx, Shape.ShapeListener listener) {
        super(id, ctx, listener);
    }

    Util.Point		pt0 = new Util.Point();
    Util.Point		pt1 = new Util.Point();
    Path			path = new Path();
    RectF			savedRect;

    @Override
    void touchBeganAt(float x, float y) {
        pt0.x = pt1.x = x;
        pt0.y = pt1.y = y;
        savedRect = new RectF();

        // save the backup for redraw
        listener.shapeRequestBackupRestoreCanvasImage(this, true);
    }

    @Override
    void touchMovedAt(float x, float y) {
        pt1.x = x; pt1.y = y;
        // A Handler made here posts to the calling thread's looper; the delayed redraw reads pt1
        // when it runs, so it draws the latest end point.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() { _issueDraw(); }
        }, 10);
    }

    void _issueDraw() {
        // restore the canvas, then do the drawing
        listener.shapeRequestBackupRestoreCanvasImage(this, false);
        drawShape();
    }

    @Override
    void touchEndedAt(float x, float y) {
    }

    @Override
    void drawShape() {
        float   lineWidth = context.lineWidth;
        path.reset();
        path.moveTo(pt0.x, pt0.y);
        float   left = pt0.x, right = pt0.x, top = pt0.y, bottom = pt0.y;
        path.lineTo(pt1.x, pt1.y);

        if (pt1.x < left) left = pt1.x;
        if (pt1.x > right) right = pt1.x;
        if (pt1.y < top) top = pt1.y;
        if (pt1.y > bottom) bottom = pt1.y;

        context.canvas.drawPath(path, context.paint);

        // The bounds grow by line width plus one on each side to cover the stroke; e.g. a line
        // from (0,50) to (100,50) with width 4 reports -5,45 to 105,55.
        left -= lineWidth + 1; top -= lineWidth + 1;
        right += lineWidth + 1; bottom += lineWidth + 1;
        RectF rc = new RectF(left, top, right, bottom);
        // The empty RectF set at touch start adds nothing to the union, so the first redraw
        // reports only the new bounds.
        if (savedRect != null) {
            rc.union(savedRect);
        }
        listener.shapeNeedDisplayInRect(this, rc.left, rc.top, rc.right, rc.bottom);
        savedRect = rc;
    }
}
