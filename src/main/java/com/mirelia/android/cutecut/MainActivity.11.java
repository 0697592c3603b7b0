package com.mirelia.android.cutecut;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TextureView;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import com.mirelia.android.cutecut.aveditor.LayerProperties;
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
import com.mirelia.android.cutecut.fontmanager.FontManager;

public class MainActivity extends CommonActicity implements MainLayout.OnMeasureListener, TextureView.SurfaceTextureListener, Segment.SegmentListener, GutterAreaScrollView.GutterAreaScrollViewListener, EditAreaScrollView.EditAreaScrollViewListener, ResizableView.ResizableViewListener, ScrollableToolBar.ScrollableToolBarObserver, PopupSliderView.PopupSliderViewListener, PopupFontListView.PopupFontListViewListener, MovableView.MovableViewListener, MovableDrawingToolsView.MovableDrawingToolsViewListener, MovableColorView.MovableColorViewListener, CanvasView.CanvasViewListener, MovableFontView.MovableFontViewListener, AudioRecordingView.AudioRecordingViewListener, PopupColorsView.PopupColorsViewListener, PopupTransitionListView.PopupTransitionListViewListener, PopupEasingFunctionsView.PopupEasingFunctionsViewListener, CustomTextureView.CustomTextureViewListener, RootLayout.OnMeasureListener, FullscreenControlView.FullscreenControlViewListener {

    private RootLayout rootView;

    private float scale;
    private CustomTextureView textureView;
    private GutterAreaScrollView gutterAreaScrollView;
    private EditAreaScrollView editAreaScrollView;
    private TrackView currentTrackView;
    private TrackView newEmptyTrackView;
    private Util.Size videoSize;
    private ProjectManager projectManager;

    ScrollableToolBar scrollableToolBar;
    ScrollableToolBar scrollableToolBar2;

    /**
     * Builds the secondary toolbar for editing the transitions of the segment being edited. It
     * does nothing unless the edit area is in editing mode. Voice and music segments get only the
     * navigation, transition and volume buttons. Other segments also get the visual transform
     * buttons and the easing-function button.
     */
    void _showEditingMovieTransitionToolBar() {
        // Any existing secondary toolbar is removed first, so only one is ever shown at a time.
        _hideScrollableToolBar2();
        if (editAreaScrollView.isEditing()) {
            Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
            int tId = editAreaScrollView.getEditingSegmentView().getTransitionId();
            this.scrollableToolBar2 = ScrollableToolBar.newInstance(this);
            this.scrollableToolBar2.setObserver(this);
            // The tag marks this bar as the transition toolbar, separate from the other secondary
            // bars that share the same field.
            this.scrollableToolBar2.setTag(3);
            this.scrollableToolBar2.addButton(R.drawable.back, R.drawable.back2, R.string.main_toolbar_button_tooltip_back_text, R.integer.commandid_movietransition_done, 0);
            this.scrollableToolBar2.addButton(R.drawable.add, R.drawable.add2, R.string.main_toolbar_button_tooltip_add_transition_text, R.integer.commandid_movietransition_add, 0);
            this.scrollableToolBar2.addButton(R.drawable.duplicate, R.drawable.duplicate2, R.string.main_toolbar_button_tooltip_duplicate_text, R.integer.commandid_movietransition_duplicate, 0);
            this.scrollableToolBar2.addButton(R.drawable.remove, R.drawable.remove2, R.string.main_toolbar_button_tooltip_remove_text, R.integer.commandid_movietransition_remove, 0);
            this.scrollableToolBar2.addSeperator(R.drawable.seperator);
            // The volume button appears only when the segment carries audio, whatever its type.
            if (segment.hasAudio()) {
                this.scrollableToolBar2.addButton(R.drawable.volume, R.drawable.volume2, R.string.main_toolbar_button_tooltip_volume_text, R.integer.commandid_movietransition_volume, 0);
            }
            // Audio-only segment types have no picture, so crop, colour, rotation, flip, resize
            // and easing do not apply to them.
            if (!(segment.type().equals("MUSIC") || segment.type().equals("VOICE"))) {
                this.scrollableToolBar2.addButton(R.drawable.transparency, R.drawable.transparency2, R.string.main_toolbar_button_tooltip_transparency_text, R.integer.commandid_movietransition_transparency, 0);
                this.scrollableToolBar2.addButton(R.drawable.crop, R.drawable.crop2, R.string.main_toolbar_button_tooltip_crop_text, R.integer.commandid_movietransition_crop, 0);
                this.scrollableToolBar2.addButton(R.drawable.colors, R.drawable.colors2, R.string.main_toolbar_button_tooltip_colors_text, R.integer.commandid_movietransition_colors, 0);
                this.scrollableToolBar2.addButton(R.drawable.rotate_neg_90, R.drawable.rotate_neg_902, R.string.main_toolbar_button_tooltip_rotate_neg_90_text, R.integer.commandid_movietransition_rotate_clockwise, 0);
                this.scrollableToolBar2.addButton(R.drawable.rotate_pos_90, R.drawable.rotate_pos_902, R.string.main_toolbar_button_tooltip_rotate_pos_90_text, R.integer.commandid_movietransition_rotate_counterclockwise, 0);
                this.scrollableToolBar2.addButton(R.drawable.hflip, R.drawable.hflip2, R.string.main_toolbar_button_tooltip_hflip_text, R.integer.commandid_movietransition_flip_horizontally, 0);
                this.scrollableToolBar2.addButton(R.drawable.vflip, R.drawable.vflip2, R.string.main_toolbar_button_tooltip_vflip_text, R.integer.commandid_movietransition_flip_vertically, 0);
                this.scrollableToolBar2.addSeperator(R.drawable.seperator);
                this.scrollableToolBar2.addButton(R.drawable.resize, R.drawable.resize2, R.string.main_toolbar_button_tooltip_resize_text, R.integer.commandid_movietransition_maintain_ratio, 0);
                this.scrollableToolBar2.addButton(R.drawable.reload, R.drawable.reload2, R.string.main_toolbar_button_tooltip_reload_text, R.integer.commandid_movietransition_restore_default, 0);

                this.scrollableToolBar2.addSeperator(R.drawable.seperator);
                // The icon and hint reflect the easing of the transition currently selected. With
                // no transition selected (tId <= 0), they show linear.
                this.scrollableToolBar2.addButton(
                        _easingFunctionIconImageOfTransition(segment, tId, false),
                        _easingFunctionIconImageOfTransition(segment, tId, true),
                        _easingFunctionHintTextOfTransition(segment, tId),
                        R.integer.commandid_movietransition_easingfunction, 0);
            }
            // With only a few buttons, the bar is centred rather than left-aligned.
            if (segment.type().equals("MUSIC") || segment.type().equals("VOICE")) {
                this.scrollableToolBar2.setCenterGravity();
            }
            this.scrollableToolBar2.showInLayout(rootView);
            // Button states are refreshed only after the bar is in the layout, so they apply to
            // buttons that already exist.
            _updateEditingMovieTransitionToolBarButtons();

            // The add-transition tip is shown only while the segment has no transitions. It is
            // anchored to the add button, so the bar must be laid out first.
            if (this.editAreaScrollView.getEditingSegmentView().getSegment().transitionCount() <= 0) {
                TipManager tm = TipManager.sharedTipManager();
                tm.showTip("AddTransitionButtonTip", this.scrollableToolBar2.buttonByCommandId(R.integer.commandid_movietransition_add), 500, Util.isLandscape(this));
            }
        }
    }

    /**
     * Selects the segment's first transition when none is selected yet. An existing selection is
     * left as it is, and a segment without transitions is left unchanged.
     */
    void _enterEditingFirstTransition() {
        if (this.editAreaScrollView.getEditingSegmentView() != null && this.editAreaScrollView.getEditingSegmentView().getTransitionId() <= 0 && this.editAreaScrollView.getEditingSegmentView().getSegment().transitionCount() > 0) {
            this.editAreaScrollView.getEditingSegmentView().setTransitionId(this.editAreaScrollView.getEditingSegmentView().getSegment().transitionIdAtIndex(0));
        }
    }

    /**
     * Maps a transition's easing type to its toolbar icon. The highlighted flag picks the pressed
     * variant. Types 1 to 16 are mapped, and any other value returns 0.
     */
    int _easingFunctionIconImageOfTransition(Segment segment, int tId, boolean highlighted) {
        int imageId = 0;
        // A tId of zero or below means no transition is selected, and the linear icon is used.
        if (tId <= 0) {
            if (highlighted) {
                imageId = R.drawable.easing_linear2;
            } else {
                imageId = R.drawable.easing_linear;
            }
        } else {
            int easingType = segment.transitionEasingFunction(tId);
            switch (easingType) {
                case 1:
                    if (highlighted) {
                        imageId = R.drawable.easing_linear2;
                    } else {
                        imageId = R.drawable.easing_linear;
                    }
                    break;
                case 2:
                    if (highlighted) {
                        imageId = R.drawable.easing_in_default2;
                    } else {
                        imageId = R.drawable.easing_in_default;
                    }
                    break;
                case 3:
                    if (highlighted) {
                        imageId = R.drawable.easing_out_default2;
                    } else {
                        imageId = R.drawable.easing_out_default;
                    }
                    break;
                case 4:
                    if (highlighted) {
                        imageId = R.drawable.easing_inout_default2;
                    } else {
                        imageId = R.drawable.easing_inout_default;
                    }
                    break;
                case 5:
                    if (highlighted) {
                        imageId = R.drawable.easing_in_circular2;
                    } else {
                        imageId = R.drawable.easing_in_circular;
                    }
                    break;
                case 6:
                    if (highlighted) {
                        imageId = R.drawable.easing_out_circular2;
                    } else {
                        imageId = R.drawable.easing_out_circular;
                    }
                    break;
                case 7:
                    if (highlighted) {
                        imageId = R.drawable.easing_inout_circular2;
                    } else {
                        imageId = R.drawable.easing_inout_circular;
                    }
                    break;
                case 8:
                    if (highlighted) {
                        imageId = R.drawable.easing_in_back2;
                    } else {
                        imageId = R.drawable.easing_in_back;
                    }
                    break;
                case 9:
                    if (highlighted) {
                        imageId = R.drawable.easing_out_back2;
                    } else {
                        imageId = R.drawable.easing_out_back;
                    }
                    break;
                case 10:
                    if (highlighted) {
                        imageId = R.drawable.easing_inout_back2;
                    } else {
                        imageId = R.drawable.easing_inout_back;
                    }
                    break;
                case 11:
                    if (highlighted) {
                        imageId = R.drawable.easing_in_elastic2;
                    } else {
                        imageId = R.drawable.easing_in_elastic;
                    }
                    break;
                case 12:
                    if (highlighted) {
                        imageId = R.drawable.easing_out_elastic2;
                    } else {
                        imageId = R.drawable.easing_out_elastic;
                    }
                    break;
                case 13:
                    if (highlighted) {
                        imageId = R.drawable.easing_inout_elastic2;
                    } else {
                        imageId = R.drawable.easing_inout_elastic;
                    }
                    break;
                case 14:
                    if (highlighted) {
                        imageId = R.drawable.easing_in_bounce2;
                    } else {
                        imageId = R.drawable.easing_in_bounce;
                    }
                    break;
                case 15:
                    if (highlighted) {
                        imageId = R.drawable.easing_out_bounce2;
                    } else {
                        imageId = R.drawable.easing_out_bounce;
                    }
                    break;
                case 16:
                    if (highlighted) {
                        imageId = R.drawable.easing_inout_bounce2;
                    } else {
                        imageId = R.drawable.easing_inout_bounce;
                    }
                    break;
            }
        }
        return imageId;
    }

    /**
     * Builds the tooltip for the easing button. It uses the same type numbering as the icon
     * mapping above, so the two switches must be kept in step. An unmapped type returns null.
     */
    String _easingFunctionHintTextOfTransition(Segment segment, int tId) {
        String text = null;
        if (tId <= 0) {
            text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_linear_text));
        } else {
            int easingType = segment.transitionEasingFunction(tId);
            switch (easingType) {
                case 1:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_linear_text));
                    break;
                case 2:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_in_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_smooth_text));
                    break;
                case 3:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_out_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_smooth_text));
                    break;
                case 4:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_inout_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_smooth_text));
                    break;
                case 5:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_in_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_circular_text));
                    break;
                case 6:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_out_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_circular_text));
                    break;
                case 7:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_inout_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_circular_text));
                    break;
                case 8:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_in_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_back_text));
                    break;
                case 9:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_out_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_back_text));
                    break;
                case 10:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_inout_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_back_text));
                    break;
                case 11:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_in_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_elastic_text));
                    break;
                case 12:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_out_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_elastic_text));
                    break;
                case 13:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_inout_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_elastic_text));
                    break;
                case 14:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_in_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_bounce_text));
                    break;
                case 15:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_out_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_bounce_text));
                    break;
                case 16:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_inout_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_bounce_text));
                    break;
            }
        }
        return text;
    }

    /**
     * Alignment 0 is left and 2 is right. Every other value, including 1, falls back to centre.
     * The hint-text mapping and the editor gravity in _editTextOnSegment follow the same rule.
     */
    int _textAlignmentIconImageForTextSegment(TextSegment textSegment, boolean highlighted) {
        int imageId;
        switch (textSegment.alignment()) {
            case 0:
                if (highlighted) {
                    imageId = R.drawable.left_align2;
                } else {
                    imageId = R.drawable.left_align;
                }
                break;
            case 2:
                if (highlighted) {
                    imageId = R.drawable.right_align2;
                } else {
                    imageId = R.drawable.right_align;
                }
                break;
            default:
                if (highlighted) {
                    imageId = R.drawable.center_align2;
                } else {
                    imageId = R.drawable.center_align;
                }
                break;
        }
        return imageId;
    }

    int _textAlignmentHintTextForTextSegment(TextSegment textSegment) {
        int textId;
        switch (textSegment.alignment()) {
            case 0:
                textId = R.string.main_toolbar_button_tooltip_left_align_text;
                break;
            case 2:
                textId = R.string.main_toolbar_button_tooltip_right_align_text;
                break;
            default:
                textId = R.string.main_toolbar_button_tooltip_center_align_text;
                break;
        }
        return textId;
    }

    /**
     * The caller must pass a view whose segment is a TextSegment, because of the cast.
     */
    void _toEditText(final SegmentView segmentView) {
        segmentView.setEditing(true);
        _editTextOnSegment((TextSegment) segmentView.getSegment());
    }

    /**
     * Adds a 2-second text segment on the current track and opens the text editor on it after a
     * short delay. Nothing happens unless an empty track view exists.
     */
    void _newTextSegment() {
        float pointerTime = _currentPointerTime();
        if (newEmptyTrackView != null) {
            TrackView trackView = currentTrackView;
            float startTime = pointerTime;
            _addUndo();
            // On an existing track, the segment starts at whichever is later: the track's first
            // free time or the pointer. For example, free time 4.0 and pointer 3.2 give a start of
            // 4.0. On the empty track, the pointer time is used as it is.
            if (currentTrackView != newEmptyTrackView) {
                startTime = currentTrackView.startTimeForAddSegment();
                if (pointerTime > startTime) {
                    startTime = pointerTime;
                }
                // For a positive start, the view scrolls and seeks 0.01 s past it, which places
                // the pointer inside the new segment. A start of 0 is kept at 0 so the time never
                // goes negative.
                _scrollEditAreaToTime(startTime > 0.0f ? startTime + 0.01f : startTime, true);
                _seekToTime(startTime > 0.0f ? startTime + 0.01f : startTime, true);
            }
            final Segment segment = new TextSegment("", startTime, 2.0f, this, UserHabits.getInstance(this), videoSize);
            segment.setListener(this);
            segment.setRangeDuration(2.0f);
            final SegmentView segmentView = trackView.addSegment(segment);
            segmentView.setSegment(segment);
            // The track id is read from the track view's tag, so that tag must hold an Integer.
            segment.setTrackId((Integer) trackView.getTag());
            segmentView.updateSegmentWithScale(scale, true);
            trackView.setType("TEXT");
            gutterAreaScrollView.setButtonType((Integer) trackView.getTag(), "TEXT");

            if (segment != null) {
                projectManager.addSegment(segment, segmentView);
                editAreaScrollView.registerStateObserverForSegmentView(segmentView);
                // Once the empty track has been used, a new empty track is added so one is always
                // available for the next insertion.
                if (trackView == newEmptyTrackView) {
                    _addEmptySegment();
                }
                final SegmentView toEditSegmentView = segmentView;
                Handler handler = new Handler();
                // The 500 ms delay lets the new segment view be laid out before the editor reads
                // its geometry.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        _toEditText(toEditSegmentView);
                    }
                }, 500);
            }
        }
    }

    EditText textView;

    /**
     * Opens an on-screen EditText over the preview that matches the segment's alignment, font and
     * scaled size. While an editor is already open, further calls are ignored.
     */
    void _editTextOnSegment(TextSegment textSegment) {
        if (this.textView == null) {
            final String text = textSegment.text();
            final EditText textView = new EditText(this);
            textView.setBackgroundColor(Color.BLACK);
            textView.setText(text);
            switch (textSegment.alignment()) {
                case 0:
                    textView.setGravity(Gravity.LEFT);
                    break;
                case 2:
                    textView.setGravity(Gravity.RIGHT);
                    break;
                default:
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    break;
            }
            // The scale factor converts video pixels to preview pixels. For example, a 540 px
            // preview of a 1080 px video gives f = 0.5, so a 48 px font is shown at 24 px.
            float f = textureView.getMeasuredWidth() / videoSize.width;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSegment.fontSizeInVideoSize(videoSize) * f));
            textView.setTextColor(Color.WHITE);
            // User-installed fonts take precedence over bundled ones. If the font is found in
            // neither place, sans-serif is used.
            String fontPath = FontManager.findUserFont(textSegment.fontName());
            if (fontPath == null) {
                fontPath = FontManager.findFont(textSegment.fontName());
            }
            if (fontPath != null) {
                textView.setTypeface(Typeface.createFromFile(fontPath));
            } else {
                textView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            }
            // The negative top padding raises the text by 5 dp to line up better with the rendered
            // preview.
            textView.setPadding(0, Util.dip2px(this, 5.0f) * -1, 0, 0);
            rootView.addView(textView);

            // The field is assigned before positioning because _adjustEditTextPosition does
            // nothing while textView is null.
            this.textView = textView;
            _adjustEditTextPosition();

            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);
            textView.requestFocus();

            // While editing, the resize handles and toolbar are hidden and the edit area stops
            // taking touches. _endEditText restores all of this.
            _hideResizableView();
            _hideScrollableToolBarTemporarily();
            _setNavigationRightBarButtonItemAsDone();
            editAreaScrollView.setUserInteractionEnabled(false);

            // The keyboard is requested 50 ms later, after the view is attached and focused. An
            // immediate request may not open it.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager) MainActivity.this.textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(MainActivity.this.textView, 0);
                }
            }, 50);

            TipManager tm = TipManager.sharedTipManager();
            tm.hideTip();
        }
    }

    /**
     * Commits the editor's text to the editing segment, then tears the editor down after a delay.
     * It requires both an open editor and an editing segment view, which must hold a TextSegment.
     */
    void _endEditText() {
        if (textView != null && editAreaScrollView.getEditingSegmentView() != null) {
            TextSegment segment = (TextSegment) editAreaScrollView.getEditingSegmentView().getSegment();
            if (segment != null) {
                // An undo step is recorded and the project is marked modified only when the text
                // actually changed. The text is still written back either way.
                if (!segment.text().equals(textView.getText().toString())) {
                    _addUndo();
                    projectManager.setModified(true);
                }
                segment.setText(textView.getText().toString());
                // The native side receives the new text before the segment view is refreshed and
                // playback is re-prepared.
                jniSetTextSegmentText(segment.getAvId(), segment.text());
                projectManager.segmentViewBySegment(segment).updateSegmentWithScale(scale, false);
                _preparePlay(0);
            }

            // Teardown runs 100 ms later. Until then the textView field still refers to the open
            // editor, and the runnable reads the field, not a copy.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);

                    textView.clearFocus();
                    rootView.removeView(textView);
                    textView = null;

                    _setNavigationRightBarButtonItemAsNormal();
                    _restoreTemporarilyHiddenScrollableToolBar();
                    editAreaScrollView.setUserInteractionEnabled(true);

                    Handler handler = new Handler();
                    // Control states are recomputed only after the toolbar is back, 500 ms later,
                    // at the current pointer time.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _adjustEditingControlStates(_currentPointerTime());
                        }
                    }, 500);
                }
            }, 100);

            TipManager tm = TipManager.sharedTipManager();
            tm.showTip("ToolButtonHelpTip", this.scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_edit_transition), 1000, Util.isLandscape(this));
        }
    }

    /**
     * Places the editor over the text's on-screen frame and clamps it to the root view. This
     * requires an editing segment view holding a TextSegment.
     */
    void _adjustEditTextPosition() {
        if (textView != null) {
            TextSegment segment = (TextSegment) editAreaScrollView.getEditingSegmentView().getSegment();
            Util.Size playbackSize = new Util.Size(textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
            LayerProperties defaultProp = segment.defaultLayerPropertiesWithDestinationSize(playbackSize);
            LayerProperties prop = segment.layerPropertiesWithDestinationSize(playbackSize);
            // This is the same preview-to-video scale used when the editor was created. The font
            // size set below uses it so it tracks any change in preview size.
            float f = playbackSize.width / videoSize.width;
            // The frame size is the preview size times the default scale times the current scale.
            // For example, a 400 px preview with default xscale 0.5 and current xscale 1.2 gives a
            // width of 240 px.
            Util.Rect frame = new Util.Rect(0, 0, playbackSize.width * defaultProp.xscale * prop.xscale, playbackSize.height * defaultProp.yscale * prop.yscale);
            Util.Point position = new Util.Point(prop.position);
            // The layer position is in preview coordinates, but the editor is a child of the root
            // view, so the point is converted.
            position = Util.convertPoint(position, textureView, rootView);
            textView.setLayoutParams(Util.layoutParamsByFrame(frame));
            // The position is the frame's centre, so half of the frame size is subtracted to get
            // the top-left corner.
            float x = position.x - frame.width / 2.0f;
            float y = position.y - frame.height / 2.0f;
            // Keep the editor inside the root view
            if (x < 0) {
                x = 0;
            }
            // The right-edge clamp runs after the left one. A frame wider than the root view
            // therefore ends up with a negative x, with its right edge aligned. The same applies
            // vertically.
            if (frame.width + x > rootView.getMeasuredWidth()) {
                x = rootView.getMeasuredWidth() - frame.width;
            }
            if (y < 0) {
                y = 0;
            }
            if (frame.height + y > rootView.getMeasuredHeight()) {
                y = rootView.getMeasuredHeight() - frame.height;
            }
            textView.setX(x);
            textView.setY(y);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, segment.fontSizeInVideoSize(videoSize) * f);
            // The editor is raised above the other children so overlays added later do not cover
            // it.
            rootView.bringChildToFront(textView);
        }
    }
    
}
