/*
 * A draggable dot image that moves itself to follow a finger and reports the begin, each move and
 * the end of a drag to a listener. A drag starts on ACTION_DOWN and does nothing until the finger
 * leaves a small hold zone. After that, each raw-screen finger delta shifts the view's center.
 * When the new center comes within magneticOffsetLimit of the point given to
 * setMagneticCenterPoint, it snaps there. Centers are kept in parent coordinates through
 * _getCenter and _setCenter, while finger positions are in screen coordinates, so the magnetic
 * point is stored in both.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ResizableViewDotImageView extends ImageView {
    interface ResizableViewDotImageViewListener {
        public void resizableViewDotImageViewBeginMove(
                ResizableViewDotImageView dotImageView, boolean magneticPoint);
        public void resizableViewDotImageViewEndMove(
                ResizableViewDotImageView dotImageView, boolean moved);
        public void resizableViewDotImageViewDidMove(
                ResizableViewDotImageView dotImageView, Util.Point newDotCenter, boolean magneticPoint);
    }

    private boolean dragging;
    /**
     * The center after the last applied move, in parent coordinates; each move adds the finger
     * delta to it.
     */
    private Util.Point prevCenter;
    /**
     * Raw screen position of the finger at the last applied move, or the magnetic point's screen
     * position after a snap.
     */
    private float draggingPointX;
    private float draggingPointY;
    /**
     * True once at least one move was applied in this drag; it is passed to EndMove.
     */
    private boolean moved;

    private float magneticCenterPointX;
    private float magneticCenterPointY;
    /**
     * The magnetic point in screen coordinates, used to reset the drag anchor after a snap.
     */
    private float magneticCenterPointScreenX;
    private float magneticCenterPointScreenY;
    /**
     * Snap range in pixels, checked separately on each axis.
     */
    private int magneticOffsetLimit;

    /**
     * True until the finger first leaves the hold zone of the current drag.
     */
    private boolean draggingHoldOn;
    /**
     * Size of the hold zone in pixels on each axis.
     */
    private int draggingOffsetLimit;

    private ResizableViewDotImageViewListener listener;

    public void setListener(ResizableViewDotImageViewListener listener) {
        this.listener = listener;
    }

    public ResizableViewDotImageView(Context context) {
        super(context);
        init();
    }

    public ResizableViewDotImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ResizableViewDotImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        magneticOffsetLimit = Util.dip2px(getContext(), 10);
        draggingOffsetLimit = Util.dip2px(getContext(), 3);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch ( ev.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                draggingHoldOn = true;
                moved = false;
                // The dot's position at touch-down; BeginMove is told whether the dot already sits
                // on the magnetic point.
                prevCenter = _getCenter();
                draggingPointX = ev.getRawX();
                draggingPointY = ev.getRawY();

                if (listener != null) {
                    boolean magneticPoint = false;
                    if (Math.abs(prevCenter.x - magneticCenterPointX) <= magneticOffsetLimit &&
                            Math.abs(prevCenter.y - magneticCenterPointY) <= magneticOffsetLimit ) {
                        magneticPoint = true;
                    }

                    listener.resizableViewDotImageViewBeginMove(this, magneticPoint);
                }
                // Consuming ACTION_DOWN makes this view receive the rest of the gesture.
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up or cancel with no drag in progress falls through to the default handling.
                if (dragging) {
                    dragging = false;

                    if (listener != null) {
                        listener.resizableViewDotImageViewEndMove(this, moved);
                    }
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Ignore small jitter until the finger has moved past the threshold.
                    if (draggingHoldOn) {
                        // The anchor is not updated during the hold, so once either axis passes
                        // the limit, the first move applies the whole offset since touch-down.
                        if (Math.abs(ev.getRawX() - draggingPointX) <= draggingOffsetLimit &&
                                Math.abs(ev.getRawY() - draggingPointY) <= draggingOffsetLimit ) {
                            return true;
                        }
                        else {
                            draggingHoldOn = false;
                        }
                    }

                    // Raw coordinates are used because the event's view-relative coordinates would
                    // shift as the view itself moves. Re-anchoring on each move makes the deltas
                    // accumulate.
                    Util.Point newCenter = new Util.Point(prevCenter.x + (ev.getRawX() - draggingPointX), prevCenter.y + (ev.getRawY() - draggingPointY));
                    prevCenter = newCenter;
                    draggingPointX = ev.getRawX();
                    draggingPointY = ev.getRawY();

                    // Snap to the magnetic center point when close enough.
                    boolean magneticPoint = false;
                    // After a snap, the anchor becomes the point's screen position, so the next
                    // delta is measured as if the finger were on the point.
                    if (Math.abs(newCenter.x - magneticCenterPointX) <= magneticOffsetLimit &&
                            Math.abs(newCenter.y - magneticCenterPointY) <= magneticOffsetLimit ) {
                        newCenter.x = magneticCenterPointX;
                        newCenter.y = magneticCenterPointY;
                        draggingPointX = magneticCenterPointScreenX;
                        draggingPointY = magneticCenterPointScreenY;
                        magneticPoint = true;
                    }

                    _setCenter(newCenter.x, newCenter.y);
                    moved = true;

                    if (listener != null) {
                        listener.resizableViewDotImageViewDidMove(this, newCenter, magneticPoint);
                    }
                    return true;
                }
                break;
            default:
                break;
        }

        // Events not handled above go to ImageView's default handling.
        return super.onTouchEvent(ev);
    }

    /**
     * Coordinates are in the parent's space. The view needs a parent at call time, because the
     * screen position is taken from the parent's location.
     */
    public void setMagneticCenterPoint(float magneticCenterPointX, float magneticCenterPointY) {
        this.magneticCenterPointX = magneticCenterPointX;
        this.magneticCenterPointY = magneticCenterPointY;

        int location[] = new int[2];
        View parentView = (View)getParent();
        parentView.getLocationOnScreen(location);
        magneticCenterPointScreenX = location[0] + magneticCenterPointX;
        magneticCenterPointScreenY = location[1] + magneticCenterPointY;
    }

    /**
     * The given point is the center, and half the measured size is found by integer division
     * before subtracting.
     */
    void _setCenter(float newX, float newY) {
        this.setX(newX - getMeasuredWidth() / 2);
        this.setY(newY - getMeasuredHeight() / 2);
    }

    Util.Point _getCenter() {
        return new Util.Point(this.getX() + getMeasuredWidth() / 2, this.getY() + getMeasuredHeight() / 2);
    }
}
