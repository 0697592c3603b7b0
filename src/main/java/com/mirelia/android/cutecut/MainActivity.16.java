package com.mirelia.android.cutecut;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.mirelia.android.cutecut.aveditor.MovieSegment;
import com.mirelia.android.cutecut.aveditor.MusicSegment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.SegmentView;
import com.mirelia.android.cutecut.aveditor.TrackView;
import com.mirelia.android.cutecut.aveditor.VoiceSegment;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MainActivity
	extends
		CommonActicity
	implements
		MainLayout.OnMeasureListener,
		TextureView.SurfaceTextureListener,
		Segment.SegmentListener,
		GutterAreaScrollView.GutterAreaScrollViewListener,
		EditAreaScrollView.EditAreaScrollViewListener,
		ResizableView.ResizableViewListener,
		ScrollableToolBar.ScrollableToolBarObserver,
		PopupSliderView.PopupSliderViewListener,
		PopupFontListView.PopupFontListViewListener,
		MovableView.MovableViewListener,
		MovableDrawingToolsView.MovableDrawingToolsViewListener,
		MovableColorView.MovableColorViewListener,
		CanvasView.CanvasViewListener,
		MovableFontView.MovableFontViewListener,
		AudioRecordingView.AudioRecordingViewListener,
		PopupColorsView.PopupColorsViewListener,
		PopupTransitionListView.PopupTransitionListViewListener,
		PopupEasingFunctionsView.PopupEasingFunctionsViewListener,
		CustomTextureView.CustomTextureViewListener,
		RootLayout.OnMeasureListener,
		FullscreenControlView.FullscreenControlViewListener {

    // editing status
	boolean grabbingImageAsync;
	PopupWaitView cropWaitView;

    private ProjectManager projectManager = null;

    private FrameLayout playbackAreaLayout;
    private CustomTextureView textureView;		// custom surface view placed in texture view
    private ImageView pointerLineImageView;		// draggable red pointer line
	private GutterAreaScrollView gutterAreaScrollView;
	private EditAreaScrollView editAreaScrollView;
	Util.Point defaultResizableViewLayerPosition;		// for editing movie audio, text, drawing
	Util.Size defaultResizableViewLayerSize;
	private int editingTransitionBeginOrEnd;	// -1=not editing, 0=end of transition, 1=begin of transition

	ScrollableToolBar scrollableToolBar;
	ScrollableToolBar scrollableToolBar2;
    private Button backButton;

	private RootLayout rootView;
	
	private float scale;

	@Override
	public void editAreaScrollViewDidFinishEditingSegmentImmediately(Segment segment) {
		if (segment != null) {
			projectManager.enableDisableSegmentViews(true, segment, false);
			_hideResizableView();
			_hideScrollableToolBar();
			gutterAreaScrollView.setVisibility(View.VISIBLE);
			gutterAreaScrollView.setAlpha(1.0f);
			pointerLineImageView.setImageResource(R.drawable.pointer_line);
			
			_adjustTrackForEditingSegment(segment);
		}
	}

	@Override
	public void editAreaScrollViewBeginTrimSegment(Segment segment) {
		_addUndo();
	}

	@Override
	public void editAreaScrollViewSeekToTime(float time) {
		_seekToTime(time, false);		// seek but do not prepare playing
	}

	@Override
	public void editAreaScrollViewReloadPreviewForSegment(Segment segment, boolean atTimeForRangeStart) {
		// If the track cannot be adjusted for the trimmed segment, the undo step recorded when
		// trimming began is reverted.
		if (!_adjustTrackForEditingSegment(segment)) {
			projectManager.undo();
			// and does not change time pointer
		}
		
		// show actual trim values of editing segment
		editAreaScrollView.updateTrimBarsOnEditingSegment();

		final float seekTime;

		float currentTime = segment.rangeStart();	// rangeStart
		if (!atTimeForRangeStart) {		// rangeEnd
			currentTime += segment.rangeDuration();
		}
		// move red pointer
		_movePointerToTime(currentTime, true);

		seekTime = currentTime;

		// The seek runs 50 ms later, after the red pointer has moved.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 0.05 secs later after red pointer moves
				_seekToTime(seekTime, true);
			}
		}, 50);
	}

	@Override
	public void editAreaScrollViewSplitSegment(Segment segment) {
		if (segment == null) {
			return; // cannot split if not selected
		}
		if (scrollableToolBar2 != null) {
			return; // cannot split while the second tool bar is shown
		}

		// the time pointer must lie inside the segment, not within 0.05 secs of either edge
		float time = _currentPointerTime();
		// The end edge is exclusive: a pointer exactly at rangeStart + rangeDuration cannot split,
		// unlike the grab check, which accepts both edges.
		if (time < segment.rangeStart() || time >= segment.rangeStart() + segment.rangeDuration()) {
			// not in the segment
			Util.showTextMessage(MainActivity.this, R.string.main_cannot_split_segment_error_text);
			return;
		}
		float leftDuration = time - segment.rangeStart();
		// Both halves must be longer than 0.05 secs. For a segment from 10.0 to 12.0, a pointer at
		// 10.03 or 11.97 is refused, while 10.5 gives halves of 0.5 and 1.5 secs.
		if (leftDuration <= 0.05 || segment.rangeStart() + segment.rangeDuration() - time <= 0.05) {
			// too short
			Util.showTextMessage(MainActivity.this, R.string.main_cannot_split_segment_error_text);
			return;
		}
		// The view is captured before editing ends, because it is needed later to redraw the
		// shortened old segment.
		SegmentView segView = editAreaScrollView.getEditingSegmentView();
		editAreaScrollView.getEditingSegmentView().setEditing(false);	// exit edit mode
		TrackView trv = editAreaScrollView.trackByTag(segment.trackId());
		if (trv == null) {
			return;
		}
		// The undo step is recorded before any segment changes, so one undo reverts the whole
		// split.
		_addUndo(); // begin split undo steps

		// create new segment right after the old one
		float startTime = segment.rangeStart() + segment.rangeDuration() - leftDuration;
		Segment newSegment = _duplicateSegment(segment, startTime);
		if (newSegment == null) {
			return;
		}
		// The trim methods take a one-element array so the segment can write back the time it
		// actually accepted.
		float[] timeArr = new float[1];
		timeArr[0] = startTime + leftDuration; // goes to right
		// The duplicate starts at the pointer with the full old duration, so this left trim cuts
		// its front by leftDuration. In the 10.0 to 12.0 example it ends up covering 11.0 to 12.0.
		newSegment.acceptLeftTrimToTime(timeArr); // slide to right

		// 1. create new segment and view
		SegmentView newSegView = trv.addSegment(newSegment);
		newSegView.setSegment(newSegment);
		newSegment.setTrackId((Integer) trv.getTag());
		newSegView.updateSegmentWithScale(scale, false);


		// 2. add time to all segments after (and overlapping) the old segment right edge
		_addTimeToSegmentsInTrack(segment.rangeDuration() - leftDuration, segment.rangeStart(), segment.trackId(), true);

		// 3. add new segment always after old one
		projectManager.addSegment(newSegment, newSegView);
		editAreaScrollView.registerStateObserverForSegmentView(newSegView);
		if (editAreaScrollView.isEditing()) {
			newSegView.setActivatedWithAnimation(false, true);
		}

		// 1. set trim left correctly to new segment A-side and B-side avobject
		if (newSegment.type().equals("MOVIE")) {
			MovieSegment movieSegment = (MovieSegment) newSegment;
			// Movie trims are passed without speed applied, so the native side works in raw media
			// time.
			jniSetSegmentTrimStart(newSegment.getAvId(), movieSegment.trimStartIgnoreSpeed());
			jniSetSegmentTrimStart(newSegment.getAvId2(), movieSegment.trimStartIgnoreSpeed());
			jniSetSegmentTrimDuration(newSegment.getAvId(), movieSegment.trimDurationIgnoreSpeed());
			jniSetSegmentTrimDuration(newSegment.getAvId2(), movieSegment.trimDurationIgnoreSpeed());
		} else if (newSegment.type().equals("MUSIC")) {
			MusicSegment musicSegment = (MusicSegment) newSegment;
			jniSetSegmentTrimStart(newSegment.getAvId(), musicSegment.trimStart());
			jniSetSegmentTrimDuration(newSegment.getAvId(), musicSegment.trimDuration());
		} else if (newSegment.type().equals("VOICE")) {
			VoiceSegment voiceSegment = (VoiceSegment) newSegment;
			jniSetSegmentTrimStart(newSegment.getAvId(), voiceSegment.trimStart());
			jniSetSegmentTrimDuration(newSegment.getAvId(), voiceSegment.trimDuration());
		}
		// The range duration is set on both ids for every type, even though only movies set trims
		// on getAvId2.
		jniSetSegmentRangeDuration(newSegment.getAvId(), newSegment.rangeDuration());
		jniSetSegmentRangeDuration(newSegment.getAvId2(), newSegment.rangeDuration());

		//=== old segment A-side ===
		timeArr = new float[1];
		timeArr[0] = time; // goes to left
		segment.acceptRightTrimToTime(timeArr); // slide to left
		segView.updateSegmentWithScale(scale, false);

		// 1. set trim right correctly to old segment A-side and B-side avobject
		if (segment.type().equals("MOVIE")) {
			MovieSegment movieSegment = (MovieSegment) segment;
			jniSetSegmentTrimStart(segment.getAvId(), movieSegment.trimStartIgnoreSpeed());
			jniSetSegmentTrimStart(segment.getAvId2(), movieSegment.trimStartIgnoreSpeed());
			jniSetSegmentTrimDuration(segment.getAvId(), movieSegment.trimDurationIgnoreSpeed());
			jniSetSegmentTrimDuration(segment.getAvId2(), movieSegment.trimDurationIgnoreSpeed());
		} else if (segment.type().equals("MUSIC")) {
			MusicSegment musicSegment = (MusicSegment) segment;
			jniSetSegmentTrimStart(segment.getAvId(), musicSegment.trimStart());
			jniSetSegmentTrimDuration(segment.getAvId(), musicSegment.trimDuration());
		} else if (segment.type().equals("VOICE")) {
			VoiceSegment voiceSegment = (VoiceSegment) segment;
			jniSetSegmentTrimStart(segment.getAvId(), voiceSegment.trimStart());
			jniSetSegmentTrimDuration(segment.getAvId(), voiceSegment.trimDuration());
		}
		jniSetSegmentRangeDuration(segment.getAvId(), segment.rangeDuration());
		jniSetSegmentRangeDuration(segment.getAvId2(), segment.rangeDuration());

	}

	@Override
	public void editAreaScrollViewGrabSegmentScreen(Segment segment) {
		if (segment == null) {
			return; // cannot grab if not selected
		}
		if (grabbingImageAsync) {
			return;
		}
		// the time pointer must lie inside the segment
		float time = _currentPointerTime();
		if (time < segment.rangeStart() || time > segment.rangeStart() + segment.rangeDuration()) {
			// not in the segment
			Util.showTextMessage(MainActivity.this, R.string.main_cannot_grab_segment_image_error_text);
			return;
		}
		
		if (segment.type().equals("MOVIE")) {
			MovieSegment movieSegment = (MovieSegment) segment;
			if (movieSegment.isMediaCodecEnabled()) {
				// media codec grab
				// 1. determine the media time
				float mediaTime = time - segment.rangeStart();	// time is between segT.s and segT.e, this is time from segment start plus trimStart to be the media time
				mediaTime *= segment.speed();
				mediaTime += ((MovieSegment) segment).trimStartIgnoreSpeed();
				// This keeps the media time from falling before the trimmed start.
				if (mediaTime < ((MovieSegment) segment).trimStartIgnoreSpeed()) {
					mediaTime = ((MovieSegment) segment).trimStartIgnoreSpeed();
				}
				int milliSeconds = (int) (mediaTime * 1000);

				// 2. grab rgb bytes
				movieSegment.mediaCodecGrabImage(milliSeconds, 1.0f, 2);

				// async operation, global boolean grabbingImageAsync
				grabbingImageAsync = true;

				// show blank wait float view popup, in form of alert view
				Util.Rect rect = new Util.Rect(0.0f, 0.0f, textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
				rect = Util.convertRect(rect, textureView, rootView);
				Util.Point pt = new Util.Point(rect.left + rect.width / 2.0f, rect.top + rect.height / 2.0f);
				cropWaitView = PopupWaitView.popupWaitViewInLayout(this, rootView, pt);
			} else {
				// native grab
				int[] retSizeArr = new int[2];
				byte[] rgb = jniGrabVideoSegmentImage(movieSegment.getAvId(), time, retSizeArr);
				if (rgb != null) {
					// The grabbed buffer is read as RGB_565, so its length must match width ×
					// height × 2 bytes taken from retSizeArr.
					Bitmap bm = Bitmap.createBitmap(retSizeArr[0], retSizeArr[1], Bitmap.Config.RGB_565);
					bm.copyPixelsFromBuffer(ByteBuffer.wrap(rgb));
					_saveGrabVideoImage(bm);
				}
			}
		}

	}

	@Override
	public void editAreaScrollViewDidEnterEditingTransition(Segment segment, int tId) {
		if (!scrollableToolBar.isObscured()) {
			scrollableToolBarOnCommand(scrollableToolBar, R.integer.commandid_editsegment_edit_transition);
		}
		editAreaScrollViewSeekToTransitoin(tId, false);

		// show tooltips
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				_showTipForCustomTransition();
			}
		}, 500);
	}

	@Override
	public void editAreaScrollViewDidFinishEditingTransition(Segment segment) {
		editingTransitionBeginOrEnd = -1;
	}

	@Override
	public void editAreaScrollViewSeekToTransitoin(int tId, boolean editingBegin) {
		// seek
		Segment segT = editAreaScrollView.getEditingSegmentView().getSegment();
		float time = segT.transitionStart(tId);
		if (!editingBegin) { // edit end
			time += segT.transitionDuration(tId); // right at the transition end
		} else {	// edit begin
			// A begin edit seeks 1/600 sec past the transition start so the frame shown is inside
			// the transition rather than before it.
			time += 1.0/(60*10); // 1/10 frame time to the right
		}
		// Transition times are relative to the segment, so the segment start is added to get
		// project time.
		time += segT.rangeStart();
		// red pointer
		_movePointerToTime(time, true);
		// seek
		_seekToTime(time, true);
		// remember editing transition edit begin/end
		editingTransitionBeginOrEnd = editingBegin ? 1 : 0; // for showing toolbar button properly

		// update edit transition toolbar button
		_updateEditingMovieTransitionToolBarButtons();
		// resizable view around this segment
		_showResizableViewAroundSegment(editAreaScrollView.getEditingSegmentView().getSegment());
	}

	@Override
	public void editAreaScrollViewReloadPreviewForTransition(int tId, boolean editingBegin) {
		// seek
		Segment segT = editAreaScrollView.getEditingSegmentView().getSegment();
		float time = segT.transitionStart(tId);
		if (!editingBegin) { // edit end
			time += segT.transitionDuration(tId); // right at the transition end
		} else {	// edit begin
			time += 1.0/(60*10); // 1/10 frame time to the right
		}
		time += segT.rangeStart();
		// red pointer
		_movePointerToTime(time, true);
		// seek
		_seekToTime(time, true);
		// remember editing transition edit begin/end
		editingTransitionBeginOrEnd = editingBegin ? 1 : 0; // for showing toolbar button properly

		// update edit transition toolbar button
		_updateEditingMovieTransitionToolBarButtons();
		// resizable view around this segment
		_showResizableViewAroundSegment(segT);
		
		
		// update transition layer video index
		jniSetSegmentTransitionStart(segT.getAvId(), tId, segT.transitionStart(tId)/segT.rangeDuration());
		jniSetSegmentTransitionDuration(segT.getAvId(), tId, segT.transitionDuration(tId)/segT.rangeDuration());
		jniSetSegmentTransitionStart(segT.getAvId2(), tId, segT.transitionStart(tId)/segT.rangeDuration());
		jniSetSegmentTransitionDuration(segT.getAvId2(), tId, segT.transitionDuration(tId)/segT.rangeDuration());
		
		// update playback, as the resizable view hides playing, we must update preview view
		_preparePlay(500);
	}
 
	@Override
	public void editAreaScrollViewDidTransitionRangeChange(int tId) {
		projectManager.setModified(true);
	}

	@Override
	public void editAreaScrollViewBeginMoveTransition(int tId, boolean beginOrEnd) {
		_addUndo();
	}

	/**
	 * Begin-move always records an undo step. If nothing moved, that step is undone here so no
	 * empty step is left behind.
	 */
	@Override
	public void editAreaScrollViewEndMoveTransition(int tId, boolean beginOrEnd, boolean moved) {
		if (!moved) {
			projectManager.undo();
		} else {
			projectManager.setModified(true);
		}
	}

	@Override
	public void editAreaScrollViewBeginTrimTransition(int tId, boolean beginOrEnd) {
		_addUndo();
		TipManager.sharedTipManager().hideTipPermanently("CustomTransitionTip");
	}

	/**
	 * As with moving, an untrimmed transition drops the undo step pushed when trimming began.
	 */
	@Override
	public void editAreaScrollViewEndTrimTransition(int tId, boolean beginOrEnd, boolean trimmed) {
		if (!trimmed) {
			projectManager.undo();
		}
	}
	
	@Override
	public void editAreaScrollViewTappedOnTransitionBar(int tId, boolean beginOrEnd) {
		TipManager.sharedTipManager().hideTipPermanently("CustomTransitionTip");
	}

	@Override
	public void editAreaScrollViewBeginDraggingTrackView(TrackView trv) {
		// pause playing if playing
		_pauseIfPlaying();
		// hide gutter
		gutterAreaScrollView.setAlpha(0.0f);
		gutterAreaScrollView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void editAreaScrollViewEndDraggingTrackView(TrackView trv, boolean tagChanged) {
		// Track order changed, so every segment is removed and then re-added with the track id of
		// its new position. This keeps the manager's sort order and ids consistent with the views.
		if (tagChanged) {
			_addUndo();
			// 1. rebuild assigned track id
			projectManager.removeAllSegments();
			ArrayList<Integer> trackIds = new ArrayList<Integer>();
			ArrayList<String> trackTypes = new ArrayList<String>();
			for (int i = 0; i < editAreaScrollView.numberOfTrack(); i++) {
				TrackView trv2 = editAreaScrollView.trackByIndex(i);
				int newTid = (Integer) trv2.getTag();
				for (int j = 0; j < trv2.segmentCount(); j++) {
					SegmentView segV2 = trv2.segmentViewAtIndex(j);
					segV2.getSegment().setTrackId(newTid);
					// add to manager again
					projectManager.addSegmentInSort(segV2.getSegment(), segV2);
				}
				// Empty tracks are left out of the gutter's tag and type lists.
				if (trv2.segmentCount() > 0) {
					// track tag and type
					Segment seg = trv2.segmentViewAtIndex(0).getSegment();
					trackIds.add(newTid);
					trackTypes.add(seg.type());
				}
			}
			gutterAreaScrollView.updateTagsAndTypes(trackIds, trackTypes);
			
			// 2. call jni rearrange index of visual segments
			int[] visualOrder = new int[projectManager.count()];
			int num = projectManager.getAllVisualSegmentsAVIndex(visualOrder);
			jniRearrangeVisualSegments(visualOrder, num);
			
			_preparePlay(500);
			
			projectManager.setModified(true);
			
		}
		// show gutter
		gutterAreaScrollView.setVisibility(View.VISIBLE);
		gutterAreaScrollView.animate().alpha(1.0f).setDuration(200);
	}

	@Override
	public void resizableViewContentFrameDidChange(ResizableView resizableView, Util.Rect newFrame) {
	}

	@Override
	public void resizableViewContentLayerGeometryDidChange(ResizableView resizableView) {
		// check the type of the editing segment
		final Segment segment = (Segment) resizableView.getTag();
		if (segment.type().equals("IMAGE") || segment.type().equals("TEXT") || segment.type().equals("DRAWING") || segment.type().equals("MOVIE")) {
            _addUndo();

			// position
			Util.Point curPos = new Util.Point();
			Util.Size curSize = new Util.Size();
			float[] trp = new float[3];
			Util.Point anchorPoint = new Util.Point();
			resizableView.currentContentPosition(curPos, curSize, trp, anchorPoint);
			int transitionId = 0;
			SegmentView editingSV = editAreaScrollView.getEditingSegmentView();
			if (editingSV != null) {
				transitionId = editingSV.getTransitionId();
			}
			// default position and size
			Util.Point defaultPos = defaultResizableViewLayerPosition;
			Util.Size defaultSize = defaultResizableViewLayerSize;
			
			// A transition layer is edited only while a transition is selected, that is, while
			// editingTransitionBeginOrEnd is 0 or 1. Otherwise the segment's own user transform is
			// changed.
			if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
				// transiton layer
				final Util.Size viewSize = new Util.Size(textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
				// Translation is stored as a fraction of the preview size. A move of 54 px in a
				// 1080 px wide view is 0.054. Scale is stored relative to the default layer size.
				segment.setTransitionTranslation(transitionId, editingTransitionBeginOrEnd > 0, new Util.Point((curPos.x - defaultPos.x) / viewSize.width, (curPos.y - defaultPos.y) / viewSize.height));
				segment.setTransitionScale(transitionId, editingTransitionBeginOrEnd > 0, new Util.Point(curSize.width / defaultSize.width, curSize.height / defaultSize.height));
				segment.setTransitionRotation(transitionId, editingTransitionBeginOrEnd > 0, trp[2]);
				segment.setTransitionAnchorPoint(transitionId, editingTransitionBeginOrEnd > 0, anchorPoint);
				// update transition layer
				jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 2, segment.transitionTranslation(transitionId, editingTransitionBeginOrEnd > 0).x, segment.transitionTranslation(transitionId, editingTransitionBeginOrEnd > 0).y, 0.0f, 0.0f);
				jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 3, segment.transitionScale(transitionId, editingTransitionBeginOrEnd > 0).x, segment.transitionScale(transitionId, editingTransitionBeginOrEnd > 0).y, 0.0f, 0.0f);
				jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 4, segment.transitionRotation(transitionId, editingTransitionBeginOrEnd > 0), 0.0f, 0.0f, 0.0f);
				jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 7, segment.transitionAnchorPoint(transitionId, editingTransitionBeginOrEnd > 0).x, segment.transitionAnchorPoint(transitionId, editingTransitionBeginOrEnd > 0).y, 0.0f, 0.0f);
				
			} else {
				// user transform layer
				final Util.Size viewSize = new Util.Size(textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
				segment.setUserTransformTranslation(new Util.Point((curPos.x - defaultPos.x) / viewSize.width, (curPos.y - defaultPos.y) / viewSize.height));
				segment.setUserTransformScale(new Util.Point(curSize.width / defaultSize.width, curSize.height / defaultSize.height));
				segment.setUserTransformRotation(trp[2]);
				segment.setUserTransformAnchorPoint(anchorPoint);
				// update user transform layer
				jniSetSegmentProperty(segment.getAvId(), 2, segment.userTransformTranslation().x, segment.userTransformTranslation().y, 0.0f, 0.0f);
				jniSetSegmentProperty(segment.getAvId(), 3, segment.userTransformScale().x, segment.userTransformScale().y, 0.0f, 0.0f);
				jniSetSegmentProperty(segment.getAvId(), 4, segment.userTransformRotation(), 0.0f, 0.0f, 0.0f);
				jniSetSegmentProperty(segment.getAvId(), 7, segment.userTransformAnchorPoint().x, segment.userTransformAnchorPoint().y, 0.0f, 0.0f);
			}
			// update playback, as the resizable view hides playing, we must update preview view
			_preparePlay(0);
			projectManager.setModified(true);
		}
	}

	@Override
	public void resizableViewDoubleTappedAt(ResizableView resizableView, Util.Point pt) {
		// popup movable view right at pt
		Segment segment = (Segment) resizableView.getTag();
		_popupResizableViewOptionsMenu(segment, pt);
	}

	@Override
	public boolean resizableViewTouchDownAt(ResizableView resizableView, Util.Point pt) {
		// 1. hit test playbackAreaLayout
		int[] location = new int[2];
		playbackAreaLayout.getLocationOnScreen(location);
		// In landscape, touches right of the playback area or within 5 dp below the back button
		// are not taken. In portrait, only touches above or below the area are rejected.
		if (Util.isLandscape(this)) {
			if (pt.x > location[0] + playbackAreaLayout.getMeasuredWidth()) {
				// hit outside the playback area
				return false;
			}
			// 2. hit test backbutton, if above the layer
			int[] location2 = new int[2];
			backButton.getLocationOnScreen(location2);
			if (pt.y < location2[1]+backButton.getMeasuredHeight()+Util.dip2px(this, 5)) {
				return false;
			}
		} else {
			if (pt.y > location[1] + playbackAreaLayout.getMeasuredHeight() || pt.y < location[1]) {
				// hit outside the playback area
				return false;
			}
		}
		return true;
	}

}
