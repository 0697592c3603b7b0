/*
 * Draws a rectangle stretched between the touch-down point and the current touch point. On touch
 * begin it asks the listener to back up the canvas. Each move stores the new corner and posts a
 * draw 10 ms later that first restores that backup and then draws, so only the latest rectangle
 * stays on the canvas. After drawing, it reports a dirty rect merged with the previous one, so the
 * old rectangle's area is refreshed too.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.RectF;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

// pt0 is fixed while the touch moves,
// pt1 follows the touch, the rect is recalculated while moving

public class RectShape extends Shape {
    Util.Point pt0 = new Util.Point();
    Util.Point pt1 = new Util.Point();
    RectF savedRect;

    RectShape(int id, CanvasContext context, ShapeListener listener) {
        super(id, context, listener);
    }

    @Override
    void touchBeganAt(float x, float y) {
        // Both corners start at the same point and savedRect starts empty, so the first dirty rect
        // merges nothing.
        pt0 = pt1 = new Util.Point(x, y);
        savedRect = new RectF();
        this.listener.shapeRequestBackupRestoreCanvasImage(this, true);
    }

    @Override
    void touchMovedAt(float x, float y) {
        pt1 = new Util.Point(x, y);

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
    }

    @Override
    void drawShape() {
        float lineWidth = this.context.lineWidth;
        // The corners are sorted, so dragging in any direction works. For example, pt0 (100, 50)
        // and pt1 (40, 80) give left 40, top 50, right 100, bottom 80; with lineWidth 3 the dirty
        // rect is (36, 46, 104, 84).
        float left = pt0.x, top = pt0.y, right = pt1.x, bottom = pt1.y;

        if (left > right) {
            float tmp = left;
            left = right;
            right = tmp;
        }
        if (top > bottom) {
            float tmp = top;
            top = bottom;
            bottom = tmp;
        }

        this.context.canvas.drawRect(left, top, right, bottom, this.context.paint);

        // grow the dirty rect by the line width and merge it with the previous one
        left -= lineWidth + 1;
        top -= lineWidth + 1;
        right += lineWidth + 1;
        bottom += lineWidth + 1;
        RectF rc = new RectF(left, top, right, bottom);
        if (savedRect != null) {
            rc.union(savedRect);
        }
        this.listener.shapeNeedDisplayInRect(this, rc.left, rc.top, rc.right, rc.bottom);
        savedRect = rc;
    }

    void _issueDraw() {
        this.listener.shapeRequestBackupRestoreCanvasImage(this, false);

        drawShape();
    }

}
