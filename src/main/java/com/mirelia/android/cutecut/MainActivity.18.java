package com.mirelia.android.cutecut;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.SegmentView;
import com.mirelia.android.cutecut.aveditor.TextSegment;
import com.mirelia.android.cutecut.aveditor.UserHabits;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity
	extends CommonActicity 
	implements MainLayout.OnMeasureListener,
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
	
	private RootLayout rootView;
	private Util.Size videoSize;
	private EditAreaScrollView editAreaScrollView;
	private int editingTransitionBeginOrEnd;
	MovableDrawingToolsView movableDrawingToolsView;
	MovableColorView movableColorView;

	CanvasView canvasView;
	MovableFontView movableFontView;
	
	private double currentTime;
	private ProjectManager projectManager;
	
	PopupSliderView popupSliderView;
	PopupFontListView popupFontListView;
	TooltipButton popupButton;
	private float scale;
	
	/**
	 * Removes the segment only once the track view has stopped animating and the renderer is idle,
	 * re-posting itself every 50 ms or 100 ms until both hold. The same segmentView is captured
	 * each time, so a view already detached by then is still acted on.
	 */
	void _continueRemoveSegment(final SegmentView segmentView) {
		if (editAreaScrollView.isAnimatingTrackView()) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){

				@Override
				public void run() {
					_continueRemoveSegment(segmentView);
				}}, 50);
		} else if (!jniIsRenderIdle()){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){

				@Override
				public void run() {
					_continueRemoveSegment(segmentView);
				}}, 100);
		} else {
			// The animation point is taken before the segment is removed, while the view is still
			// laid out, converted into rootView coordinates and moved 40 dp in from the left edge
			// and down to half the segment height.
			Util.Point segmentViewPt = Util.convertPoint(new Util.Point(0,0), segmentView, rootView);
			segmentViewPt.x += Util.dip2px(this, 40);
			segmentViewPt.y += Segment.segmentHeight()/2.0f;
			this.editAreaScrollViewRemoveSegment(segmentView.getSegment());
			editAreaScrollView.showEliminateAnimationAtPoint(segmentViewPt);
		}
	}

	@Override
	public void popupSliderViewValueChanging(PopupSliderView sliderView,
			float value) {
		// The tag on the popup slider picks the property being edited. This method only previews
		// the value on the renderer and keeps nothing in the segment, so no undo step is recorded
		// here; popupSliderViewValueChanged stores the value.
		if ((Integer)sliderView.getTag() == 2) { // transparency
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			jniSetSegmentProperty(segment.getAvId(), 1, value, 0, 0, 0);			
			_preparePlay(0);
		} else if ((Integer)sliderView.getTag() == 4) { // transition transparency
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			int tId = editAreaScrollView.getEditingSegmentView().getTransitionId();
			// A transition is edited only when a transition id exists and a side is chosen;
			// editingTransitionBeginOrEnd greater than 0 selects one side, 0 the other, and a
			// negative value means none.
			if (tId > 0 && editingTransitionBeginOrEnd >= 0) {
				jniSetSegmentTransitionProperty(segment.getAvId(), tId, editingTransitionBeginOrEnd > 0, 1, value, 0, 0, 0);
				_preparePlay(0);
			}
		} else if ((Integer)sliderView.getTag() == 5) { // border
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			// Text border width goes to the renderer in pixels as is; every other segment type
			// sends it as a fraction of video width, so 8 px on a 1280-wide video is 0.00625.
			if (segment.type().equals("TEXT")) {
				jniSetSegmentProperty(segment.getAvId(), 10, value, 0, 0, 0);
			} else {
				float fraction = value / videoSize.width;
				jniSetSegmentProperty(segment.getAvId(), 10, fraction, 0, 0, 0);
			}
			// A zero border needs no color, so the color is pushed only for a visible border, as
			// RGB scaled to 0..1 with alpha fixed at 1.
			if (value > 0) {
				int clr = sliderView.color();
				jniSetSegmentProperty(segment.getAvId(), 11, Color.red(clr)/255.0f, Color.green(clr)/255.0f, 
						Color.blue(clr)/255.0f, 1.0f);
			}
			_preparePlay(0);
		} else if ((Integer)sliderView.getTag() == 6) { // corner radius
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			float fraction = value / videoSize.width;
			jniSetSegmentProperty(segment.getAvId(), 12, fraction, 0, 0, 0);
			_preparePlay(0);
		} else if ((Integer)sliderView.getTag() == 7) { // shadow
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			jniSetSegmentProperty(segment.getAvId(), 13, value, 0, 0, 0);
			_preparePlay(0);
		} else if ((Integer)sliderView.getTag() == 9) { // text size
			TextSegment segment = (TextSegment)editAreaScrollView.getEditingSegmentView().getSegment();
			// Font size is sent as a fraction of video width, the same as other length properties.
			jniSetSegmentProperty(segment.getAvId(), 16, value / videoSize.width, 0, 0, 0);
			_preparePlay(0);
		}
	}

	@Override
	public void popupSliderViewValueChanged(PopupSliderView sliderView,
			float value) {
		// The undo snapshot is taken before any segment field changes, so undo brings back the
		// value from before the drag.
		_addUndo();
		projectManager.setModified(true);

		if ((Integer)sliderView.getTag() == 2) { // transparency
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			segment.setUserTransparency(value);
			jniSetSegmentProperty(segment.getAvId(), 1, segment.userTransparency(), 0, 0, 0);			
			_preparePlay(0);
		} else if ((Integer)sliderView.getTag() == 4) { // transition transparency
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			int tId = editAreaScrollView.getEditingSegmentView().getTransitionId();
			if (tId > 0 && editingTransitionBeginOrEnd >= 0) {
				segment.setTransitionTransparency(tId, editingTransitionBeginOrEnd > 0, value);
				jniSetSegmentTransitionProperty(segment.getAvId(), tId, editingTransitionBeginOrEnd > 0, 1, segment.transitionTransparency(tId, editingTransitionBeginOrEnd > 0), 0, 0, 0);
				_preparePlay(0);
			}
		} else if ((Integer)sliderView.getTag() == 13) { // speed
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			float oldSpeed = segment.speed();
			// The speed slider moves in steps from 0 to 6, and each step maps to a playback rate.
			// Any value outside those steps stays as the raw slider value.
			switch ((int)value) {
				case 0: value = 0.25f; break;
				case 1: value = 0.5f; break;
				case 2: value = 0.75f; break;
				case 3: value = 1.0f; break;
				case 4: value = 2.0f; break;
				case 5: value = 3.0f; break;
				case 6: value = 4.0f; break;
			}
			segment.setSpeed(value);
			if (oldSpeed != segment.speed()) {
				this.editAreaScrollView.getEditingSegmentView().updateSegmentWithScale(scale, false);
				// Changing the speed changes how long the segment lasts on the timeline. If the
				// track cannot take the new length, the whole change is rolled back by undoing to
				// the snapshot taken above.
				if (!_adjustTrackForEditingSegment(segment)) {
					projectManager.undo();
				}
				this.editAreaScrollView.updateTrimBarsOnEditingSegment();
				// This keeps the pointer on the same source frame. The offset from rangeStart is
				// scaled by oldSpeed over newSpeed; for example, 4 s into a 1x segment becomes 2 s
				// at 2x.
				float oldOffset = _currentPointerTime() - segment.rangeStart();
				float newOffset = oldOffset * oldSpeed / segment.speed();
				float currentTime = segment.rangeStart() + newOffset;
				_scrollEditAreaToTime(currentTime, true);
				_seekToTime(currentTime, true);
			}
		} else if ((Integer)sliderView.getTag() == 5) { // border
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			// For non-text segments the width is stored as a fraction of video width and the pixel
			// width is set to 0, so only the fraction takes effect. Text keeps the pixel value.
			float fraction = value / videoSize.width;
			if (segment.type().equals("TEXT")) {
				segment.setBorderWidth(value);
				jniSetSegmentProperty(segment.getAvId(), 10, value, 0, 0, 0);
			} else {
				segment.setBorderWidthFraction(fraction);
				segment.setBorderWidth(0);
				jniSetSegmentProperty(segment.getAvId(), 10, fraction, 0, 0, 0);
			}
			// The border color is saved even when the width is 0, so it comes back if a border is
			// added later.
			segment.setBorderColor(sliderView.color());
			if (value > 0) {
				int clr = segment.borderColor();
				jniSetSegmentProperty(segment.getAvId(), 11, Color.red(clr)/255.0f, Color.green(clr)/255.0f, 
						Color.blue(clr)/255.0f, 1.0f);
			}
			// Each segment type remembers its own last value in UserHabits, keyed by type name.
			// Types that are not listed are not remembered.
			if (segment.type().equals("TEXT")) {
				UserHabits.getInstance(this).putTextBorderSize(value);
			} else if (segment.type().equals("IMAGE")) {
				UserHabits.getInstance(this).putImageBorderSizeFraction(fraction);
			} else if (segment.type().equals("DRAWING")) {
				UserHabits.getInstance(this).putDrawingBorderSizeFraction(fraction);
			} else if (segment.type().equals("MOVIE")) {
				UserHabits.getInstance(this).putMovieBorderSizeFraction(fraction);
			}
			_preparePlay(0);
		} else if ((Integer)sliderView.getTag() == 6) { // corner radius
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			float fraction = value / videoSize.width;
			segment.setCornerRadiusFraction(fraction);
			// The pixel radius is set to 0 so that only the width-relative fraction applies.
			segment.setCornerRadius(0);
			jniSetSegmentProperty(segment.getAvId(), 12, fraction, 0, 0, 0);
			if (segment.type().equals("IMAGE")) {
				UserHabits.getInstance(this).putImageCornerRadiusFraction(fraction);
			} else if (segment.type().equals("DRAWING")) {
				UserHabits.getInstance(this).putDrawingCornerRadiusFraction(fraction);
			} else if (segment.type().equals("MOVIE")) {
				UserHabits.getInstance(this).putMovieCornerRadiusFraction(fraction);
			}
			_preparePlay(0);
		} else if ((Integer)sliderView.getTag() == 7) { // shadow
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			segment.setShadowOpacity(value);
			jniSetSegmentProperty(segment.getAvId(), 13, value, 0, 0, 0);
			if (segment.type().equals("TEXT")) {
				UserHabits.getInstance(this).putTextShadowOpacity(value);
			} else if (segment.type().equals("IMAGE")) {
				UserHabits.getInstance(this).putImageShadowOpacity(value);
			} else if (segment.type().equals("DRAWING")) {
				UserHabits.getInstance(this).putDrawingShadowOpacity(value);
			} else if (segment.type().equals("MOVIE")) {
				UserHabits.getInstance(this).putMovieShadowOpacity(value);
			}
			_preparePlay(0);
		} else if ((Integer)sliderView.getTag() == 10) { // volume
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			segment.setUserMixVolume(value);
			// Movie audio lives on a second renderer object, so its volume goes to getAvId2 and
			// not to getAvId.
			if (segment.type().equals("MOVIE")) {
				jniSetSegmentProperty(segment.getAvId2(), 15, segment.userMixVolume(), 0, 0, 0);
			} else {
				jniSetSegmentProperty(segment.getAvId(), 15, segment.userMixVolume(), 0, 0, 0);
			}
			// Volume is audio only, so the change is applied by seeking again instead of preparing
			// a frame.
			_seekToTime(true);
		} else if ((Integer)sliderView.getTag() == 11) { // transition volume
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			int tId = editAreaScrollView.getEditingSegmentView().getTransitionId();
			if (tId > 0 && editingTransitionBeginOrEnd >= 0) {
				segment.setTransitionMixVolume(tId, editingTransitionBeginOrEnd > 0, value);
				if (segment.type().equals("MOVIE")) {
					jniSetSegmentTransitionProperty(segment.getAvId2(), tId, editingTransitionBeginOrEnd > 0, 15, segment.transitionMixVolume(tId, editingTransitionBeginOrEnd > 0), 0, 0, 0);
				} else {
					jniSetSegmentTransitionProperty(segment.getAvId(), tId, editingTransitionBeginOrEnd > 0, 15, segment.transitionMixVolume(tId, editingTransitionBeginOrEnd > 0), 0, 0, 0);
				}
				_seekToTime(true);
			}
		} else if ((Integer)sliderView.getTag() == 9) { // text size
			TextSegment segment = (TextSegment)editAreaScrollView.getEditingSegmentView().getSegment();
			segment.setFontSize(value, videoSize);
			// The stored size is converted back to video pixels before being sent as a fraction of
			// width, keeping the renderer in line with what the segment holds.
			jniSetSegmentProperty(segment.getAvId(), 16, segment.fontSizeInVideoSize(videoSize) / videoSize.width, 0, 0, 0);
			UserHabits.getInstance(this).putTextSize(value, videoSize);
			_preparePlay(0);
		}
	}

	@Override
	public void popupSliderViewColorChanged(PopupSliderView sliderView,
			int color) {
		_addUndo();
		projectManager.setModified(true);

		if ((Integer)sliderView.getTag() == 5) { // border
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			segment.setBorderColor(color);
			int clr = segment.borderColor();
			jniSetSegmentProperty(segment.getAvId(), 11, Color.red(clr)/255.0f, Color.green(clr)/255.0f, 
					Color.blue(clr)/255.0f, 1.0f);
			if (segment.type().equals("TEXT")) {
				UserHabits.getInstance(this).putTextBorderColor(color);
			} else if (segment.type().equals("IMAGE")) {
				UserHabits.getInstance(this).putImageBorderColor(color);
			} else if (segment.type().equals("DRAWING")) {
				UserHabits.getInstance(this).putDrawingBorderColor(color);
			} else if (segment.type().equals("MOVIE")) {
				UserHabits.getInstance(this).putMovieBorderColor(color);
			}
			_preparePlay(0);
		} else if ((Integer)sliderView.getTag() == 9) { // text size
			TextSegment segment = (TextSegment)editAreaScrollView.getEditingSegmentView().getSegment();
			segment.setColor(color);
			int clr = segment.color();
			jniSetSegmentProperty(segment.getAvId(), 17, Color.red(clr)/255.0f, Color.green(clr) / 255.0f,
					Color.blue(clr) / 255.0f, 1.0f);
			UserHabits.getInstance(this).putTextColor(color);
			_preparePlay(0);
		}
	}
	
	@Override
	public void popupSliderViewShadowOffsetChanged(
			PopupSliderView sliderView, Util.Size pixelOffset) {
		_addUndo();
		projectManager.setModified(true);

		if ((Integer)sliderView.getTag() == 7) { // shadow
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			// Both offset parts are divided by the video width, not by the height, so x and y use
			// the same scale; the renderer is expected to read them that way.
			Util.Size fraction = new Util.Size(pixelOffset.width / videoSize.width, 
					pixelOffset.height / videoSize.width);
			segment.setShadowOffsetFraction(fraction);
			segment.setShadowPixelOffset(new Util.Size());
			jniSetSegmentProperty(segment.getAvId(), 14, fraction.width, fraction.height, 0, 0);
			if (segment.type().equals("TEXT")) {
				UserHabits.getInstance(this).putTextShadowOffsetFraction(fraction);
			} else if (segment.type().equals("IMAGE")) {
				UserHabits.getInstance(this).putImageShadowOffsetFraction(fraction);
			} else if (segment.type().equals("DRAWING")) {
				UserHabits.getInstance(this).putDrawingShadowOffsetFraction(fraction);
			} else if (segment.type().equals("MOVIE")) {
				UserHabits.getInstance(this).putMovieShadowOffsetFraction(fraction);
			}
			_preparePlay(0);
		}
	}

	@Override
	public void popupSliderViewDidDismissed(PopupSliderView sliderView) {
		// Only these slider tags come from a highlighted toolbar button. Both references are
		// cleared afterward, so a later popup starts from nothing.
		if ((Integer)sliderView.getTag() == 2
				|| (Integer)sliderView.getTag() == 4
				|| (Integer)sliderView.getTag() == 5
				|| (Integer)sliderView.getTag() == 6
				|| (Integer)sliderView.getTag() == 7
				|| (Integer)sliderView.getTag() == 9
				|| (Integer)sliderView.getTag() == 10
				|| (Integer)sliderView.getTag() == 11
				|| (Integer)sliderView.getTag() == 13) {
			this.popupButton.setHighlighted(false);
		}
		this.popupButton = null;
		this.popupSliderView = null;
	}

	@Override
	public FragmentManager popupSliderViewGetFragmentManager(
			PopupSliderView sliderView) {
		return getFragmentManager();
	}

	@Override
	public void popupFontListViewFontDidSelected(
			PopupFontListView fontListView, String font) {
		_addUndo();
		projectManager.setModified(true);

		if ((Integer)fontListView.getTag() == 8) { // text font
			TextSegment segment = (TextSegment)editAreaScrollView.getEditingSegmentView().getSegment();
			segment.setFontName(font);
			jniSetTextSegmentFontName(segment.getAvId(), segment.fontName());
			UserHabits.getInstance(this).putTextFont(font);
			projectManager.segmentViewBySegment(segment).updateSegmentWithScale(scale, false);
			_preparePlay(0);
		}
	}

	@Override
	public void popupFontListViewDidDismissed(PopupFontListView fontListView) {
		// popupButton must be non-null while a font list is showing, since it is used here without
		// a check.
		this.popupButton.setHighlighted(false);
		this.popupButton = null;
		this.popupFontListView = null;		
	}

	@Override
	public void popupFontListViewHowToInstallUserFonts(
			PopupFontListView fontListView) {
		_showHowToInstallUserFont();
	}

	@Override
	public void movableViewMoveBegan(MovableView movableView) {
		if (movableView == movableDrawingToolsView) {
			TipManager.sharedTipManager().hideTip();
		}
	}

	@Override
	public void movableDrawingToolsViewOnCommand(
			MovableDrawingToolsView toolsView, int cmdId, float para) {
		// The tip is hidden for good only once the tools have loaded their properties, so the
		// commands that restore state at startup do not dismiss it.
		if (toolsView.isPropertiesLoaded()) {
			TipManager.sharedTipManager().hideTipPermanently("PatternDrawButtonTip");
		}
		// The font panel follows the text tool's highlight state on every command, including
		// commands that have nothing to do with text.
		movableFontView.setVisibility(movableDrawingToolsView.buttonByCommandId(R.integer.commandid_drawingtool_text).isHighlighted() ?
				View.VISIBLE : View.INVISIBLE);
		if (cmdId == R.integer.commandid_drawingtool_linewidth) {
			canvasView.setLineWidth(para);
		} else if (cmdId == R.integer.commandid_drawingtool_savetoalbum) {
			Bitmap image = canvasView.canvasImage();
			// The image is saved under a subfolder of the shared Pictures directory, created when
			// it is missing. If either folder cannot be created, nothing is saved and no message
			// is shown.
			File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (!picDir.exists()) {
				picDir.mkdir();
			}
			if (picDir.exists()) {
				picDir = new File(picDir, "Movie Maker Pictures");
				if (!picDir.exists()) {
					picDir.mkdir();
				}
				if (picDir.exists()) {
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());				
					String picName = "IMG_" + timeStamp + ".png";
					File picFile = new File(picDir, picName);
					// The name has a resolution of one second, so a second save within the same
					// second is skipped and no error is shown.
					if (!picFile.exists()) {
						try {
							FileOutputStream out = new FileOutputStream(picFile);
							// PNG is lossless, so the quality value of 85 has no effect.
							image.compress(Bitmap.CompressFormat.PNG, 85, out);
							out.flush();
							out.close();
							// add file to media library
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(picFile)));
							Util.showTextMessage(this, R.string.main_drawingtool_save_image_ok_text);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else if (cmdId == R.integer.commandid_drawingtool_clear) {
			canvasView.clearCanvas();
		} else if (cmdId == R.integer.commandid_drawingtool_undo) {
			canvasView.undo();
		} else {
			// Tool and mode commands switch the color panel's mode and the canvas pattern, then
			// pass the command id on as the current shape. Commands that no branch handles still
			// reach setCurrentShapeById.
			if (cmdId == R.integer.commandid_drawingtool_pencil) {
				this.movableColorView.setColorMode();
				this.canvasView.setPatternImage(null);
				this.canvasView.setColor(this.movableColorView.color());
			} else if (cmdId == R.integer.commandid_drawingtool_pattern) {
				this.movableColorView.setPatternMode();
				this.canvasView.setPatternImage(this.movableColorView.pattern());
			} else if (cmdId == R.integer.commandid_drawingtool_rubber) {
				this.movableColorView.setHolldowMode();
				this.canvasView.setPatternImage(null);
			} else if (cmdId == R.integer.commandid_drawingtool_lineargradient) {
				this.movableColorView.setLinearGradientMode();
				this.canvasView.setPatternImage(this.movableColorView.pattern());
			} else if (cmdId == R.integer.commandid_drawingtool_radialgradient) {
				this.movableColorView.setRadialGradientMode();
				this.canvasView.setPatternImage(this.movableColorView.pattern());
			} else if (cmdId == R.integer.commandid_drawingtool_hardness) {
				this.movableColorView.setHardness(para);
				this.canvasView.setHardness(para);
			}
			this.canvasView.setCurrentShapeById(cmdId);
		}		
	}

	@Override
	public void movableColorViewColorChanged(MovableColorView colorView,
			int color) {
		if (this.canvasView != null) {
			this.canvasView.setColor(color);
		}
	}

	@Override
	public void movableColorViewPatternChanged(MovableColorView colorView,
			Bitmap image) {
		if (this.canvasView != null) {
			this.canvasView.setPatternImage(image);
		}
	}

	@Override
	public FragmentManager movableColorViewGetFragmentManager(
			MovableColorView colorView) {
		return this.getFragmentManager();
	}
}
