/*
 * Lays out the timeline's track views one segment height apart inside a scrollable container, and
 * turns touches on it into editing gestures. These are pinch zoom, scrolling with fling-end
 * detection, dragging a segment onto another track or onto copy and remove buttons, reordering
 * tracks, and dragging the trim bars of the editing segment or the edge bars of its transition.
 * Segment and track views report their drag and editing state through the observer callbacks,
 * which fill shared fields (the dragged view, drop target, edge-stick flags, editing segment) that
 * onTouchEvent then reads to send later touches straight to that view. Project changes are not
 * made here: each finished gesture is handed to the EditAreaScrollViewListener. Positions convert
 * between seconds and container x as ruler start + seconds × pixels per second × scale.
 */
package com.mirelia.android.cutecut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mirelia.android.cutecut.aveditor.DraggingSegmentFrameView;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.SegmentView;
import com.mirelia.android.cutecut.aveditor.TrackView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Plays three observer roles at once: listener of the pinch detector, and state observer of every
 * segment view and track view registered through the register methods. Scale, drag and editing
 * events from all of these land in this one object, which is why the drag and editing fields below
 * are shared rather than kept per view.
 */
public class EditAreaScrollView extends VerticalHorizontalScrollView implements ScaleGestureDetector.OnScaleGestureListener, SegmentView.SegmentViewStateObserver, TrackView.TrackViewStateObserver {

    public static final float TRACT_LEFT_RIGHT_PADDING = 0f;
    private static final float TRACK_TOP_MARGIN = 0f;
    private static final String LOG_TAG = "CC-EditAreaScrollView";
    /**
     * Current zoom factor. Seconds map to container x as DEFAULT_RULER_START_POSITION + seconds ×
     * DEFAULT_RULER_SIZE_FOR_ONE_SECOND × scale, and every time/pixel conversion in this class
     * uses that formula or its inverse. It must therefore match the scale the track views were
     * laid out with.
     */
    private float scale;
    /**
     * Parent of the track views, trim and transition bars, the track drop frame and the bottom
     * placeholder. Nothing in this class assigns it, so it has to be set from outside before
     * addEmpty runs or any bar is shown.
     */
    public FrameLayout container;

    private EditAreaScrollViewListener listener;

    // Dragging a segment
    private SegmentView draggingSegmentView;

    // Dragging transition
    private SegmentView segmentViewDraggingTransition;

    // Dragging a track view
    private TrackView draggingTrackView;

    /**
     * Raw screen position of the last handled touch while a trim or transition bar is dragged. X
     * is advanced on every applied move, so each move adds only its own delta; Y keeps the down
     * position and is read only by the hold-on check.
     */
    private float draggingPointX = 0.0f;
    private float draggingPointY = 0.0f;
    /**
     * Touch slop for bar drags, 3 dp converted to pixels in init. While draggingBarHoldOn is set,
     * moves that stay within this distance of the down point on both axes are swallowed, so a tap
     * on a bar does not nudge it.
     */
    private int draggingOffsetLimit;
    /**
     * Set on ACTION_DOWN on any bar and cleared by the first move that leaves the slop square; it
     * is not set again until the next down.
     */
    private boolean draggingBarHoldOn;

    /**
     * Starts at 1 when the finger enters an edge zone, grows by 0.05 per tick and is capped at
     * scale. At scale 2 the step therefore doubles after 20 ticks, which is one second.
     */
    private float draggingSegmentAcceleration; // multiplier of the scroll step applied every 50 milliseconds
    /**
     * Set while the finger sits in the left or right auto-scroll zone of a segment drag; the
     * scroll loop keeps rescheduling itself only while one of them is true. Track drags reuse the
     * same two flags for the top and bottom zones.
     */
    private boolean draggingStickOnLeft;
    private boolean draggingStickOnRight;

    private int draggingOperation; // 0 - none; 1 - copy; 2 - remove; 3 - move to track

    /**
     * Drop target recomputed on each segment move: the track under the finger and the start time
     * that track snapped the segment to. Track drags reuse draggingTargetTrackView for the track
     * under the finger. Both are reset when a drag ends.
     */
    private float draggingTargetStartTime;
    private TrackView draggingTargetTrackView;
    /**
     * Highlight showing where a dragged track will land. _showTrackViewDraggingFrameOfTrackView
     * creates it lazily, and _hideTrackViewDraggingFrame removes it and sets it back to null.
     */
    private DraggingSegmentFrameView draggingTrackFrame;

    private SegmentDraggingOperationView segmentDraggingOperationView;

    // Segment editing
    private boolean draggingLeftTrimBar;
    /**
     * Which trim bar the current gesture grabbed on ACTION_DOWN. At most one is set, because the
     * down handler returns after the first hit.
     */
    private boolean draggingRightTrimBar;
    private ImageView leftTrimBar;
    private ImageView rightTrimBar;

    // Transition editing
    private boolean draggingLeftTransitionBar;
    private boolean draggingRightTransitionBar;
    /**
     * Whether the current transition bar gesture moved the bar past the slop. On release it
     * decides between treating the gesture as a tap (seek and tapped callbacks) and as a range
     * change (preview reload).
     */
    private boolean transitionRangeDragged;
    private ImageView leftTransitionBar;
    private ImageView rightTransitionBar;

    // Track editing area
    private FrameLayout emptyPlaceholder;

    // Track operations
    private boolean userInteractionEnabled;
    /**
     * Tracks in top-to-bottom order. _moveTrackToTrack renumbers their tags to 1-based list
     * positions and compares tags before renumbering to decide which tracks shift, so tags are
     * expected to match positions.
     */
    private ArrayList<TrackView> tracks;
    /**
     * Number of track y-animations still running. It is incremented when an animation starts and
     * decremented in its end listener, so isAnimatingTrackView reports true until all of them have
     * finished.
     */
    private int animatingTrackView;

    private SegmentView editingSegmentView;
    /**
     * Set just before the previous editing segment is told to stop editing, so that the
     * editing-false branch reports editAreaScrollViewDidFinishEditingSegmentImmediately instead of
     * the normal finish. That branch clears it again.
     */
    private boolean finishEditingImmediately = false;

    private ScaleGestureDetector pinchDetector;
    /**
     * True between onScale and onScaleEnd. While it is set, onTouchEvent consumes events, so a
     * pinch neither scrolls the view nor grabs a bar.
     */
    private boolean pinchScaling;

    private static final int FLING_END_MESSAGE_ID = 10001;
    /**
     * Horizontal scroll offset seen at the previous fling check; it is compared with the current
     * offset to decide whether scrolling has stopped.
     */
    private int flingLastX = 0;

    /**
     * Whether the transition now being moved received a drag value above 1; read when the move
     * ends to decide whether the preview is reloaded.
     */
    private boolean transitionMoved;

    /**
     * Polls for the end of a fling. On ACTION_UP, onTouchEvent posts FLING_END_MESSAGE_ID carrying
     * this view, and each message compares the current scroll X with the value stored at the
     * previous check. If they are equal, scrolling has come to rest and
     * editAreaScrollViewWillEndDragging fires; otherwise the check repeats 5 ms later. Example:
     * checks reading 430, 445 and then 445 again fire the callback on the third check.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            View scroller = (View) msg.obj;
            if (msg.what == FLING_END_MESSAGE_ID) {
                if (EditAreaScrollView.this.flingLastX == scroller.getScrollX()) {
                    if (listener != null) {
                        listener.editAreaScrollViewWillEndDragging();
                    }
                } else {
                    handler.sendMessageDelayed(handler.obtainMessage(FLING_END_MESSAGE_ID, scroller), 5);
                    flingLastX = scroller.getScrollX();
                }
            }
        }
    };

    public EditAreaScrollView(Context context) {
        super(context);

        init();
    }

    public EditAreaScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public void setListener(EditAreaScrollViewListener targetListener) {
        this.listener = targetListener;
    }

    /**
     * Drops the listener when the view leaves the window; the eliminate animation's delayed
     * removal checks for that null before touching the root view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setListener(null);
    }

    // ScaleGestureDetector.OnScaleGestureListener
    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        // onScale returns false, so under ScaleGestureDetector's contract the event is not treated
        // as handled and the detector keeps measuring from the span at scale begin. getScaleFactor
        // is therefore the total factor of the pinch so far, not a per-event step. The float the
        // listener returns is not used.
        listener.editAreaScrollViewScaleChanged(scaleGestureDetector.getScaleFactor());
        pinchScaling = true;
        return false;
    }

    /**
     * Returning true accepts the gesture; the detector only calls onScale after a begin that
     * returned true.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        listener.editAreaScrollViewScaleBegan();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        listener.editAreaScrollViewScaleEnd();
        pinchScaling = false;
    }

    // SegmentViewStateObserver

    @Override
    public void segmentViewDraggingStateChanged(final SegmentView segmentView, boolean dragging) {

        // On drag start the view is recorded, so onTouchEvent forwards every later event to it,
        // and the copy and remove operation buttons are shown in the listener's root view.
        if (dragging) {
            // Dragging began
            draggingSegmentView = segmentView;
            listener.editAreaScrollViewBeginDraggingSegment();

            _displaySegmentDraggingOperationView();

        } else {
            // The end branch only acts if the operation view exists, that is, if the start branch
            // ran for this drag. A second end signal finds it already null and does nothing.
            draggingSegmentView = null;

            // A segment is being dragged, received a dragging end signal

            if (segmentDraggingOperationView != null) {
                listener.editAreaScrollViewEndDraggingSegment();

                // Handle dragging ended for segment
                Util.Point trashPoint = segmentDraggingOperationView.getTrashPointFromParentView();

                // The trash point is read before the operation view is hidden, because hiding
                // nulls the field. Clearing the stick flags below stops any running edge
                // auto-scroll loop at its next tick.
                _hideSegmentDraggingOperationView();
                for (TrackView trackView : tracks) {
                    trackView.hideSegmentDraggingFrameAtTime();
                }

                draggingStickOnLeft = false;
                draggingStickOnRight = false;

                // Do what ever required regarding the drag (dragging operation, dragging segmentView; dragging target track view)
                if (draggingOperation == 1) { // copy
                    // Operation 1 copies; 2 removes and plays the eliminate animation at the trash
                    // button. Anything else (0 or 3) is a move, which only happens if the last
                    // move event left a target track.
                    _copySegment(segmentView.getSegment());

                } else if (draggingOperation == 2) { // remove
                    _removeSegment(segmentView.getSegment());

                    _showEliminateAnimationAtPoint(trashPoint);

                } else { // move
                    if (draggingTargetTrackView != null) {
                        _moveSegmentToTrack(segmentView.getSegment(), draggingTargetTrackView, draggingTargetStartTime);
                    }
                }

                // Drop state is reset so the next drag does not start with a stale operation,
                // target or time.
                draggingOperation = 0;
                draggingTargetTrackView = null;
                draggingTargetStartTime = 0.0f;
            }
        }

    }

    /**
     * Called for every move of a dragged segment, with raw screen coordinates. It recomputes the
     * operation button under the finger, the target track with its snapped start time, and whether
     * edge auto-scroll should start or stop.
     */
    @Override
    public void segmentViewDraggingMoving(SegmentView segmentView, float x, float y) {
        // The result of checkXYOnOperationButton is shifted up by one into the operation codes of
        // the field comment, so a result of -1 maps to 0 (none).
        draggingOperation = 1 + segmentDraggingOperationView.checkXYOnOperationButton(x, y); // 0 - none; 1 - copy; 2 - remove; 3 - move to track
        segmentView.setDraggingOperation(draggingOperation);
        // Converts the segment's current left edge, taken in container coordinates, to seconds and
        // clamps it at 0. Example with a ruler start of 50 px, 100 px per second and scale 2: a
        // left edge of 450 gives (450 − 50) / 200 = 2 s, and a left edge of 30 gives a negative
        // value that is clamped to 0.
        float targetStartTime = Math.max(0, (Util.convertRect(segmentView.bounds(), segmentView, container).left - RulerView.DEFAULT_RULER_START_POSITION) / (RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale));
        float segmentDuration = segmentView.getSegment().rangeDuration();

        TrackView targetTrack = null;

        draggingTargetTrackView = null;
        draggingTargetStartTime = 0.0f;

        for (TrackView trackView : tracks) {
            // A track qualifies when the raw point lies inside it and it either holds segments of
            // the same type or is empty. The loop does not stop at the first match, so if several
            // tracks qualify the last one becomes the target; every other track has its drop frame
            // hidden.
            if (Util.isTouchPointInView(trackView, x, y, 0, 0, 0, 0) && (segmentView.getSegment().type().equals(trackView.getType()) || trackView.segmentCount() <= 0)) {

                // A refused movie drop hides any frame on this track and leaves the target unset
                // for it.
                if (!(_checkCanDragSegmentToMovieTrack(segmentView, trackView))) {
                    // The movie segment cannot be dragged to this track
                    trackView.hideSegmentDraggingFrameAtTime();
                    continue;
                }

                targetTrack = trackView;
                // The track shows its drop frame and returns the start time it accepted, which can
                // differ from the raw time computed above. That returned value is what a move uses
                // on release.
                targetStartTime = targetTrack.showSegmentDraggingFrameOfSegment(segmentView.getSegment(), targetStartTime, segmentDuration);
                draggingTargetTrackView = targetTrack;
                draggingTargetStartTime = targetStartTime;

                // Over a valid track with no operation button under the finger, the view is shown
                // in move-to-track mode (3) while draggingOperation itself stays 0; the release
                // handler treats 0 like 3.
                if (draggingOperation == 0) {
                    segmentView.setDraggingOperation(3);
                }
            } else {
                trackView.hideSegmentDraggingFrameAtTime();
            }
        }

        // Scroll to left / to right when dragging near the edges
        int screenLocation[] = new int[2];
        getLocationOnScreen(screenLocation);
        // Left auto-scroll zone: the finger is left of this view's screen left plus the ruler
        // start offset. Only entering the zone starts a loop, and only after 500 ms, so repeated
        // move events inside the zone do not stack loops.
        if ((x - (screenLocation[0] + RulerView.DEFAULT_RULER_START_POSITION)) < 0) {
            boolean oldValue = draggingStickOnLeft;
            draggingStickOnLeft = true;
            if (!oldValue) {
                // Set the acceleration & begin move
                draggingSegmentAcceleration = 1;

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _doWhenDraggingStickOnLeftRight();
                    }
                }, 500);
            }

        } else {
            draggingStickOnLeft = false;
        }

        // The right zone mirrors the left one: the finger is within the ruler start offset of this
        // view's right edge.
        if (x > (screenLocation[0] + getMeasuredWidth() - RulerView.DEFAULT_RULER_START_POSITION)) {
            boolean oldValue = draggingStickOnRight;
            draggingStickOnRight = true;
            if (!oldValue) {
                // Set the acceleration & begin move
                draggingSegmentAcceleration = 1;

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _doWhenDraggingStickOnLeftRight();
                    }
                }, 500);
            }
        } else {
            draggingStickOnRight = false;
        }
    }

    /**
     * Keeps one editing segment at a time, with the trim bars on it. Segments in the first track
     * need room above them, so entering edit on such a segment moves every track down by
     * main_edit_area_editing_move_down_tracks_offset, and leaving edit moves them back up.
     */
    @Override
    public void segmentViewEditingStateChanged(SegmentView segmentView, boolean editing) {
        if (editing) {
            boolean previousEditingSegmentViewInFirstTrack = false;
            // A previously editing segment that is still attached is finished first. Whether it
            // sat in the first track decides, below, whether the tracks are already shifted.
            if (editingSegmentView != null && editingSegmentView.getParent() != null) {
                // A previous editing segment is going to be finished, do it immediately
                previousEditingSegmentViewInFirstTrack = editingSegmentView.getParent().equals(firstTrack());
                finishEditingImmediately = true;
                editingSegmentView.setEditing(false);
            }

            listener.editAreaScrollViewDidEnterEditingSegment(segmentView.getSegment());

            int offset = 0;
            if (segmentView.getParent().equals(firstTrack())) {
                // Move the tracks down
                if (previousEditingSegmentViewInFirstTrack && Util.isAnimationEnabled()) {
                    // Do not move, it is already moved down
                    offset = 0;
                } else {
                    offset = getContext().getResources().getDimensionPixelOffset(R.dimen.main_edit_area_editing_move_down_tracks_offset);
                }

                // The same offset is passed to _showTrimBarsOnSegment. With animations, the bars
                // are placed from the segment's current position while this 200 ms shift has not
                // happened yet.
                _moveDownTracksByOffset(offset);
            } else { // segmentView.getParent() != firstTrack
                // For a segment outside the first track that follows one inside it, the tracks are
                // not moved here, but the trim bars are raised by the offset. This matches the
                // upward shift the editing-false branch makes for a first-track segment.
                if (previousEditingSegmentViewInFirstTrack) {
                    // Need to move up the tracks
                    offset = getContext().getResources().getDimensionPixelOffset(R.dimen.main_edit_area_editing_move_down_tracks_offset) * -1;
                }
            }

            _showTrimBarsOnSegment(segmentView, offset);

            // Recorded after the bars are shown; bringChildToFront makes the segment draw above
            // its neighbours in the same track.
            editingSegmentView = segmentView;
            ((ViewGroup)editingSegmentView.getParent()).bringChildToFront(editingSegmentView);

        } else {
            if (finishEditingImmediately) {
                listener.editAreaScrollViewDidFinishEditingSegmentImmediately(segmentView.getSegment());
            } else {
                listener.editAreaScrollViewDidFinishEditingSegment(segmentView.getSegment());
            }
            finishEditingImmediately = false;

            if (segmentView.getParent().equals(firstTrack())) {
                // Move the tracks to original positions
                _moveDownTracksByOffset(getContext().getResources().getDimensionPixelOffset(R.dimen.main_edit_area_editing_move_down_tracks_offset) * -1);
            }
            // The editing transition is cleared through editingSegmentView rather than the
            // segmentView argument, so editingSegmentView must be non-null when this branch runs.
            _hideTrimBars();

            // Clear the editing transition id
            if (editingSegmentView.getTransitionId() > 0) {
                editingSegmentView.setTransitionId(0);
            }

            editingSegmentView = null;
        }
    }

    /**
     * A positive id means a transition of the segment is now being edited and gets its two bars; 0
     * means transition editing ended, and the bars are removed at once.
     */
    @Override
    public void segmentViewTransitionIdChanged(SegmentView segmentView, int transitionId) {
        if (transitionId > 0) {
            listener.editAreaScrollViewDidEnterEditingTransition(segmentView.getSegment(), transitionId);
            _showTransitionBarsOnTransition(segmentView, transitionId);

        } else {
            listener.editAreaScrollViewDidFinishEditingTransition(segmentView.getSegment());
            _hideTransitionBars();
        }
    }

    /**
     * draggingTransition is 0 when the move ends, 1 when it begins and greater than 1 for later
     * moves, as the branches below use it. The transition bars are re-anchored on every non-zero
     * call, and the end callback reports whether any value above 1 was seen.
     */
    @Override
    public void segmentViewDraggingTransitionChanged(SegmentView segmentView, int draggingTransition) {
        if (draggingTransition == 0) {
            // Done with moving the transition which is being edited, reload preview if it was moved

            if (editingSegmentView != null) {
                if (transitionMoved) {
                    listener.editAreaScrollViewReloadPreviewForTransition(editingSegmentView.getTransitionId(), false);
                }
                listener.editAreaScrollViewEndMoveTransition(editingSegmentView.getTransitionId(), false, transitionMoved);
            }

            segmentViewDraggingTransition = null;
            transitionMoved = false;
        } else {
            // Update transition bars when start moving
            _updateTransitionBars();

            segmentViewDraggingTransition = segmentView;

            // Moved only if it has been moved for few points
            transitionMoved = draggingTransition > 1;

            // The begin callback fires only for value 1 and needs editingSegmentView to be set.
            if (draggingTransition == 1) {
                // Begin the move of transition edited now
                listener.editAreaScrollViewBeginMoveTransition(editingSegmentView.getTransitionId(), false);
            }
        }
    }

    @Override
    public View segmentViewGetRootView(SegmentView segmentView) {
        // Root view provided by the listener
        return listener.editAreaScrollViewGetRootView();
    }

    /**
     * Tells a segment view whether a raw screen point lies on either trim bar; a bar that is not
     * shown never matches.
     */
    @Override
    public boolean segmentViewIsTouchOnLeftRightTrimBar(SegmentView segmentView, MotionEvent ev) {
        if (leftTrimBar != null) {
            if (Util.isTouchPointInView(leftTrimBar, ev.getRawX(), ev.getRawY(), 0, 0, 0, 0)) {
                return true;
            }
        }

        if (rightTrimBar != null) {
            if (Util.isTouchPointInView(rightTrimBar, ev.getRawX(), ev.getRawY(), 0, 0, 0, 0)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Answers false while any transition is being moved; otherwise it checks both transition bars
     * against the raw screen position.
     */
    @Override
    public boolean segmentViewIsTouchOnLeftRightTransitionBar(SegmentView segmentView, MotionEvent ev) {

        // A transition is being dragged already
        if (getSegmentViewDraggingTransition() != null) {
            return false;
        }

        if (leftTransitionBar != null) {
            if (Util.isTouchPointInView(leftTransitionBar, ev.getRawX(), ev.getRawY(), 0, 0, 0, 0)) {
                return true;
            }
        }

        if (rightTransitionBar != null) {
            if (Util.isTouchPointInView(rightTransitionBar, ev.getRawX(), ev.getRawY(), 0, 0, 0, 0)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean segmentViewIsUserInteractionEnabled(SegmentView segmentView) {
        return userInteractionEnabled;
    }

    // TrackViewStateObserver
    @Override
    public void trackViewDraggingStateChanged(TrackView trackView, boolean dragging) {

        // Start of a track drag: onTouchEvent forwards every later event to this track view.
        if (dragging) {
            draggingTrackView = trackView;

            if (listener != null) {
                listener.editAreaScrollViewBeginDraggingTrackView(trackView);
            }

        } else {
            // End of a track drag. The drop frame is removed, the shared stick flags are cleared
            // to stop the vertical auto-scroll loop, and the track list is reordered against the
            // last target. tagsChanged is true only when a reorder happened.
            draggingTrackView = null;

            _hideTrackViewDraggingFrame();

            draggingStickOnLeft = false;
            draggingStickOnRight = false;

            boolean tagsChanged = _moveTrackToTrack(trackView, draggingTargetTrackView);

            if (listener != null) {
                listener.editAreaScrollViewEndDraggingTrackView(trackView, tagsChanged);
            }

            draggingTargetTrackView = null;
        }
    }

    @Override
    public void trackViewDraggingMoving(TrackView trackView, float x, float y) {
        int screenLocation[] = new int[2];
        // The raw point becomes container coordinates by subtracting the container's screen
        // position, which already reflects the scroll offset, so it can be compared with track
        // frames.
        container.getLocationOnScreen(screenLocation);
        Util.Point ptInEditArea = new Util.Point(x - screenLocation[0], y - screenLocation[1]);

        TrackView targetTrackView = null;

        // Calc the frame of the tracks, using the position before dragging for the dragged track
        for (TrackView candidateTrackView : tracks) {
            // Each candidate's frame uses its live x/y, so tracks moved by animations are hit
            // where they are drawn. The dragged track uses its frame from before the drag instead,
            // so hovering over its own slot targets itself, which _moveTrackToTrack treats as no
            // move. The first containing track wins.
            Util.Rect frame = candidateTrackView.frame();
            frame.left = candidateTrackView.getX();
            frame.top = candidateTrackView.getY();

            if (candidateTrackView == trackView) {
                frame = trackView.frameBeforeDragging();
            }

            if (frame.containsPoint(ptInEditArea)) {
                // x and y are within this track rect, mark this as the target track view
                targetTrackView = candidateTrackView;
                break;
            }
        }

        // The drop frame is rebuilt only when the target changes, not on every move.
        if (targetTrackView != null) {
            if (targetTrackView != draggingTargetTrackView) {
                draggingTargetTrackView = targetTrackView;
                _showTrackViewDraggingFrameOfTrackView(draggingTargetTrackView);
            }
        } else {
            _hideTrackViewDraggingFrame();
            draggingTargetTrackView = null;
        }

        draggingTargetTrackView = targetTrackView;
        trackView.setDraggingTargetTrackView(draggingTargetTrackView);

        // Scroll to top/bottom of the list
        getLocationOnScreen(screenLocation);
        // The vertical auto-scroll zones are 20 dp from the top and 40 dp from the bottom of this
        // view. The left/right stick flags stand in for top/bottom here, and, as with segments,
        // only entering a zone starts a loop, after 500 ms.
        if ((y - (screenLocation[1] + Util.dip2px(getContext(), 20))) < 0) {
            boolean oldValue = draggingStickOnLeft;
            draggingStickOnLeft = true;
            if (!oldValue) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _doWhenDraggingTrackStickOnTopBottom();
                    }
                }, 500);
            }

        } else {
            draggingStickOnLeft = false;
        }

        if (y > (screenLocation[1] + getMeasuredHeight() - Util.dip2px(getContext(), 40))) {
            boolean oldValue = draggingStickOnRight;
            draggingStickOnRight = true;
            if (!oldValue) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _doWhenDraggingTrackStickOnTopBottom();
                    }
                }, 500);
            }

        } else {
            draggingStickOnRight = false;
        }
    }

    @Override
    public View trackViewGetRootView(TrackView trackView) {
        // Root view provided by the listener
        return listener.editAreaScrollViewGetRootView();
    }

    // Internal Methods
    void init() {
        // Shared by both constructors. The pinch detector calls back into this view's
        // OnScaleGestureListener methods.
        scale = 1.0f;
        draggingOffsetLimit = Util.dip2px(getContext(), 3);
        tracks = new ArrayList<TrackView>();
        pinchDetector = new ScaleGestureDetector(getContext(), this);
        userInteractionEnabled = true;
    }

    /**
     * Appends an empty track below the existing ones. The frame is computed before the track is
     * added, so its top is count × segment height: with two tracks, the new one starts at 2 ×
     * segmentHeight. The placeholder then moves below the new last track, and the given scale
     * becomes current.
     */
    TrackView addEmpty(float scale, float duration) {
        Util.Rect frame = _newTrackViewFrame(scale, duration);
        TrackView view = new TrackView(getContext(), frame, scale);
        container.addView(view);
        tracks.add(view);
        registerStateObserverForTrackView(view);

        _updateEmptyPlaceholder();

        this.scale = scale;
        return view;
    }

    /**
     * Removes a track and slides every later track up by its height over 200 ms, counting each
     * animation in animatingTrackView. Tags are not renumbered and the placeholder is not moved. A
     * view that is not in the list is ignored.
     */
    void removeTrack(final TrackView view) {
        // The frame is read before removal because its height sets the slide distance.
        Util.Rect frame = view.frame();

        int index = tracks.indexOf(view);
        if (index >= 0) {
            view.setVisibility(INVISIBLE);
            deregisterStateObserverForTrackView(view);
            container.removeView(view);

            tracks.remove(index);

            if (index < tracks.size()) {

                // Moving subsequent tracks
                for (int i = index; i < tracks.size(); i++) {
                    final TrackView trk = tracks.get(i);
                    animatingTrackView++;
                    trk.animate().yBy(-(frame.height)).setDuration(200).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animatingTrackView--;
                        }
                    });
                }

            }
        }
    }

    /**
     * Detaches every track and empties its segments. Unlike removeTrack, nothing is animated and
     * the placeholder keeps its position.
     */
    void removeAllTracks() {
        for (TrackView trackView : tracks) {
            deregisterStateObserverForTrackView(trackView);
            trackView.removeAllSegments();
            container.removeView(trackView);
        }

        tracks.clear();
    }

    /**
     * Re-lays out every track for a new zoom and content length while keeping any visible trim or
     * transition bars on the editing segment. The bars live in the container, not in the segment,
     * so their positions are recorded relative to the segment before the relayout and then shifted
     * by how far the segment's edges moved.
     */
    void updateTracksByScale(float newScale, float newLength) {
        boolean scaleChanged = (newScale != scale);

        Util.Rect oldFrame = null;
        float oldLeft = 0.0f;
        float oldRight = 0.0f;

        if (leftTrimBar != null || rightTrimBar != null) {
            oldFrame = editingSegmentView.frame();
            oldLeft = leftTrimBar.getX();
            oldRight = rightTrimBar.getX();
        }

        Util.Rect oldTransitionFrame = null;
        if (leftTransitionBar != null || rightTransitionBar != null) {
            oldFrame = editingSegmentView.frame();
            oldTransitionFrame = editingSegmentView.transitionViewFrame(editingSegmentView.getTransitionId());
            oldLeft = leftTransitionBar.getX();
            oldRight = rightTransitionBar.getX();
        }

        // One frame object is reused for every track; only its top is replaced with each track's
        // own top, so vertical order and shifts are kept.
        Util.Rect frame = _newTrackViewFrame(newScale, newLength);
        for (TrackView trackView : tracks) {
            frame.top = trackView.frameTop();
            trackView.setFrame(frame);
            // Segments are rescaled only when the zoom actually changed; a length change alone
            // just resizes the tracks.
            if (scaleChanged) {
                // Update the size of the segment relative to track
                trackView.updateSegmentsWithScale(newScale, false);
            }
        }

        // Example: segment left 100, width 200, left bar x 90, right bar x 290. After zooming to
        // left 150, width 400, the left bar moves by 50 to 140, and the right bar moves by (550 −
        // 300) = 250 to 540.
        if (leftTrimBar != null || rightTrimBar != null) {
            Util.Rect newFrame = editingSegmentView.frame();
            leftTrimBar.setX((newFrame.left - oldFrame.left) + oldLeft);
            rightTrimBar.setX((newFrame.left + newFrame.width - (oldFrame.left + oldFrame.width)) + oldRight);
        }

        // The left transition bar follows both the segment's move and the transition's move inside
        // the segment; the right bar is then placed one new transition width to its right.
        if (leftTransitionBar != null || rightTransitionBar != null) {
            Util.Rect newFrame = editingSegmentView.frame();
            Util.Rect newTransitionFrame = editingSegmentView.transitionViewFrame(editingSegmentView.getTransitionId());
            leftTransitionBar.setX((newFrame.left - oldFrame.left) + oldLeft + (newTransitionFrame.left - oldTransitionFrame.left));
            rightTransitionBar.setX(leftTransitionBar.getX() + newTransitionFrame.width);
        }

        _updateEmptyPlaceholder();

        // Updated last because scaleChanged was computed against the old value.
        scale = newScale;
    }

    /**
     * Counts tracks of type MOVIE; _checkCanDragSegmentToMovieTrack relies on this count.
     */
    int numberOfMovieTrack() {
        int count = 0;
        for (TrackView trackView : tracks) {
            if (trackView.getType() != null && trackView.getType().equals("MOVIE")) {
                count++;
            }
        }

        return count;
    }

    int numberOfTrack() {
        return tracks.size();
    }

    TrackView trackByIndex(int index) {
        if (index < 0 || index >= tracks.size()) {
            return null;
        }
        return tracks.get(index);
    }

    TrackView firstMovieTrack() {
        for (TrackView trackView : tracks) {
            if (trackView.getType().equals("MOVIE")) {
                return trackView;
            }
        }
        return null;
    }

    TrackView firstTrack() {
        return tracks.size() <= 0 ? null : tracks.get(0);
    }

    /**
     * Linear search by tag. The tags are Integers, so the cast unboxes them and the comparison is
     * by value.
     */
    TrackView trackByTag(int trackId) {
        for (TrackView trackView : tracks) {
            if (((int)trackView.getTag()) == trackId) {
                return trackView;
            }
        }
        return null;
    }

    /**
     * Width comes from the first track's measured width (0 with no tracks), and height is segment
     * height × track count, so 3 tracks of 60 px give 180. Right-edge auto-scroll uses this width
     * as its limit.
     */
    Util.Size getContentSize() {
        TrackView firstTrack = firstTrack();
        int width = 0;
        if (firstTrack != null) {
            width = firstTrack.getMeasuredWidth();
        }
        int height = (int) (Segment.segmentHeight() * tracks.size());
        return new Util.Size(width, height);
    }

    void registerStateObserverForSegmentView(SegmentView segmentView) {
        segmentView.setStateObserver(this);
    }

    void deregisterStateObserverForSegmentView(SegmentView oldSegmentView) {
        // Remove as the state observer of the segment view, if it is not null
        if (oldSegmentView != null) {
            oldSegmentView.setStateObserver(null);
        }
    }

    void registerStateObserverForTrackView(TrackView trackView) {
        trackView.setStateObserver(this);
    }

    void deregisterStateObserverForTrackView(TrackView oldTrackView) {
        oldTrackView.setStateObserver(null);
    }

    SegmentView getDraggingSegmentView() {
        return draggingSegmentView;
    }

    SegmentView getSegmentViewDraggingTransition() {
        return segmentViewDraggingTransition;
    }

    TrackView getDraggingTrackView() {
        return draggingTrackView;
    }

    boolean isEditing() {
        return editingSegmentView != null;
    }

    boolean isAnimatingTrackView() {
        return animatingTrackView > 0;
    }



    /**
     * Repositions the trim bars from the segment's current range without rebuilding them, centring
     * each bar on its time. With ruler start 50, 100 px per second, scale 1 and a 2–5 s range, a
     * 20 px wide bar sits at x 240 on the left and 540 on the right.
     */
    public void updateTrimBarsOnEditingSegment() {
        if (leftTrimBar != null) {
            float startX = RulerView.DEFAULT_RULER_START_POSITION + scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * editingSegmentView.getSegment().rangeStart();
            leftTrimBar.setX(startX - leftTrimBar.getMeasuredWidth() / 2);
        }
        if (rightTrimBar != null) {
            float endX = RulerView.DEFAULT_RULER_START_POSITION + scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * (editingSegmentView.getSegment().rangeStart() + editingSegmentView.getSegment().rangeDuration());
            rightTrimBar.setX(endX - rightTrimBar.getMeasuredWidth() / 2);
        }
    }

    public SegmentView getEditingSegmentView() {
        return editingSegmentView;
    }

    public void showEliminateAnimationAtPoint(Util.Point point) {
        _showEliminateAnimationAtPoint(point);
    }

    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        this.userInteractionEnabled = userInteractionEnabled;
    }

    /**
     * Transition editing hides the trim bars; leaving it rebuilds them on the editing segment with
     * no vertical offset.
     */
    public void enterIntoTransitionEditing() {
        _hideTrimBars();
    }

    public void exitFromTransitionEditing() {
        _showTrimBarsOnSegment(editingSegmentView, 0);
    }

    public View rightTransitionBarView() {
        return rightTransitionBar;
    }

    public View leftTransitionBarView() {
        return leftTransitionBar;
    }

    /**
     * Routing order: nothing while interaction is disabled; then the view being dragged (segment,
     * transition or track) gets every event, even outside its bounds; then the pinch detector;
     * then the trim bars and the transition bars. Only what is left scrolls this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Ignore touch event in these cases
        if (!userInteractionEnabled) {
            return false;

        } else if (draggingSegmentView != null) {
            return draggingSegmentView.onTouchEvent(ev);

        } else if (segmentViewDraggingTransition != null) {
            return segmentViewDraggingTransition.onTouchEvent(ev);

        } else if (draggingTrackView != null) {
            return draggingTrackView.onTouchEvent(ev);
        }

        // The detector sees every remaining event so it can notice a second finger, but events are
        // consumed only while a pinch is in progress.
        pinchDetector.onTouchEvent(ev);
        if (pinchScaling) {
            return true;
        }

        if (_handleTrimBarTouchEvent(ev)) {
            return true;
        }

        if (_handleTransitionBarTouchEvent(ev)) {
            return true;
        }

        // At the moment, if a touch event comes directly on EditAreaScrollView, which means it's
        // already not on trim bars and segment views, then it will be handled by EditAreaScrollView,
        // regardless it is out of screen or not
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (listener != null) {
                listener.editAreaScrollViewWillBeginDragging();
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (listener != null) {
                listener.editAreaScrollViewDragging();
            }
        }

        // The superclass performs the scroll itself; on release, the fling-end poll starts 5 ms
        // later.
        boolean ret = super.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            handler.sendMessageDelayed(handler.obtainMessage(FLING_END_MESSAGE_ID, this), 5);
        }

        return ret;
    }

    /**
     * Answers true for any point, so the superclass's inChild check never excludes a touch.
     */
    @Override
    protected boolean inChild(int x, int y) {
        return true;
    }

    /**
     * Reports every change of scroll offset, including those from flings and from the auto-scroll
     * loops that call setScrollX and setScrollY.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (listener != null) {
            listener.editAreaScrollViewDidScroll(l, t);
        }
    }

    // Internal methods

    Util.Rect _newTrackViewFrame(float newScale, float duration) {
        // Frame for a track at index tracks.size(). x starts at minus the padding; width is the
        // ruler width for the duration plus the padding (both paddings are 0 here); top is index ×
        // segment height plus the top margin; height is one segment.
        return new Util.Rect(-TRACT_LEFT_RIGHT_PADDING, tracks.size() * Segment.segmentHeight() + TRACK_TOP_MARGIN, RulerView.rulerWidthWithDuration(newScale, duration) + TRACT_LEFT_RIGHT_PADDING, Segment.segmentHeight());
    }

    /**
     * Keeps a 1×1 view 20 dp plus the toolbar height below the last track. Its y is the lower
     * limit for vertical auto-scroll during track drags. It is created once and afterwards only
     * given new layout params.
     */
    void _updateEmptyPlaceholder() {
        Util.Rect emptyPlaceholderRect = new Util.Rect(0, Segment.segmentHeight() * tracks.size() + Util.dip2px(getContext(), 20) + getContext().getResources().getDimensionPixelSize(R.dimen.main_scrollable_toolbar_height), 1, 1);
        if (emptyPlaceholder == null) {
            emptyPlaceholder = new FrameLayout(getContext());
            emptyPlaceholder.setLayoutParams(Util.layoutParamsByFrame(emptyPlaceholderRect));
            container.addView(emptyPlaceholder);
        } else {
            // Update the frame
            emptyPlaceholder.setLayoutParams(Util.layoutParamsByFrame(emptyPlaceholderRect));
        }
    }

    /**
     * Hides and forgets the operation view; with none showing it does nothing.
     */
    void _hideSegmentDraggingOperationView() {
        if (segmentDraggingOperationView != null) {
            segmentDraggingOperationView.hide();
            segmentDraggingOperationView = null;
        }
    }

    /**
     * Any previous operation view is hidden first, so only one is attached at a time. The new one
     * is added to the listener's root view, which must be a ViewGroup.
     */
    void _displaySegmentDraggingOperationView() {
        _hideSegmentDraggingOperationView();

        segmentDraggingOperationView = SegmentDraggingOperationView.newInstance(getContext());
        segmentDraggingOperationView.showInLayout((ViewGroup) listener.editAreaScrollViewGetRootView());
    }

    /**
     * A drop is refused only when all four hold: the segment is MOVIE, the target track is empty,
     * there are at least two movie tracks, and the segment's own track (found by its trackId tag)
     * holds more than one segment. Example: with two movie tracks, moving one of three movie clips
     * onto an empty track is refused, but moving a track's only clip is allowed.
     */
    boolean _checkCanDragSegmentToMovieTrack(SegmentView segmentView, TrackView trackView) {
        return !segmentView.getSegment().type().equals("MOVIE") || trackView.segmentCount() > 0 || numberOfMovieTrack() < 2 || trackByTag(segmentView.getSegment().trackId()).segmentCount() <= 1;
    }

    /**
     * Shifts every track vertically by offset pixels, with negative values moving up. With
     * animations on, the shift runs over 200 ms and is counted in animatingTrackView; otherwise it
     * is applied at once with setY.
     */
    void _moveDownTracksByOffset(int offset) {
        for (TrackView trackView : tracks) {
            if (Util.isAnimationEnabled()) {
                animatingTrackView++;
                trackView.animate().yBy(offset).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animatingTrackView--;
                    }
                });
            } else {
                trackView.setY(trackView.getY() + offset);
            }
        }
    }

    /**
     * The copy, remove and move operations only forward to the listener; the tracks are not
     * changed here.
     */
    void _copySegment(Segment segment) {
        listener.editAreaScrollViewCopySegment(segment);
    }

    void _removeSegment(Segment segment) {
        listener.editAreaScrollViewRemoveSegment(segment);
    }

    void _moveSegmentToTrack(Segment segment, TrackView track, final float startTime) {
        listener.editAreaScrollViewMoveSegmentToTrack(segment, track, startTime);
    }

    /**
     * The fields are cleared at once, so new bars can be created and touch checks stop matching
     * while the old views fade out. The captured locals let each view be removed when its 100 ms
     * fade ends.
     */
    void _hideTrimBars() {
        if (leftTrimBar != null || rightTrimBar != null) {
            final ImageView left = leftTrimBar;
            final ImageView right = rightTrimBar;

            leftTrimBar = null;
            rightTrimBar = null;

            if (left != null) {
                if (Util.isAnimationEnabled()) {
                    left.animate().alpha(0).setDuration(100).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            container.removeView(left);
                        }
                    });
                } else {
                    container.removeView(left);
                }
            }

            if (right != null) {
                if (Util.isAnimationEnabled()) {
                    right.animate().alpha(0).setDuration(100).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            container.removeView(right);
                        }
                    });
                } else {
                    container.removeView(right);
                }
            }
        }
    }

    /**
     * Rebuilds both trim bars at the segment's left and right edges in container coordinates.
     * yOffset corrects for a track shift that is still animating; without animations the shift is
     * already applied, so the offset is dropped.
     */
    void _showTrimBarsOnSegment(SegmentView segmentView, int yOffset) {
        _hideTrimBars();

        if (!Util.isAnimationEnabled()) {
            yOffset = 0;
        }

        Drawable trimBarDrawable = ContextCompat.getDrawable(getContext(), R.drawable.trim_bar);
        int trimBarSizeW = trimBarDrawable.getIntrinsicWidth();
        int trimBarSizeH = trimBarDrawable.getIntrinsicHeight();

        Util.Rect viewFrame;
        // With animations, the segment's bounds are converted to container coordinates. Without
        // them, the frame is assembled by hand from the segment frame and its track: the track's
        // live y is used once setY has moved it, otherwise its frame top.
        if (Util.isAnimationEnabled()) {
            // Frame in the container view
            viewFrame = Util.convertRect(segmentView.bounds(), segmentView, container);
        } else {
            viewFrame = segmentView.frame();
            TrackView trackView = (TrackView) segmentView.getParent();
            Util.Rect frameTrack = trackView.frame();
            viewFrame.left += frameTrack.left;
            if (trackView.getY() != 0) {
                viewFrame.top += trackView.getY();
            } else {
                viewFrame.top += frameTrack.top;
            }
        }

        int startX = (int)(viewFrame.left - trimBarSizeW / 2);
        int endX = (int)(viewFrame.left + viewFrame.width - trimBarSizeW / 2);
        // The bars are bottom-aligned with the segment and stick up above it: with segment top
        // 100, height 60 and bar height 80, y = 100 − (80 − 60) = 80. Horizontally, each bar is
        // centred on one edge.
        int y = (int)(viewFrame.top - (trimBarSizeH - viewFrame.height)) + yOffset;

        leftTrimBar = new ImageView(getContext());
        leftTrimBar.setImageDrawable(trimBarDrawable);
        // Both bars start transparent and fade to opaque over 200 ms, or are made opaque at once
        // when animations are off.
        leftTrimBar.setAlpha(0.0f);
        leftTrimBar.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(startX, y, trimBarSizeW, trimBarSizeH)));
        container.addView(leftTrimBar);

        rightTrimBar = new ImageView(getContext());
        rightTrimBar.setImageDrawable(trimBarDrawable);
        rightTrimBar.setAlpha(0.0f);
        rightTrimBar.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(endX, y, trimBarSizeW, trimBarSizeH)));
        container.addView(rightTrimBar);

        if (Util.isAnimationEnabled()) {
            leftTrimBar.animate().alpha(1.0f).setDuration(200);
            rightTrimBar.animate().alpha(1.0f).setDuration(200);
        } else {
            leftTrimBar.setAlpha(1.0f);
            rightTrimBar.setAlpha(1.0f);
        }
    }

    /**
     * Re-anchors the transition bars horizontally on the transition's current frame by changing
     * only their left margins; tops and sizes stay as created.
     */
    void _updateTransitionBars() {
        if (leftTransitionBar != null || rightTransitionBar != null) {
            // Frame in the container view
            Util.Rect frame = Util.convertRect(editingSegmentView.transitionViewFrame(editingSegmentView.getTransitionId()), editingSegmentView, container);

            FrameLayout.LayoutParams leftParams = (FrameLayout.LayoutParams) leftTransitionBar.getLayoutParams();
            FrameLayout.LayoutParams rightParams = (FrameLayout.LayoutParams) rightTransitionBar.getLayoutParams();

            int leftBarLeft = (int)(frame.left - leftParams.width / 2);
            int rightBarLeft = (int)(frame.left + frame.width - rightParams.width / 2);

            leftParams.leftMargin = leftBarLeft;
            leftTransitionBar.setLayoutParams(leftParams);

            rightParams.leftMargin = rightBarLeft;
            rightTransitionBar.setLayoutParams(rightParams);
        }
    }

    /**
     * Places the left transition bar above the transition, with its bottom on the transition's
     * top, and the right bar below it, with its top on the transition's bottom, each centred on
     * one edge. Frame assembly follows the same two paths as _showTrimBarsOnSegment, but the
     * transition frame is first offset by the segment frame.
     */
    void _showTransitionBarsOnTransition(SegmentView segmentView, int transitionId) {
        _hideTransitionBars();

        Drawable leftTrimBarDrawable = ContextCompat.getDrawable(getContext(), R.drawable.transition_left_trimbar);
        Drawable rightTrimBarDrawable = ContextCompat.getDrawable(getContext(), R.drawable.transition_right_trimbar);

        // Frame in the container view
        Util.Rect frame;
        if (Util.isAnimationEnabled()) {
            frame = Util.convertRect(segmentView.transitionViewFrame(transitionId), segmentView, container);
        } else {
            frame = segmentView.transitionViewFrame(transitionId);
            Util.Rect viewFrame = segmentView.frame();
            frame.left += viewFrame.left;
            frame.top += viewFrame.top;
            TrackView trackView = (TrackView) segmentView.getParent();
            Util.Rect frameTrack = trackView.frame();
            frame.left += frameTrack.left;
            if (trackView.getY() != 0) {
                frame.top += trackView.getY();
            } else {
                frame.top += frameTrack.top;
            }
        }

        int startX = (int)(frame.left - leftTrimBarDrawable.getIntrinsicWidth() / 2);
        int endX = (int)(frame.left + frame.width - rightTrimBarDrawable.getIntrinsicWidth() / 2);
        int startY = (int)(frame.top - leftTrimBarDrawable.getIntrinsicHeight());
        int endY = (int)(frame.top + frame.height);

        leftTransitionBar = new ImageView(getContext());
        leftTransitionBar.setImageDrawable(leftTrimBarDrawable);
        leftTransitionBar.setAlpha(0.0f);
        leftTransitionBar.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(startX, startY, leftTrimBarDrawable.getIntrinsicWidth(), leftTrimBarDrawable.getIntrinsicHeight())));
        container.addView(leftTransitionBar);

        rightTransitionBar = new ImageView(getContext());
        rightTransitionBar.setImageDrawable(rightTrimBarDrawable);
        rightTransitionBar.setAlpha(0.0f);
        rightTransitionBar.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(endX, endY, rightTrimBarDrawable.getIntrinsicWidth(), rightTrimBarDrawable.getIntrinsicHeight())));
        container.addView(rightTransitionBar);

        if (Util.isAnimationEnabled()) {
            leftTransitionBar.animate().alpha(1.0f).setDuration(200);
            rightTransitionBar.animate().alpha(1.0f).setDuration(200);
        } else {
            leftTransitionBar.setAlpha(1.0f);
            rightTransitionBar.setAlpha(1.0f);
        }
    }

    /**
     * The transition bars are removed at once, with no fade.
     */
    void _hideTransitionBars() {
        if (leftTransitionBar != null) {
            container.removeView(leftTransitionBar);
            leftTransitionBar = null;
        }
        if (rightTransitionBar != null) {
            container.removeView(rightTransitionBar);
            rightTransitionBar = null;
        }
    }

    /**
     * Plays the eliminate frame animation once, in a 40 dp view centred on the point in root-view
     * coordinates. The removal delay is the sum of the frame durations, so 6 frames of 50 ms
     * remove the view after 300 ms. Removal is skipped if the listener was cleared in the
     * meantime.
     */
    void _showEliminateAnimationAtPoint(Util.Point point) {
        float size = Util.dip2px(getContext(), 40);
        final ImageView imageView = new ImageView(getContext());
        imageView.setBackgroundResource(R.drawable.eliminate_animation);
        ((ViewGroup) listener.editAreaScrollViewGetRootView()).addView(imageView);

        Util.Rect frame = new Util.Rect(point.x - size / 2.0f, point.y - size / 2.0f, size, size);
        imageView.setLayoutParams(Util.layoutParamsByFrame(frame));

        AnimationDrawable anim = (AnimationDrawable)imageView.getBackground();
        anim.start();

        int duration = 0;
        for (int i = 0; i < anim.getNumberOfFrames(); i++) {
            duration += anim.getDuration(i);
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) ((ViewGroup) listener.editAreaScrollViewGetRootView()).removeView(imageView);
            }
        }, duration);
    }

    /**
     * Edge auto-scroll for segment drags, rerun every 50 ms while a stick flag is set. Each tick
     * scrolls by one second's ruler width times the acceleration, clamped to 0 on the left and to
     * content width minus view width on the right. Example: with 100 px per second and
     * acceleration 1.2, a left tick moves the offset from 500 to 380.
     */
    void _doWhenDraggingStickOnLeftRight() {
        if (draggingStickOnLeft) {
            int curOffsetX = getScrollX();
            curOffsetX = (int)(curOffsetX - (RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND) * draggingSegmentAcceleration);
            if (curOffsetX < 0) {
                curOffsetX = 0;
            }
            setScrollX(curOffsetX);
            // The cap is the current zoom, so at scale 1 the step never grows past its starting
            // value of 1, and at scale 0.5 it drops to 0.5 on the first tick.
            draggingSegmentAcceleration += 0.05;
            if (draggingSegmentAcceleration > scale) {
                draggingSegmentAcceleration = scale;
            }

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _doWhenDraggingStickOnLeftRight();
                }
            }, 50);

        } else if (draggingStickOnRight) {
            int curOffsetX = getScrollX();
            curOffsetX += (int)((RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND) * draggingSegmentAcceleration);
            int maxOffsetX = (int)getContentSize().width;
            if (curOffsetX > (maxOffsetX - getMeasuredWidth())) {
                curOffsetX = maxOffsetX - getMeasuredWidth();
            }
            setScrollX(curOffsetX);
            draggingSegmentAcceleration += 0.05;
            if (draggingSegmentAcceleration > scale) {
                draggingSegmentAcceleration = scale;
            }

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _doWhenDraggingStickOnLeftRight();
                }
            }, 50);
        }
    }

    /**
     * Vertical counterpart for track drags: fixed 20 px steps every 50 ms, clamped at 0 at the top
     * and at the placeholder's y minus this view's height at the bottom. emptyPlaceholder is
     * created by _updateEmptyPlaceholder, called from addEmpty and updateTracksByScale, so one of
     * those must have run first.
     */
    void _doWhenDraggingTrackStickOnTopBottom() {
        if (draggingStickOnLeft) {
            int curOffsetY = getScrollY();
            curOffsetY -= 20;
            if (curOffsetY < 0) {
                curOffsetY = 0;
            }
            setScrollY(curOffsetY);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _doWhenDraggingTrackStickOnTopBottom();
                }
            }, 50);

        } else if (draggingStickOnRight) {
            int curOffsetY = getScrollY();
            curOffsetY += 20;
            int maxOffsetY = (int)emptyPlaceholder.getY();
            if (curOffsetY > (maxOffsetY - getMeasuredHeight())) {
                curOffsetY = maxOffsetY - getMeasuredHeight();
            }
            setScrollY(curOffsetY);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _doWhenDraggingTrackStickOnTopBottom();
                }
            }, 50);
        }
    }

    /**
     * Handles a trim bar gesture and returns true when it consumed the event. DOWN on a bar starts
     * trimming the segment and notifies the listener; MOVE drags the grabbed bar and trims the
     * segment live; UP or CANCEL ends trimming and asks for a preview reload at the start (left
     * bar) or end (right bar).
     */
    boolean _handleTrimBarTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // The left bar is tested first, so a point lying on both bars grabs the left one.
            case MotionEvent.ACTION_DOWN:
                if (leftTrimBar != null) {
                    if (Util.isTouchPointInView(leftTrimBar, ev.getRawX(), ev.getRawY(), 0, 0, 0, 0)) {
                        draggingLeftTrimBar = true;
                        draggingBarHoldOn = true;
                        draggingPointX = ev.getRawX();
                        draggingPointY = ev.getRawY();

                        editingSegmentView.getSegment().beginTrimming();
                        listener.editAreaScrollViewBeginTrimSegment(editingSegmentView.getSegment());
                        return true;
                    }
                }
                if (rightTrimBar != null) {
                    if (Util.isTouchPointInView(rightTrimBar, ev.getRawX(), ev.getRawY(), 0, 0, 0, 0)) {
                        draggingRightTrimBar = true;
                        draggingBarHoldOn = true;
                        draggingPointX = ev.getRawX();
                        draggingPointY = ev.getRawY();

                        editingSegmentView.getSegment().beginTrimming();
                        listener.editAreaScrollViewBeginTrimSegment(editingSegmentView.getSegment());
                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Update preview image when adjustment of a trimbar is finished
                if (draggingLeftTrimBar) {
                    draggingLeftTrimBar = false;

                    if (editingSegmentView != null) {
                        editingSegmentView.getSegment().endTrimming();
                        listener.editAreaScrollViewReloadPreviewForSegment(editingSegmentView.getSegment(), true);
                    }
                    return true;
                }

                if (draggingRightTrimBar) {
                    draggingRightTrimBar = false;

                    if (editingSegmentView != null) {
                        editingSegmentView.getSegment().endTrimming();
                        listener.editAreaScrollViewReloadPreviewForSegment(editingSegmentView.getSegment(), false);
                    }
                    return true;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (draggingLeftTrimBar) {
                    // Moves inside the slop square around the down point are swallowed until the
                    // first move outside it; after that, every move is applied. With a 6 px slop,
                    // a 4 px wobble does nothing, while a 7 px move on either axis starts the
                    // drag.
                    if (draggingBarHoldOn) {
                        if (Math.abs(draggingPointX - ev.getRawX()) <= draggingOffsetLimit && Math.abs(draggingPointY - ev.getRawY()) <= draggingOffsetLimit) {
                            return true;
                        }
                        draggingBarHoldOn = false;
                    }

                    float x = leftTrimBar.getX();
                    x += ev.getRawX() - draggingPointX;
                    draggingPointX = ev.getRawX();
                    // The left bar may not pass the right bar: its right edge is clamped to the
                    // right bar's x.
                    if (leftTrimBar.getMeasuredWidth() + x > rightTrimBar.getX()) {
                        x = rightTrimBar.getX() - leftTrimBar.getMeasuredWidth();
                    }

                    float[] outTime = new float[1];
                    float newPointX = x + leftTrimBar.getMeasuredWidth() / 2;
                    // The bar's centre is converted to seconds and passed in a one-element array
                    // that acceptLeftTrimToTime can overwrite; when it returns false, the bar
                    // moves to the time written back. With ruler start 50, 100 px per second and
                    // scale 1, a centre at x 330 asks for 2.8 s.
                    outTime[0] = (newPointX - RulerView.DEFAULT_RULER_START_POSITION) / (scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND);
                    if (!editingSegmentView.getSegment().acceptLeftTrimToTime(outTime)) {
                        newPointX = RulerView.DEFAULT_RULER_START_POSITION + scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * outTime[0];
                        x = newPointX - leftTrimBar.getMeasuredWidth() / 2;
                    }

                    leftTrimBar.setX(x);
                    // The segment view is re-laid out from its updated range, and the player seeks
                    // to the new trim time.
                    editingSegmentView.updateSegmentWithScale(scale, false);
                    listener.editAreaScrollViewSeekToTime(outTime[0]);

                    return true;
                }

                if (draggingRightTrimBar) {
                    if (draggingBarHoldOn) {
                        if (Math.abs(draggingPointX - ev.getRawX()) <= draggingOffsetLimit && Math.abs(draggingPointY - ev.getRawY()) <= draggingOffsetLimit) {
                            return true;
                        }
                        draggingBarHoldOn = false;
                    }

                    float x = rightTrimBar.getX();
                    x += ev.getRawX() - draggingPointX;
                    draggingPointX = ev.getRawX();
                    // The right bar mirrors the left one: its x may not drop below the left bar's
                    // right edge, and acceptRightTrimToTime can correct the requested time.
                    if (x < leftTrimBar.getX() + leftTrimBar.getMeasuredWidth()) {
                        x = leftTrimBar.getX() + leftTrimBar.getMeasuredWidth();
                    }

                    float[] outTime = new float[1];
                    float newPointX = x + rightTrimBar.getMeasuredWidth() / 2;
                    outTime[0] = (newPointX - RulerView.DEFAULT_RULER_START_POSITION) / (scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND);
                    if (!editingSegmentView.getSegment().acceptRightTrimToTime(outTime)) {
                        newPointX = RulerView.DEFAULT_RULER_START_POSITION + scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * outTime[0];
                        x = newPointX - rightTrimBar.getMeasuredWidth() / 2;
                    }
                    rightTrimBar.setX(x);
                    editingSegmentView.updateSegmentWithScale(scale, false);
                    listener.editAreaScrollViewSeekToTime(outTime[0]);

                    return true;
                }
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * Same gesture structure as the trim bars, but for the edges of the transition being edited.
     * The left bar moves the transition's start while keeping its end fixed; the right bar changes
     * only its duration. A release without a drag past the slop is treated as a tap on the bar.
     */
    boolean _handleTransitionBarTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (leftTransitionBar != null) {
                    if (Util.isTouchPointInView(leftTransitionBar, ev.getRawX(), ev.getRawY(), 0, 0, 0, 0)) {

                        draggingLeftTransitionBar = true;
                        draggingBarHoldOn = true;
                        draggingPointX = ev.getRawX();
                        draggingPointY = ev.getRawY();
                        transitionRangeDragged = false;

                        editingSegmentView.getSegment().beginTrimming();
                        listener.editAreaScrollViewBeginTrimTransition(editingSegmentView.getTransitionId(), true);
                        return true;
                    }
                }

                if (rightTransitionBar != null) {
                    if (Util.isTouchPointInView(rightTransitionBar, ev.getRawX(), ev.getRawY(), 0, 0, 0, 0)) {
                        draggingRightTransitionBar = true;
                        draggingBarHoldOn = true;
                        draggingPointX = ev.getRawX();
                        draggingPointY = ev.getRawY();
                        transitionRangeDragged = false;

                        editingSegmentView.getSegment().beginTrimming();
                        listener.editAreaScrollViewBeginTrimTransition(editingSegmentView.getTransitionId(), false);
                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (draggingLeftTransitionBar) {
                    draggingLeftTransitionBar = false;

                    // Without a drag, the handler seeks to the transition and reports a tap
                    // instead of reloading the preview; endTrimming and the end callback run in
                    // both cases.
                    if (!transitionRangeDragged) {
                        listener.editAreaScrollViewSeekToTransitoin(editingSegmentView.getTransitionId(), true);
                        listener.editAreaScrollViewTappedOnTransitionBar(editingSegmentView.getTransitionId(), true);
                    }
                    editingSegmentView.getSegment().endTrimming();

                    // Update preview image when adjustment of a transition is finished
                    if (transitionRangeDragged) {
                        listener.editAreaScrollViewReloadPreviewForTransition(editingSegmentView.getTransitionId(), true);
                    }

                    listener.editAreaScrollViewEndTrimTransition(editingSegmentView.getTransitionId(), true, transitionRangeDragged);
                    return true;
                }

                if (draggingRightTransitionBar) {
                    draggingRightTransitionBar = false;

                    if (!transitionRangeDragged) {
                        listener.editAreaScrollViewSeekToTransitoin(editingSegmentView.getTransitionId(), false);
                        listener.editAreaScrollViewTappedOnTransitionBar(editingSegmentView.getTransitionId(), false);
                    }
                    editingSegmentView.getSegment().endTrimming();

                    // Update preview image when adjustment of a transition range is finished
                    if (transitionRangeDragged) {
                        listener.editAreaScrollViewReloadPreviewForTransition(editingSegmentView.getTransitionId(), false);
                    }

                    listener.editAreaScrollViewEndTrimTransition(editingSegmentView.getTransitionId(), false, transitionRangeDragged);
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (draggingLeftTransitionBar) {
                    if (draggingBarHoldOn) {
                        if (Math.abs(draggingPointX - ev.getRawX()) <= draggingOffsetLimit && Math.abs(draggingPointY - ev.getRawY()) <= draggingOffsetLimit) {
                            return true;
                        }
                        draggingBarHoldOn = false;
                    }

                    float x = leftTransitionBar.getX();
                    x += ev.getRawX() - draggingPointX;
                    draggingPointX = ev.getRawX();
                    // The centres of the two bars must stay at least 4 dp apart, so the left bar
                    // is clamped to that distance left of the right bar's centre.
                    if (leftTransitionBar.getMeasuredWidth() / 2 + x > rightTransitionBar.getX() + rightTransitionBar.getMeasuredWidth() / 2 - Util.dip2px(getContext(), 4)) {
                        x = rightTransitionBar.getX() + rightTransitionBar.getMeasuredWidth() / 2 - Util.dip2px(getContext(), 4) - leftTransitionBar.getMeasuredWidth() / 2;
                    }

                    float newPointX = x + leftTransitionBar.getMeasuredWidth() / 2;
                    float newTime = (newPointX - RulerView.DEFAULT_RULER_START_POSITION) / (scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND);
                    // Transition times are stored relative to the segment's range start, so
                    // rangeStart is added to compare them with timeline time. The lower bound is
                    // the range start, or 0.04 s after the end of transition id − 1 when that id
                    // is positive.
                    float minTime = editingSegmentView.getSegment().rangeStart();

                    int prevTransitionId = editingSegmentView.getTransitionId() - 1;
                    if (prevTransitionId > 0) {
                        minTime = editingSegmentView.getSegment().transitionStart(prevTransitionId) + editingSegmentView.getSegment().transitionDuration(prevTransitionId) + editingSegmentView.getSegment().rangeStart() + 0.04f;
                    }

                    if (newTime < minTime) {
                        newTime = minTime;
                        newPointX = RulerView.DEFAULT_RULER_START_POSITION + scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * newTime;
                        x = newPointX - leftTransitionBar.getMeasuredWidth() / 2;
                    }

                    // endTime is the transition's current end on the timeline; start and duration
                    // are rewritten so that this end stays put. Example: range start 2, transition
                    // start 1 and duration 0.5 give an end of 3.5; dragging to 3.2 sets start 1.2
                    // and duration 0.3.
                    float endTime = editingSegmentView.getSegment().transitionStart(editingSegmentView.getTransitionId()) + editingSegmentView.getSegment().transitionDuration(editingSegmentView.getTransitionId()) + editingSegmentView.getSegment().rangeStart();
                    editingSegmentView.getSegment().setTransitionStart(editingSegmentView.getTransitionId(), newTime - editingSegmentView.getSegment().rangeStart());
                    editingSegmentView.getSegment().setTransitionDuration(editingSegmentView.getTransitionId(), endTime - newTime);

                    leftTransitionBar.setX(x);
                    editingSegmentView.updateSegmentWithScale(scale, false);

                    listener.editAreaScrollViewDidTransitionRangeChange(editingSegmentView.getTransitionId());
                    listener.editAreaScrollViewSeekToTime(newTime);

                    transitionRangeDragged = true;
                    return true;
                }

                if (draggingRightTransitionBar) {
                    if (draggingBarHoldOn) {
                        if (Math.abs(draggingPointX - ev.getRawX()) <= draggingOffsetLimit && Math.abs(draggingPointY - ev.getRawY()) <= draggingOffsetLimit) {
                            return true;
                        }
                        draggingBarHoldOn = false;
                    }

                    float x = rightTransitionBar.getX();
                    x += ev.getRawX() - draggingPointX;
                    draggingPointX = ev.getRawX();
                    if (rightTransitionBar.getMeasuredWidth() / 2 + x < leftTransitionBar.getX() + leftTransitionBar.getMeasuredWidth() / 2 + Util.dip2px(getContext(), 4)) {
                        x = leftTransitionBar.getX() + leftTransitionBar.getMeasuredWidth() / 2 + Util.dip2px(getContext(), 4) - rightTransitionBar.getMeasuredWidth() / 2;
                    }

                    float newPointX = x + rightTransitionBar.getMeasuredWidth() / 2;
                    float newTime = (newPointX - RulerView.DEFAULT_RULER_START_POSITION) / (scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND);
                    // The upper bound is 0.04 s before the segment's range end, or 0.04 s before
                    // the start of the following transition when the segment reports one. Only the
                    // duration changes: the new time minus the fixed start.
                    float maxTime = editingSegmentView.getSegment().rangeStart() + editingSegmentView.getSegment().rangeDuration() - 0.04f;

                    int nextTransitionId = (editingSegmentView.getSegment().nextTransitionId(editingSegmentView.getTransitionId()));
                    if (nextTransitionId > 0) {
                        maxTime = editingSegmentView.getSegment().transitionStart(nextTransitionId) + editingSegmentView.getSegment().rangeStart() - 0.04f;
                    }

                    if (newTime > maxTime) {
                        newTime = maxTime;
                        newPointX = RulerView.DEFAULT_RULER_START_POSITION + scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * newTime;
                        x = newPointX - leftTransitionBar.getMeasuredWidth() / 2;
                    }

                    float startTime = editingSegmentView.getSegment().transitionStart(editingSegmentView.getTransitionId()) + editingSegmentView.getSegment().rangeStart();
                    editingSegmentView.getSegment().setTransitionDuration(editingSegmentView.getTransitionId(), newTime - startTime);

                    rightTransitionBar.setX(x);
                    editingSegmentView.updateSegmentWithScale(scale, false);

                    listener.editAreaScrollViewDidTransitionRangeChange(editingSegmentView.getTransitionId());
                    listener.editAreaScrollViewSeekToTime(newTime);

                    transitionRangeDragged = true;
                    return true;
                }
                break;

            default:
                break;
        }

        return false;
    }

    // Track moving
    void _showTrackViewDraggingFrameOfTrackView(TrackView trackView) {
        // Outlines the target track's slot across the visible width. The vertical position comes
        // from the track (from its pre-drag frame if it is the one being dragged), while left and
        // width are replaced by the scroll offset and this view's width, so the frame spans what
        // is on screen.
        Util.Rect frame;

        if (trackView.isDragging()) {
            frame = trackView.frameBeforeDragging();
        } else {
            frame = trackView.frame();
            frame.left = trackView.getX();
            frame.top = trackView.getY();
        }

        // Same to full window (from scroller to width)
        frame.left = getScrollX();
        frame.width = getMeasuredWidth();

        if (draggingTrackFrame == null) {
            draggingTrackFrame = new DraggingSegmentFrameView(getContext());
            container.addView(draggingTrackFrame);
        }

        draggingTrackFrame.setLayoutParams(Util.layoutParamsByFrame(frame));
    }

    /**
     * The frame is made invisible, removed and nulled, so the next show creates a fresh one.
     */
    void _hideTrackViewDraggingFrame() {
        if (draggingTrackFrame != null) {
            draggingTrackFrame.setVisibility(INVISIBLE);
            container.removeView(draggingTrackFrame);
            draggingTrackFrame = null;
        }
    }

    /**
     * Reorders tracks after a track drag and returns whether anything changed; it returns false
     * with no target or when a track is dropped on itself. The list is rearranged, the tracks
     * whose slots change are shifted by one track height (animated and counted, or set directly),
     * and finally all tags are renumbered 1..n in list order. Tags are compared before
     * renumbering, so they must still match positions when this runs.
     */
    boolean _moveTrackToTrack(TrackView sourceTrack, TrackView targetTrack) {
        if (targetTrack != null && sourceTrack != targetTrack) {
            int sourceTrackId = (int)sourceTrack.getTag();
            int targetTrackId = (int)targetTrack.getTag();
            float trackHeight = sourceTrack.frame().height;

            // Modify the y value of the tracks with animation
            if (targetTrack.segmentCount() <= 0) {
                // Target track is empty, the source track is moved right before it
                tracks.remove(sourceTrack);
                // Empty target: the source is reinserted just before the last entry of the list,
                // and every track tagged at or after the source, other than the target, shifts up
                // by one height.
                tracks.add(tracks.size() - 1, sourceTrack);

                for (int i = 0; i < tracks.size(); i++) {
                    final TrackView track = tracks.get(i);
                    int id = (int) track.getTag();
                    if (id >= sourceTrackId && track != targetTrack) {
                        if (Util.isAnimationEnabled()) {
                            animatingTrackView++;
                            track.animate().yBy(-trackHeight).setDuration(200).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    animatingTrackView--;
                                }
                            });
                        } else {
                            track.setY(track.getY() - trackHeight);
                        }
                    }
                }

            } else {
                int targetTrackIndex = tracks.indexOf(targetTrack);

                if (targetTrackId > sourceTrackId) {

                    // From a higher track to a lower one
                    tracks.remove(sourceTrack);
                    // Downward move: targetTrackIndex was read before removal, so after the source
                    // is removed the target sits at targetTrackIndex − 1, and inserting there puts
                    // the source just above it. Example: tags 1–4, source 1, target 3 give the
                    // order 2, 1, 3, 4; tracks tagged 1 and 2 get the upward shift, and the tags
                    // then read 1–4 again.
                    tracks.add(targetTrackIndex - 1, sourceTrack);

                    for (int i = 0; i < tracks.size(); i++) {
                        final TrackView track = tracks.get(i);
                        int id = (int) track.getTag();

                        if (id >= sourceTrackId && id < targetTrackId) {
                            if (Util.isAnimationEnabled()) {
                                animatingTrackView++;
                                track.animate().yBy(-trackHeight).setDuration(200).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        animatingTrackView--;
                                    }
                                });
                            } else {
                                track.setY(track.getY() - trackHeight);
                            }
                        }
                    }
                } else {
                    // From a lower track to a higher one
                    tracks.remove(sourceTrack);
                    // Upward move: the source is inserted at the target's index, just above it,
                    // and tracks tagged from the target up to but not including the source shift
                    // down. Example: tags 1–4, source 3, target 1 give the order 3, 1, 2, 4, with
                    // tracks tagged 1 and 2 shifting down.
                    tracks.add(targetTrackIndex, sourceTrack);

                    for (int i = 0; i < tracks.size(); i++) {
                        final TrackView track = tracks.get(i);
                        int id = (int) track.getTag();

                        if (id >= targetTrackId && id < sourceTrackId) {
                            if (Util.isAnimationEnabled()) {
                                animatingTrackView++;
                                track.animate().yBy(trackHeight).setDuration(200).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        animatingTrackView--;
                                    }
                                });
                            } else {
                                track.setY(track.getY() + trackHeight);
                            }
                        }
                    }
                }
            }

            // Modify the tags of the tracks
            for (int i = 0; i < tracks.size(); i++) {
                // Renumbering makes the tags equal 1-based list positions again, which later drags
                // rely on.
                TrackView track = tracks.get(i);
                track.setTag(i + 1);
            }

            return true;
        }

        return false;
    }

    // Interfaces
    interface EditAreaScrollViewListener {
        /**
         * Every change to the project or the player is delegated through these callbacks; the edit
         * area itself only moves views. Many call sites here invoke the listener without a null
         * check, so it must be set whenever touches or state changes can arrive. The float
         * returned by editAreaScrollViewScaleChanged is not read here.
         */
        float editAreaScrollViewScaleChanged(float newScale);
        void editAreaScrollViewScaleBegan();
        void editAreaScrollViewScaleEnd();
        void editAreaScrollViewDidScroll(int x, int y);
        void editAreaScrollViewDidEnterEditingSegment(Segment segment);
        void editAreaScrollViewDidFinishEditingSegment(Segment segment);
        void editAreaScrollViewDidFinishEditingSegmentImmediately(Segment segment);
        void editAreaScrollViewDidEnterEditingTransition(Segment segment, int transitionId);
        void editAreaScrollViewDidTransitionRangeChange(int transitionId);
        void editAreaScrollViewDidFinishEditingTransition(Segment segment);
        void editAreaScrollViewReloadPreviewForSegment(Segment segment, boolean forStartTime);
        void editAreaScrollViewGrabSegmentScreen(Segment segment);
        void editAreaScrollViewSeekToTime(float timeInSeconds);
        void editAreaScrollViewBeginTrimSegment(Segment segment);
        void editAreaScrollViewSplitSegment(Segment segment);
        void editAreaScrollViewCopySegment(Segment segment);
        void editAreaScrollViewRemoveSegment(Segment segment);
        void editAreaScrollViewWillBeginDragging();
        void editAreaScrollViewDragging();
        void editAreaScrollViewWillEndDragging();
        void editAreaScrollViewBeginDraggingSegment();
        void editAreaScrollViewEndDraggingSegment();
        void editAreaScrollViewMoveSegmentToTrack(Segment segment, TrackView trackView, float startTime);
        void editAreaScrollViewBeginDraggingTrackView(TrackView trackView);
        void editAreaScrollViewEndDraggingTrackView(TrackView trackView, boolean tagsChanged);
        void editAreaScrollViewBeginMoveTransition(int transitionId, boolean leftTrim);
        void editAreaScrollViewEndMoveTransition(int transitionId, boolean leftTrim, boolean moved);
        void editAreaScrollViewBeginTrimTransition(int transitionId, boolean leftTrim);
        void editAreaScrollViewEndTrimTransition(int transitionId, boolean leftTrim, boolean rangeChanged);
        void editAreaScrollViewSeekToTransitoin(int transitionId, boolean seekLeftTrim);
        void editAreaScrollViewTappedOnTransitionBar(int transitionId, boolean leftTrim);
        void editAreaScrollViewReloadPreviewForTransition(int transitionId, boolean leftTrim);
        /**
         * The root view hosts the operation buttons and the eliminate animation and is handed to
         * segment and track views; the casts here require it to be a ViewGroup.
         */
        View editAreaScrollViewGetRootView();
    }
}
