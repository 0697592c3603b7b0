/*
 * Gives the first child of a FrameLayout two-axis scrolling driven by touch and fling. Each
 * gesture passes first through onInterceptTouchEvent, which takes it over once the finger moves
 * past the touch slop on either axis or a fling is running. The gesture then goes to onTouchEvent,
 * which turns finger movement into scroll deltas and, on lift, hands the release velocity to an
 * OverScroller. computeScroll pulls each fling position from that scroller. Every offset, from
 * drag, fling or layout, goes through the overridden scrollTo, where it is clamped to the child's
 * range. The drag flag, active pointer id, last position and the lazily created velocity tracker
 * are shared by both touch paths and reset when a gesture ends.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A FrameLayout whose single child may be larger than the view in both directions. It scrolls in
 * both axes by dragging and flinging, and every scroll is clamped to the child's size.
 */
public class VerticalHorizontalScrollView extends FrameLayout {

    /**
     * Produces fling positions frame by frame; it reports finished when idle, which is how a touch
     * during a fling is detected.
     */
    private OverScroller scroller;
    private VelocityTracker velocityTracker;
    private int touchSlop;
    private int minimumVelocity;
    private int maximumVelocity;

    private boolean isBeingDragged;
    /**
     * Pointer ids stay fixed for a gesture while indices shift as fingers go down and up, so the
     * id is mapped to an index on each event.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private float lastMotionX;
    private float lastMotionY;

    public VerticalHorizontalScrollView(Context context) {
        super(context);
        init(context);
    }

    public VerticalHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors call this, so the scroller and the pixel thresholds exist before any touch
     * arrives.
     */
    private void init(Context context) {
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * The child is measured without limits in both directions, so it can be larger than this view.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int usedWidth = getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed;
        int usedHeight = getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin + heightUsed;
        // UNSPECIFIED lets the child choose any size; the remaining space is only a hint, e.g.
        // parent 1080 with padding 20 on each side gives 1040. Math.max keeps the hint
        // non-negative when padding and margins exceed the parent.
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                Math.max(0, MeasureSpec.getSize(parentWidthMeasureSpec) - usedWidth), MeasureSpec.UNSPECIFIED);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                Math.max(0, MeasureSpec.getSize(parentHeightMeasureSpec) - usedHeight), MeasureSpec.UNSPECIFIED);
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * After a layout the current offsets are clamped again, since the child may have shrunk.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The scroll range depends on the child's new size, so the current offsets are passed back
        // through the clamping scrollTo.
        scrollTo(getScrollX(), getScrollY());
    }

    private int getScrollRangeX() {
        if (getChildCount() == 0) {
            return 0;
        }
        View child = getChildAt(0);
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int childWidth = child.getWidth() + lp.leftMargin + lp.rightMargin;
        // For example a child 2000 wide with margins of 10 on each side is 2020, and a 1080 view
        // with padding 20 on each side shows 1040, giving a range of 980. A child narrower than
        // the viewport gives 0.
        return Math.max(0, childWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private int getScrollRangeY() {
        if (getChildCount() == 0) {
            return 0;
        }
        View child = getChildAt(0);
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int childHeight = child.getHeight() + lp.topMargin + lp.bottomMargin;
        return Math.max(0, childHeight - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    /**
     * Clamps the offsets to the child's size. Without a child nothing scrolls.
     */
    @Override
    public void scrollTo(int x, int y) {
        if (getChildCount() > 0) {
            x = Math.max(0, Math.min(x, getScrollRangeX()));
            y = Math.max(0, Math.min(y, getScrollRangeY()));
            // Offsets are passed to the base class only when clamping leaves them different from
            // the current ones.
            if (x != getScrollX() || y != getScrollY()) {
                super.scrollTo(x, y);
            }
        }
    }

    @Override
    public void computeScroll() {
        // Returns true while a fling is animating; requesting another animation frame makes
        // computeScroll run again until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    /**
     * True if the point, in this view's coordinates, lies on the scrolled child. Only touches that
     * start on the child scroll the view.
     */
    protected boolean inChild(int x, int y) {
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            int scrollX = getScrollX();
            int scrollY = getScrollY();
            // Event coordinates are relative to the view, while child bounds are in scrolled
            // content space, so the bounds are shifted by the scroll. With scrollX 300 and child
            // left 0, the child's left edge lies at -300.
            return !(y < child.getTop() - scrollY || y >= child.getBottom() - scrollY
                    || x < child.getLeft() - scrollX || x >= child.getRight() - scrollX);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Once a drag is in progress, every move is taken without repeating the slop test.
        if (action == MotionEvent.ACTION_MOVE && isBeingDragged) {
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!inChild((int) ev.getX(), (int) ev.getY())) {
                    isBeingDragged = false;
                    recycleVelocityTracker();
                    break;
                }
                lastMotionX = ev.getX();
                lastMotionY = ev.getY();
                activePointerId = ev.getPointerId(0);
                obtainVelocityTracker().addMovement(ev);
                // A touch during a fling catches the content at once.
                isBeingDragged = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                float x = ev.getX(index);
                float y = ev.getY(index);
                if (Math.abs(x - lastMotionX) > touchSlop || Math.abs(y - lastMotionY) > touchSlop) {
                    startDrag();
                    // Resetting the last position when the drag starts measures the first scroll
                    // step from here, so the content does not jump by the slop distance.
                    lastMotionX = x;
                    lastMotionY = y;
                }
                obtainVelocityTracker().addMovement(ev);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isBeingDragged = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                recycleVelocityTracker();
                break;
        }
        // Returning true takes the rest of the gesture away from the child and sends it to
        // onTouchEvent.
        return isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Returning false on a down means no further events of that gesture are delivered to
            // this view.
            if (getChildCount() == 0 || !inChild((int) ev.getX(), (int) ev.getY())) {
                return false;
            }
        }
        // Every event, the down included, is recorded so the release velocity covers the whole
        // gesture.
        obtainVelocityTracker().addMovement(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                    startDrag();
                }
                lastMotionX = ev.getX();
                lastMotionY = ev.getY();
                activePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                float x = ev.getX(index);
                float y = ev.getY(index);
                if (!isBeingDragged && (Math.abs(x - lastMotionX) > touchSlop || Math.abs(y - lastMotionY) > touchSlop)) {
                    startDrag();
                }
                // When the drag starts in this branch, the last position still holds the down
                // point, so the first step includes the distance moved before the slop was
                // crossed.
                if (isBeingDragged) {
                    int deltaX = (int) (lastMotionX - x);
                    int deltaY = (int) (lastMotionY - y);
                    scrollTo(getScrollX() + deltaX, getScrollY() + deltaY);
                    // Only the whole-pixel part of the delta is consumed, so fractions accumulate.
                    // From 100.0 to 98.6 the delta is 1, the last position becomes 99.0, and the
                    // remaining 0.4 carries into the next move.
                    lastMotionX -= deltaX;
                    lastMotionY -= deltaY;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (isBeingDragged) {
                    // Units of 1000 give pixels per second, capped at the system maximum.
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    int velocityX = (int) velocityTracker.getXVelocity(activePointerId);
                    int velocityY = (int) velocityTracker.getYVelocity(activePointerId);
                    if (Math.abs(velocityX) > minimumVelocity || Math.abs(velocityY) > minimumVelocity) {
                        // Velocity is negated because a finger moving right should reduce scrollX.
                        // Either axis above the minimum starts a fling, and both components are
                        // passed on.
                        fling(-velocityX, -velocityY);
                    }
                }
                // Runs after the velocity is read, since it recycles the tracker.
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = ev.getActionIndex();
                lastMotionX = ev.getX(index);
                lastMotionY = ev.getY(index);
                // The newest finger takes over, and its position becomes the reference so the
                // content does not jump.
                activePointerId = ev.getPointerId(index);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }
        return true;
    }

    private void fling(int velocityX, int velocityY) {
        if (getChildCount() > 0) {
            // Bounds of 0 to the range on each axis keep the fling inside the child.
            scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY,
                    0, getScrollRangeX(), 0, getScrollRangeY());
            postInvalidateOnAnimation();
        }
    }

    private void startDrag() {
        isBeingDragged = true;
        ViewParent parent = getParent();
        if (parent != null) {
            // Stops ancestors from intercepting the rest of this gesture.
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void endDrag() {
        isBeingDragged = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        recycleVelocityTracker();
    }

    /**
     * When the tracked finger lifts another one takes over; the last position is always taken
     * from the tracked finger, so the content does not jump.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        int pointerIndex = ev.getActionIndex();
        if (ev.getPointerId(pointerIndex) == activePointerId) {
            // A lifted pointer is still in the event, so the other of the first two indices names
            // a remaining finger. The tracker is cleared so samples from the two fingers are not
            // mixed.
            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            activePointerId = ev.getPointerId(newPointerIndex);
            if (velocityTracker != null) {
                velocityTracker.clear();
            }
        }
        // The reference position is refreshed in either case, from whichever pointer is now
        // active.
        int index = ev.findPointerIndex(activePointerId);
        if (index >= 0) {
            lastMotionX = ev.getX(index);
            lastMotionY = ev.getY(index);
        }
    }

    /**
     * Created on first use in a gesture; recycleVelocityTracker returns it to the pool and nulls
     * the field, so the next gesture gets a fresh one.
     */
    private VelocityTracker obtainVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        return velocityTracker;
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
