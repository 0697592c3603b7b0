/*
 * Lays out SegmentView children along a horizontal track and lets the user long-press and drag the
 * whole track to another track. Each segment's x position comes from the ruler start, the pixels
 * per second, the current scale and the segment's time. An accepted touch down starts a 500 ms
 * timer, and if that same touch is still held the track enters dragging state with a tinted
 * overlay. The first move past a small offset moves the track from its scroll container into the
 * observer's root view, and later moves follow the finger. On release the track lands on the
 * target track's position or animates back, then returns to the scroll container.
 */
package com.mirelia.android.cutecut.aveditor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.RulerView;
import com.mirelia.android.cutecut.Util;
import com.mirelia.android.cutecut.Util.Rect;

import java.util.ArrayList;

public class TrackView extends FrameLayout {

	/**
	 * The observer supplies the root view used while the track is lifted, and hears about
	 * dragging-state changes and raw finger positions during moves.
	 */
	public interface TrackViewStateObserver {
		View trackViewGetRootView(TrackView trackView);
		void trackViewDraggingStateChanged(TrackView trackView, boolean isDragging);
		void trackViewDraggingMoving(TrackView trackView, float rawX, float rawY);
	}

	private String type;
	private float scale;
	/**
	 * Holds the parent captured when the track is lifted, so the track can be added back to it on
	 * release.
	 */
	ViewGroup scrollView;

	private boolean dragging;
	private ArrayList<SegmentView> segmentViews;
	private DraggingSegmentFrameView draggingSegmentFrame;
	private TrackViewStateObserver stateObserver;

	// for dragging returning
	private Rect frameInScrollView, frameInRootView;

	// for dragging
	private float draggingPointX, draggingPointY;
	private FrameLayout draggingStateView;
	private TrackView draggingTargetTrackView;
	/**
	 * Set to 3 dp in pixels. The finger must move more than this on either axis before the track
	 * is lifted out of its container.
	 */
	private int draggingOffsetLimit;

	/**
	 * Increases on every accepted touch down. The delayed drag check compares against it, so a
	 * timer left from an earlier touch cannot start dragging during a later one.
	 */
	private int trackTouchNumber;
	private boolean trackTouched;
	/**
	 * True only while the track is being removed from one parent and added to another. An
	 * ACTION_CANCEL arriving then returns early, so trackTouched and the drag state are left as
	 * they were.
	 */
	private boolean ignoreTouchCancelAction;

	public TrackView(Context context) {
		super(context);
		init();
	}

	public TrackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TrackView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * scale is assigned after init(), because init() resets it to 1.
	 */
	public TrackView(Context context, Rect frame, float scale) {
		super(context);
		init();

		this.scale = scale;
		setFrame(frame);
	}

	/**
	 * Each constructor calls this. It sets the default scale, creates an empty segment list and
	 * sets the track background.
	 */
	void init() {
		scale = 1.0f;
		segmentViews = new ArrayList<SegmentView>();
		draggingOffsetLimit = Util.dip2px(getContext(), 3);
		setBackground(ContextCompat.getDrawable(getContext(), R.drawable.segment_bg));
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setFrame(Rect frame) {
		LayoutParams lp = Util.layoutParamsByFrame(frame);
		setLayoutParams(lp);
	}

	/**
	 * Reads the frame back from the FrameLayout params, using the left and top margins and the
	 * width and height, so setFrame must have run first.
	 */
	public Rect frame() {
		LayoutParams lp = (LayoutParams) getLayoutParams();
		return new Rect((float) lp.leftMargin, (float) lp.topMargin, (float) lp.width, (float) lp.height);
	}

	public Rect bounds() {
		LayoutParams lp = (LayoutParams) getLayoutParams();
		return new Rect(0, 0, (float) lp.width, (float) lp.height);
	}

	public int frameHeight() {
		LayoutParams lp = (LayoutParams) getLayoutParams();
		return lp.height;
	}

	public int frameTop() {
		LayoutParams lp = (LayoutParams) getLayoutParams();
		return lp.topMargin;
	}

	/**
	 * Stores the scale for later addSegment and dragging-frame calculations, then passes it on to
	 * every existing segment view.
	 */
	public void updateSegmentsWithScale(float scale, boolean animated) {
		this.scale = scale;
		for (SegmentView segmentView : segmentViews) {
			segmentView.updateSegmentWithScale(scale, animated);
		}
	}

	public SegmentView addSegment(Segment segment) {
		// For example, with scale 2 and rangeStart 1.5, originX is the ruler start plus 3 seconds'
		// worth of pixels. The view is created with zero width and the track's height.
		float originX = RulerView.DEFAULT_RULER_START_POSITION + scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * segment.rangeStart();
		originX += 0;

		SegmentView segmentView;
		// The type string picks the view class. MUSIC and VOICE also get their own colours, TEXT
		// gets a plain SegmentView with the text colour, and any other type gets a plain
		// SegmentView with its default background.
		if (segment.type().equals("MOVIE")) {
			segmentView = new MovieSegmentView(getContext(), new Rect(originX, 0, 0, frameHeight()));
		} else if (segment.type().equals("MUSIC")) {
			segmentView = new MusicSegmentView(getContext(), new Rect(originX, 0, 0, frameHeight()));
			segmentView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.main_segment_view_music_back_color));
		} else if (segment.type().equals("VOICE")) {
			segmentView = new VoiceSegmentView(getContext(), new Rect(originX, 0, 0, frameHeight()));
			segmentView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.main_segment_view_voice_back_color));
		} else {
			segmentView = new SegmentView(getContext(), new Rect(originX, 0, 0, frameHeight()));
			if (segment.type().equals("TEXT")) {
				segmentView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.main_segment_view_text_back_color));
			}
		}
		segmentView.setSegment(segment);
		segmentViews.add(segmentView);
		addView(segmentView);
		return segmentView;
	}

	/**
	 * Matches on avId, and only the first match is removed. When animated, the view fades for 200
	 * ms and stays in segmentViews until the fade ends.
	 */
	public void removeSegment(Segment segment, boolean animated) {
		if (segment != null) {
			for (final SegmentView segmentView : segmentViews) {
				if (segmentView.getSegment().getAvId() == segment.getAvId()) {
					if (animated == false) {
						segmentView.setVisibility(INVISIBLE);
						removeView(segmentView);
						segmentViews.remove(segmentView);
					} else {
						segmentView.animate()
								.alpha(0.0f)
								.setDuration(200)
								.setListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										removeView(segmentView);
										segmentViews.remove(segmentView);
									}
								});
					}
					// The break is needed because the non-animated branch has just changed the
					// list during the for-each; continuing the loop would throw
					// ConcurrentModificationException.
					break;
				}
			}
		}
	}

	public int segmentCount() {
		return segmentViews.size();
	}

	/**
	 * Returns null for any index outside 0 to count minus 1.
	 */
	public SegmentView segmentViewAtIndex(int index) {
		if (index >= 0 && index < segmentCount()) {
			return segmentViews.get(index);
		}
		return null;
	}

	/**
	 * Only views held in segmentViews are removed; the dragging frame and the dragging overlay are
	 * left in place.
	 */
	public void removeAllSegments() {
		for (SegmentView segmentView : segmentViews) {
			removeView(segmentView);
		}
		segmentViews.clear();
	}

	/**
	 * Returns the first view whose segment has the same avId, or null when nothing matches or
	 * segment is null.
	 */
	public SegmentView segmentViewBySegment(Segment segment) {
		if (segment != null) {
			for (SegmentView segmentView : segmentViews) {
				if (segmentView.getSegment().getAvId() == segment.getAvId()) {
					return segmentView;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the latest end time among all segments, or 0 when there are none. For example,
	 * segments 0–2 and 1–4 give 4.
	 */
	public float startTimeForAddSegment() {
		float start = 0.0f, end;

		for (SegmentView segmentView : segmentViews) {
			Segment segment = segmentView.getSegment();
			end = segment.rangeStart() + segment.rangeDuration();
			if (end > start) {
				start = end;
			}
		}

		return start;
	}

	/**
	 * Snaps start to a nearby boundary of another segment. If start does not snap, it tries the
	 * end and shifts start so the end lands on the boundary. For example, at scale 1 with another
	 * segment starting at 5, start 2 and duration 2.9 give an end of 4.9, which snaps to 5, so
	 * start becomes 2.1. A start of 0 is never snapped. The adjusted start is returned.
	 */
	public float showSegmentDraggingFrameOfSegment(Segment segment, float start, float duration) {
		if (start != 0.0f) {
			float f = _fitTimeToSegmentsRangeStartOrEnd(start, segment);
			if (f == start) {
				f = _fitTimeToSegmentsRangeStartOrEnd(start + duration, segment);
				if (f != start + duration) {
					start = f - duration;
				}
			} else {
				start = f;
			}
		}

		Rect frame = _frameOfSegment(start, duration, scale);
		// The frame view is created on the first call and reused until
		// hideSegmentDraggingFrameAtTime drops it.
		if (draggingSegmentFrame == null) {
			draggingSegmentFrame = new DraggingSegmentFrameView(getContext());
			addView(draggingSegmentFrame);
		}

		LayoutParams lp = Util.layoutParamsByFrame(frame);
		draggingSegmentFrame.setLayoutParams(lp);

		return start;
	}

	/**
	 * Nulling the field makes the next show call create a fresh frame view.
	 */
	public void hideSegmentDraggingFrameAtTime() {
		if (draggingSegmentFrame != null) {
			draggingSegmentFrame.setVisibility(INVISIBLE);
			removeView(draggingSegmentFrame);
			draggingSegmentFrame = null;
		}
	}

	public boolean isDragging() {
		return dragging;
	}

	//////////////////////////////////////////////////////////////////

	public void setStateObserver(TrackViewStateObserver stateObserver) {
		this.stateObserver = stateObserver;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Returning false from ACTION_DOWN means this view gets no further events for the
				// gesture. That happens when the track is empty or when any segment is editing or
				// not activated.
				if (segmentViews.size() <= 0) {
					return false;
				}
				for (SegmentView segmentView : segmentViews) {
					if (segmentView.isEditing() == true || segmentView.isActivated() == false) {
						return false;
					}
				}

				trackTouched = true;
				trackTouchNumber += 1;
				_setDragging(false);

				// 拖动时的初始坐标
				draggingPointX = event.getRawX();
				draggingPointY = event.getRawY();

				// The runnable compares this captured number with the current one. It starts
				// dragging only if the finger is still down and no newer touch has begun.
				final int currentTrackTouchNumber = trackTouchNumber;
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						_issueDragTrack(currentTrackTouchNumber);
					}
				}, 500);
			}
			break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				if (event.getAction() == MotionEvent.ACTION_CANCEL && ignoreTouchCancelAction) {
					return true;
				}

				trackTouched = false;

				if (dragging) {
					// The parent being the root view means the track was lifted. Otherwise
					// dragging began but the finger never moved past the limit, so the drag just
					// ends.
					if (getParent().equals(_getRootView())) {
						// A different target track means the dragged track is dropped at that
						// target's x and y inside the scroll container.
						if (draggingTargetTrackView != null && draggingTargetTrackView != this) {
							// realy try to move
							setAlpha(1.0f);
							ignoreTouchCancelAction = true;
							((ViewGroup) getParent()).removeView(TrackView.this);
							setX(draggingTargetTrackView.getX());
							setY(draggingTargetTrackView.getY());
							scrollView.addView(TrackView.this);
							ignoreTouchCancelAction = false;
							_exitFromDraggingState();
						} else {
							// With no target, or with itself as target, the track animates back to
							// where it sat in root coordinates. Then it is added back to the
							// scroll container at its saved position.
							animate().x(frameInRootView.left)
									.y(frameInRootView.top)
									.alpha(1.0f)
									.setDuration(200)
									.setListener(new AnimatorListenerAdapter() {
										@Override
										public void onAnimationEnd(Animator animation) {
											ignoreTouchCancelAction = true;
											((ViewGroup) getParent()).removeView(TrackView.this);
											setX(frameInScrollView.left);
											setY(frameInScrollView.top);
											scrollView.addView(TrackView.this);
											ignoreTouchCancelAction = false;
											_exitFromDraggingState();
										}
									});
						}
					} else {
						_exitFromDraggingState();
					}
				}
			}
			break;
			case MotionEvent.ACTION_MOVE: {
				if (dragging) {
					if (getParent().equals(_getRootView())) {
						// Moves by the raw-coordinate change since the last event. Raw coordinates
						// are screen-based, so moving the view does not distort them.
						float x1 = getX() + event.getRawX() - draggingPointX;
						float y1 = getY() + event.getRawY() - draggingPointY;
						setX(x1);
						setY(y1);
						draggingPointX = event.getRawX();
						draggingPointY = event.getRawY();

						stateObserver.trackViewDraggingMoving(this, draggingPointX, draggingPointY);
					} else {
						if (Math.abs(draggingPointX - event.getRawX()) > draggingOffsetLimit
								|| Math.abs(draggingPointY - event.getRawY()) > draggingOffsetLimit) {
							// The saved frame takes the current x and y, which are used to put the
							// track back on a cancelled drop.
							frameInScrollView = frame();
							frameInScrollView.left = getX();
							frameInScrollView.top = getY();

							scrollView = (ViewGroup)getParent();
							ViewGroup rootView = _getRootView();
							// The track's bounds are converted into root-view coordinates and
							// applied before the parent swap, so the track appears not to jump.
							frameInRootView = Util.convertRect(bounds(), this, rootView);

							ignoreTouchCancelAction = true;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								setAlpha(0.4f);
							}
							setX(frameInRootView.left);
							setY(frameInRootView.top);
							scrollView.removeView(TrackView.this);
							rootView.addView(TrackView.this);
							ignoreTouchCancelAction = false;
						}
					}
				}
			}
			break;
			default:
				break;
		}
		return true;
	}

	public Rect frameBeforeDragging() {
		return new Rect(frameInScrollView);
	}

	public void setDraggingTargetTrackView(TrackView view) {
		draggingTargetTrackView = view;
	}

	//////////////////////////////////////////////////////////////////

	void _issueDragTrack(int trackNumber) {
		// Both checks are needed: the finger must still be down, and it must be the same touch
		// that scheduled this call.
		if (trackTouched && trackNumber == trackTouchNumber) {
			_enterIntoDraggingState();
		}
	}

	/**
	 * Adds a full-size overlay and animates its alpha over 200 ms from the first colour's alpha to
	 * the second's, using the second colour's RGB.
	 */
	void _enterIntoDraggingState() {
		if (dragging == false) {
			_setDragging(true);
			draggingStateView = new FrameLayout(getContext());
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			draggingStateView.setLayoutParams(lp);
			int color = ContextCompat.getColor(getContext(), R.color.main_track_View_dragging_state_color_0);
			final int color1 = ContextCompat.getColor(getContext(), R.color.main_track_View_dragging_state_color_1);
			final int red = Color.red(color1), green = Color.green(color1), blue = Color.blue(color1);
			draggingStateView.setBackgroundColor(color);
			addView(draggingStateView);

			ValueAnimator valueAnimator = ValueAnimator.ofInt(Color.alpha(color), Color.alpha(color1));
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					int alpha = (Integer)animator.getAnimatedValue();
					// Exiting the drag can remove the overlay while the animation is still
					// running, so each update checks for null.
					if (draggingStateView != null) {
						draggingStateView.setBackgroundColor(Color.argb(alpha, red, green, blue));
						TrackView.this.invalidate();
					}
				}
			});
			valueAnimator.setDuration(200);
			valueAnimator.setTarget(this);
			valueAnimator.start();
		}
	}

	/**
	 * Clears the drop target and removes the overlay, so the next drag starts with neither set.
	 */
	void _exitFromDraggingState() {
		if (dragging) {
			_setDragging(false);
			draggingTargetTrackView = null;
			removeView(draggingStateView);
			draggingStateView = null;
		}
	}

	/**
	 * Uses the same time-to-pixel mapping as addSegment, and the width is scaled the same way. For
	 * example, a duration of 2 at scale 1.5 gives 3 seconds' worth of pixels.
	 */
	Rect _frameOfSegment(float start, float duration, float scale) {
		float originX = RulerView.DEFAULT_RULER_START_POSITION + RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND*scale*start;
		originX += 0;

		float width = RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND*scale*duration;
		return new Rect(originX, 0, width, frameHeight());
	}

	/**
	 * Returns the first boundary of another segment, compared by reference, that lies within
	 * 0.25/scale seconds of time. A segment's start is checked before its end. For example, at
	 * scale 2 the tolerance is 0.125 s. If nothing is that close, time is returned unchanged.
	 */
	float _fitTimeToSegmentsRangeStartOrEnd(float time, Segment ignoredSegment) {
		for (SegmentView segmentView : segmentViews) {
			Segment segment = segmentView.getSegment();

			if (segment != ignoredSegment) {
				float start = segment.rangeStart();
				float end = start + segment.rangeDuration();

				if (time >= start - 0.25/scale && time <= start + 0.25/scale) {
					return start;
				}
				else if (time >= end - 0.25/scale && time <= end + 0.25/scale) {
					return end;
				}
			}
		}
		return time;
	}

	/**
	 * Returns null when no observer is set.
	 */
	ViewGroup _getRootView() {
		return stateObserver != null ? (ViewGroup) stateObserver.trackViewGetRootView(this) : null;
	}

	/**
	 * The observer is notified only when the value actually changes.
	 */
	void _setDragging(boolean dragging) {
		boolean oldDragging = this.dragging;
		this.dragging = dragging;
		if (stateObserver != null && oldDragging != this.dragging) {
			stateObserver.trackViewDraggingStateChanged(this, dragging);
		}
	}
}
