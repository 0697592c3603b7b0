/*
 * Draws a rounded rectangle between the touch-down point and the current touch point, with a
 * corner radius fixed at construction. On touch begin it backs up the canvas. Each move posts a
 * draw 10 ms later that restores the backup before drawing. The reported dirty rect is merged with
 * the previous one, so the old outline is refreshed too. The outline is rebuilt into a reused Path
 * on each draw.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

// pt0 is fixed while the touch moves,
// pt1 follows the touch, the rect is recalculated while moving

public class RoundRectShape extends Shape {
    Util.Point pt0 = new Util.Point();
    Util.Point pt1 = new Util.Point();
    RectF savedRect;
    Path path = new Path();
    /**
     * Requested radius for both axes; _roundedRect clamps it on each draw.
     */
    float cornerRadius;

    RoundRectShape(int id, CanvasContext context, ShapeListener listener, float cornerRadius) {
        super(id, context, listener);
        this.cornerRadius = cornerRadius;
    }
    
    @Override
    void touchBeganAt(float x, float y) {
        // savedRect starts empty, so the first draw's dirty rect covers only the current shape.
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

        // The corners are sorted first, so the path always gets right ≥ left and bottom ≥ top.
        _roundedRect(left, top, right, bottom, cornerRadius, cornerRadius);

        this.context.canvas.drawPath(path, this.context.paint);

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

    /**
     * Negative radii become 0, and each radius is capped at half its side, so corners never
     * overlap. For example, a 30 × 100 rectangle with radius 20 gets rx 15 and ry 20, leaving a
     * straight top of 0 and straight sides of 60. The path starts on the right edge just below the
     * top-right corner and uses relative moves. It runs counterclockwise on screen through four
     * quadratic corners and then closes.
     */
    void _roundedRect(float left, float top, float right, float bottom, float rx, float ry) {
        path.reset();

        if (rx < 0) rx = 0;
        if (ry < 0) ry = 0;
        float width = right - left;
        float height = bottom - top;
        if (rx > width/2f) rx = width/2f;
        if (ry > height/2f) ry = height/2f;  
        float widthMinusCorners = width - (2 * rx);
        float heightMinusCorners = height - (2 * ry);  

        path.moveTo(right, top + ry);
        path.rQuadTo(0, -ry, -rx, -ry);//top-right corner    
        path.rLineTo(-widthMinusCorners, 0);
        path.rQuadTo(-rx, 0, -rx, ry); //top-left corner    
        path.rLineTo(0, heightMinusCorners);

        path.rQuadTo(0, ry, rx, ry);//bottom-left corner    
        path.rLineTo(widthMinusCorners, 0);
        path.rQuadTo(rx, 0, rx, -ry); //bottom-right corner    
        path.rLineTo(0, -heightMinusCorners);

        path.close();
    }
}
