package com.mirelia.android.cutecut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.view.TextureView;
import android.widget.EditText;
import com.mirelia.android.cutecut.aveditor.DrawingSegment;
import com.mirelia.android.cutecut.aveditor.ImageSegment;
import com.mirelia.android.cutecut.aveditor.LayerProperties;
import com.mirelia.android.cutecut.aveditor.LayerSegment;
import com.mirelia.android.cutecut.aveditor.MovieSegment;
import com.mirelia.android.cutecut.aveditor.MusicSegment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.SegmentView;
import com.mirelia.android.cutecut.aveditor.TextSegment;
import com.mirelia.android.cutecut.aveditor.TrackView;
import com.mirelia.android.cutecut.aveditor.VoiceSegment;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends CommonActicity implements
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
    private RootLayout rootView;

    private CustomTextureView textureView;

    private GutterAreaScrollView gutterAreaScrollView;
    private EditAreaScrollView editAreaScrollView;
    private RulerAreaScrollView rulerAreaScrollView;
    private RulerAreaScrollView rulerAreaScrollView2;
    private TrackView currentTrackView;
    private float scale;

    private ProjectManager projectManager;
    private Util.Size videoSize;

    private TrackView newEmptyTrackView;

    int currentTrackId;

    ScrollableToolBar scrollableToolBar;
    ScrollableToolBar scrollableToolBar2;
    TooltipButton popupButton;
    PopupSliderView popupSliderView;

    boolean stickPointerTimeOnEnterEditing;
    float segmentStartTimeBeforeEditing;
    float segmentEndTimeBeforeEditing;
    private int editingTransitionBeginOrEnd;

    ResizableView resizableView;
    CanvasView canvasView;
    EditText textView;
    CropView cropView;
    Util.Point defaultResizableViewLayerPosition;
    Util.Size defaultResizableViewLayerSize;

    void _undoAction() {
        // Undo must not rebuild segments while the native renderer is busy, so it retries every
        // 100 ms on the main thread until the renderer reports idle, and only then pops the undo
        // stack.
        if (! jniIsRenderIdle()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    _undoAction();
                }
            }, 100);
            return;
        }

        // A null result means the undo stack is empty; in that case nothing in the UI or the
        // project has been touched yet.
        List<ArrayMap<String, Object>> segmentsProperties = projectManager.undo();
        if (segmentsProperties == null) {
            Util.showTextMessage(this, R.string.main_no_operation_to_undo_text);
            return;
        }

        // Animations are turned off for the whole rebuild so track, segment and resizable-view
        // changes apply at once; they are turned back on only at the end of this method.
        Util.setAnimationEnabled(false);

        boolean editingTransition = false;
        float editingSegmentTransitionStart = 0;
        float editingSegmentTransitionDuration = 0;
        int editingSegmentTransitionId = 0;
        String editingSegmentUid = null;

        // While the transition toolbar is open, this is recorded here so the same transition
        // editing state can be entered again after the rebuild.
        if (scrollableToolBar2 != null)
            editingTransition = true;

        if (editAreaScrollView.getEditingSegmentView() != null) {
            // The transition being edited is remembered by its start and duration, not by its id,
            // because the id may differ after the segment properties are replaced.
            if ((editingSegmentTransitionId = editAreaScrollView.getEditingSegmentView().getTransitionId()) > 0) {
                editingSegmentTransitionStart = editAreaScrollView.getEditingSegmentView().getSegment().transitionStart(editingSegmentTransitionId);
                editingSegmentTransitionDuration = editAreaScrollView.getEditingSegmentView().getSegment().transitionDuration(editingSegmentTransitionId);
            }
            // The uid is copied before editing is switched off so the same segment can be found
            // and put back into editing once all views are rebuilt.
            editingSegmentUid = new String(editAreaScrollView.getEditingSegmentView().getSegment().uid());
            editAreaScrollView.getEditingSegmentView().setEditing(false);
        }

        int buttonCommandId = 0;

        // The popup button is identified by its command id so the matching button of the rebuilt
        // toolbar can be highlighted again.
        if (popupButton != null)
            buttonCommandId = (Integer)popupButton.getTag();

        popupButton = null;

        // The scroll position is captured before the tracks are removed.
        Util.Point scrollOffset = new Util.Point(editAreaScrollView.getScrollX(), editAreaScrollView.getScrollY());

        editAreaScrollView.removeAllTracks();
        gutterAreaScrollView.removeAllButtons();

        // Resetting track ids is required by the cleanup loop below: any segment that is not given
        // a track again while the undo state is rebuilt keeps a track id of 0 or less and is
        // released.
        projectManager.resetAllSegmentsTrack();

        for (int i = 0; i < projectManager.count(); i++) {
            final SegmentView segmentView = projectManager.segmentViewAtIndex(i);
            this.editAreaScrollView.deregisterStateObserverForSegmentView(segmentView);
        }

        // Maps a track id from the restored properties to its newly created track view. Track ids
        // are used directly as indexes, so they must fall between 0 and 4095.
        TrackView[] trackById = new TrackView[4096];

        // Each entry describes one segment as it was in the restored state. Its "TrackId" is a
        // decimal string, and its "UId" ties it to an existing segment if there is one.
        for (final ArrayMap<String, Object> properties : segmentsProperties) {
            String uid = (String)properties.get("UId");
            int trackId = Integer.parseInt((String) properties.get("TrackId"));

            Segment segment;
            TrackView trackView;
            SegmentView segmentView;

            int index = projectManager.segmentIndexByUid(uid);
            // A uid with no existing segment belongs to a segment that the undone operation had
            // deleted, so the segment is created again from its saved properties. An unknown type
            // is skipped.
            if (index < 0) {
                segment = null;
                String type = (String)properties.get("Type");
                if (type.equals("MOVIE"))
                    segment = new MovieSegment(properties, this, true);
                else if (type.equals("IMAGE"))
                    segment = new ImageSegment(properties, this, true);
                else if (type.equals("DRAWING"))
                    segment = new DrawingSegment(properties, this, true);
                else if (type.equals("MUSIC"))
                    segment = new MusicSegment(properties, this, true);
                else if (type.equals("TEXT"))
                    segment = new TextSegment(properties, this, true);
                else if (type.equals("VOICE"))
                    segment = new VoiceSegment(properties, this, true);

                if (segment != null) {
                    segment.setListener(this);

                    // The track view is looked up with the id the new segment read from its
                    // properties. The segment is then moved to the tag of the track view actually
                    // created, which may differ from that id.
                    trackView = trackById[segment.trackId()];
                    if (trackView == null) {
                        // _addEmptySegment creates a fresh empty track and stores it in
                        // newEmptyTrackView, which this block then takes over for the restored
                        // track id.
                        _addEmptySegment();
                        trackView = newEmptyTrackView;
                        trackById[segment.trackId()] = trackView;
                        trackView.setType(type);
                        this.gutterAreaScrollView.setButtonType((Integer) trackView.getTag(), type);
                    }

                    segmentView = trackView.addSegment(segment);
                    segmentView.setSegment(segment);
                    segment.setTrackId((Integer) trackView.getTag());
                    segmentView.updateSegmentWithScale(this.scale, false);

                    projectManager.addSegment(segment, segmentView);

                    this.editAreaScrollView.registerStateObserverForSegmentView(segmentView);
                }

                // A newly created segment gets no native range or trim setup here; only existing
                // segments are pushed to the renderer below.
                continue;
            }

            segment = projectManager.segmentAtIndex(index);
            if (segment == null)
                continue;

            // An existing segment keeps its object and native ids and only takes on the restored
            // properties, so the renderer entries must be refreshed to match.
            segment.replaceProperties(properties);

            String type = segment.type();

            trackView = trackById[trackId];
            if (trackView == null) {
                _addEmptySegment();
                trackView = newEmptyTrackView;
                trackById[trackId] = trackView;
                trackView.setType(type);
                this.gutterAreaScrollView.setButtonType((Integer) trackView.getTag(), type);
            }

            segmentView = trackView.addSegment(segment);
            segmentView.setSegment(segment);
            segment.setTrackId((Integer) trackView.getTag());
            segmentView.updateSegmentWithScale(this.scale, false);

            projectManager.replaceSegmentViewAtIndex(segmentView, index);

            this.editAreaScrollView.registerStateObserverForSegmentView(segmentView);

            // Every segment has two native entries, getAvId and getAvId2, and both are given the
            // same range. Movies also set trim on both, but music and voice set trim on the first
            // one only.
            jniSetSegmentRangeStart(segment.getAvId(), segment.rangeStart());
            jniSetSegmentRangeStart(segment.getAvId2(), segment.rangeStart());

            if (segment.type().equals("MOVIE")) {
                MovieSegment movieSegment = (MovieSegment)segment;
                // Movie trim is sent without the speed factor applied, which differs from music
                // and voice trim.
                jniSetSegmentTrimStart(segment.getAvId(), movieSegment.trimStartIgnoreSpeed());
                jniSetSegmentTrimStart(segment.getAvId2(), movieSegment.trimStartIgnoreSpeed());
                jniSetSegmentTrimDuration(segment.getAvId(), movieSegment.trimDurationIgnoreSpeed());
                jniSetSegmentTrimDuration(segment.getAvId2(), movieSegment.trimDurationIgnoreSpeed());
            }
            else if (segment.type().equals("MUSIC")) {
                MusicSegment musicSegment = (MusicSegment)segment;
                jniSetSegmentTrimStart(segment.getAvId(), musicSegment.trimStart());
                jniSetSegmentTrimDuration(segment.getAvId(), musicSegment.trimDuration());
            }
            else if (segment.type().equals("VOICE")) {
                VoiceSegment voiceSegment = (VoiceSegment)segment;
                jniSetSegmentTrimStart(segment.getAvId(), voiceSegment.trimStart());
                jniSetSegmentTrimDuration(segment.getAvId(), voiceSegment.trimDuration());
            }

            jniSetSegmentRangeDuration(segment.getAvId(), segment.rangeDuration());
            jniSetSegmentRangeDuration(segment.getAvId2(), segment.rangeDuration());

            _setSegmentAVProperties(segment);
        }

        // Segments that did not appear in the restored state still carry the reset track id, so
        // they are released and their native entries removed. The index is stepped back after each
        // removal so the next segment is not skipped.
        for (int i = 0; i < projectManager.count(); i++) {
            Segment segment = projectManager.segmentAtIndex(i);
            if (segment.trackId() <= 0) {
                segment.release();

                jniRemoveSegment(segment.getAvId());
                jniRemoveSegment(segment.getAvId2());

                projectManager.removeSegmentAtIndex(i);
                i--;
            }
        }

        // Taking out all segments and adding them again in the same order rebuilds the internal
        // bookkeeping of the project manager. Afterwards the renderer is given the new order of
        // the visual segments.
        if (projectManager.count() > 0) {
            ArrayList<Segment> segments = new ArrayList<>(projectManager.count());
            ArrayList<SegmentView> segmentViews = new ArrayList<>(projectManager.count());
            for (int i = 0; i < projectManager.count(); i++) {
                segments.add(projectManager.segmentAtIndex(i));
                segmentViews.add(projectManager.segmentViewAtIndex(i));
            }

            projectManager.removeAllSegments();
            for (int i = 0; i < segments.size(); i++) {
                projectManager.addSegment(segments.get(i), segmentViews.get(i));
            }

            // The array is sized for the worst case in which every segment is visual; only the
            // returned count of entries is used.
            int[] visualSegmentIndies = new int[projectManager.count()];
            int visualSegmentCount = projectManager.getAllVisualSegmentsAVIndex(visualSegmentIndies);
            jniRearrangeVisualSegments(visualSegmentIndies, visualSegmentCount);
        }

        projectManager.updateDuration();
        this.rulerAreaScrollView.updateRulerByScale(this.scale, projectManager.getDuration());
        this.rulerAreaScrollView2.updateRulerByScale(this.scale, projectManager.getDuration());
        this.editAreaScrollView.updateTracksByScale(this.scale, projectManager.getDuration());

        // The native duration must be updated before seeking and preparing playback so that both
        // use the restored timeline.
        jniUpdateDuration();
        _seekToTime(true);
        _preparePlay(0);

        // After the rebuild, a trailing empty track is always added so there is room to drop new
        // segments.
        _addEmptySegment();

        if (projectManager.count() > 0) {
            // The current track is restored by its tag, falling back to the empty track if that
            // tag no longer exists. With an empty project, it is switched to the empty track only
            // when a positive track was selected.
            if (this.currentTrackId != 0) {
                this.currentTrackView = this.editAreaScrollView.trackByTag(this.currentTrackId);
                if (this.currentTrackView == null)
                    this.currentTrackView = this.newEmptyTrackView;
            }
            else {
                this.currentTrackView = this.newEmptyTrackView;
            }
        }
        else {
            if (this.currentTrackId > 0) {
                this.currentTrackView = this.newEmptyTrackView;
            }
        }

        if (editingSegmentUid != null) {
            int editingSegmentIndex = projectManager.segmentIndexByUid(editingSegmentUid);
            if (editingSegmentIndex >= 0) {
                // The flag is set only while editing is re-entered, so the pointer time is not
                // moved to the segment during this restore.
                stickPointerTimeOnEnterEditing = true;
                projectManager.segmentViewAtIndex(editingSegmentIndex).setEditing(true);
                stickPointerTimeOnEnterEditing = false;

                if (buttonCommandId != 0) {
                    TooltipButton button = scrollableToolBar.buttonByCommandId(buttonCommandId);
                    if (button != null)
                        button.setHighlighted(true);

                    popupButton = button;
                }

                if (editingTransition) {
                    scrollableToolBar.obscureIt();
                    _showEditingMovieTransitionToolBar();
                    editAreaScrollView.enterIntoTransitionEditing();
                    _hideResizableView();

                    if (editingSegmentTransitionId > 0) {
                        // If the restored segment view no longer has a transition selected, the
                        // transition with the same start and duration is searched for, both within
                        // 0.01 s. When no transitions remain at all, the slider popup is closed.
                        if (editAreaScrollView.getEditingSegmentView().getTransitionId() <= 0) {
                            if (editAreaScrollView.getEditingSegmentView().getSegment().transitionCount() > 0) {
                                for (int i = 0; i < editAreaScrollView.getEditingSegmentView().getSegment().transitionCount(); i++) {
                                    int transitionId = editAreaScrollView.getEditingSegmentView().getSegment().transitionIdAtIndex(i);
                                    float transitionStart = editAreaScrollView.getEditingSegmentView().getSegment().transitionStart(transitionId);
                                    float transitionDuration = editAreaScrollView.getEditingSegmentView().getSegment().transitionDuration(transitionId);
                                    if (Util.compareTime(transitionStart, editingSegmentTransitionStart, 0.01f) == 0 &&
                                            Util.compareTime(transitionDuration, editingSegmentTransitionDuration, 0.01f) == 0) {
                                        editAreaScrollView.getEditingSegmentView().setTransitionId(transitionId);
                                        break;
                                    }
                                }
                            }
                            else {
                                if (popupSliderView != null)
                                    popupSliderView.dismiss();
                            }
                        }
                    }
                }
            }
        }

        Util.setAnimationEnabled(true);

        // The project is marked modified even though undo returned to an earlier state.
        projectManager.setModified(true);
    }

    /**
     * Shifts the segment back so its start stays where it was when editing began, and moves the
     * other segments in the track by the change in length. The before-editing times are then reset
     * to the current values. Returns true only when something changed. For example, a segment
     * recorded at 2 to 5 that is now 1.5 to 5 is moved by +0.5 to 2 to 5.5, and the later segments
     * in its track move by 0.5.
     */
    boolean _adjustTrackForEditingSegment(Segment segment) {
        float segmentStartTime = segment.rangeStart();
        float segmentEndTime = segment.rangeStart() + segment.rangeDuration();
        boolean ret = false;
        // The exact comparison only guards the block; the 0.001 s tolerance checks inside decide
        // which edge actually moved.
        if (segmentStartTime != this.segmentStartTimeBeforeEditing ||
                segmentEndTime != this.segmentEndTimeBeforeEditing) {
            if (Util.compareTime(segmentStartTime, this.segmentStartTimeBeforeEditing, 0.001f) != 0) {
                segment.setRangeStart(segment.rangeStart() + (this.segmentStartTimeBeforeEditing - segmentStartTime));
                jniSetSegmentRangeStart(segment.getAvId(), segment.rangeStart());
                jniSetSegmentRangeStart(segment.getAvId2(), segment.rangeStart());

                SegmentView segmentView = this.editAreaScrollView.trackByTag(segment.trackId()).segmentViewBySegment(segment);
                if (segmentView != null)
                    segmentView.updateSegmentWithScale(this.scale, true);

                _addTimeToSegmentsInTrack(this.segmentStartTimeBeforeEditing - segmentStartTime, segment.rangeStart(), segment.trackId(), true);
            }

            if (Util.compareTime(segmentEndTime, this.segmentEndTimeBeforeEditing, 0.001f) != 0) {
                // The end delta is measured after the start has been shifted back, so it is the
                // total change in length.
                _addTimeToSegmentsInTrack(segmentEndTime - this.segmentEndTimeBeforeEditing, segment.rangeStart(), segment.trackId(), true);
            }

            if (segment.type().equals("MOVIE")) {
                MovieSegment movieSegment = (MovieSegment)segment;
                jniSetSegmentTrimStart(segment.getAvId(), movieSegment.trimStartIgnoreSpeed());
                jniSetSegmentTrimStart(segment.getAvId2(), movieSegment.trimStartIgnoreSpeed());
                jniSetSegmentTrimDuration(segment.getAvId(), movieSegment.trimDurationIgnoreSpeed());
                jniSetSegmentTrimDuration(segment.getAvId2(), movieSegment.trimDurationIgnoreSpeed());
            }
            else if (segment.type().equals("MUSIC")) {
                MusicSegment musicSegment = (MusicSegment)segment;
                jniSetSegmentTrimStart(segment.getAvId(), musicSegment.trimStart());
                jniSetSegmentTrimDuration(segment.getAvId(), musicSegment.trimDuration());
            }
            else if (segment.type().equals("VOICE")) {
                VoiceSegment voiceSegment = (VoiceSegment)segment;
                jniSetSegmentTrimStart(segment.getAvId(), voiceSegment.trimStart());
                jniSetSegmentTrimDuration(segment.getAvId(), voiceSegment.trimDuration());
            }

            jniSetSegmentRangeDuration(segment.getAvId(), segment.rangeDuration());
            jniSetSegmentRangeDuration(segment.getAvId2(), segment.rangeDuration());
            jniUpdateDuration();

            float previousDuration = this.projectManager.getDuration();
            projectManager.updateDuration();
            // The ruler and the tracks are relaid out only when the project duration actually
            // changed.
            if (previousDuration != this.projectManager.getDuration()) {
                this.rulerAreaScrollView.updateRulerByScale(this.scale, this.projectManager.getDuration());
                this.rulerAreaScrollView2.updateRulerByScale(this.scale, this.projectManager.getDuration());
                this.editAreaScrollView.updateTracksByScale(this.scale, this.projectManager.getDuration());
            }

            ret = true;
            // Playback preparation is delayed by 500 ms, which gives repeated edits room before it
            // runs.
            _preparePlay(500);

            projectManager.setModified(true);
        }

        this.segmentStartTimeBeforeEditing = segment.rangeStart();
        this.segmentEndTimeBeforeEditing = segment.rangeStart() + segment.rangeDuration();

        return ret;
    }

    /**
     * Any existing resizable view is removed at once, without animation. A new one is shown only
     * for visual segments, and only when no text, canvas or crop editor is open.
     */
    void _showResizableViewAroundSegment(Segment segment) {
        if (this.resizableView != null) {
            rootView.removeView(this.resizableView);
            rootView.removeView(this.resizableView.getDotCentralPoint());
            this.resizableView = null;
        }

        if (this.textView == null && this.canvasView == null && this.cropView == null &&
                ! segment.type().equals("MUSIC") &&
                ! segment.type().equals("VOICE")) {
            _showResizableViewAroundLayerSegment((LayerSegment)segment);
        }
    }

    void _hideResizableView() {
        if (this.resizableView != null) {
            // The field is cleared before the fade-out so a new view can be created while the old
            // one is still fading; the animation listener removes only the old view.
            final ResizableView resizableView = this.resizableView;
            this.resizableView = null;

            if (Util.isAnimationEnabled()) {
                resizableView.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        rootView.removeView(resizableView.getDotCentralPoint());
                        rootView.removeView(resizableView);
                    }
                });

                resizableView.getDotCentralPoint().animate().alpha(0).setDuration(200);
            }
            else {
                rootView.removeView(resizableView.getDotCentralPoint());
                rootView.removeView(resizableView);
            }
        }
    }

    /**
     * Default layer properties give the base size and position, which are kept as the reset
     * reference. The current or transition properties then give the live frame. A movie without
     * video, or with no video size, shows no frame.
     */
    void _showResizableViewAroundLayerSegment(LayerSegment segment) {
        Util.Size destinationSize = new Util.Size(textureView.getMeasuredWidth(), textureView.getMeasuredHeight());

        LayerProperties layerProperties = segment.defaultLayerPropertiesWithDestinationSize(destinationSize);

        Util.Size originalSize = new Util.Size();
        if (segment.type().equals("MOVIE")) {
            MovieSegment movieSegment = (MovieSegment)segment;
            if (! movieSegment.hasVideo())
                return;

            Util.Size videoSize = movieSegment.videoSize();
            if (videoSize == null)
                return;

            originalSize.width = videoSize.width * layerProperties.xscale;
            originalSize.height = videoSize.height * layerProperties.yscale;
        }
        else if (segment.type().equals("IMAGE") || segment.type().equals("DRAWING")) {
            Util.Size imageSize = ((ImageSegment)segment).originalImageSize();
            originalSize.width = imageSize.width * layerProperties.xscale;
            originalSize.height = imageSize.height * layerProperties.yscale;
        }
        else if (segment.type().equals("TEXT")) {
            originalSize.width = textureView.getMeasuredWidth() * layerProperties.xscale;
            originalSize.height = textureView.getMeasuredHeight() * layerProperties.yscale;
        }

        Util.Point currentPosition = new Util.Point(layerProperties.position);
        currentPosition = Util.convertPoint(currentPosition, textureView, rootView);

        this.defaultResizableViewLayerPosition = new Util.Point(currentPosition);
        this.defaultResizableViewLayerSize = new Util.Size(originalSize);

        int transitionId = 0;
        if (editAreaScrollView.getEditingSegmentView() != null) {
            transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        }

        // editingTransitionBeginOrEnd below 0 means the normal layer properties are used; above 0
        // selects the end state of the transition and 0 its beginning.
        if (transitionId > 0 && this.editingTransitionBeginOrEnd >= 0) {
            layerProperties = segment.transitionLayerProperties(transitionId, this.editingTransitionBeginOrEnd > 0, destinationSize);
            currentPosition = new Util.Point(layerProperties.position);
            currentPosition = Util.convertPoint(currentPosition, textureView, rootView);
        }
        else {
            layerProperties = segment.layerPropertiesWithDestinationSize(destinationSize);
            currentPosition = new Util.Point(layerProperties.position);
            currentPosition = Util.convertPoint(currentPosition, textureView, rootView);
        }

        // The size is scaled again by the current scale on top of the default scale already
        // applied. For example, an image 400 wide with default xscale 0.5 and current xscale 2
        // gets a frame 400 wide.
        if (layerProperties.xscale != 1.0)
            originalSize.width *= layerProperties.xscale;
        if (layerProperties.yscale != 1.0)
            originalSize.height *= layerProperties.yscale;

        this.resizableView = new ResizableView(
                this,
                2,
                (transitionId > 0) ? R.drawable.resize_dot_transition : R.drawable.resize_dot_normal,
                (transitionId > 0) ? R.drawable.resize_square_transition : R.drawable.resize_square_normal,
                (transitionId > 0) ? R.drawable.central_point_transition : R.drawable.central_point_normal,
                (transitionId > 0) ? ContextCompat.getColor(this, R.color.main_resizable_view_line_color_transition) : ContextCompat.getColor(this, R.color.main_resizable_view_line_color_normal)
        );
        this.resizableView.setTag(segment);
        this.resizableView.setListener(this);
        // The view starts fully transparent and is faded in, or set straight to its final alpha
        // when animation is off; the central point ends at 0.8.
        this.resizableView.setAlpha(0);
        this.resizableView.getDotCentralPoint().setAlpha(0);
        rootView.addView(this.resizableView);
        rootView.addView(this.resizableView.getDotCentralPoint());
        this.resizableView.setCurrentContentPosition(currentPosition, originalSize,
                layerProperties.xrotation, layerProperties.yrotation, layerProperties.zrotation,
                layerProperties.anchorPoint,
                this.defaultResizableViewLayerSize, false);

        if (Util.isAnimationEnabled()) {
            this.resizableView.animate().alpha(1).setDuration(200);

            this.resizableView.getDotCentralPoint().animate().alpha(0.8f).setDuration(200);
        }
        else {
            this.resizableView.setAlpha(1);
            this.resizableView.getDotCentralPoint().setAlpha(0.8f);
        }
    }

    void _updateResizableViewWithAnimation(boolean animated) {
        if (this.resizableView != null) {
            Segment segment = (Segment) this.resizableView.getTag();
            if (segment.type().equals("MUSIC") || segment.type().equals("VOICE"))
                return;

            _updateResizableViewAroundLayerSegment((LayerSegment) segment, animated);
        }
    }
}
