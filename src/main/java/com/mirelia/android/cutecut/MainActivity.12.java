package com.mirelia.android.cutecut;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import com.mirelia.android.cutecut.aveditor.DrawingSegment;
import com.mirelia.android.cutecut.aveditor.ImageSegment;
import com.mirelia.android.cutecut.aveditor.LayerProperties;
import com.mirelia.android.cutecut.aveditor.MovieSegment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.SegmentView;
import com.mirelia.android.cutecut.aveditor.TextSegment;
import com.mirelia.android.cutecut.aveditor.TrackView;
import com.mirelia.android.cutecut.aveditor.UserHabits;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;
import java.nio.ByteBuffer;

public class MainActivity extends CommonActicity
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

    private Toolbar titleBar;
    private RootLayout rootView;
    private CustomTextureView textureView;

    private float scale;

    private TrackView currentTrackView;

    private TrackView newEmptyTrackView;

    private Util.Size videoSize;

    private ProjectManager projectManager;

    private GutterAreaScrollView gutterAreaScrollView;
    private EditAreaScrollView editAreaScrollView;

    /////////////////////// Tool Bar Variables /////////////////////////
    // Main Tool Bar
    ScrollableToolBar scrollableToolBar;

    // Edit Drawing Variables
    CanvasView canvasView;
    MovableColorView movableColorView;
    MovableDrawingToolsView movableDrawingToolsView;
    MovableFontView movableFontView;
    boolean savingDrawingImage;

    // Crop Variables
    FrameLayout cropViewBackView;
    CropView cropView;

    // Edit Transition
    private int editingTransitionBeginOrEnd;

    // Drawing
    void _toEditDrawing(final SegmentView segmentView) {
        segmentView.setEditing(true);

        DrawingSegment segment = (DrawingSegment) segmentView.getSegment();
        _editDrawingOnSegment(segment);
    }

    void _newDrawingSegment() {
        float time = _currentPointerTime();

        if (newEmptyTrackView != null) {
            TrackView trackView = currentTrackView;
            String segmentType = "DRAWING";
            float duration = 2.0f;

            _addUndo();

            float startTime = time;
            // When the current track is not the empty placeholder, the new drawing is placed after
            // existing content there, or at the pointer if that is later.
            if (currentTrackView != newEmptyTrackView) {
                startTime = currentTrackView.startTimeForAddSegment();
                startTime = time > startTime ? time : startTime;
                // A nudge of 0.01 s past the start puts the pointer inside the new segment rather
                // than on its boundary.
                _scrollEditAreaToTime(startTime > 0 ? startTime + 0.01f : startTime, true);

                _seekToTime(startTime > 0 ? startTime + 0.01f : startTime, true);
            }

            Util.Size videoSize = _videoSizeForExport();
            final Segment segment = new DrawingSegment(videoSize, startTime, duration, this, UserHabits.getInstance(this));
            segment.setListener(this);
            segment.setRangeDuration(duration);

            final SegmentView segmentView = trackView.addSegment(segment);
            segmentView.setSegment(segment);
            segment.setTrackId((int) trackView.getTag());
            segmentView.updateSegmentWithScale(scale, true);
            trackView.setType(segmentType);
            gutterAreaScrollView.setButtonType((int) trackView.getTag(), segmentType);
            if (segment != null) {
                projectManager.addSegment(segment, segmentView);
                editAreaScrollView.registerStateObserverForSegmentView(segmentView);
                // Using the empty placeholder track turns it into a real track, so a fresh empty
                // track is added to keep one available.
                if (trackView == newEmptyTrackView) {
                    _addEmptySegment();
                }

                // delay to edit the segment
                final SegmentView toEditSegmentView = segmentView;
                Handler handler = new Handler();
                // The editor opens after a delay so the new segment view is added and laid out
                // first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _toEditDrawing(toEditSegmentView);
                    }
                }, 500);
            }
        }
    }

    void _editDrawingOnSegment(final DrawingSegment segment) {
        // Only one drawing session runs at a time; a second call while the canvas exists does
        // nothing.
        if (canvasView == null) {
            Util.Size videoSize = _videoSizeForExport();

            Util.Size screenSize = Util.getScreenSizeInPixelsRegardlessDeviceOrientation(this);
            // Canvas size is orientation-independent: the shorter root side is width, the longer
            // one height.
            Util.Size canvasSize = new Util.Size(Math.min(rootView.getMeasuredWidth(), rootView.getMeasuredHeight()), Math.max(rootView.getMeasuredWidth(), rootView.getMeasuredHeight()));

            // textureView
            Util.Rect textureViewFrame = new Util.Rect(0, 0, textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
            Util.Rect textureViewFrameOnRootView = Util.convertRect(textureViewFrame, textureView, rootView);
            Util.Rect frame = textureViewFrameOnRootView;

            Bitmap image = segment.fileImage();

            // font view, hidden until needed
            Util.Rect movableFontViewFrame = new Util.Rect(getResources().getDimensionPixelSize(R.dimen.main_drawing_font_view_left_margin), getResources().getDimensionPixelSize(R.dimen.main_drawing_font_view_top_margin), 100.0f, 20.0f);
            Util.Rect movableFontViewFrameInLandscape = new Util.Rect(getResources().getDimensionPixelSize(R.dimen.main_drawing_font_view_left_margin), getResources().getDimensionPixelSize(R.dimen.main_drawing_font_view_top_margin), 100.0f, 20.0f);
            MovableFontView movableFontView = new MovableFontView(this, movableFontViewFrame, movableFontViewFrameInLandscape, Util.isLandscape(this));
            movableFontView.setVisibility(View.INVISIBLE);
            movableFontView.setFontViewListener(this);
            rootView.addView(movableFontView);
            this.movableFontView = movableFontView;

            CanvasView canvasView = new CanvasView(this, frame, videoSize);
            canvasView.setCanvasImage(image);
            canvasView.setListener(this);
            canvasView.setFontName(movableFontView.fontName());

            // keep the segment from being drawn by the player while it is edited
            jniSetSegmentEnabled(segment.getAvId(), false);
            rootView.addView(canvasView);
            this.canvasView = canvasView;

            Util.Rect movableColorViewFrame;

            int movableColorViewSizeInLandscape = (int) getResources().getDimensionPixelSize(R.dimen.main_drawing_color_view_size);
            int movableColorViewWidth = movableColorViewSizeInLandscape;
            int movableColorViewHeight = movableColorViewSizeInLandscape;

            int drawingToolsViewSizeInLandscape = (int) getResources().getDimensionPixelSize(R.dimen.main_drawing_tool_button_bounds_width);

            int drawingToolsViewWidth = drawingToolsViewSizeInLandscape * 6; // portrait
            int drawingToolsViewHeight = drawingToolsViewSizeInLandscape * 2; // portrait

            int drawingToolsViewWidthInLandscape = drawingToolsViewSizeInLandscape * 3;
            int drawingToolsViewHeightInLandscape = drawingToolsViewSizeInLandscape * 4;

            int statusBarHeight = titleBar.getMeasuredHeight();

            // Portrait splits the spare screen width into three equal gaps: left of the color
            // view, between the two views, and right of the tools view.
            int portraitGap = (int) ((screenSize.width - movableColorViewWidth - drawingToolsViewWidth) / 3.0f);
            int portraitColorViewBottomMargin = Util.dip2px(this, 20);
            if (Util.isPad(this)) {
                portraitColorViewBottomMargin = Util.dip2px(this, 50);
            }

            // Landscape splits the spare height the same way, after leaving room for the title
            // bar.
            int landscapeGap = (int) ((screenSize.width - statusBarHeight - movableColorViewHeight - drawingToolsViewHeightInLandscape) / 3.0f);
            int landscapeColorViewRightMargin = Util.dip2px(this, 20);
            if (Util.isPad(this)) {
                landscapeColorViewRightMargin = Util.dip2px(this, 50);
            }

            movableColorViewFrame = new Util.Rect(portraitGap, canvasSize.height - movableColorViewWidth - portraitColorViewBottomMargin, movableColorViewWidth, movableColorViewHeight);
            Util.Rect movableColorViewFrameInLandscape = new Util.Rect(screenSize.height - movableColorViewWidth - landscapeColorViewRightMargin, statusBarHeight + landscapeGap + drawingToolsViewHeightInLandscape + landscapeGap, movableColorViewWidth, movableColorViewHeight);

            MovableColorView movableColorView = new MovableColorView(this, movableColorViewFrame, movableColorViewFrameInLandscape, Util.isLandscape(this));

            movableColorView.setCanvasSize(videoSize);
            movableColorView.setColorViewListener(this);
            rootView.addView(movableColorView);
            this.movableColorView = movableColorView;

            Util.Rect movableDrawingToolsViewFrame;
            movableDrawingToolsViewFrame = new Util.Rect(portraitGap + movableColorViewWidth + portraitGap, canvasSize.height - drawingToolsViewHeight - portraitColorViewBottomMargin, drawingToolsViewWidth, drawingToolsViewHeight);

            Util.Rect movableDrawingToolsViewFrameInLandscape = new Util.Rect(screenSize.height - drawingToolsViewWidthInLandscape - landscapeColorViewRightMargin, statusBarHeight + landscapeGap, drawingToolsViewWidthInLandscape, drawingToolsViewHeightInLandscape);

            MovableDrawingToolsView movableDrawingToolsView = new MovableDrawingToolsView(this, movableDrawingToolsViewFrame, movableDrawingToolsViewFrameInLandscape, Util.isLandscape(this));

            movableDrawingToolsView.setListener(this);
            movableDrawingToolsView.setToolsViewListener(this);

            rootView.addView(movableDrawingToolsView);
            this.movableDrawingToolsView = movableDrawingToolsView;

            canvasView.setLineWidth(movableDrawingToolsView.lineWidth());
            canvasView.setHardness(movableDrawingToolsView.hardness());
            movableColorView.setHardness(movableDrawingToolsView.hardness());

            // The font view is brought above the canvas and the palettes so it is not hidden when
            // shown.
            rootView.bringChildToFront(movableFontView);

            _hideResizableView();

            _hideScrollableToolBarTemporarily();
            _setNavigationRightBarButtonItemAsDone();

            editAreaScrollView.setUserInteractionEnabled(false);

            _preparePlay(200);
            TipManager.sharedTipManager().showTip("PatternDrawButtonTip", movableDrawingToolsView.brushTypeButton(), 500, Util.isLandscape(this));
        }
    }

    void _endEditDrawing() {
        if (canvasView != null) {
            TipManager.sharedTipManager().hideTip();

            if (editAreaScrollView.getEditingSegmentView() != null) {
                final DrawingSegment segment = (DrawingSegment) editAreaScrollView.getEditingSegmentView().getSegment();

                if (segment != null) {
                    _addUndo();
                    projectManager.setModified(true);

                    // async to avoid blocking further control
                    final Bitmap canvasImage = canvasView.canvasImage();

                    // pop up the wait view
                    final Util.Point popupWaitViewTargetPoint = new Util.Point(canvasView.getX() + canvasView.getMeasuredWidth() / 2, canvasView.getY() + canvasView.getMeasuredHeight() / 2);
                    final PopupWaitView waitView = PopupWaitView.popupWaitViewInLayout(this, rootView, popupWaitViewTargetPoint);
                    // Stays true until the image is saved and the controls are refreshed, marking
                    // that a save is still in progress.
                    savingDrawingImage = true;

                    final Handler handler = new Handler();
                    Thread saveCanvasImgThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Stores the drawing off the UI thread; all view and player updates
                            // are posted back through the handler, which was made on the UI
                            // thread.
                            segment.setDrawingImage(canvasImage);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // dismiss the wait view
                                    waitView.dismiss();

                                    projectManager.segmentViewBySegment(segment).updateSegmentWithScale(scale, false);

                                    // let the player draw the segment again
                                    jniSetSegmentEnabled(segment.getAvId(), true);

                                    _preparePlay(0);

                                    Handler handler2 = new Handler();
                                    handler2.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            _adjustEditingControlStates(_currentPointerTime());
                                            savingDrawingImage = false;
                                        }
                                    }, 100);

                                }
                            }, 50);
                        }
                    });
                    saveCanvasImgThread.start();
                }

                // The drawing views are removed right away while the save continues in the
                // background.
                rootView.removeView(canvasView);
                canvasView = null;

                rootView.removeView(movableColorView);
                movableColorView = null;

                rootView.removeView(movableDrawingToolsView);
                movableDrawingToolsView = null;

                rootView.removeView(movableFontView);
                movableFontView = null;

                _setNavigationRightBarButtonItemAsNormal();
                _restoreTemporarilyHiddenScrollableToolBar();

                editAreaScrollView.setUserInteractionEnabled(true);

                TipManager.sharedTipManager().showTip("ToolButtonHelpTip", scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_edit_transition), 1000, Util.isLandscape(this));
            }
        }
    }

    void _adjustEditDrawingPosition() {
        if (canvasView != null) {
            // textureView
            Util.Rect textureViewFrame = new Util.Rect(0, 0, textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
            Util.Rect textureViewFrameOnRootView = Util.convertRect(textureViewFrame, textureView, rootView);
            Util.Rect frame = textureViewFrameOnRootView;

            canvasView.setFrame(frame);
        }

        if (movableColorView != null) {
            movableColorView.changeOrientation(Util.isLandscape(this));
        }

        if (movableDrawingToolsView != null) {
            movableDrawingToolsView.changeOrientation(Util.isLandscape(this));
        }

        if (movableFontView != null) {
            movableFontView.changeOrientation(Util.isLandscape(this));
        }
    }

    // crop

    // to crop the segment; if bitmap is null, the image is taken from the segment
    boolean grabbingImageAsync;
    PopupWaitView cropWaitView;
    void _cropOnSegment(Segment segment, Bitmap bitmap) {
        // do not crop while an image is being grabbed asynchronously
        if (cropView == null && !grabbingImageAsync) {
            Bitmap image = bitmap;

            if (image == null) {
                if (segment.type().equals("IMAGE") || segment.type().equals("DRAWING")) {
                    image = ((ImageSegment)segment).image();
                }
                else if (segment.type().equals("MOVIE")) {
                    float time = _currentPointerTime();
                    // Clamps the pointer into the segment's visible range so the grabbed frame
                    // always belongs to this segment, even when the pointer sits before or after
                    // it.
                    if (time < segment.rangeStart()) {
                        time = segment.rangeStart();
                    }
                    else if (time > segment.rangeStart() + segment.rangeDuration()) {
                        time = segment.rangeStart() + segment.rangeDuration();
                    }

                    MovieSegment movieSegment = (MovieSegment) segment;
                    if (movieSegment.isMediaCodecEnabled()) {
                        // Media-codec grabbing is asynchronous: this call returns at once with no
                        // image, and grabbingImageAsync blocks re-entry until the grabbed frame
                        // comes back (presumably through this method again with a non-null
                        // bitmap).
                        time -= segment.rangeStart();
                        // Maps timeline time to source-file time: offset into the segment, scaled
                        // by speed, plus the trim start. Example: rangeStart 10 s, pointer 12 s,
                        // speed 2, trim 3 s gives (12-10)*2+3 = 7 s.
                        time = (time * segment.speed()) + ((MovieSegment) segment).trimStartIgnoreSpeed();
                        // Keeps the source time from going below the trimmed start.
                        if (time < ((MovieSegment) segment).trimStartIgnoreSpeed()) {
                            time = ((MovieSegment) segment).trimStartIgnoreSpeed();
                        }

                        // The grab position is passed in milliseconds, so 7 s becomes 7000.
                        movieSegment.mediaCodecGrabImage((int)(time * 1000), 0.25f, 1);
                        grabbingImageAsync = true;

                        Util.Rect textureViewRect = new Util.Rect(0, 0, textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
                        Util.Rect textureViewRectOnRootView = Util.convertRect(textureViewRect, textureView, rootView);
                        Util.Point point = new Util.Point(textureViewRectOnRootView.left + textureViewRectOnRootView.width / 2.0f, textureViewRectOnRootView.top + textureViewRectOnRootView.height / 2.0f);
                        cropWaitView = PopupWaitView.popupWaitViewInLayout(this, rootView, point);
                    }
                    else {
                        int[] imageSize = new int[2];
                        byte[] imageBuffer = jniGrabVideoSegmentImage(segment.getAvId(), time, imageSize);
                        // A null buffer leaves image null, so no crop UI opens and nothing
                        // changes.
                        if (imageBuffer != null) {
                            Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
                            // The buffer is copied as RGB_565, so the native side must fill
                            // imageSize and return 2 bytes per pixel; a size mismatch makes
                            // copyPixelsFromBuffer throw.
                            image = Bitmap.createBitmap(imageSize[0], imageSize[1], bitmapConfig);
                            image.copyPixelsFromBuffer(ByteBuffer.wrap(imageBuffer));
                        }
                    }
                }
                else if (segment.type().equals("TEXT")) {
                    LayerProperties backLayerProperties = segment.defaultLayerPropertiesWithDestinationSize(videoSize);
                    LayerProperties layerProperties = segment.layerPropertiesWithDestinationSize(videoSize);
                    // The text is rendered at its on-video size: video size times the default
                    // layer scale times the segment's own scale on each axis.
                    Util.Size textureSize = new Util.Size(videoSize.width * backLayerProperties.xscale * layerProperties.xscale, videoSize.height * backLayerProperties.yscale * layerProperties.yscale);

                    TextSegment textSegment = (TextSegment) segment;

                    int color = textSegment.color();
                    int borderColor = textSegment.borderColor();
                    int[] imageSize = new int[2];
                    byte[] imageBuffer = nativeCreateTextBitmap((int) (textureSize.width), (int) (textureSize.height), textSegment.text(), (int)textSegment.fontSizeInVideoSize(videoSize), Color.red(color), Color.green(color), Color.blue(color), textSegment.fontName(), textSegment.alignment(), (int)textSegment.borderWidth(), Color.red(borderColor), Color.green(borderColor), Color.blue(borderColor), imageSize);
                    if (imageBuffer != null) {
                        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
                        // The text bitmap uses ARGB_8888 (4 bytes per pixel) so the transparency
                        // around the glyphs is kept.
                        image = Bitmap.createBitmap(imageSize[0], imageSize[1], bitmapConfig);
                        image.copyPixelsFromBuffer(ByteBuffer.wrap(imageBuffer));
                    }
                }
            }

            if (image != null) {
                // Only set on the asynchronous movie path; dismissed here once the grabbed frame
                // arrives.
                if (cropWaitView != null) {
                    cropWaitView.dismiss();
                    cropWaitView = null;
                }

                // Step 1
                // background view behind the crop view
                cropViewBackView = new FrameLayout(this);
                cropViewBackView.setBackgroundColor(projectManager.getBackgroundColor());
                Util.Rect layoutFrame = new Util.Rect(0, 0, textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
                Util.Rect layoutFrameOnTextureView = Util.convertRect(layoutFrame, textureView, rootView);
                cropViewBackView.setLayoutParams(Util.layoutParamsByFrame(layoutFrameOnTextureView));
                cropViewBackView.setAlpha(0.0f);
                rootView.addView(cropViewBackView);
                cropViewBackView.animate().alpha(1.0f).setDuration(200);

                // Step 2
                Util.Point cropTopLeft = segment.cropTopLeft();
                Util.Point cropBottomRight = segment.cropBottomRight();
                boolean cropForChangeVideoSize = true;

                int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
                // Editing the begin or end side of a transition crops that transition's own
                // rectangle instead of the segment crop; a positive editingTransitionBeginOrEnd
                // selects one side, zero the other, and a negative value means no transition side
                // is being edited.
                if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
                    cropTopLeft = segment.transitionCropTopLeft(transitionId, editingTransitionBeginOrEnd > 0);
                    cropBottomRight = segment.transitionCropBottomRight(transitionId, editingTransitionBeginOrEnd > 0);
                    cropForChangeVideoSize = false;
                }

                // Crop points become a rectangle: width and height are the bottom-right minus the
                // top-left.
                Util.Rect cropRect = new Util.Rect(cropTopLeft.x, cropTopLeft.y, cropBottomRight.x - cropTopLeft.x, cropBottomRight.y - cropTopLeft.y);
                Util.Rect videoRect = new Util.Rect(0, 0, textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
                // The image is letterboxed into the texture view so the crop overlay lines up with
                // the preview picture.
                Util.Rect rect = Util.fitSizeInRect(image.getWidth(), image.getHeight(), videoRect);
                Util.Rect frame = Util.convertRect(rect, textureView, rootView);

                CropView cropView = new CropView(this, frame, image, cropRect, cropForChangeVideoSize);
                cropView.setAlpha(0.0f);
                rootView.addView(cropView);
                this.cropView = cropView;
                cropView.animate().alpha(1.0f).setDuration(200);

                _hideResizableView();

                _hideScrollableToolBarTemporarily();
                _hideScrollableToolBar2Temporarily();

                _setNavigationRightBarButtonItemAsDone();

                editAreaScrollView.setUserInteractionEnabled(false);
            }
        }
    }

    void _endCrop() {
        if (cropView != null) {
            Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
            if (segment != null) {
                Util.Rect rect = cropView.getCropRect();
                Util.Point newCropTopLeft = new Util.Point(rect.left, rect.top);
                Util.Point newCropBottomRight = new Util.Point(rect.left + rect.width, rect.top + rect.height);

                Util.Point cropTopLeft = segment.cropTopLeft();
                Util.Point cropBottomRight = segment.cropBottomRight();

                int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
                if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
                    cropTopLeft = segment.transitionCropTopLeft(transitionId, editingTransitionBeginOrEnd > 0);
                    cropBottomRight = segment.transitionCropBottomRight(transitionId, editingTransitionBeginOrEnd > 0);
                }

                // Undo is recorded and the project marked modified only when the crop actually
                // changed.
                if (!(cropTopLeft.equalsToPoint(newCropTopLeft) &&
                      cropBottomRight.equalsToPoint(newCropBottomRight))) {
                    _addUndo();
                    projectManager.setModified(true);

                    if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
                        segment.setTransitionCropTopLeft(transitionId, editingTransitionBeginOrEnd > 0, newCropTopLeft);
                        segment.setTransitionCropBottomRight(transitionId, editingTransitionBeginOrEnd > 0, newCropBottomRight);
                        // Property id 8 carries the top-left crop point and 9 the bottom-right,
                        // both for transitions and, below, for the segment itself; the native side
                        // is handed the values stored back in the segment.
                        jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 8, segment.transitionCropTopLeft(transitionId, editingTransitionBeginOrEnd > 0).x, segment.transitionCropTopLeft(transitionId, editingTransitionBeginOrEnd > 0).y, 0, 0);
                        jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 9, segment.transitionCropBottomRight(transitionId, editingTransitionBeginOrEnd > 0).x, segment.transitionCropBottomRight(transitionId, editingTransitionBeginOrEnd > 0).y, 0, 0);
                    }
                    else {
                        segment.setCropTopLeft(newCropTopLeft);
                        segment.setCropBottomRight(newCropBottomRight);
                        jniSetSegmentProperty(segment.getAvId(), 8, segment.cropTopLeft().x, segment.cropTopLeft().y, 0, 0);
                        jniSetSegmentProperty(segment.getAvId(), 9, segment.cropBottomRight().x, segment.cropBottomRight().y, 0, 0);
                    }
                }

                _preparePlay(0);
            }

            // The crop UI is torn down even when no segment is being edited, so cropView is always
            // null afterwards.
            rootView.removeView(cropView);
            cropView = null;

            rootView.removeView(cropViewBackView);
            cropViewBackView = null;

            _setNavigationRightBarButtonItemAsNormal();

            Handler handler = new Handler();
            // Control states are refreshed after a delay, once the views and player have settled.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _adjustEditingControlStates(_currentPointerTime());
                }
            }, 500);

            _restoreTemporarilyHiddenScrollableToolBar();
            _restoreTemporarilyHiddenScrollableToolBar2();

            editAreaScrollView.setUserInteractionEnabled(true);

            _updateEditingMovieTransitionToolBarButtons();

            _seekToTime(true);
        }
    }

}
