/*
 * A five-pointed star drawn by dragging: the touch-down point is the centre, and the current
 * finger position sets the outer radius and the direction of one outer tip. Each move schedules
 * _issueDraw 10 ms later, which restores the canvas backup made at touch down and redraws the
 * star, so only the latest star remains. The reported dirty area is the union of every rectangle
 * since touch down, so the area left by a larger earlier star is refreshed too.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

public class PentagramShape extends Shape {
    Util.Point pt0 = new Util.Point();
    Util.Point pt1 = new Util.Point();

    Path path = new Path();
    /**
     * Union of the dirty rectangles drawn since touch down; it starts empty there, and RectF.union
     * ignores an empty rectangle.
     */
    RectF savedRect;

    PentagramShape(int shapeId, CanvasContext context, ShapeListener shapeListener) {
        super(shapeId, context, shapeListener);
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

    /**
     * The end point is not used; the star stays as it was last drawn from the final move.
     */
    @Override
    void touchEndedAt(float x, float y) {

    }

    @Override
    void drawShape() {
        float lineWidth = context.lineWidth;
        float left, top, right, bottom;
        double angle_step = Math.PI / 5;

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

        // The outer radius is the distance from the centre to the finger, and sorting the corners
        // above does not change it. Example: centre (100,100) and finger (130,140) give radius 50.
        double radius_x = Math.sqrt((right - left) * (right - left) + (bottom - top) * (bottom - top));
        double radius_y = radius_x;
        // The inner vertices sit at a fixed fraction of the outer radius, given by the ratio of
        // the two cosines.
        double radius_x_small = Math.cos(1.2566370614359172) / Math.cos(0.6283185307179586) * radius_x;
        double radius_y_small = Math.cos(1.2566370614359172) / Math.cos(0.6283185307179586) * radius_y;

        double cx = pt0.x;
        double cy = pt0.y;

        path.reset();
        path.moveTo(pt1.x, pt1.y);

        // acos only returns 0 to π, so the angle is negated when the finger is at or above the
        // centre. In the example, acos(30/50) ≈ 0.927 rad stays positive because the finger is
        // below the centre.
        double start_angle = Math.acos((pt1.x - cx) / radius_x);
        if (pt1.y <= cy) {
            start_angle = -start_angle;
        }

        // The path starts at the finger tip; from there, steps of π/5 alternate inner (even
        // pt_order) and outer vertices.
        start_angle += angle_step;

        double end_angle = start_angle + 2 * Math.PI;

        int pt_order = 0;

        // alternate between inner and outer points of the star
        for (double angle = start_angle; angle < end_angle + angle_step; angle += angle_step) {
            double px, py;
            if (pt_order % 2 == 0) {
                px = cx + Math.cos(angle) * radius_x_small;
                py = cy + Math.sin(angle) * radius_y_small;
            } else {
                px = cx + Math.cos(angle) * radius_x;
                py = cy + Math.sin(angle) * radius_y;
            }
            path.lineTo((float) px, (float) py);
            pt_order++;
        }

        context.canvas.drawPath(path, context.paint);

        // The dirty bounds are the square around the centre with the outer radius as half its
        // side, then padded by line width plus 1.
        left = (float)(pt0.x - radius_x);
        top = (float)(pt0.y - radius_y);
        right = (float)(pt0.x + radius_x);
        bottom = (float)(pt0.y + radius_y);

        left = left - lineWidth - 1;
        top = top - lineWidth - 1;
        right = right + lineWidth + 1;
        bottom = bottom + lineWidth + 1;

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
        listener.shapeRequestBackupRestoreCanvasImage(this, false);
        drawShape();
    }
}
