/*
 * A dashed rectangle that the user drags to select an area of the picture. Touch down fixes one
 * corner and backs up the canvas. Each move schedules a redraw 10 ms later that restores the
 * backup and strokes the rectangle with a yellow dashed XOR paint, reporting the union of all
 * dirty rectangles so far. On touch end the corners are sorted and the area is handed to
 * pictureShapeListener, which has to be set before then.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

public class PictureShape extends Shape {
    interface PictureShapeListener {
        void pictureShapeRequestPictureInRect(PictureShape shape, float left, float top, float right, float bottom);
    }

    Util.Point pt0 = new Util.Point();
    Util.Point pt1 = new Util.Point();

    /**
     * A separate paint from context.paint: XOR mode, stroke style, and dashes of dashLength on and
     * dashLength off.
     */
    Paint dashLinePaint = new Paint();
    Path path;
    RectF savedRect;

    private PictureShapeListener pictureShapeListener;

    /**
     * lineWidth and dashLength configure only the dash paint; the dirty-area padding in drawShape
     * uses context.lineWidth.
     */
    PictureShape(int shapeId, CanvasContext context, ShapeListener shapeListener, int lineWidth, int dashLength) {
        super(shapeId, context, shapeListener);

        dashLinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        dashLinePaint.setStyle(Paint.Style.STROKE);
        dashLinePaint.setColor(Color.YELLOW);
        dashLinePaint.setStrokeWidth(lineWidth);
        dashLinePaint.setPathEffect(new DashPathEffect(new float[] {dashLength, dashLength}, 0));

        path = new Path();
    }

    public void setPictureShapeListener(PictureShapeListener pictureShapeListener) {
        this.pictureShapeListener = pictureShapeListener;
    }

    @Override
    void touchBeganAt(float x, float y) {
        pt0.x = pt1.x = x;
        pt0.y = pt1.y = y;

        savedRect = new RectF();

        listener.shapeRequestBackupRestoreCanvasImage(this, true);
    }

    @Override
    void touchMovedAt(float x, float y) {
        pt1.x = x;
        pt1.y = y;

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
        // Swaps so that pt0 is the top-left and pt1 the bottom-right corner. Example: a drag from
        // (200,50) to (80,150) reports left 80, top 50, right 200, bottom 150.
        if (pt0.x > pt1.x) {
            float temp = pt0.x;
            pt0.x = pt1.x;
            pt1.x = temp;
        }
        if (pt0.y > pt1.y) {
            float temp = pt0.y;
            pt0.y = pt1.y;
            pt1.y = temp;
        }

        // The rectangle uses the last move position; the end coordinates x and y are not applied.
        pictureShapeListener.pictureShapeRequestPictureInRect(this, pt0.x, pt0.y, pt1.x, pt1.y);
    }

    @Override
    void drawShape() {
        float lineWidth = context.lineWidth;
        float left, top, right, bottom;

        left = pt0.x;
        right = pt1.x;
        top = pt0.y;
        bottom = pt1.y;

        // While dragging the corners may be in any order, so local copies are sorted and pt0 and
        // pt1 stay untouched.
        if (left > right) {
            float temp = left;
            left = right;
            right = temp;
        }

        if (top > bottom) {
            float temp = top;
            top = bottom;
            bottom = temp;
        }

        path.reset();
        path.addRect(left, top, right, bottom, Path.Direction.CCW);

        context.canvas.drawPath(path, dashLinePaint);

        left = left - lineWidth - 1;
        top = top - lineWidth - 1;
        right = right + lineWidth + 1;
        bottom = bottom + lineWidth + 1;

        // The union makes a shrinking selection also refresh the area it no longer covers; the
        // empty savedRect from touch down adds nothing.
        RectF rc =new RectF(left, top, right, bottom);
        if (savedRect != null) {
            rc.union(savedRect);
        }

        listener.shapeNeedDisplayInRect(this, rc.left, rc.top, rc.right, rc.bottom);

        savedRect = rc;
    }

    // -------------------------------------------------------------------------------------------------
    // private methods
    // -------------------------------------------------------------------------------------------------
    void _issueDraw() {
        // Restoring the backup first removes the rectangle drawn on the previous pass before the
        // new one is stroked.
        listener.shapeRequestBackupRestoreCanvasImage(this, false);
        drawShape();
    }
}
