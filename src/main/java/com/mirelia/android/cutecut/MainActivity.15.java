package com.mirelia.android.cutecut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.compat.views;
import android.support.v4.content.ContextCompat;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.mirelia.android.cutecut.aveditor.MovieSegment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.SegmentView;
import com.mirelia.android.cutecut.aveditor.TrackView;
import com.mirelia.android.cutecut.aveditor.VideoThumbnailsCache;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;
import com.mirelia.android.cutecut.emoji.EmojiManager;
import java.nio.ByteBuffer;

/**
 * 
 * Main activity of the application. It contains most UI controls including the editing area, tracks and segment editing tools.
 *
 */
public class MainActivity extends CommonActicity implements MainLayout.OnMeasureListener, TextureView.SurfaceTextureListener, Segment.SegmentListener, GutterAreaScrollView.GutterAreaScrollViewListener, EditAreaScrollView.EditAreaScrollViewListener, ResizableView.ResizableViewListener, ScrollableToolBar.ScrollableToolBarObserver, PopupSliderView.PopupSliderViewListener, PopupFontListView.PopupFontListViewListener, MovableView.MovableViewListener, MovableDrawingToolsView.MovableDrawingToolsViewListener, MovableColorView.MovableColorViewListener, CanvasView.CanvasViewListener, MovableFontView.MovableFontViewListener, AudioRecordingView.AudioRecordingViewListener, PopupColorsView.PopupColorsViewListener, PopupTransitionListView.PopupTransitionListViewListener, PopupEasingFunctionsView.PopupEasingFunctionsViewListener, CustomTextureView.CustomTextureViewListener, RootLayout.OnMeasureListener, FullscreenControlView.FullscreenControlViewListener {
	private boolean temporarilyDisableSeekToTime = false;

	private float scale;
	
	private float pinchScale;
	
	int currentTrackId = 0;
	private TrackView currentTrackView;
	private TrackView newEmptyTrackView;
	
	private ProjectManager projectManager;
	
	private boolean playing;

	private RulerAreaScrollView rulerAreaScrollView;
	private RulerAreaScrollView rulerAreaScrollView2;
	
	private GutterAreaScrollView gutterAreaScrollView;
	private EditAreaScrollView editAreaScrollView;
	
	private ImageView pointerLineImageView;
	
	PopupWaitView cropWaitView;
	
	boolean grabbingImageAsync;
	
	private VideoThumbnailsCache thumbnailsCache;
	
	@Override
	public int segmentGetDrawShadowColor(Segment segment) {
		return segment.type().equals("MUSIC") ? ContextCompat.getColor(this, R.color.main_segment_view_music_shadow_color) : segment.type().equals("TEXT") ? ContextCompat.getColor(this, R.color.main_segment_view_text_shadow_color) : 0;
	}

	@Override
	public float segmentGetDrawShadowOffset(Segment segment) {
		return Util.dip2px(this, 0.5f);
	}
	
	@Override
	public float segmentGetDrawTextSize(Segment segment) {
		return segment.type().equals("MUSIC") ? getResources().getDimensionPixelSize(R.dimen.main_segment_view_music_text_size) : segment.type().equals("TEXT") ? getResources().getDimensionPixelSize(R.dimen.main_segment_view_text_text_size) : 0;
	}
	
	@Override
	public float segmentGetDrawTextLeftMargin(Segment segment) {
		return Util.dip2px(this, 5.0f);
	}

	@Override
	public String segmentGetNoMusicName(Segment segment) {
		return getString(R.string.main_segment_view_no_music_name);
	}

	@Override
	public String segmentGetNoTextString(Segment segment) {
		return getString(R.string.main_segment_view_no_text_string);
	}
	
	@Override
	public int segmentGetVoiceMeterValuesColor(Segment segment) {
		return segment.type().equals("VOICE") ? ContextCompat.getColor(this, R.color.main_segment_view_voice_meter_value_color) : 0;
	}

	@Override
	public int segmentGetAVVideoThumbnailNumber(Segment segment) {
		return segment.type().equals("MOVIE") ? jniGetVideoSegmentThumbnailNumber(segment.getAvId()) : 0;
	}

	@Override
	public Bitmap segmentGetAVVideoThumbnailByIndex(Segment segment, int index) {
		if (!segment.type().equals("MOVIE")) {
			return null;
		}
		
		// The native call fills size with width and height. The bytes are copied as RGB_565
		// pixels, which is 2 bytes per pixel, so the buffer must hold at least width * height * 2
		// bytes.
		int [] size = new int [2];
		byte [] bytes = jniGetVideoSegmentThumbnailAtIndex(segment.getAvId(), index, size);
		if (bytes != null) {
			Bitmap bitmap = Bitmap.createBitmap(size [0], size [1], Bitmap.Config.RGB_565);
			bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
			return bitmap;
		}
		
		return null;
	}
	
	@Override
	public float segmentGetAVVideoAssetDuration(Segment segment) {
		return segment.type().equals("MOVIE") ? jniGetVideoSegmentOriginalDuration(segment.getAvId()) : 0;
	}

	@Override
	public float segmentGetAVAudioAssetDuration(Segment segment) {
		// A movie segment keeps its audio under the second id. Music and voice segments keep it
		// under the first.
		return segment.type().equals("MOVIE") ? jniGetAudioSegmentOriginalDuration(segment.getAvId2()) : (segment.type().equals("MUSIC") || segment.type().equals("VOICE")) ? jniGetAudioSegmentOriginalDuration(segment.getAvId()) : 0;
	}

	@Override
	public Util.Size segmentGetAVVideoAssetSize(Segment segment) {
		if (segment.type().equals("MOVIE")) {
			int [] size = new int [2];
			// A zero return from the native call means the size is unknown, and null is returned.
			if (jniGetVideoSegmentOriginalSize(segment.getAvId(), size) != 0) {
				return new Util.Size(size [0], size [1]);
			}
		}
		
		return null;
	}

	@Override
	public void segmentDeleteAVVideoThumbnails(Segment segment) {
		if (segment.type().equals("MOVIE")) {
			jniDeleteVideoSegmentThumbnails(segment.getAvId());
		}
	}
	
	@Override
	public void segmentCacheThumbnail(Segment segment, int index, Bitmap bitmap) {
		if (segment.type().equals("MOVIE")) {
			// The cache is keyed by the movie's file, so segments cut from the same file share
			// thumbnails.
			thumbnailsCache.putThumbnail(((MovieSegment) segment).file(), bitmap, index);
		}
	}

	@Override
	public Bitmap segmentGetThumbnailCache(Segment segment, int index) {
		return segment.type().equals("MOVIE") ? thumbnailsCache.getThumbnail(((MovieSegment) segment).file(), index): null;
	}

	@Override
	public VideoThumbnailsCache.VideoThumbnails segmentGetThumbnailsCache(Segment segment) {
		return segment.type().equals("MOVIE") ? thumbnailsCache.getThumbnails(((MovieSegment) segment).file()) : null;
	}

	@Override
	public int segmentGetThumbnailCacheNumber(Segment segment) {
		return segment.type().equals("MOVIE") ? thumbnailsCache.getThumbnailCount(((MovieSegment) segment).file()) : 0;
	}

	@Override
	public void segmentVideoStreamSeekCallback(Segment segment, int seekTime) {
		views.af();
		
		if (segment.type().equals("MOVIE")) {
			jniInvokeVideoSegmentSeekCallback(segment.getAvId(), seekTime);
		}
	}

	@Override
	public void segmentVideoStreamGrabImageCallback(final Segment segment, final Bitmap bitmap, final int size, int tag) {
		if (segment.type().equals("MOVIE")) {
			// The flag is cleared for any tag, including ones that fall to the default case. UI
			// work is posted to the UI thread because this callback may arrive on another thread.
			grabbingImageAsync = false;

			switch (tag) {
				// image grabbed for cropping
				case 1: {
					if (bitmap != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_cropOnSegment(segment, bitmap);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (cropWaitView != null) {
									cropWaitView.dismiss();
									cropWaitView = null;
								}
								Util.showTextMessage(MainActivity.this, R.string.main_cannot_complete_operation_error_text);
						}
						});
					}
				} break;
					
				// image grabbed for saving
				case 2: {
					if (bitmap != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_saveGrabVideoImage(bitmap);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (cropWaitView != null) {
									cropWaitView.dismiss();
									cropWaitView = null;
								}
								Util.showTextMessage(MainActivity.this, R.string.main_cannot_complete_operation_error_text);
							}
						});
					}
				} break;
					
				default: {
				} break;
			}
		}
	}

	@Override
	public int segmentVideoStreamGetVideoDuration(Segment segment, String filename) {
		return segment.type().equals("MOVIE") ? jniGetVideoFileMetadataRotation(filename) : 0;
	}

	@Override
	public void segmentMakeSureEmojisLoaded(Segment segment) {
		// Emojis are loaded lazily, only on the first request when none are loaded yet.
		if (EmojiManager.getAll() == null) {
			EmojiManager.loadEmojis(this);
		}
	}
	
	@Override
	public void gutterAreaFunctionButtonPressed(int tag) {
		this.currentTrackId = tag;
		this.currentTrackView = editAreaScrollView.trackByTag(tag);		
		if (this.currentTrackView != null) {
	        _pauseIfPlaying();
	
			// The add-new button offers every media type. The dialog's item order must match the
			// switch indices below.
			if (gutterAreaScrollView.isAddNewButton(tag)) {
				TipManager.sharedTipManager().hideTipPermanently("AddNewMediaTip");
				String [] media = new String [] {getString(R.string.main_media_pick_type_video), getString(R.string.main_media_pick_type_photo), getString(R.string.main_media_pick_type_text), getString(R.string.main_media_pick_type_self_draw), getString(R.string.main_media_pick_type_music), getString(R.string.main_media_pick_type_voice), };
				final AlertDialogListAdapter adapter = new AlertDialogListAdapter(this, media);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle(getString(R.string.main_media_pick_select_media_type_title))
						.setAdapter(adapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case 0: {
										_pickVideo();
									} break;
									
									case 1: {
										_pickPhoto();
									} break;
									
									case 2: {
										_newTextSegment();
									} break;
									
									case 3: {
										_newDrawingSegment();
									} break;
									
									case 4: {
										_pickMusic();
									} break;

									case 5: {
										_issueVoiceRecording();
									} break;
									
									default: {
									} break;
								}
							}
						});
			    
			    builder.show();				
			} else {				
				// An existing track accepts only its own type, so the picker goes straight to that
				// type.
				if (currentTrackView.getType().equals("MOVIE")) {
					_pickVideo();
				} else if (currentTrackView.getType().equals("IMAGE")) {
					_pickPhoto();
				} else if (currentTrackView.getType().equals("TEXT")) {
					_newTextSegment();
				} else if (currentTrackView.getType().equals("MUSIC")) {
					_pickMusic();
				} else if (currentTrackView.getType().equals("DRAWING")) {
					_newDrawingSegment();
				} else if (currentTrackView.getType().equals("VOICE")) {
					_issueVoiceRecording();
				}
			}
		}
	}

	@Override
	public void editAreaScrollViewWillBeginDragging() {
        _pauseIfPlaying();
        
        TipManager.sharedTipManager().hideTip();
	}
	
	@Override
	public void editAreaScrollViewDidScroll(int offsetX, int offsetY) {
		// Both rulers follow the horizontal scroll, and the gutter follows the vertical scroll.
		rulerAreaScrollView.updateOffset(offsetX);
		rulerAreaScrollView2.updateOffset(offsetX);
		gutterAreaScrollView.updateOffset(offsetY);

		// Scrolling seeks the preview only while paused, and only when seeking has not been
		// suspended through temporarilyDisableSeekToTime.
		if (!playing && !temporarilyDisableSeekToTime) {
			_seekToTime(false);
		}
	}
	
	@Override
	public void editAreaScrollViewDragging() {
		if (playing) {
			_pauseIfPlaying();
		}
	}

	@Override
	public void editAreaScrollViewWillEndDragging() {
		// The seek is deferred by 50 ms after a drag ends, instead of running on the scroll
		// callback.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				_seekToTime(true);
			}
		}, 50);
	}
	
	@Override
	public void editAreaScrollViewScaleBegan() {
		// The scale is only captured when not playing, which matches the guard in
		// editAreaScrollViewScaleChanged. A pinch during playback changes nothing.
		if (!playing) {
			pinchScale = scale;
		}
	}
	
	@Override
	public float editAreaScrollViewScaleChanged(float targetScale) {
		if (!playing) {
			float oldScale = scale;
			// The pinch factor applies to the scale saved when the gesture began, not to the
			// current scale. Repeated callbacks therefore do not compound the factor.
			scale = pinchScale * targetScale;
			if (scale < 0.2f) {
				scale = 0.2f;
			} 
			
			if (scale > 4.0f) {
				scale = 4.0f;
			} 
			
			// Returns the factor actually applied after clamping to 0.2–4.0. For example,
			// pinchScale 1.0 and targetScale 5.0 give scale 4.0, so 4.0 is returned rather than
			// 5.0. While playing, the requested factor is returned unchanged and nothing is
			// rescaled.
			targetScale = scale / pinchScale;
			projectManager.setScale(scale);

			int curOffsetX = editAreaScrollView.getScrollX();

			rulerAreaScrollView.updateRulerByScale(scale, projectManager.getDuration());
			rulerAreaScrollView2.updateRulerByScale(scale, projectManager.getDuration());

			editAreaScrollView.updateTracksByScale(scale, projectManager.getDuration());

			// Keeps the same time under the left edge as the zoom changes: an offset of 300 px at
			// scale 1.0 becomes 600 px at scale 2.0, because pixel positions grow in proportion to
			// the scale.
			curOffsetX = (int) (curOffsetX * (scale / oldScale));
            editAreaScrollView.scrollTo(curOffsetX, editAreaScrollView.getScrollY());
		}

		return targetScale;
	}

	@Override
	public void editAreaScrollViewScaleEnd() {
	}

	@Override
	public View editAreaScrollViewGetRootView() {
		ViewGroup rootView = (ViewGroup) findViewById(R.id.activity_main);
		return rootView;
	}
		
	@Override
	public void editAreaScrollViewBeginDraggingSegment() {
		_pauseIfPlaying();
	}

	@Override
	public void editAreaScrollViewEndDraggingSegment() {
	}
	
	@Override
	public void editAreaScrollViewCopySegment(Segment segment) {
		if (segment != null) {
			final TrackView trackView = editAreaScrollView.trackByTag(segment.trackId());
			if (trackView != null) {
				this._addUndo();
				// The copy is placed directly after the original. A segment covering 2.0–5.0
				// produces a copy starting at 5.0, and later segments on the track are pushed
				// right by 3.0.
				final float startTime = segment.rangeStart() + segment.rangeDuration();

	            this._scrollEditAreaToTime(startTime, true);
	            
				Segment newSegment = this._duplicateSegment(segment, startTime);
				if (newSegment != null) {
					SegmentView newSegmentView = trackView.addSegment(newSegment);
					newSegmentView.setSegment(newSegment);
					newSegment.setTrackId((Integer) trackView.getTag());
					newSegmentView.updateSegmentWithScale(scale, true);
					// Shifts segments after the original's start by its duration, making room for
					// the copy on the same track.
					this._addTimeToSegmentsInTrack(segment.rangeDuration(), segment.rangeStart(), segment.trackId(), true);
							
					projectManager.addSegment(newSegment, newSegmentView);
					
					editAreaScrollView.registerStateObserverForSegmentView(newSegmentView);

					// wait until the native side has created the duplicated segment
					while (!jniSegmentExists(newSegment.getAvId())) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					if (editAreaScrollView.isEditing()) {
						newSegmentView.setActivatedWithAnimation(false, true);
					}
				}
			}
		}
	}

	@Override
	public void editAreaScrollViewRemoveSegment(Segment segment) {
		if (segment != null) {
			TrackView trackView = editAreaScrollView.trackByTag(segment.trackId());
			if (trackView != null) {
				this._addUndo();
				
				trackView.removeSegment(segment, false);
				
				editAreaScrollView.deregisterStateObserverForSegmentView(projectManager.segmentViewBySegment(segment));

				this._addTimeToSegmentsInTrack(-segment.rangeDuration(), segment.rangeStart(), segment.trackId(), true);
				
				projectManager.removeSegment(segment);
				
				// The ruler and tracks are only rebuilt when removal actually changed the project
				// duration.
				float curDuration = projectManager.getDuration();
				projectManager.updateDuration();
				if (curDuration != projectManager.getDuration()) {
					rulerAreaScrollView.updateRulerByScale(scale, projectManager.getDuration());
					rulerAreaScrollView2.updateRulerByScale(scale, projectManager.getDuration());

					editAreaScrollView.updateTracksByScale(scale, projectManager.getDuration());
				}
			
				if (projectManager.segmentNumberAtTrack((Integer) trackView.getTag()) <= 0) {
					gutterAreaScrollView.removeButton((Integer) trackView.getTag());
					editAreaScrollView.removeTrack(trackView);
				}
				
				// The segment is released before its native ids are removed. Both ids are removed
				// even for types that use only one.
				segment.release();
				
				jniRemoveSegment(segment.getAvId());
				jniRemoveSegment(segment.getAvId2());
				
				// Playback is prepared again, with a delay of 500, after the timeline changed.
				_preparePlay(500);
				
				projectManager.setModified(true);
			}
		}
	}
	
	@Override
	public void editAreaScrollViewMoveSegmentToTrack(Segment segment, TrackView trackView, float startTime) {
		if (segment != null) {
			TrackView sourceTrackView = editAreaScrollView.trackByTag(segment.trackId());
			if (sourceTrackView != null) {
				this._addUndo();
				
				sourceTrackView.removeSegment(segment, false);
				
				editAreaScrollView.deregisterStateObserverForSegmentView(projectManager.segmentViewBySegment(segment));

				// The track id is cleared while the segment is detached, and set to the target
				// track only after the target track has been shifted.
				segment.setTrackId(0);
				
				// Closes the gap left by the removed segment on the source track. The last
				// argument is false when the segment stays on the same track. The return value is
				// the number of segments that were after it.
				int numberAfterSegment = this._addTimeToSegmentsInTrack(-segment.rangeDuration(), segment.rangeStart(), (Integer) sourceTrackView.getTag(), sourceTrackView != trackView);

				// When moving within the same track, the drop time was measured before the gap
				// closed. A segment 2.0–5.0 dropped at 10.0, with segments after it, lands at 7.0.
				if (sourceTrackView == trackView && numberAfterSegment > 0 && startTime - segment.rangeDuration() > segment.rangeStart()) {
					startTime -= segment.rangeDuration();
				}
				
				SegmentView segmentView = projectManager.segmentViewContainsTime(startTime, (Integer) trackView.getTag());
				float timeAfter = startTime, timeAdded = segment.rangeDuration();
				if (segmentView != null) {
					// Dropping inside an existing segment pushes that segment and everything after
					// it. The threshold sits one 1/30 s frame before its start so that the segment
					// itself is included. The push amount also covers the part of the hit segment
					// that lay before the drop time.
					timeAfter = segmentView.getSegment().rangeStart() - 1.0f / 30;
					timeAdded = segment.rangeDuration() + (startTime - segmentView.getSegment().rangeStart());
				}
				
				this._addTimeToSegmentsInTrack(timeAdded, timeAfter, (Integer) trackView.getTag(), sourceTrackView != trackView);
				
				segment.setTrackId((Integer) trackView.getTag());
				
				segment.setRangeStart(startTime);
				
				// The native side holds two ids per segment (video and audio for a movie), so both
				// receive the new start.
				jniSetSegmentRangeStart(segment.getAvId(), segment.rangeStart());
				jniSetSegmentRangeStart(segment.getAvId2(), segment.rangeStart());
				
				SegmentView newSegmentView = trackView.addSegment(segment);
				newSegmentView.setSegment(segment);
				newSegmentView.updateSegmentWithScale(scale, false);
							
				// Re-registers the segment so the project manager maps it to the new view instead
				// of the one on the old track.
				projectManager.removeSegment(segment);
				projectManager.addSegment(segment, newSegmentView);

				editAreaScrollView.registerStateObserverForSegmentView(newSegmentView);
				
				// After a move, the native side needs the new stacking order of every visual
				// segment. The array is sized to the total count, and n is how many entries were
				// filled.
				int [] array = new int [projectManager.count()];
				int n = projectManager.getAllVisualSegmentsAVIndex(array);
				jniRearrangeVisualSegments(array, n);
									
				float curDuration = projectManager.getDuration();
				projectManager.updateDuration();
				if (curDuration != projectManager.getDuration()) {
					rulerAreaScrollView.updateRulerByScale(scale, projectManager.getDuration());
					rulerAreaScrollView2.updateRulerByScale(scale, projectManager.getDuration());

					editAreaScrollView.updateTracksByScale(scale, projectManager.getDuration());
				}
							
				// A track left with no segments loses both its gutter button and its track view.
				if (projectManager.segmentNumberAtTrack((Integer) sourceTrackView.getTag()) <= 0) {
					gutterAreaScrollView.removeButton((Integer) sourceTrackView.getTag());
					editAreaScrollView.removeTrack(sourceTrackView);
				}

				_seekToTime(true);
				
				projectManager.setModified(true);
				
				// Dropping onto the trailing empty track turns it into a typed track. A fresh
				// empty track is then added, so one always stays available.
				if (trackView == newEmptyTrackView) {
					trackView.setType(segment.type());
					gutterAreaScrollView.setButtonType((Integer) trackView.getTag(), segment.type());				
					_addEmptySegment();
				}
			}
		}
	}

	float segmentStartTimeBeforeEditing;
	float segmentEndTimeBeforeEditing;
	float pointerTimeOnEditingSegment;
	boolean stickPointerTimeOnEnterEditing = false;
	
	@Override
	public void editAreaScrollViewDidEnterEditingSegment(Segment segment) {
		if (segment != null) {
			segmentStartTimeBeforeEditing = segment.rangeStart();
			segmentEndTimeBeforeEditing = segment.rangeStart() + segment.rangeDuration();

			float pointerTime = this._currentPointerTime();
			// The bounds are exclusive: a pointer exactly on the segment's start or end counts as
			// outside. In that case it jumps to the start, unless stickPointerTimeOnEnterEditing
			// is set.
			boolean pointerInRange = !(pointerTime <= segmentStartTimeBeforeEditing || pointerTime >= segmentEndTimeBeforeEditing);
			
			pointerTimeOnEditingSegment = segment.rangeStart();
			if (!stickPointerTimeOnEnterEditing && !pointerInRange) {
				pointerTime = pointerTimeOnEditingSegment;

				this._scrollEditAreaToTime(pointerTimeOnEditingSegment, true);
				this._seekToTime(pointerTimeOnEditingSegment, true);
			}
			
			projectManager.enableDisableSegmentViews(false, segment, true);

			// The resize handles appear only when the pointer time falls in the segment's editable
			// area, as judged by the segment.
			if (segment.inSegmentEditableArea(pointerTime)) {
				this._showResizableViewAroundSegment(segment);
			}

			this._showEditingSegmentToolBarForSegment(segment, pointerTime);

			pointerLineImageView.setImageResource(R.drawable.pointer_dashed_line);
						
			if (Util.isAnimationEnabled()) {
				gutterAreaScrollView.animate().alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animator) {
						gutterAreaScrollView.setVisibility(View.INVISIBLE);
						// The listener is cleared after firing so later animations on the gutter
						// view do not hide it again.
						gutterAreaScrollView.animate().setListener(null);
					}
				});
			} else {
				gutterAreaScrollView.setAlpha(0.0f);
				gutterAreaScrollView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public void editAreaScrollViewDidFinishEditingSegment(final Segment segment) {
		if (segment != null) {
			projectManager.enableDisableSegmentViews(true, segment, true);

			this._hideResizableView();
			
			this._hideScrollableToolBar();
			
			pointerLineImageView.setImageResource(R.drawable.pointer_line);
			
			if (Util.isAnimationEnabled()) {
				gutterAreaScrollView.setVisibility(View.VISIBLE);
				gutterAreaScrollView.animate().alpha(1.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animator) {
						// With animations on, the track is adjusted only after the gutter has
						// faded back in. Without animations it happens immediately.
						_adjustTrackForEditingSegment(segment);

						gutterAreaScrollView.animate().setListener(null);
					}
				});
			} else {
				gutterAreaScrollView.setVisibility(View.VISIBLE);
				gutterAreaScrollView.setAlpha(1.0f);
				
				_adjustTrackForEditingSegment(segment);
			}
		}
	}

}
