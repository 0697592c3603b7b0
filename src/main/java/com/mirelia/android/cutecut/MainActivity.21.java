package com.mirelia.android.cutecut;
import android.view.TextureView;
import com.mirelia.android.cutecut.aveditor.LayerProperties;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;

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

    private float scale;
    private ProjectManager projectManager;
    Util.Size defaultResizableViewLayerSize;
    private RootLayout rootView;
    private CustomTextureView textureView;
    private EditAreaScrollView editAreaScrollView;

    /*
     * Handles the transition commands chosen from the transition list popup, adding
     * transitions to the selected segment and updating its audio and video properties.
     */
    @Override
    public void popupTransitionListViewCommandIdDidSelect(PopupTransitionListView popupTransitionListView, int cmdId) {
        popupTransitionListView.dismiss();
        Segment segment = this.editAreaScrollView.getEditingSegmentView().getSegment();
        Util.Point defaultLayerPosition = null;
        Util.Size defaultLayerSize = null;
        Util.Size playbackSize = new Util.Size(this.textureView.getMeasuredWidth(), this.textureView.getMeasuredHeight());
        // Layer position and size are computed only for these visual types. For any other type
        // they stay null, and the slide presets below read them.
        if (segment.type().equals("IMAGE") ||
                segment.type().equals("TEXT") ||
                segment.type().equals("DRAWING") ||
                segment.type().equals("MOVIE")) {
            LayerProperties prop = segment.layerPropertiesWithDestinationSize(playbackSize);
            defaultLayerPosition = new Util.Point(prop.position);
            // The position is moved into root view coordinates so it matches playbackFrame, which
            // the slide presets also convert into root view coordinates.
            defaultLayerPosition = Util.convertPoint(defaultLayerPosition, this.textureView, this.rootView);
            // The base size is scaled by the layer's own scale. For example, a 200x100 base with
            // xscale 1.5 gives a width of 300.
            defaultLayerSize = new Util.Size(this.defaultResizableViewLayerSize);
            if (prop.xscale != 1) {
                defaultLayerSize.width *= prop.xscale;
            }
            if (prop.yscale != 1) {
                defaultLayerSize.height *= prop.yscale;
            }
        }
        switch (cmdId) {
            case R.integer.commandid_transitiontype_closeout:
            case R.integer.commandid_transitiontype_openin:
            case R.integer.commandid_transitiontype_openincloseout: {
                _addUndo();
                int tId1 = 0;
                int tId2 = 0;

                if (cmdId == R.integer.commandid_transitiontype_openincloseout ||
                        cmdId == R.integer.commandid_transitiontype_openin) {
                    // Tries a 1 second opening transition at time 0 first. A result of 0 or less
                    // means it was not added, so it retries at 0.5 seconds.
                    tId1 = segment.addTransitionAfterTime(1, 0);
                    if (tId1 <= 0) {
                        tId1 = segment.addTransitionAfterTime(0.5f, 0);
                    }
                }
                if (cmdId == R.integer.commandid_transitiontype_openincloseout ||
                        cmdId == R.integer.commandid_transitiontype_closeout) {
                    // The start is set 1 second before the segment's end so the transition
                    // finishes exactly at the end. For example, rangeStart 2 and rangeDuration 6
                    // give a start of 7 that runs to 8.
                    tId2 = segment.addTransitionAfterTime(1, segment.rangeStart() + segment.rangeDuration() - 1);
                    if (tId2 <= 0) {
                        tId2 = segment.addTransitionAfterTime(0.5f, segment.rangeStart() + segment.rangeDuration() - 0.5f);
                    }
                }
                if (tId1 > 0) {
                    // Later transition ids are shifted before the native call so the native ids
                    // stay aligned with the segment's ids after the insertion.
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId1);
                    // Start and duration are passed as fractions of the segment's range. For
                    // example, a 1 second transition in a 4 second range has a duration of 0.25.
                    jniAddSegmentTransition(segment.getAvId(), tId1, segment.transitionStart(tId1) / segment.rangeDuration(),
                            segment.transitionDuration(tId1) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId1));
                    // An x crop of 0.5 on both corners narrows the layer to a vertical centre
                    // line. The opening transition (true) and the closing transition (false) each
                    // get this centre-line crop.
                    segment.setTransitionCropTopLeft(tId1, true, new Util.Point(0.5f, 0));
                    segment.setTransitionCropBottomRight(tId1, true, new Util.Point(0.5f, 1));
                    this._setSegmentTransitionAVProperties(segment, tId1);
                }
                if (tId2 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId2);
                    jniAddSegmentTransition(segment.getAvId(), tId2,
                            segment.transitionStart(tId2) / segment.rangeDuration(),
                            segment.transitionDuration(tId2) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId2));
                    segment.setTransitionCropTopLeft(tId2, false, new Util.Point(0.5f, 0));
                    segment.setTransitionCropBottomRight(tId2, false, new Util.Point(0.5f, 1));
                    this._setSegmentTransitionAVProperties(segment, tId2);
                }
                // The segment view is refreshed only after all transitions are registered, so it
                // draws both of them.
                this.editAreaScrollView.getEditingSegmentView().updateSegmentWithScale(this.scale, true);
                // When both transitions exist, the closing one becomes the selected transition.
                if (tId2 > 0) {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId2);
                } else {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId1);
                }
                this.projectManager.setModified(true);
                this._preparePlay(200);
                break;
            }
            case R.integer.commandid_transitiontype_upin:
            case R.integer.commandid_transitiontype_upindownout:
            case R.integer.commandid_transitiontype_downinupout:
            case R.integer.commandid_transitiontype_downin:
            case R.integer.commandid_transitiontype_downout:
            case R.integer.commandid_transitiontype_upout: {
                _addUndo();
                int tId1 = 0;
                int tId2 = 0;

                if (cmdId == R.integer.commandid_transitiontype_upindownout ||
                        cmdId == R.integer.commandid_transitiontype_downinupout ||
                        cmdId == R.integer.commandid_transitiontype_upin ||
                        cmdId == R.integer.commandid_transitiontype_downin) {
                    tId1 = segment.addTransitionAfterTime(1, 0);
                    if (tId1 <= 0) {
                        tId1 = segment.addTransitionAfterTime(0.5f, 0);
                    }
                }
                if (cmdId == R.integer.commandid_transitiontype_upindownout ||
                        cmdId == R.integer.commandid_transitiontype_downinupout ||
                        cmdId == R.integer.commandid_transitiontype_upout ||
                        cmdId == R.integer.commandid_transitiontype_downout) {
                    tId2 = segment.addTransitionAfterTime(1, segment.rangeStart() + segment.rangeDuration() - 1);
                    if (tId2 <= 0) {
                        tId2 = segment.addTransitionAfterTime(0.5f, segment.rangeStart() + segment.rangeDuration() - 0.5f);
                    }
                }
                Util.Rect playbackFrame = new Util.Rect(0, 0, this.textureView.getMeasuredWidth(), this.textureView.getMeasuredHeight());
                playbackFrame = Util.convertRect(playbackFrame, this.textureView, this.rootView);
                // The user's own x translation is kept, so the layer moves only vertically.
                float x = segment.userTransformTranslation().x;
                // This gives the vertical offset, as a fraction of the playback height, that
                // pushes the layer fully past the top edge. For example, with top 100, layer
                // height 200, position y 400 and frame height 800, the offset is
                // -(100-100-400)/800 = 0.5.
                float y = -(playbackFrame.top - defaultLayerSize.height / 2 - defaultLayerPosition.y) / playbackFrame.height;

                if (tId1 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId1);

                    jniAddSegmentTransition(segment.getAvId(), tId1,
                            segment.transitionStart(tId1) / segment.rangeDuration(),
                            segment.transitionDuration(tId1) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId1));
                    // For up-in motions the offset is negated, and the other opening motions use
                    // it unchanged. The closing motions below mirror this.
                    if (cmdId == R.integer.commandid_transitiontype_upindownout ||
                            cmdId == R.integer.commandid_transitiontype_upin) {
                        segment.setTransitionTranslation(tId1, true, new Util.Point(x, -y));
                    } else {
                        segment.setTransitionTranslation(tId1, true, new Util.Point(x, y));
                    }
                    this._setSegmentTransitionAVProperties(segment, tId1);
                }
                if (tId2 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId2);

                    jniAddSegmentTransition(segment.getAvId(), tId2,
                            segment.transitionStart(tId2) / segment.rangeDuration(),
                            segment.transitionDuration(tId2) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId2));
                    if (cmdId == R.integer.commandid_transitiontype_downinupout ||
                            cmdId == R.integer.commandid_transitiontype_upout) {
                        segment.setTransitionTranslation(tId2, false, new Util.Point(x, -y));
                    } else {
                        segment.setTransitionTranslation(tId2, false, new Util.Point(x, y));
                    }
                    this._setSegmentTransitionAVProperties(segment, tId2);
                }
                this.editAreaScrollView.getEditingSegmentView().updateSegmentWithScale(this.scale, true);
                if (tId2 > 0) {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId2);
                } else {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId1);
                }
                this.projectManager.setModified(true);
                this._preparePlay(200);
                break;
            }
            case R.integer.commandid_transitiontype_leftin:
            case R.integer.commandid_transitiontype_leftinrightout:
            case R.integer.commandid_transitiontype_rightinleftout:
            case R.integer.commandid_transitiontype_rightin:
            case R.integer.commandid_transitiontype_leftout:
            case R.integer.commandid_transitiontype_rightout: {
                _addUndo();
                int tId1 = 0;
                int tId2 = 0;

                if (cmdId == R.integer.commandid_transitiontype_leftinrightout ||
                        cmdId == R.integer.commandid_transitiontype_rightinleftout ||
                        cmdId == R.integer.commandid_transitiontype_leftin ||
                        cmdId == R.integer.commandid_transitiontype_rightin) {
                    tId1 = segment.addTransitionAfterTime(1, 0);
                    if (tId1 <= 0) {
                        tId1 = segment.addTransitionAfterTime(0.5f, 0);
                    }
                }
                if (cmdId == R.integer.commandid_transitiontype_leftinrightout ||
                        cmdId == R.integer.commandid_transitiontype_rightinleftout ||
                        cmdId == R.integer.commandid_transitiontype_leftout ||
                        cmdId == R.integer.commandid_transitiontype_rightout) {
                    tId2 = segment.addTransitionAfterTime(1, segment.rangeStart() + segment.rangeDuration() - 1);
                    if (tId2 <= 0) {
                        tId2 = segment.addTransitionAfterTime(0.5f, segment.rangeStart() + segment.rangeDuration() - 0.5f);
                    }
                }
                Util.Rect playbackFrame = new Util.Rect(0, 0, this.textureView.getMeasuredWidth(), this.textureView.getMeasuredHeight());
                playbackFrame = Util.convertRect(playbackFrame, this.textureView, this.rootView);
                // The user's y translation is kept, so the layer moves only horizontally.
                float y = segment.userTransformTranslation().y;
                // This is the horizontal version of the vertical offset above. It is measured from
                // the playback frame's left edge and divided by the frame width, and left-side
                // motions negate it.
                float x = -(playbackFrame.left - defaultLayerSize.width / 2 - defaultLayerPosition.x) / playbackFrame.width;
                if (tId1 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId1);

                    jniAddSegmentTransition(segment.getAvId(), tId1,
                            segment.transitionStart(tId1) / segment.rangeDuration(),
                            segment.transitionDuration(tId1) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId1));
                    if (cmdId == R.integer.commandid_transitiontype_leftinrightout ||
                            cmdId == R.integer.commandid_transitiontype_leftin) {
                        segment.setTransitionTranslation(tId1, true, new Util.Point(-x, y));
                    } else {
                        segment.setTransitionTranslation(tId1, true, new Util.Point(x, y));
                    }
                    this._setSegmentTransitionAVProperties(segment, tId1);
                }
                if (tId2 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId2);

                    jniAddSegmentTransition(segment.getAvId(), tId2,
                            segment.transitionStart(tId2) / segment.rangeDuration(),
                            segment.transitionDuration(tId2) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId2));
                    if (cmdId == R.integer.commandid_transitiontype_rightinleftout ||
                            cmdId == R.integer.commandid_transitiontype_leftout) {
                        segment.setTransitionTranslation(tId2, false, new Util.Point(-x, y));
                    } else {
                        segment.setTransitionTranslation(tId2, false, new Util.Point(x, y));
                    }
                    this._setSegmentTransitionAVProperties(segment, tId2);
                }
                this.editAreaScrollView.getEditingSegmentView().updateSegmentWithScale(this.scale, true);
                if (tId2 > 0) {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId2);
                } else {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId1);
                }
                this.projectManager.setModified(true);
                this._preparePlay(200);
                break;
            }
            case R.integer.commandid_transitiontype_shrinkinshrinkout:
            case R.integer.commandid_transitiontype_growingrowout:
            case R.integer.commandid_transitiontype_shrinkin:
            case R.integer.commandid_transitiontype_growin:
            case R.integer.commandid_transitiontype_shrinkout:
            case R.integer.commandid_transitiontype_growout: {
                _addUndo();
                int tId1 = 0;
                int tId2 = 0;

                if (cmdId == R.integer.commandid_transitiontype_shrinkinshrinkout ||
                        cmdId == R.integer.commandid_transitiontype_growingrowout ||
                        cmdId == R.integer.commandid_transitiontype_shrinkin ||
                        cmdId == R.integer.commandid_transitiontype_growin) {
                    tId1 = segment.addTransitionAfterTime(1, 0);
                    if (tId1 <= 0) {
                        tId1 = segment.addTransitionAfterTime(0.5f, 0);
                    }
                }
                if (cmdId == R.integer.commandid_transitiontype_shrinkinshrinkout ||
                        cmdId == R.integer.commandid_transitiontype_growingrowout ||
                        cmdId == R.integer.commandid_transitiontype_shrinkout ||
                        cmdId == R.integer.commandid_transitiontype_growout) {
                    tId2 = segment.addTransitionAfterTime(1, segment.rangeStart() + segment.rangeDuration() - 1);
                    if (tId2 <= 0) {
                        tId2 = segment.addTransitionAfterTime(0.5f, segment.rangeStart() + segment.rangeDuration() - 0.5f);
                    }
                }
                Util.Rect playbackFrame = new Util.Rect(0, 0, this.textureView.getMeasuredWidth(), this.textureView.getMeasuredHeight());
                playbackFrame = Util.convertRect(playbackFrame, this.textureView, this.rootView);
                // The factors 0.2 and 5 are reciprocals. They multiply the scale the transition
                // already has, so shrinking takes the layer to a fifth of that scale and enlarging
                // takes it to five times.
                float shrink = 0.2f;
                float enlarge = 5;
                if (tId1 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId1);

                    jniAddSegmentTransition(segment.getAvId(), tId1,
                            segment.transitionStart(tId1) / segment.rangeDuration(),
                            segment.transitionDuration(tId1) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId1));
                    Util.Point scale = segment.transitionScale(tId1, true);
                    if (cmdId == R.integer.commandid_transitiontype_shrinkinshrinkout ||
                            cmdId == R.integer.commandid_transitiontype_shrinkin) {
                        // Shrink-in starts enlarged and grow-in starts shrunk, so the layer
                        // reaches its normal size when the transition ends.
                        segment.setTransitionScale(tId1, true, new Util.Point(scale.x * enlarge, scale.y * enlarge));
                    } else {
                        segment.setTransitionScale(tId1, true, new Util.Point(scale.x * shrink, scale.y * shrink));
                    }
                    this._setSegmentTransitionAVProperties(segment, tId1);
                }
                if (tId2 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId2);

                    jniAddSegmentTransition(segment.getAvId(), tId2,
                            segment.transitionStart(tId2) / segment.rangeDuration(),
                            segment.transitionDuration(tId2) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId2));
                    Util.Point scale = segment.transitionScale(tId2, true);
                    if (cmdId == R.integer.commandid_transitiontype_shrinkinshrinkout ||
                            cmdId == R.integer.commandid_transitiontype_shrinkout) {
                        segment.setTransitionScale(tId2, false, new Util.Point(scale.x * shrink, scale.y * shrink));
                    } else {
                        segment.setTransitionScale(tId2, false, new Util.Point(scale.x * enlarge, scale.y * enlarge));
                    }
                    this._setSegmentTransitionAVProperties(segment, tId2);
                }
                this.editAreaScrollView.getEditingSegmentView().updateSegmentWithScale(this.scale, true);
                if (tId2 > 0) {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId2);
                } else {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId1);
                }
                this.projectManager.setModified(true);
                this._preparePlay(200);
                break;
            }
            case R.integer.commandid_transitiontype_wipein:
            case R.integer.commandid_transitiontype_wipeinwipeout:
            case R.integer.commandid_transitiontype_wipeout: {
                _addUndo();
                int tId1 = 0;
                int tId2 = 0;

                if (cmdId == R.integer.commandid_transitiontype_wipeinwipeout ||
                        cmdId == R.integer.commandid_transitiontype_wipein) {
                    tId1 = segment.addTransitionAfterTime(1, 0);
                    if (tId1 <= 0) {
                        tId1 = segment.addTransitionAfterTime(0.5f, 0);
                    }
                }
                if (cmdId == R.integer.commandid_transitiontype_wipeinwipeout ||
                        cmdId == R.integer.commandid_transitiontype_wipeout) {
                    tId2 = segment.addTransitionAfterTime(1, segment.rangeStart() + segment.rangeDuration() - 1);
                    if (tId2 <= 0) {
                        tId2 = segment.addTransitionAfterTime(0.5f, segment.rangeStart() + segment.rangeDuration() - 0.5f);
                    }
                }
                if (tId1 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId1);

                    jniAddSegmentTransition(segment.getAvId(), tId1,
                            segment.transitionStart(tId1) / segment.rangeDuration(),
                            segment.transitionDuration(tId1) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId1));
                    // For a wipe, the opening transition starts as a zero-width strip at the left
                    // edge, and the closing transition ends as a zero-width strip at the right
                    // edge.
                    segment.setTransitionCropTopLeft(tId1, true, new Util.Point(0, 0));
                    segment.setTransitionCropBottomRight(tId1, true, new Util.Point(0, 1));
                    this._setSegmentTransitionAVProperties(segment, tId1);
                }
                if (tId2 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId2);

                    jniAddSegmentTransition(segment.getAvId(), tId2,
                            segment.transitionStart(tId2) / segment.rangeDuration(),
                            segment.transitionDuration(tId2) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId2));
                    segment.setTransitionCropTopLeft(tId2, false, new Util.Point(1, 0));
                    segment.setTransitionCropBottomRight(tId2, false, new Util.Point(1, 1));
                    this._setSegmentTransitionAVProperties(segment, tId2);
                }
                this.editAreaScrollView.getEditingSegmentView().updateSegmentWithScale(this.scale, true);
                if (tId2 > 0) {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId2);
                } else {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId1);
                }
                this.projectManager.setModified(true);
                this._preparePlay(200);
                break;
            }
            case R.integer.commandid_transitiontype_fadein:
            case R.integer.commandid_transitiontype_fadeinfadeout:
            case R.integer.commandid_transitiontype_fadeout: {
                _addUndo();
                int tId1 = 0;
                int tId2 = 0;
                if (cmdId == R.integer.commandid_transitiontype_fadeinfadeout ||
                        cmdId == R.integer.commandid_transitiontype_fadein) {
                    tId1 = segment.addTransitionAfterTime(1, 0);
                    if (tId1 <= 0) {
                        tId1 = segment.addTransitionAfterTime(0.5f, 0);
                    }
                }
                if (cmdId == R.integer.commandid_transitiontype_fadeinfadeout ||
                        cmdId == R.integer.commandid_transitiontype_fadeout) {
                    tId2 = segment.addTransitionAfterTime(1, segment.rangeStart() + segment.rangeDuration() - 1);
                    if (tId2 <= 0) {
                        tId2 = segment.addTransitionAfterTime(0.5f, segment.rangeStart() + segment.rangeDuration() - 0.5f);
                    }
                }
                if (tId1 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId1);

                    jniAddSegmentTransition(segment.getAvId(), tId1,
                            segment.transitionStart(tId1) / segment.rangeDuration(),
                            segment.transitionDuration(tId1) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId1));
                    // Fades are also registered on the second AV id, unlike the motion presets,
                    // which register only the first.
                    jniAddSegmentTransition(segment.getAvId2(), tId1,
                            segment.transitionStart(tId1) / segment.rangeDuration(),
                            segment.transitionDuration(tId1) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId1));
                    segment.setTransitionTransparency(tId1, true, 1.0f);
                    // Mix volume is set only for segments with audio, so the fade affects sound as
                    // well as opacity.
                    if (segment.hasAudio()) {
                        segment.setTransitionMixVolume(tId1, true, 0);
                    }
                    this._setSegmentTransitionAVProperties(segment, tId1);
                }
                if (tId2 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId2);

                    jniAddSegmentTransition(segment.getAvId(), tId2,
                            segment.transitionStart(tId2) / segment.rangeDuration(),
                            segment.transitionDuration(tId2) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId2));
                    jniAddSegmentTransition(segment.getAvId2(), tId2,
                            segment.transitionStart(tId2) / segment.rangeDuration(),
                            segment.transitionDuration(tId2) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId2));
                    segment.setTransitionTransparency(tId2, false, 1);
                    if (segment.hasAudio()) {
                        segment.setTransitionMixVolume(tId2, false, 0);
                    }
                    this._setSegmentTransitionAVProperties(segment, tId2);
                }
                this.editAreaScrollView.getEditingSegmentView().updateSegmentWithScale(this.scale, true);
                if (tId2 > 0) {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId2);
                } else {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId1);
                }
                this.projectManager.setModified(true);
                this._preparePlay(200);
                break;
            }
            case R.integer.commandid_transitiontype_custom: {
                this._addUndo();
                float pointerTime = this._currentPointerTime();
                // A pointer within 0.05 seconds of the segment start is snapped to the start, so a
                // custom transition placed near the beginning begins exactly at it.
                if (Util.compareTime(pointerTime, this.editAreaScrollView.getEditingSegmentView().getSegment().rangeStart(),
                        0.05f) == 0) {
                    pointerTime = this.editAreaScrollView.getEditingSegmentView().getSegment().rangeStart();
                }
                int tId = this.editAreaScrollView.getEditingSegmentView().getSegment().addTransitionAfterTime(1, pointerTime);
                if (tId <= 0) {
                    tId = this.editAreaScrollView.getEditingSegmentView().getSegment().addTransitionAfterTime(0.5f, pointerTime);
                }
                // Unlike the presets, the view is refreshed and tId is selected before the outcome
                // is checked, so tId is selected even when it is 0 or less.
                this.editAreaScrollView.getEditingSegmentView().updateSegmentWithScale(this.scale, true);
                this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId);
                // The project is marked modified only when a transition was actually added.
                if (tId > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId);
                    jniAddSegmentTransition(segment.getAvId(), tId,
                            segment.transitionStart(tId) / segment.rangeDuration(),
                            segment.transitionDuration(tId) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId));
                    jniAddSegmentTransition(segment.getAvId2(), tId,
                            segment.transitionStart(tId) / segment.rangeDuration(),
                            segment.transitionDuration(tId) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId));
                    this._setSegmentTransitionAVProperties(segment, tId);
                    this.projectManager.setModified(true);
                } else {
                    // When there was no room for a transition, the toolbar is refreshed and an
                    // error message is shown.
                    this._updateEditingMovieTransitionToolBarButtons();
                    Util.showTextMessage(this, R.string.main_no_space_for_a_transition_error_text);
                }
                break;
            }
        }
    }
}
