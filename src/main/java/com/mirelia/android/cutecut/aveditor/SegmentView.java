/*
 * Draws one segment of an editing timeline: a background or cover image clipped to rounded
 * corners, transition blocks, a speed label, and overlays for the dragging and inactive states.
 * Its width and left margin come from the segment's time range, the current scale and the ruler's
 * pixels per second. onTouchEvent drives three gestures: a held press that lifts the view from its
 * track into a root view and lets it follow the finger, horizontal dragging of a transition while
 * editing, and a double tap that toggles editing. Each state change is reported to an optional
 * SegmentViewStateObserver, which also supplies the root view and can decline touches. Touch
 * fields such as the last raw point, the saved parent and the saved frames carry over between
 * events, so each step depends on the ones before it.
 */
package com.mirelia.android.cutecut.aveditor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.RulerView;
import com.mirelia.android.cutecut.Util;

import java.util.Locale;

/**
 * Size and position are read from the layout params, which must be FrameLayout.LayoutParams
 * because frame(), bounds(), frameWidth() and frameHeight() cast them.
 */
public class SegmentView extends FrameLayout {
    private static final String LOG_TAG = "CC-SegmentView";

    // MARK: Segment management
    protected float scale;
    /**
     * onDraw accepts a null segment, but the double-tap handler, the transition helpers and
     * transitionViewFrame read it directly, so it must be set before they run.
     */
    protected com.mirelia.android.cutecut.aveditor.Segment segment;

    /**
     * Created by showLoadingIndicator and set back to null by hideLoadingIndicator, so a non-null
     * value means it is currently a child view.
     */
    private ProgressBar loadingIndicator;

    // MARK: Visual look and feel
    private Paint bgPaint;
    /**
     * Reused on every draw. onDraw sets right and bottom from the measured size, and left and top
     * stay 0.
     */
    private RectF drawRect;
    /**
     * Rebuilt on each draw and used only to clip the cover-image branch.
     */
    private Path roundCornerPath;
    private float roundCornerRadius;
    private Paint strokePaint;
    /**
     * Label built in _updateSegmentWithScale. It is null when the speed is exactly 1.
     */
    private String speedString;
    private TextPaint speedTextPaint;
    /**
     * Used as both the left inset and the gap under the text baseline.
     */
    private float speedTextLeftMargin;
    /**
     * True only while the reactivation fade runs, so onDraw keeps drawing the overlay after
     * activated is already true.
     */
    private boolean animatingEditingState;

    // MARK: Activation state
    private boolean activated;

    // MARK: Dragging state
    private boolean dragging;
    /**
     * Becomes true once the view has been lifted into the root view. While it is set, onDraw
     * lowers the segment and overlay alpha to 0.4.
     */
    private boolean dragMoving;
    /**
     * Set around removeView/addView pairs so that the ACTION_CANCEL produced by reparenting does
     * not end the drag.
     */
    private boolean ignoreTouchCancelAction;
    /**
     * True from a press until the pointer moves beyond draggingOffsetLimit or is released.
     * _issueDragSegment checks it 300 ms after the press.
     */
    private boolean segmentTouched;
    /**
     * Overlay color for the inactive state. Its alpha is animated by setActivatedWithAnimation.
     */
    private int editingStateColor;
    private Paint editingStatePaint;
    /**
     * Its alpha is faded in by _enterIntoDraggingState.
     */
    private int draggingStateColor;
    private Paint draggingStatePaint;
    /**
     * Last raw screen point. Raw coordinates are used because the view changes parent and position
     * during a drag, so event-local coordinates would jump.
     */
    private float draggingPointX;
    private float draggingPointY;
    /**
     * Set from outside. A nonzero value makes a drop return the view to its track at once, with no
     * animation.
     */
    private int draggingOperation;
    /**
     * Touch slop of 3dp, shared by drag lifting, transition hold-on and cancelling a pending drag.
     */
    private int draggingOffsetLimit;
    /**
     * Root-view position recorded at lift, used as the target of the return animation.
     */
    Util.Rect frameInRootView;
    /**
     * The track-relative frame() captured before lifting, restored with setX/setY when the view is
     * put back.
     */
    Util.Rect frameInTrackView;
    /**
     * Parent the view was lifted from, which it is re-added to on drop.
     */
    ViewGroup trackView;

    // MARK: Transition state
    private int transitionId;
    private Paint transitionPaint;
    /**
     * 0 when no transition is being dragged. It is set to 1 on press and incremented on each
     * applied move, so the observer gets a changing value per step.
     */
    private int draggingTransition;
    /**
     * Id of the transition being dragged. Its left neighbour is taken as id - 1 and its right
     * neighbour from segment.nextTransitionId.
     */
    private int draggingTransitionId;
    /**
     * True from the press until the pointer leaves the slop. While it is set, moves do not shift
     * the transition.
     */
    private boolean draggingTransitionHoldOn;
    private Paint transitionStrokePaint;

    // MARK: Editing state
    private boolean editing;

    // MARK: State observer
    public interface SegmentViewStateObserver {
        // can return null
        View segmentViewGetRootView(SegmentView sview);
        /**
         * When this returns false, onTouchEvent returns false before gesture detection, so no tap,
         * drag or transition handling happens.
         */
        boolean segmentViewIsUserInteractionEnabled(SegmentView sview);

        // @param sview must not be null
        void segmentViewDraggingStateChanged(SegmentView sview, boolean draggingState);
        /**
         * Receives 1 on press, increasing values while moving, and 0 on release.
         */
        void segmentViewDraggingTransitionChanged(SegmentView sview, int draggingTransition);
        void segmentViewTransitionIdChanged(SegmentView sview, int transitionId);
        void segmentViewEditingStateChanged(SegmentView sview, boolean editingState);
        /**
         * Called with raw screen coordinates after each move applied while the view sits in the
         * root view.
         */
        void segmentViewDraggingMoving(SegmentView sview, float rawPointX, float rawPointY);
        // @param event must not be null
        boolean segmentViewIsTouchOnLeftRightTrimBar(SegmentView sview, MotionEvent event);
        /**
         * A true result makes this view decline the event so the bar underneath can handle it.
         */
        boolean segmentViewIsTouchOnLeftRightTransitionBar(SegmentView sview, MotionEvent event);

    }

    /**
     * Optional. Each use is guarded. With no observer, touches are accepted but there is no root
     * view, so a drag never lifts the view out of its track.
     */
    private SegmentViewStateObserver stateObserver;
    public void setStateObserver(SegmentViewStateObserver observer) {
        stateObserver = observer;
    }

    /**
     * Built in a field initializer, which runs after the FrameLayout constructor, so getContext()
     * is available. Double tap toggles editing only when not dragging and when the segment is
     * ready and has no failure.
     */
    private GestureDetector gestureDetector = new GestureDetector(
            this.getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (SegmentView.this.dragging) {
                        return super.onDoubleTap(e);
                    }

                    // double tap would toggle the editing state
                    if (SegmentView.this.segment.getFail() != Segment.SEGMENT_FAIL_REASON_NONE  ||  !SegmentView.this.segment.ready()) {
                        return super.onDoubleTap(e);
                    }

                    // Posting defers the toggle until the current event is handled, so the switch
                    // in onTouchEvent still sees the old editing value for this press.
                    SegmentView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            SegmentView.this.setEditing(!SegmentView.this.isEditing());
                        }
                    });

                    return super.onDoubleTap(e);
                }
            });

    /**
     * Notifies the observer on every call, even when the value is unchanged. It does not
     * invalidate.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;

        if (stateObserver != null) {
            stateObserver.segmentViewEditingStateChanged(this, editing);
        }
    }

    public boolean isEditing() {
        return editing;
    }


    public SegmentView(Context context) {
        super(context);

        // The speed text size in init comes from this frame's height. Only the frame-taking
        // constructor below also sets layout params.
        init(context, new Util.Rect());
    }

    public SegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, new Util.Rect());
    }

    public SegmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, new Util.Rect());
    }

    /**
     * The only constructor that applies layout params, which frame() and the size getters rely on.
     */
    public SegmentView(Context context, Util.Rect frame) {
        super(context);

        init(context, frame);
        setFrame(frame);
    }

    void init(Context context, Util.Rect frame) {
        // A ViewGroup skips onDraw by default. Without this line, none of the drawing in onDraw
        // would run.
        setWillNotDraw(false);

        scale = 1; // to set initial view size
        activated = true; // active by default
        drawRect = new RectF(0, 0, 0, 0);

        bgPaint = new Paint();
        bgPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.main_segment_view_default_back_color));
        bgPaint.setStyle(Paint.Style.FILL);

        roundCornerPath = new Path();
        roundCornerRadius = Util.dip2px(getContext(), 3.0f);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStrokeWidth(Util.dip2px(this.getContext(), 2.0f));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(ContextCompat.getColor(this.getContext(), R.color.main_segment_view_border_color));

        draggingStatePaint = new Paint();
        draggingStatePaint.setStyle(Paint.Style.FILL);

        draggingOffsetLimit = Util.dip2px(this.getContext(), 3.0f);

        editingStatePaint = new Paint();
        editingStatePaint.setStyle(Paint.Style.FILL);

        speedTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        speedTextPaint.setStyle(Paint.Style.FILL);
        speedTextPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.main_segment_view_speed_text_color));
        // Text size is 9/34 of the frame height: a 68px frame gives 68 / 34 * 9 = 18px.
        speedTextPaint.setTextSize(frame.height / 34.0f * 9.0f); // text size proportional to the frame height
        speedTextPaint.setFakeBoldText(true);
        speedTextLeftMargin = Util.dip2px(context, 3.0f);

        transitionPaint = new Paint();
        transitionPaint.setStyle(Paint.Style.FILL);
        transitionPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.main_segment_view_transition_color));

        transitionStrokePaint = new Paint();
        transitionStrokePaint.setStyle(Paint.Style.STROKE);
        transitionStrokePaint.setStrokeWidth(Util.dip2px(context, 1.0f));
        transitionStrokePaint.setColor(ContextCompat.getColor(this.getContext(), R.color.main_segment_view_transition_border_color));
    }

    public Segment getSegment() {
        return segment;
    }

    public void setSegment(Segment segment) {
        this.segment = segment;
    }

    /**
     * The position is carried in the layout param margins, which frame() reads back.
     */
    public void setFrame(Util.Rect frame) {
        setLayoutParams(Util.layoutParamsByFrame(frame));
    }

    /**
     * Reads margins, not getX/getY, so the setX/setY moves made during a drag are not reflected
     * here.
     */
    public Util.Rect frame() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();

        return new Util.Rect(lp.leftMargin, lp.topMargin, lp.width, lp.height);
    }

    public Util.Rect bounds() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();

        return new Util.Rect(0, 0, lp.width, lp.height);
    }

    public int frameHeight() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
        return lp.height;
    }

    public int frameWidth() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
        return lp.width;
    }

    public int getTransitionId() {
        return transitionId;
    }

    public void setTransitionId(int tId) {
        transitionId = tId;

        if (stateObserver != null) {
            stateObserver.segmentViewTransitionIdChanged(this, tId);
        }
    }

    public void setDraggingTransition(int dt) {
        draggingTransition = dt;

        if (stateObserver != null) {
            stateObserver.segmentViewDraggingTransitionChanged(this, dt);
        }
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * True from a press on a transition until the release.
     */
    public boolean isDraggingTransition() {
        return draggingTransition > 0;
    }

    /**
     * The animated path retries every 500 ms until the view has a measured height. The
     * non-animated path applies the new frame at once.
     */
    public void updateSegmentWithScale(final float scale, boolean animated) {
        if (animated) {
            if (this.getMeasuredHeight() == 0) { // if the view is not measured yet
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        SegmentView.this.updateSegmentWithScale(scale, true);
                    }
                }, 500);
            }
            else {
                _updateSegmentWithScale(scale, true);
            }
        }
        else {
            _updateSegmentWithScale(scale, false);
        }
    }

    /**
     * Maps transition time to pixels in this view. For example, a width of 400, a range of 10 s
     * and a transition at 2 s lasting 1 s give start 80 and width 40.
     */
    public Util.Rect transitionViewFrame(int tId) {
        int rectWidth = frameWidth();
        float start = segment.transitionStart(tId) * rectWidth / segment.rangeDuration();
        float duration = segment.transitionDuration(tId) * rectWidth / segment.rangeDuration();

        return new Util.Rect(start, 0, duration, frameHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Uses the measured size, not the layout params, so drawing follows the view's size as
        // laid out.
        drawRect.right = drawRect.left + getMeasuredWidth();
        drawRect.bottom = drawRect.top + getMeasuredHeight();

        int segmentAlpha = 255;
        if (dragging && dragMoving) {
            // Integer compound assignment truncates: 255 * 0.4 gives 102.
            segmentAlpha *= 0.4;
        }

        if (segment != null  &&  segment.frontCoverImageAvailable()) {
            // Clipping is applied only when the width is under 32000px. Wider rects are drawn
            // unclipped.
            if (drawRect.width() < 32000) { // skip clipping for oversized rects
                roundCornerPath.reset();
                roundCornerPath.addRoundRect(drawRect, roundCornerRadius, roundCornerRadius, Path.Direction.CW);
                canvas.clipPath(roundCornerPath);
            }
            else {
                Log.d(LOG_TAG, "Draw rect too large");
            }

            strokePaint.setAlpha(segmentAlpha);
            bgPaint.setAlpha(segmentAlpha);
            canvas.drawRect(drawRect, bgPaint);

            // The last argument is pixels per second at the current scale.
            segment.drawFrontCoverImage(canvas, drawRect, segmentAlpha, scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND);

            _drawTransitions(canvas, drawRect);

            if (segment.speed() != 1.0  &&  speedString != null  &&  speedString.length() > 0) {
                // The label gets three quarters of the segment alpha: 255 gives 191, and 102 while
                // moving gives 76.
                speedTextPaint.setAlpha((int)(segmentAlpha * 0.75));
                canvas.drawText(speedString, speedTextLeftMargin, drawRect.bottom - speedTextLeftMargin, speedTextPaint);
            }

            // The border is drawn after the cover, transitions and label so it stays on top.
            canvas.drawRoundRect(drawRect, roundCornerRadius, roundCornerRadius, strokePaint);
        }
        else {
            // Without a cover there is no clip, border or speed label, and bgPaint keeps whatever
            // alpha it was last given.
            canvas.drawRect(drawRect, bgPaint);
            if (segment != null) {
                _drawTransitions(canvas, drawRect);
            }
        }

        if (dragging) {
            draggingStatePaint.setColor(draggingStateColor);
            if (dragMoving) { // while moving, reduce the overlay opacity to 0.4
                int alpha = Color.alpha(draggingStateColor);
                // The overlay's own alpha is scaled, for example 200 becomes 80.
                alpha *= 0.4;
                draggingStatePaint.setAlpha(alpha);
            }

            canvas.drawRect(drawRect, draggingStatePaint);
        }

        // The overlay shows when inactive, and also during the reactivation fade so it can fade
        // out.
        if ( !activated  || animatingEditingState) {
            editingStatePaint.setColor(editingStateColor);
            canvas.drawRect(drawRect, editingStatePaint);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each of these three early returns declines the event, leaving it to other views.
        if (stateObserver != null  &&  !stateObserver.segmentViewIsUserInteractionEnabled(this)) {
            return false;
        }

        if (stateObserver != null  &&  stateObserver.segmentViewIsTouchOnLeftRightTrimBar(this, event)) {
            return false;
        }

        if (stateObserver != null  &&  stateObserver.segmentViewIsTouchOnLeftRightTransitionBar(this, event)) {
            return false;
        }

        // The detector sees every event that passes the checks above, including ones the switch
        // ignores, so double taps are detected in any state.
        gestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // An inactive view still consumes the press through the final return, but starts
                // nothing.
                if ( !activated ) {
                    break;
                }
                else if (editing) {
                    // While editing, a press on a transition selects it and starts a transition
                    // drag. A press elsewhere does nothing.
                    int transitionIndex = _touchOnTransitionIndex(event.getRawX(), event.getRawY());
                    if (transitionIndex != -1) {
                        setTransitionId(segment.transitionIdAtIndex(transitionIndex));
                        draggingTransitionId = transitionId;
                        draggingTransitionHoldOn = true;

                        draggingPointX = event.getRawX();
                        draggingPointY = event.getRawY();

                        setDraggingTransition(1);
                    }
                }
                else if ( !dragging ) {
                    // Not editing: arms a check that starts the drag 300 ms later if the pointer
                    // is still down and has not moved past the slop.
                    segmentTouched = true;

                    draggingPointX = event.getRawX();
                    draggingPointY = event.getRawY();

                    // Notifies the observer of the non-dragging state even though dragging is
                    // already false here.
                    _setDragging(false);
                    dragMoving = false;

                    // The delayed runnable is not cancelled on release. It relies on
                    // segmentTouched having been cleared by then.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SegmentView.this._issueDragSegment();
                        }
                    }, 300);
                }

                return true;
            }

            case MotionEvent.ACTION_UP:
            // if user cancel gesture, a cancel event gets fired. It should also revert to initial state.
            case MotionEvent.ACTION_CANCEL: {
                // A cancel caused by reparenting is swallowed so the drag continues.
                if (event.getAction() == MotionEvent.ACTION_CANCEL  &&  ignoreTouchCancelAction) {
                    return true;
                }

                segmentTouched = false;
                if (dragging) {
                    // Still in the track (no lift happened), so the drag simply ends in place.
                    if (!getParent().equals(_getRootView())) {
                        _exitFromDraggingState();
                    }
                    else if (draggingOperation != 0) {
                        // With a nonzero draggingOperation, the view goes back to the track
                        // immediately, with no return animation.
                        ignoreTouchCancelAction = true;
                        ((ViewGroup)getParent()).removeView(this);
                        setX(frameInTrackView.left);
                        setY(frameInTrackView.top);
                        trackView.addView(this);

                        ignoreTouchCancelAction = false;

                        _exitFromDraggingState();
                    }
                    else {
                        // Otherwise the view slides back to where it was lifted in the root view
                        // over 200 ms, and then moves back to the track.
                        animate().x(frameInRootView.left).y(frameInRootView.top).setDuration(200).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Re-parenting the view issues a cancel event
                                ignoreTouchCancelAction = true;

                                ((ViewGroup)getParent()).removeView(SegmentView.this);
                                setX(frameInTrackView.left);
                                setY(frameInTrackView.top);
                                trackView.addView(SegmentView.this);

                                ignoreTouchCancelAction = false;

                                _exitFromDraggingState();
                            }
                        });
                    }
                }
                else if (draggingTransition > 0) {
                    // A cancel keeps the transition drag active. Only ACTION_UP ends it.
                    if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        return true;
                    }

                    draggingTransitionId = 0;
                    setDraggingTransition(0);
                }
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                if (dragging) {
                    if (!getParent().equals(_getRootView())) {
                        // The first move past the slop lifts the view. Smaller moves leave it in
                        // the track.
                        if (Math.abs(draggingPointX - event.getRawX()) > draggingOffsetLimit  ||
                                Math.abs(draggingPointY - event.getRawY()) > draggingOffsetLimit) {
                            frameInTrackView = frame();
                            // save the parent before removing from it
                            trackView = (ViewGroup)getParent();

                            ViewGroup rootView = _getRootView();
                            if (rootView == null) {
                                return true;
                            }
                            // Bounds are converted into root-view coordinates so the view stays at
                            // the same screen spot after reparenting.
                            Util.Rect frame = Util.convertRect(bounds(), this, rootView);
                            frameInRootView = frame;

                            ignoreTouchCancelAction = true;

                            dragMoving = true;

                            setX(frame.left);
                            setY(frame.top);

                            // The view is removed from the track before being added to the root
                            // view, because a view can have only one parent.
                            trackView.removeView(this);

                            rootView.addView(this);

                            ignoreTouchCancelAction = false;
                        }
                    }
                    else {
                        float frameLeft = getX();
                        float frameTop = getY();

                        // Moves by the change since the last raw point, which is then updated so
                        // the next move uses a fresh delta.
                        float newX = frameLeft + event.getRawX() - draggingPointX;
                        float newY = frameTop + event.getRawY() - draggingPointY;
                        setX(newX);
                        setY(newY);

                        draggingPointX = event.getRawX();
                        draggingPointY = event.getRawY();

                        if (stateObserver != null) {
                            stateObserver.segmentViewDraggingMoving(this, draggingPointX, draggingPointY);
                        }
                    }
                }
                else if (draggingTransition > 0)  {
                    // check whether the touch has moved beyond the hold-on offset
                    if (draggingTransitionHoldOn) {
                        if (Math.abs(draggingPointX - event.getRawX()) > draggingOffsetLimit  ||
                                Math.abs(draggingPointY - event.getRawY()) > draggingOffsetLimit) {
                            draggingTransitionHoldOn = false;
                        }
                        else {
                            return true;
                        }
                    }

                    // Works in this view's pixels. For example, with a width of 400, a range of 10
                    // s and a start of 2 s, startPos is 80, and a 12px finger move gives
                    // newStartPos 92.
                    float startPos = _getTransitionStartPos(draggingTransitionId);
                    float duration = _getTransitionDurationSize(draggingTransitionId);

                    float newStartPos = event.getRawX() + startPos - draggingPointX;

                    draggingPointX = event.getRawX();

                    // The pixel width of 0.04 seconds at the current scale, kept free between
                    // neighbouring transitions.
                    float minGap = scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * 0.04f;

                    float minPos = 0;
                    // Ids greater than 0 are treated as real transitions. The first transition has
                    // no left neighbour, so it may move down to 0.
                    int previousTransitionId = draggingTransitionId - 1;
                    if (previousTransitionId > 0) {
                        float p = _getTransitionStartPos(previousTransitionId);
                        float d = _getTransitionDurationSize(previousTransitionId);

                        minPos = p + d + minGap;
                    }

                    if (newStartPos < minPos) {
                        newStartPos = minPos;
                    }

                    // The default right limit is the view's width. A following transition lowers
                    // it to that transition's start minus the gap.
                    float maxEndPos = frameWidth();
                    int nextTransitionId = segment.nextTransitionId(draggingTransitionId);
                    if (nextTransitionId > 0) {
                        maxEndPos = _getTransitionStartPos(nextTransitionId) - minGap;
                    }

                    // The right clamp runs after the left one, so if both limits are violated, the
                    // right limit wins.
                    if (newStartPos + duration > maxEndPos) {
                        newStartPos = maxEndPos - duration;
                    }

                    // Converts pixels back to time: 92 * 10 / 400 = 2.3 s.
                    float newStart = segment.rangeDuration() * newStartPos / frameWidth();

                    segment.setTransitionStart(draggingTransitionId, newStart);

                    invalidate();

                    setDraggingTransition(draggingTransition + 1);
                }
                else {
                    // Moving past the slop before the 300 ms check runs cancels the pending drag.
                    if (segmentTouched) {
                        if (Math.abs(draggingPointX - event.getRawX()) > draggingOffsetLimit  ||
                                Math.abs(draggingPointY - event.getRawY()) > draggingOffsetLimit) {
                            segmentTouched = false;
                        }
                    }
                }

                return true;
            }
        }

        return true;
    }

    public void showLoadingIndicator() {
        if (loadingIndicator == null) {
            loadingIndicator = new ProgressBar(this.getContext());

            // The square indicator is the height minus 16dp, inset equally from the top and left.
            // For example, a height of 60 and 16dp of 32px give size 28 at (16, 16).
            float size = frameHeight() - Util.dip2px(getContext(), 16.0f);
            Util.Rect frame = new Util.Rect((frameHeight() - size) / 2.0f, (frameHeight() - size) / 2.0f, size, size);
            loadingIndicator.setLayoutParams(Util.layoutParamsByFrame(frame));

            loadingIndicator.setIndeterminateDrawable(ContextCompat.getDrawable(
                    getContext(),
                    R.drawable.progressbar));

            addView(loadingIndicator);
        }
    }

    public void hideLoadingIndicator() {
        if (loadingIndicator != null) {
            removeView(loadingIndicator);
            loadingIndicator = null;
        }
    }

    /**
     * Only changes the paint used in onDraw. The View's own background is left untouched.
     */
    @Override
    public void setBackgroundColor(int color) {
        bgPaint.setColor(color);
    }

    public int getBackgroundColor() {
        return bgPaint.getColor();
    }

    public void setDraggingOperation(int draggingOperation) {
        this.draggingOperation = draggingOperation;
    }

    @Override
    public boolean isActivated() {
        return activated;
    }


    /**
     * Deactivation fades the overlay alpha from color0 to color1 using color1's RGB. Reactivation
     * fades it back, with animatingEditingState keeping the overlay drawn until the animation ends
     * or is cancelled.
     */
    public void setActivatedWithAnimation(boolean activated, boolean animated) {
        this.activated = activated;

        if ( !activated ) {
            if (animated  &&  Util.isAnimationEnabled()) {
                int color0 = ContextCompat.getColor(getContext(), R.color.main_segment_view_editing_state_color_0);
                int color1 = ContextCompat.getColor(getContext(), R.color.main_segment_view_editing_state_color_1);
                final int red = Color.red(color1);
                final int green = Color.green(color1);
                final int blue = Color.blue(color1);

                ValueAnimator animator = ValueAnimator.ofInt(Color.alpha(color0), Color.alpha(color1));
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int alpha = (Integer)valueAnimator.getAnimatedValue();

                        editingStateColor = Color.argb(alpha, red, green, blue);

                        invalidate();
                    }
                });
                animator.setDuration(200);
                animator.setTarget(this);
                animator.start();
            }
            else {
                // Without animation, the overlay jumps straight to color1.
                editingStateColor = ContextCompat.getColor(getContext(), R.color.main_segment_view_editing_state_color_1);
                invalidate();
            }
        }
        else {
            if (animated  &&  Util.isAnimationEnabled()) {
                int color0 = ContextCompat.getColor(getContext(), R.color.main_segment_view_editing_state_color_0);
                int color1 = ContextCompat.getColor(getContext(), R.color.main_segment_view_editing_state_color_1);
                final int red = Color.red(color1);
                final int green = Color.green(color1);
                final int blue = Color.blue(color1);

                animatingEditingState = true;

                ValueAnimator animator = ValueAnimator.ofInt(Color.alpha(color1), Color.alpha(color0));
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int alpha = (Integer)valueAnimator.getAnimatedValue();

                        editingStateColor = Color.argb(alpha, red, green, blue);

                        invalidate();
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animatingEditingState = false;
                        invalidate();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animatingEditingState = false;
                        invalidate();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator.setDuration(200);
                animator.setTarget(this);
                animator.start();
            }
            else {
                // Without animation, the overlay disappears on the next draw because activated is
                // true and no fade is running.
                invalidate();
            }
        }
    }

    // MARK: Utilities

    private void _updateSegmentWithScale(float scale, boolean animated) {
        // Stores the scale first, because onDraw and the transition drag read it.
        this.scale = scale;
        final Util.Rect frame = _rangeFrameWithScale(scale);

        boolean needToUpdate = false;
        Util.Rect selfFrame = frame();
        // integer part is changed
        if (!frame.equalsToIntRect(selfFrame)) {
            needToUpdate = true;
        }

        if (needToUpdate) {
            if (animated) {
                // Width and left margin are animated separately over 300 ms, each only when its
                // integer part changes. The height snaps to the target.
                if ((int)(selfFrame.width) != (int)(frame.width)) {
                    ValueAnimator animator = ValueAnimator.ofInt((int)(selfFrame.width), (int)(frame.width));
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int animatorValue = (Integer) valueAnimator.getAnimatedValue();

                            ViewGroup.LayoutParams lp = getLayoutParams();
                            lp.width = animatorValue;
                            lp.height = (int) frame.height;

                            setLayoutParams(lp);
                        }
                    });
                    animator.setDuration(300);
                    animator.setTarget(this);
                    animator.start();
                }

                if ((int)(selfFrame.left) != (int)(frame.left)) {
                    ValueAnimator animator = ValueAnimator.ofInt((int)(selfFrame.left), (int)(frame.left));
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int animatorValue = (Integer) valueAnimator.getAnimatedValue();

                            FrameLayout.LayoutParams lp =
                                    (FrameLayout.LayoutParams)getLayoutParams();
                            lp.leftMargin = animatorValue;

                            setLayoutParams(lp);
                        }
                    });
                    animator.setDuration(300);
                    animator.setTarget(this);
                    animator.start();
                }
            }
            else {
                // Without animation, the whole frame is applied at once.
                setFrame(frame);
            }
        }

        if (segment != null) {
            if (segment.speed() != 1.0) {
                // Examples: 2.0 gives speedInt 200 and "2X", 1.5 gives 150 and "1.5X", and 1.25
                // keeps "1.25X".
                speedString = String.format(Locale.ENGLISH, "%.2fX", segment.speed());

                int speedInt = (int)(segment.speed() * 100);
                if (speedInt % 100 == 0) {
                    speedString = String.format(Locale.ENGLISH, "%dX", (int)(segment.speed()));
                }
                else if (speedInt % 50 == 0) {
                    speedString = String.format(Locale.ENGLISH, "%.1fX", segment.speed());
                }
            }
            else {
                speedString = null;
            }

            // Redraws only when a cover image exists. Otherwise only the layout change above
            // updates the view.
            if (segment.frontCoverImageAvailable()) {
                invalidate();
            }
        }
    }

    Util.Rect _rangeFrameWithScale(float scale) {
        Util.Rect frame = null;
        if (segment == null) {
            frame = new Util.Rect();
        }
        else {
            // Left edge = ruler start + pixels per second * scale * range start. For example,
            // scale 2 and a start of 3 s give the ruler start plus 6 seconds' worth of pixels.
            float x = RulerView.DEFAULT_RULER_START_POSITION +
                    RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale * segment.rangeStart();


            x += 0;
            float width = RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale * segment.rangeDuration();

            // Keeps the current layout height. Only x and width depend on the scale.
            frame = new Util.Rect(x, 0, width, frameHeight());
        }

        return frame;
    }

    /**
     * Runs 300 ms after a press. The drag starts only if the pointer is still down within the slop
     * and editing was not turned on.
     */
    void _issueDragSegment() {
        if (segmentTouched  &&  !isEditing()) {
            _enterIntoDraggingState();
        }
    }

    /**
     * Does nothing if already dragging. Otherwise it notifies the observer and fades in the
     * dragging overlay over 300 ms.
     */
    void _enterIntoDraggingState() {
        if ( !dragging ) {
            _setDragging(true);

            int color0 = ContextCompat.getColor(getContext(), R.color.main_segment_view_dragging_state_color_0);
            int color1 = ContextCompat.getColor(getContext(), R.color.main_segment_view_dragging_state_color_1);
            final int red = Color.red(color1);
            final int green = Color.green(color1);
            final int blue = Color.blue(color1);

            ValueAnimator animator = ValueAnimator.ofInt(Color.alpha(color0), Color.alpha(color1));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int alpha = (Integer)valueAnimator.getAnimatedValue();

                    draggingStateColor = Color.argb(alpha, red, green, blue);

                    invalidate();
                }
            });
            animator.setDuration(300);
            animator.setTarget(this);
            animator.start();
        }
    }

    void _exitFromDraggingState() {
        if (dragging) {
            _setDragging(false);

            invalidate();
        }
    }

    void _setDragging(boolean dragging) {
        this.dragging = dragging;

        if (stateObserver != null) {
            stateObserver.segmentViewDraggingStateChanged(this, dragging);
        }
    }

    /**
     * The observer's root view must be a ViewGroup or null because of this cast.
     */
    ViewGroup _getRootView() {
        return stateObserver != null ? (ViewGroup) stateObserver.segmentViewGetRootView(this) : null;
    }

    /**
     * Uses the drawn rect's width, which comes from the measured size, while the touch and drag
     * helpers use the layout-param width.
     */
    void _drawTransitions(Canvas canvas, RectF rect) {
        for (int i = 0; i < segment.transitionCount(); ++i) {
            int tid = segment.transitionIdAtIndex(i);
            float start = segment.transitionStart(tid) * rect.width() / segment.rangeDuration();
            float duration = segment.transitionDuration(tid) * rect.width() / segment.rangeDuration();

            canvas.drawRect(start, 0, start + duration, rect.height(), transitionPaint);
            canvas.drawRect(start, 0, start + duration, rect.height(), transitionStrokePaint);
        }
    }

    /**
     * Converts the raw x to local x using the view's screen position. The y value is not used, and
     * each range includes its start but not its end.
     */
    int _touchOnTransitionIndex(float x, float y) {
        int[] xy = new int[2];
        getLocationOnScreen(xy);
        x = x - xy[0];
        float width = frameWidth();

        for (int i = 0; i < segment.transitionCount(); ++i) {
            int tid = segment.transitionIdAtIndex(i);
            float start = segment.transitionStart(tid) * width / segment.rangeDuration();
            float duration = segment.transitionDuration(tid) * width / segment.rangeDuration();

            if (x >= start  &&  x < start + duration) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Pixel offset of a transition's start, computed as start * frameWidth / rangeDuration.
     */
    float _getTransitionStartPos(int tId) {
        return segment.transitionStart(tId) * frameWidth() / segment.rangeDuration();
    }

    /**
     * Pixel width of a transition, on the same scale as _getTransitionStartPos.
     */
    float _getTransitionDurationSize(int tId) {
        return segment.transitionDuration(tId) * frameWidth() / segment.rangeDuration();
    }
}
