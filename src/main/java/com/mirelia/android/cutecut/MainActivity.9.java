package com.mirelia.android.cutecut;
import android.graphics.Color;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.widget.ImageButton;
import com.mirelia.android.cutecut.aveditor.DrawingSegment;
import com.mirelia.android.cutecut.aveditor.ImageSegment;
import com.mirelia.android.cutecut.aveditor.LayerProperties;
import com.mirelia.android.cutecut.aveditor.LayerSegment;
import com.mirelia.android.cutecut.aveditor.MovieSegment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.TextSegment;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;

public class MainActivity extends CommonActicity implements MainLayout.OnMeasureListener, TextureView.SurfaceTextureListener, Segment.SegmentListener, GutterAreaScrollView.GutterAreaScrollViewListener, EditAreaScrollView.EditAreaScrollViewListener, ResizableView.ResizableViewListener, ScrollableToolBar.ScrollableToolBarObserver, PopupSliderView.PopupSliderViewListener, PopupFontListView.PopupFontListViewListener, MovableView.MovableViewListener, MovableDrawingToolsView.MovableDrawingToolsViewListener, MovableColorView.MovableColorViewListener, CanvasView.CanvasViewListener, MovableFontView.MovableFontViewListener, AudioRecordingView.AudioRecordingViewListener, PopupColorsView.PopupColorsViewListener, PopupTransitionListView.PopupTransitionListViewListener, PopupEasingFunctionsView.PopupEasingFunctionsViewListener, CustomTextureView.CustomTextureViewListener, RootLayout.OnMeasureListener, FullscreenControlView.FullscreenControlViewListener {

    // variables

    private ProjectManager projectManager;
    private float scale;

    private RootLayout rootView;
    private CustomTextureView textureView;
    ResizableView resizableView;
    ScrollableToolBar scrollableToolBar2;
    private EditAreaScrollView editAreaScrollView;

    private Util.Size videoSize;
    Util.Point defaultResizableViewLayerPosition;
    Util.Size defaultResizableViewLayerSize;
    private int editingTransitionBeginOrEnd;
    boolean timeInImageSegmentTimeRange;

    /**
     * Recomputes the handle frame around a layer from the segment's default and current
     * properties. The default frame is cached for later resets and aspect fits. Does nothing until
     * the texture view has been measured, because a zero width would give a zero frame.
     */
    void _updateResizableViewAroundLayerSegment(LayerSegment layerSegment, boolean animated) {
        if (resizableView != null && textureView != null && textureView.getMeasuredWidth() != 0) {
            // get main view size and layer size
            Util.Size mainViewSize = new Util.Size(textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
            // Defaults are computed for the on-screen preview size, not the project video size, so
            // the frame matches what is drawn in the texture view.
            LayerProperties defaultProp = layerSegment.defaultLayerPropertiesWithDestinationSize(mainViewSize);
            Util.Size defaultLayerSize = new Util.Size();
            // Default size is the content's natural size times the default scale. For example, a
            // 1920x1080 movie with default scale 0.5 gives a 960x540 frame.
            if (layerSegment.type().equals("MOVIE")) {
                Util.Size contentSize = ((MovieSegment) layerSegment).videoSize();
                defaultLayerSize.width = contentSize.width * defaultProp.xscale;
                defaultLayerSize.height = contentSize.height * defaultProp.yscale;
            } else if (layerSegment.type().equals("IMAGE")|| layerSegment.type().equals("DRAWING")) {
                // Drawing segments are cast to ImageSegment here, so DRAWING must stay a subtype
                // of it.
                Util.Size contentSize = ((ImageSegment) layerSegment).originalImageSize();
                defaultLayerSize.width = contentSize.width * defaultProp.xscale;
                defaultLayerSize.height = contentSize.height * defaultProp.yscale;
            } else if (layerSegment.type().equals("TEXT")) {
                // Text has no intrinsic content size, so the whole preview area is scaled instead.
                defaultLayerSize.width = textureView.getMeasuredWidth() * defaultProp.xscale;
                defaultLayerSize.height = textureView.getMeasuredHeight() * defaultProp.yscale;
            }
            Util.Point layerPosition = new Util.Point(defaultProp.position);
            // Positions are in texture view coordinates and must be converted to root view
            // coordinates, because the resizable view is placed in the root layout.
            layerPosition = Util.convertPoint(layerPosition, textureView, rootView);
            // Copies are stored so later changes to the local point and size do not alter the
            // cached defaults.
            defaultResizableViewLayerPosition = new Util.Point(layerPosition);
            defaultResizableViewLayerSize = new Util.Size(defaultLayerSize);

            // current position
            LayerProperties prop;
            int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
            // A transition endpoint is edited only when a transition is selected and
            // editingTransitionBeginOrEnd is 0 or 1. The value -1 means no endpoint, so the
            // segment's own properties apply.
            if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
                prop = layerSegment.transitionLayerProperties(transitionId, editingTransitionBeginOrEnd > 0, mainViewSize);
            } else {
                prop = layerSegment.layerPropertiesWithDestinationSize(mainViewSize);
            }
            layerPosition = new Util.Point(prop.position);
            layerPosition = Util.convertPoint(layerPosition, textureView, rootView);
            // The current scale multiplies the default size. For example, a 960x540 default with
            // xscale 1.5 becomes 1440 wide. Scale 1 is skipped because it leaves the size
            // unchanged.
            if (prop.xscale != 1) {
                defaultLayerSize.width *= prop.xscale;
            }
            if (prop.yscale != 1) {
                defaultLayerSize.height *= prop.yscale;
            }
            // The cached default size is passed along so the view can relate the current frame to
            // the unscaled one.
            resizableView.setCurrentContentPosition(layerPosition, defaultLayerSize, prop.xrotation, prop.yrotation, prop.zrotation, prop.anchorPoint, defaultResizableViewLayerSize, animated);
        }
    }

    /**
     * Shows per-segment options next to the handles. Item ids 0 to 4 must stay in step with the
     * switch in the click listener. Does nothing for a null segment or when no handles are shown.
     */
    void _popupResizableViewOptionsMenu(final Segment segment, Util.Point position) {
        if (segment == null)
        {
            return;
        }
        if (resizableView == null) {
            return;
        }

        final int editingTransitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();

        PopupMenu popupMenu;
        // In landscape the overflow menu style attribute is passed explicitly. Portrait uses the
        // default popup style.
        if (Util.isLandscape(this)) {
            popupMenu = new PopupMenu(this, resizableView, 0, R.attr.actionOverflowMenuStyle, 0);
        } else {
            popupMenu = new PopupMenu(this, resizableView);
        }


        String title = getString(R.string.main_resizable_view_options_maintain_aspect_ratio_text);
        MenuItem menuItem = popupMenu.getMenu().add(Menu.NONE, 0, 0, title);
        menuItem.setTitle(Util.addTextStyle(title, Color.WHITE, false));

        title = getString(R.string.main_resizable_view_options_restore_default_text);
        menuItem = popupMenu.getMenu().add(Menu.NONE, 1, 1, title);
        menuItem.setTitle(Util.addTextStyle(title, Color.WHITE, false));

        // Content editing and original size are offered only outside transition editing (id 0 or
        // less). Only one of them appears, depending on the segment type.
        if (segment.type().equals("TEXT") && editingTransitionId <= 0) {
            title = getString(R.string.main_resizable_view_options_edit_text_text);
            menuItem = popupMenu.getMenu().add(Menu.NONE, 2, 2, title);
            menuItem.setTitle(Util.addTextStyle(title, Color.WHITE, true));
        } else if (segment.type().equals("IMAGE") && editingTransitionId <= 0) {
            title = getString(R.string.main_resizable_view_options_original_size_text);
            menuItem = popupMenu.getMenu().add(Menu.NONE, 3, 3, title);
            menuItem.setTitle(Util.addTextStyle(title, Color.WHITE, false));
        } else if (segment.type().equals("DRAWING") && editingTransitionId <= 0) {
            title = getString(R.string.main_resizable_view_options_edit_painting_text);
            menuItem = popupMenu.getMenu().add(Menu.NONE, 4, 4, title);
            menuItem.setTitle(Util.addTextStyle(title, Color.WHITE, true));
        }

        // setup callback
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                switch (itemId) {
                    case 0:
                        _resizableViewOperation1(segment);
                        break;

                    case 1:
                        _resizableViewOperation2(segment);
                        break;

                    case 2:
                        _resizableViewOperation3(segment);
                        break;

                    case 3:
                        _resizableViewOperation4(segment);
                        break;

                    // Id 4 shares the id 2 handler, which chooses text or drawing editing by
                    // segment type.
                    case 4:
                        _resizableViewOperation3(segment);
                        break;

                    default:
                        break;
                }
                return true;
            }
        });

        // popup
        popupMenu.show();
    }

    /**
     * Shrinks the current frame to the content's aspect ratio, keeping position, rotation and
     * anchor. The larger side is trimmed equally on both edges. For example, a 400x300 frame with
     * 1920x1080 content gives scale min(0.208, 0.278) = 0.208. That fits 400x225, with insets of 0
     * horizontally and 37 on top and bottom.
     */
    void _resizableViewOperation1(Segment segment) {
        if (resizableView == null) {
            return;
        }
        if (segment.type().equals("MOVIE")) {
            Util.Size videoSize = ((MovieSegment) segment).videoSize();
            Util.Size contentSize = new Util.Size();
            Util.Point contentUserPosition = new Util.Point();
            float[] contentUserRotation = new float[3];
            Util.Point contentUserAnchorPoint = new Util.Point();
            resizableView.currentContentPosition(contentUserPosition, contentSize, contentUserRotation, contentUserAnchorPoint);
            float scale = Math.min(contentSize.width / videoSize.width, contentSize.height / videoSize.height);
            Util.Rect rect = new Util.Rect(0, 0, contentSize.width, contentSize.height);
            // Inset amounts are cast to int, so odd leftovers lose up to one unit per side.
            rect = Util.rectInset(rect, (int) ((rect.width - videoSize.width * scale) / 2), (int) ((rect.height - videoSize.height * scale) / 2), (int) ((rect.width - videoSize.width * scale) / 2), (int) ((rect.height - videoSize.height * scale) / 2));
            resizableView.setCurrentContentPosition(contentUserPosition, new Util.Size(rect.width, rect.height), contentUserRotation[0], contentUserRotation[1], contentUserRotation[2], contentUserAnchorPoint, defaultResizableViewLayerSize, true);
            // The geometry callback is invoked directly so the new frame is applied as if the user
            // had dragged it.
            resizableViewContentLayerGeometryDidChange(resizableView);
        } else if (segment.type().equals("IMAGE")|| segment.type().equals("DRAWING")) {
            Util.Size videoSize = ((ImageSegment) segment).originalImageSize();
            Util.Size contentSize = new Util.Size();
            Util.Point contentUserPosition = new Util.Point();
            float[] contentUserRotation = new float[3];
            Util.Point contentUserAnchorPoint = new Util.Point();
            resizableView.currentContentPosition(contentUserPosition, contentSize, contentUserRotation, contentUserAnchorPoint);
            float scale = Math.min(contentSize.width / videoSize.width, contentSize.height / videoSize.height);
            Util.Rect rect = new Util.Rect(0, 0, contentSize.width, contentSize.height);
            rect = Util.rectInset(rect, (int) ((rect.width - videoSize.width * scale) / 2), (int) ((rect.height - videoSize.height * scale) / 2), (int) ((rect.width - videoSize.width * scale) / 2), (int) ((rect.height - videoSize.height * scale) / 2));
            resizableView.setCurrentContentPosition(contentUserPosition, new Util.Size(rect.width, rect.height), contentUserRotation[0], contentUserRotation[1], contentUserRotation[2], contentUserAnchorPoint, defaultResizableViewLayerSize, true);
            resizableViewContentLayerGeometryDidChange(resizableView);
        } else if (segment.type().equals("TEXT")) {
            // Text uses the cached default frame as its aspect reference. While a transition
            // endpoint is edited, that frame is first scaled by the segment's current scale.
            Util.Size videoSize = defaultResizableViewLayerSize;
            Util.Size contentSize = new Util.Size();
            Util.Point contentUserPosition = new Util.Point();
            float[] contentUserRotation = new float[3];
            Util.Point contentUserAnchorPoint = new Util.Point();
            LayerProperties defaultProp = segment.layerPropertiesWithDestinationSize(new Util.Size(textureView.getMeasuredWidth(), textureView.getMeasuredHeight()));
            int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
            if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
                videoSize = new Util.Size(defaultResizableViewLayerSize.width * defaultProp.xscale, defaultResizableViewLayerSize.height * defaultProp.yscale);
            }
            resizableView.currentContentPosition(contentUserPosition, contentSize, contentUserRotation, contentUserAnchorPoint);
            float scale = Math.min(contentSize.width / videoSize.width, contentSize.height / videoSize.height);
            Util.Rect rect = new Util.Rect(0, 0, contentSize.width, contentSize.height);
            rect = Util.rectInset(rect, (int) ((rect.width - videoSize.width * scale) / 2), (int) ((rect.height - videoSize.height * scale) / 2), (int) ((rect.width - videoSize.width * scale) / 2), (int) ((rect.height - videoSize.height * scale) / 2));
            resizableView.setCurrentContentPosition(contentUserPosition, new Util.Size(rect.width, rect.height), contentUserRotation[0], contentUserRotation[1], contentUserRotation[2], contentUserAnchorPoint, defaultResizableViewLayerSize, true);
            resizableViewContentLayerGeometryDidChange(resizableView);
        }

        projectManager.setModified(true);
    }

    /**
     * Restores default geometry. When a transition endpoint is edited, only that endpoint is
     * reset. Otherwise the segment's user transform and crop are reset. Either way the new values
     * are pushed to the native side.
     */
    void _resizableViewOperation2(Segment segment) {
        if (resizableView == null) {
            return;
        }

        // Undo is recorded before any property changes, so undoing restores the pre-reset state.
        _addUndo();

        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            // After the model is reset, every endpoint property is re-read and sent under its
            // numeric id: 1 transparency, 2 translation, 3 scale, 4 to 6 rotations, 7 anchor, 8
            // and 9 crop, 20 to 28 color. These ids must match what the native side expects.
            segment.setTransitionAsDefault(transitionId, editingTransitionBeginOrEnd > 0);
            boolean isEnd = editingTransitionBeginOrEnd > 0;
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isEnd, 1, (float) segment.transitionTransparency(transitionId, isEnd), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isEnd, 2, (float) segment.transitionTranslation(transitionId, isEnd).x, (float) segment.transitionTranslation(transitionId, isEnd).y, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isEnd, 3, (float) segment.transitionScale(transitionId, isEnd).x, (float) segment.transitionScale(transitionId, isEnd).y, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isEnd, 4, (float) segment.transitionRotation(transitionId, isEnd), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isEnd, 5, (float) segment.transitionRotationX(transitionId, isEnd), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isEnd, 6, (float) segment.transitionRotationY(transitionId, isEnd), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isEnd, 7, (float) segment.transitionAnchorPoint(transitionId, isEnd).x, (float) segment.transitionAnchorPoint(transitionId, isEnd).y, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isEnd, 8, (float) segment.transitionCropTopLeft(transitionId, isEnd).x, (float) segment.transitionCropTopLeft(transitionId, isEnd).y, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isEnd, 9, (float) segment.transitionCropBottomRight(transitionId, isEnd).x, (float) segment.transitionCropBottomRight(transitionId, isEnd).y, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isEnd, 20, (float) segment.transitionColorSaturation(transitionId, isEnd), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isEnd, 21, (float) segment.transitionColorBrightness(transitionId, isEnd), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isEnd, 22, (float) segment.transitionColorContrast(transitionId, isEnd), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isEnd, 23, (float) segment.transitionColorWhiteBalance(transitionId, isEnd), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isEnd, 24, (float) segment.transitionColorExposure(transitionId, isEnd), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isEnd, 25, (float) segment.transitionColorHue(transitionId, isEnd), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isEnd, 26, (float) segment.transitionColorRed(transitionId, isEnd), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isEnd, 27, (float) segment.transitionColorGreen(transitionId, isEnd), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isEnd, 28, (float) segment.transitionColorBlue(transitionId, isEnd), 0, 0, 0);
            if (segment.type().equals("MOVIE")) {
                // Mix volume (id 15) goes to the segment's second native id, and only for movies.
                jniSetSegmentTransitionProperty(segment.getAvId2(), transitionId, isEnd, 15, (float) segment.transitionMixVolume(transitionId, isEnd), 0, 0, 0);
            }
        } else {
            // Flip is reset in the model but is not among the properties sent below.
            segment.setUserTransformTranslation(new Util.Point());
            segment.setUserTransformScale(new Util.Point(1, 1));
            segment.setUserTransformRotation(0);
            segment.setUserTransformRotationX(0);
            segment.setUserTransformRotationY(0);
            segment.setUserTransformFlip(0);
            // Anchor (0.5, 0.5) is the layer centre.
            segment.setUserTransformAnchorPoint(new Util.Point(0.5f, 0.5f));
            segment.setCropTopLeft(Segment.SEGMENT_DEFAULT_CROP_TOP_LEFT);
            segment.setCropBottomRight(Segment.SEGMENT_DEFAULT_CROP_BOTTOM_RIGHT);
            jniSetSegmentProperty(segment.getAvId(), 2, (float) segment.userTransformTranslation().x, (float) segment.userTransformTranslation().y, 0, 0);
            jniSetSegmentProperty(segment.getAvId(), 3, (float) segment.userTransformScale().x, (float) segment.userTransformScale().y, 0, 0);
            jniSetSegmentProperty(segment.getAvId(), 4, (float) segment.userTransformRotation(), 0, 0, 0);
            jniSetSegmentProperty(segment.getAvId(), 5, (float) segment.userTransformRotationX(), 0, 0, 0);
            jniSetSegmentProperty(segment.getAvId(), 6, (float) segment.userTransformRotationY(), 0, 0, 0);
            jniSetSegmentProperty(segment.getAvId(), 7, (float) segment.userTransformAnchorPoint().x, (float) segment.userTransformAnchorPoint().y, 0, 0);
            jniSetSegmentProperty(segment.getAvId(), 8, (float) segment.cropTopLeft().x, (float) segment.cropTopLeft().y, 0, 0);
            jniSetSegmentProperty(segment.getAvId(), 9, (float) segment.cropBottomRight().x, (float) segment.cropBottomRight().y, 0, 0);
        }
        _updateEditingSegmentToolBarButtons();
        _updateResizableViewWithAnimation(true);
        // Playback is prepared again so the preview reflects the reset values.
        _preparePlay(0);

        // dirty
        projectManager.setModified(true);
    }

    void _resizableViewOperation3(Segment segment) {
        if (segment.type().equals("TEXT")) {
            _editTextOnSegment((TextSegment) segment);
        } else if (segment.type().equals("DRAWING")) {
            _editDrawingOnSegment((DrawingSegment) segment);
        }
    }

    /**
     * Sets the user scale so an image shows at its original pixel size. The scale is the inverse
     * of the default scale, so a default of 0.5 gives a user scale of 2. Defaults here use
     * videoSize, not the preview size. Only IMAGE segments are handled. Any other type, or no
     * handles shown, leaves the segment unchanged.
     */
    void _resizableViewOperation4(Segment segment) {
        if (resizableView == null) {
            return;
        }
        if (segment.type().equals("IMAGE")) {
            _addUndo();

            LayerProperties defaultProp = segment.defaultLayerPropertiesWithDestinationSize(videoSize);
            Util.Size imageSize = ((ImageSegment) segment).originalImageSize();
            Util.Size defaultLayerSize = new Util.Size(imageSize.width * defaultProp.xscale, imageSize.height * defaultProp.yscale);
            float xScale = imageSize.width / defaultLayerSize.width;
            float yScale = imageSize.height / defaultLayerSize.height;
            segment.setUserTransformScale(new Util.Point(xScale, yScale));

            jniSetSegmentProperty(segment.getAvId(), 3, (float) segment.userTransformScale().x, (float) segment.userTransformScale().y, 0, 0);
            _updateEditingSegmentToolBarButtons();
            _updateResizableViewWithAnimation(true);
            _preparePlay(0);

            // dirty
            projectManager.setModified(true);
        }
    }

    /**
     * Syncs handles and toolbar buttons with the playhead while a segment is edited. Toolbar tag 3
     * selects transition editing. Any other tag, or no second toolbar, selects ordinary segment
     * editing.
     */
    void _adjustEditingControlStates(float pointerTime) {
        if (editAreaScrollView.isEditing()) {
            Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
            if (scrollableToolBar2 == null || (Integer) scrollableToolBar2.getTag() != 3) {
                // Handles are shown only while the playhead is inside the editable area, and are
                // created or removed only on a state change.
                if (segment.inSegmentEditableArea(pointerTime)) {
                    if (resizableView == null) {
                        _showResizableViewAroundSegment(segment);
                        _updateEditingSegmentToolBarButtons();
                    }
                } else if (resizableView != null) {
                    _hideResizableView();
                    _updateEditingSegmentToolBarButtons();
                }

                boolean inRange = true;
                // The range is half-open: the start is included and start plus duration is
                // excluded.
                if ((pointerTime < segment.rangeStart()) || (pointerTime >= segment.rangeStart() + segment.rangeDuration())) {
                    inRange = false;
                }
                // Buttons are refreshed only when the in-range state flips, not on every pointer
                // move.
                if (timeInImageSegmentTimeRange != inRange) {
                    _updateEditingSegmentToolBarButtons();
                }
                timeInImageSegmentTimeRange = inRange;
            } else {
                if (editAreaScrollView.getEditingSegmentView().getTransitionId() > 0) {
                    int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
                    float beginTime = segment.transitionStart(transitionId) + segment.rangeStart();
                    float endTime = beginTime + segment.transitionDuration(transitionId);
                    float transitionDuration = segment.transitionDuration(transitionId);
                    // The endpoint handles appear only within 0.1 of the transition's begin or
                    // end. Transitions shorter than 0.2 never show them, which keeps the two
                    // windows from overlapping. The begin time is tested first and gives 1. The
                    // end time gives 0.
                    if (transitionDuration >= 0.2 && (Util.compareTime(beginTime, pointerTime, 0.1f) == 0 || Util.compareTime(endTime, pointerTime, 0.1f) == 0)) {
                        editingTransitionBeginOrEnd = Util.compareTime(beginTime, pointerTime, 0.1f) == 0 ? 1 : 0;
                        if (resizableView == null) {
                            _updateEditingMovieTransitionToolBarButtons();
                            _showResizableViewAroundSegment(segment);
                        }
                    } else {
                        editingTransitionBeginOrEnd = -1;
                        if (resizableView != null) {
                            _updateEditingMovieTransitionToolBarButtons();
                            _hideResizableView();
                        }

                        // Away from the endpoints, audio segments refresh the toolbar whenever the
                        // volume button is still enabled, so its state tracks the playhead.
                        if (segment.type().equals("MUSIC") || segment.type().equals("VOICE")) {
                            ImageButton buttonVolume = scrollableToolBar2.buttonByCommandId(R.integer.commandid_movietransition_volume);
                            if (buttonVolume.isEnabled()) {
                                _updateEditingMovieTransitionToolBarButtons();
                            }
                        }
                    }
                } else {
                    // With no transition selected, -1 makes later geometry edits apply to the
                    // segment itself.
                    editingTransitionBeginOrEnd = -1;
                    if (resizableView != null) {
                        _updateEditingMovieTransitionToolBarButtons();
                        _hideResizableView();
                    }
                }
            }
        }
    }

    /**
     * Uses the current playhead time as the reference point.
     */
    void _showEditingSegmentToolBarForSegment(Segment segment) {
        _showEditingSegmentToolBarForSegment(segment, _currentPointerTime());
    }

}
