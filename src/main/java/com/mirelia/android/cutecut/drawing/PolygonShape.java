/*
 * A regular polygon with pointNum vertices drawn by dragging, in one of two modes chosen by
 * method. With method 1 the drag spans a box, and the polygon is inscribed in that box's ellipse
 * with its first vertex at the top centre. With any other value the touch-down point is the centre
 * and the finger marks one vertex, so dragging both rotates and scales the polygon. Each move
 * restores the canvas backup from touch down and redraws 10 ms later, reporting the union of the
 * dirty rectangles since touch down.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

public class PolygonShape extends Shape {
    Util.Point pt0 = new Util.Point();
    Util.Point pt1 = new Util.Point();

    Path path = new Path();
    RectF savedRect;

    /**
     * pointNum divides 2π into angle_step, so it has to be non-zero; method 1 selects box mode,
     * and any other value selects centre mode.
     */
    int pointNum;
    int method;

    PolygonShape(int shapeId, CanvasContext context, ShapeListener shapeListener, int pointNum, int method) {
        super(shapeId, context, shapeListener);

        this.pointNum = pointNum;
        this.method = method;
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

    }

    @Override
    void drawShape() {
        float lineWidth = context.lineWidth;
        float left, top, right, bottom;
        double angle_step = 2 * Math.PI / pointNum;

        left = pt0.x;
        right = pt1.x;
        top = pt0.y;
        bottom = pt1.y;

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

        if (method == 1) {
            // Example with a box from (0,0) to (100,60) and pointNum 4: centre (50,30) and radii
            // 50 and 30. The path goes from (50,0) to (100,30), (50,60), (0,30), (50,0), and once
            // more to (100,30), because the loop bound lies slightly beyond 2π.
            double radius_x = (right - left) / (float)2.0;
            double radius_y = (bottom - top) / (float)2.0;
            double cx = left + radius_x;
            double cy = top + radius_y;

            path.moveTo((float)cx, top);

            // Starts one step after the top vertex and continues while the angle stays within 2π
            // plus a small margin.
            for (double angle = -Math.PI / 2 + angle_step; angle <= 2 * Math.PI + 2 / Math.PI / pointNum / 2.0; angle+=angle_step) {
                double px = cx + Math.cos(angle) * radius_x;
                double py = cy + Math.sin(angle) * radius_y;
                path.lineTo((float)px, (float)py);
            }
        } else {
            // Centre mode: both radii equal the centre-to-finger distance, so the polygon is
            // regular on screen.
            double radius_x = Math.sqrt((right - left) * (right - left) + (bottom - top) * (bottom - top));
            double radius_y = radius_x;
            double cx = pt0.x;
            double cy = pt0.y;

            path.moveTo(pt1.x, pt1.y);

            // acos gives the finger's angle, negated when the finger is at or above the centre;
            // the path starts at the finger and steps around from there.
            double start_angle = Math.acos((pt1.x - cx) / radius_x);
            if (pt1.y <= cy) {
                start_angle = -start_angle;
            }

            start_angle += angle_step;

            double end_angle = start_angle + 2 * Math.PI;

            for (double angle = start_angle; angle < end_angle + angle_step; angle += angle_step) {
                double px = cx + Math.cos(angle) * radius_x;
                double py = cy + Math.sin(angle) * radius_y;
                path.lineTo((float)px, (float)py);
            }

            // The bounds are replaced by the square around the centre, because in this mode the
            // sorted drag box does not contain the polygon.
            left = (float)(pt0.x - radius_x);
            top = (float)(pt0.y - radius_y);
            right = (float)(pt0.x + radius_x);
            bottom = (float)(pt0.y + radius_y);
        }

        context.canvas.drawPath(path, context.paint);

        left = left - lineWidth - 1;
        top = top - lineWidth - 1;
        right = right + lineWidth + 1;
        bottom = bottom + lineWidth + 1;

        // The union with earlier rectangles makes a shrinking or rotating polygon also refresh the
        // area it used to cover.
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
        // Restoring the backup first removes the previous pass's polygon, so only the current one
        // stays on the canvas.
        listener.shapeRequestBackupRestoreCanvasImage(this, false);
        drawShape();
    }
}
