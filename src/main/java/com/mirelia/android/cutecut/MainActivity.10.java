package com.mirelia.android.cutecut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.TextSegment;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;

/**
 * Hosts the editing toolbars: scrollableToolBar is the primary bar and scrollableToolBar2 a
 * secondary bar stacked over it. Each bar is identified by an Integer tag, so code that refreshes
 * buttons checks the tag before touching a bar.
 */
public class MainActivity extends CommonActicity
        implements MainLayout.OnMeasureListener,
        TextureView.SurfaceTextureListener, Segment.SegmentListener,  GutterAreaScrollView.GutterAreaScrollViewListener,
        EditAreaScrollView.EditAreaScrollViewListener, ResizableView.ResizableViewListener, ScrollableToolBar.ScrollableToolBarObserver, PopupSliderView.PopupSliderViewListener,
        PopupFontListView.PopupFontListViewListener, MovableView.MovableViewListener, MovableDrawingToolsView.MovableDrawingToolsViewListener, MovableColorView.MovableColorViewListener,
        CanvasView.CanvasViewListener, MovableFontView.MovableFontViewListener, AudioRecordingView.AudioRecordingViewListener, PopupColorsView.PopupColorsViewListener,
        PopupTransitionListView.PopupTransitionListViewListener, PopupEasingFunctionsView.PopupEasingFunctionsViewListener, CustomTextureView.CustomTextureViewListener,
        RootLayout.OnMeasureListener, FullscreenControlView.FullscreenControlViewListener {
    private RootLayout rootView;
    ScrollableToolBar scrollableToolBar;
    ResizableView resizableView;
    ScrollableToolBar scrollableToolBar2;
    private EditAreaScrollView editAreaScrollView;
    /**
     * Selects which end of a transition is being edited. A negative value disables the per-end
     * controls, 0 reads the begin-side values and a positive value reads the end-side values.
     */
    private int editingTransitionBeginOrEnd;

    /**
     * Rebuilds the segment editing toolbar for the given segment type and later refreshes its
     * enabled states for pointerTime. Any existing primary and secondary bars are dismissed first,
     * so only one editing toolbar is ever shown.
     */
    void _showEditingSegmentToolBarForSegment(Segment segment, float pointerTime) {
        _hideScrollableToolBar();
        scrollableToolBar = ScrollableToolBar.newInstance(this);
        scrollableToolBar.setObserver(this);
        // tag 1 marks the segment editing toolbar
        scrollableToolBar.setTag(Integer.valueOf(1));

        scrollableToolBar.addButton(R.drawable.done, R.drawable.done2, R.string.main_toolbar_button_tooltip_done_text,
                R.integer.commandid_editsegment_done, 0);

        scrollableToolBar.addButton(R.drawable.duplicate, R.drawable.duplicate2, R.string.main_toolbar_button_tooltip_duplicate_text,
                R.integer.commandid_editsegment_duplicate, 0);
        scrollableToolBar.addButton(R.drawable.split, R.drawable.split2, R.string.main_toolbar_button_tooltip_split_text,
                R.integer.commandid_editsegment_split, 0);
        scrollableToolBar.addButton(R.drawable.remove, R.drawable.remove2, R.string.main_toolbar_button_tooltip_remove_text,
                R.integer.commandid_editsegment_remove, 0);
        scrollableToolBar.addSeperator(R.drawable.seperator);
        scrollableToolBar.addButton(R.drawable.transition, R.drawable.transition2, R.string.main_toolbar_button_tooltip_transition_text,
                R.integer.commandid_editsegment_edit_transition, 0);
        // The volume button is added for any segment type that has audio, including MUSIC and
        // VOICE, so it is the only type-specific button those two types can get.
        if (segment.hasAudio()) {
            scrollableToolBar.addButton(R.drawable.volume, R.drawable.volume2, R.string.main_toolbar_button_tooltip_volume_text,
                    R.integer.commandid_editsegment_volume, 0);
        }
        // MUSIC and VOICE segments get no visual controls. With audio they end up with done,
        // duplicate, split, remove, transition and volume; without it, volume is left out as well.
        if (!segment.type().equals("MUSIC") && !segment.type().equals("VOICE")) {
            scrollableToolBar.addButton(R.drawable.transparency, R.drawable.transparency2, R.string.main_toolbar_button_tooltip_transparency_text,
                    R.integer.commandid_editsegment_transparency, 0);
            if (segment.type().equals("MOVIE")) {
                scrollableToolBar.addButton(R.drawable.motion, R.drawable.motion2, R.string.main_toolbar_button_tooltip_speed_text,
                        R.integer.commandid_editsegment_change_speed, 0);
            }
            // IMAGE, DRAWING and MOVIE share the crop, colors, border, corner and shadow buttons.
            // TEXT takes a separate branch with font and alignment buttons instead of corner. Any
            // other type gets only the common rotate, flip, resize and reload buttons.
            if (segment.type().equals("IMAGE") || segment.type().equals("DRAWING") || segment.type().equals("MOVIE")) {
                if (segment.type().equals("DRAWING")) {
                    scrollableToolBar.addButton(R.drawable.edit_drawing, R.drawable.edit_drawing2, R.string.main_toolbar_button_tooltip_edit_painting_text,
                            R.integer.commandid_editsegment_edit_drawing, 0);
                }
                scrollableToolBar.addButton(R.drawable.crop, R.drawable.crop2, R.string.main_toolbar_button_tooltip_crop_text,
                        R.integer.commandid_editsegment_crop, 0);
                scrollableToolBar.addButton(R.drawable.colors, R.drawable.colors2, R.string.main_toolbar_button_tooltip_colors_text,
                        R.integer.commandid_editsegment_colors, 0);
                scrollableToolBar.addButton(R.drawable.border, R.drawable.border2, R.string.main_toolbar_button_tooltip_border_text,
                        R.integer.commandid_editsegment_border, 0);
                scrollableToolBar.addButton(R.drawable.corner, R.drawable.corner2, R.string.main_toolbar_button_tooltip_round_corner_text,
                        R.integer.commandid_editsegment_corner, 0);
                scrollableToolBar.addButton(R.drawable.shadow, R.drawable.shadow2, R.string.main_toolbar_button_tooltip_shadow_text,
                        R.integer.commandid_editsegment_shadow, 0);
            } else if (segment.type().equals("TEXT")) {
                scrollableToolBar.addButton(R.drawable.edit_text, R.drawable.edit_text2, R.string.main_toolbar_button_tooltip_edit_text_text,
                        R.integer.commandid_editsegment_edit_text, 0);
                scrollableToolBar.addButton(R.drawable.crop, R.drawable.crop2, R.string.main_toolbar_button_tooltip_crop_text,
                        R.integer.commandid_editsegment_crop, 0);
                scrollableToolBar.addButton(R.drawable.colors, R.drawable.colors2, R.string.main_toolbar_button_tooltip_colors_text,
                        R.integer.commandid_editsegment_colors, 0);
                scrollableToolBar.addButton(R.drawable.font_size, R.drawable.font_size2, R.string.main_toolbar_button_tooltip_font_size_text,
                        R.integer.commandid_editsegment_font_size, 0);
                scrollableToolBar.addButton(R.drawable.font, R.drawable.font2, R.string.main_toolbar_button_tooltip_font_text,
                        R.integer.commandid_editsegment_font_name, 0);
                scrollableToolBar.addButton(R.drawable.text_border, R.drawable.text_border2, R.string.main_toolbar_button_tooltip_border_text,
                        R.integer.commandid_editsegment_border, 0);
                // The alignment button's icons and hint come from the segment's current alignment,
                // so the cast relies on every segment whose type is "TEXT" being a TextSegment.
                scrollableToolBar.addButton(_textAlignmentIconImageForTextSegment((TextSegment) segment, false),
                        _textAlignmentIconImageForTextSegment((TextSegment) segment, true),
                        _textAlignmentHintTextForTextSegment((TextSegment) segment),
                        R.integer.commandid_editsegment_text_alignment, 0);
                scrollableToolBar.addButton(R.drawable.shadow, R.drawable.shadow2, R.string.main_toolbar_button_tooltip_shadow_text,
                        R.integer.commandid_editsegment_shadow, 0);
            }
            scrollableToolBar.addButton(R.drawable.rotate_neg_90, R.drawable.rotate_neg_902, R.string.main_toolbar_button_tooltip_rotate_neg_90_text,
                    R.integer.commandid_editsegment_rotate_clockwise, 0);
            scrollableToolBar.addButton(R.drawable.rotate_pos_90, R.drawable.rotate_pos_902, R.string.main_toolbar_button_tooltip_rotate_pos_90_text,
                    R.integer.commandid_editsegment_rotate_counterclockwise, 0);
            scrollableToolBar.addButton(R.drawable.hflip, R.drawable.hflip2, R.string.main_toolbar_button_tooltip_hflip_text,
                    R.integer.commandid_editsegment_flip_horizontally, 0);
            scrollableToolBar.addButton(R.drawable.vflip, R.drawable.vflip2, R.string.main_toolbar_button_tooltip_vflip_text,
                    R.integer.commandid_editsegment_flip_vertically, 0);
            if (segment.type().equals("MOVIE")) {
                scrollableToolBar.addSeperator(R.drawable.seperator);
                scrollableToolBar.addButton(R.drawable.capture, R.drawable.capture2, R.string.main_toolbar_button_tooltip_capture_text,
                        R.integer.commandid_editsegment_grab_image, 0);
            }
            scrollableToolBar.addSeperator(R.drawable.seperator);
            scrollableToolBar.addButton(R.drawable.resize, R.drawable.resize2, R.string.main_toolbar_button_tooltip_resize_text,
                    R.integer.commandid_editsegment_maintain_ratio, 0);
            scrollableToolBar.addButton(R.drawable.reload, R.drawable.reload2, R.string.main_toolbar_button_tooltip_reload_text,
                    R.integer.commandid_editsegment_restore_default, 0);
        }
        // Audio-only bars hold few buttons, so they are centered instead of starting from the
        // edge.
        if (segment.type().equals("MUSIC") || segment.type().equals("VOICE")) {
            scrollableToolBar.setCenterGravity();
        }
        scrollableToolBar.popupInLayout(rootView);

        // The refresh is posted 200 ms after popupInLayout. It uses the pointerTime captured here
        // rather than the current pointer, so a pointer move within those 200 ms is not reflected
        // until the next refresh.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _updateEditingSegmentToolBarButtons(pointerTime);
            }
        }, 200);

        // The tip is anchored to the transition button, which every segment type gets, so the
        // lookup always finds a button on this bar.
        TipManager.sharedTipManager().showTip("ToolButtonHelpTip",
                scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_edit_transition), 500, Util.isLandscape(this));
    }

    void _updateEditingSegmentToolBarButtons() {
        _updateEditingSegmentToolBarButtons(_currentPointerTime());
    }

    /**
     * Enables or disables the segment toolbar's buttons. Most visual controls depend on
     * resizableView being present, and style and content controls depend on the pointer lying
     * inside the segment. It does nothing unless the primary bar carries tag 1.
     */
    void _updateEditingSegmentToolBarButtons(float pointerTime) {
        // The cast assumes every primary bar is tagged with an Integer. A bar with no tag would
        // unbox null and throw.
        if (scrollableToolBar != null && ((Integer) scrollableToolBar.getTag()) == 1) {
            // Each lookup may return null because the button set depends on segment type, so every
            // use below is null-checked.
            ImageButton maintainRatioButton = scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_maintain_ratio);
            ImageButton restoreDefaultButton = scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_restore_default);
            ImageButton transparencyButton = scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_transparency);
            ImageButton rotateClockwiseButton = scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_rotate_clockwise);
            ImageButton rotateCounterclockwiseButton = scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_rotate_counterclockwise);
            ImageButton flipHorizontallyButton = scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_flip_horizontally);
            ImageButton flipVerticallyButton = scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_flip_vertically);
            ImageButton borderButton = scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_border);
            ImageButton cornerButton = scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_corner);
            ImageButton shadowButton = scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_shadow);
            ImageButton editTextButton = scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_edit_text);
            ImageButton fontSizeButton = scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_font_size);
            ImageButton fontButton = scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_font_name);
            ImageButton textAlignmentButton = scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_text_alignment);
            ImageButton volumeButton = scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_volume);
            ImageButton editDrawingButton = scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_edit_drawing);
            ImageButton captureButton = scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_grab_image);
            ImageButton changeSpeedButton = scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_change_speed);
            ImageButton cropButton = scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_crop);
            ImageButton colorsButton = scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_colors);

            Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
            boolean inRange = false;
            if (segment.type().equals("IMAGE") || segment.type().equals("TEXT") || segment.type().equals("DRAWING") ||
                    segment.type().equals("MOVIE") || segment.hasAudio()) {
                // The range is half-open, [rangeStart, rangeStart + rangeDuration). For example,
                // with a start of 2.0 and a duration of 3.0, a pointer at 2.0 is in range but one
                // at 5.0 is not. Segments that are neither visual nor audio-bearing leave inRange
                // false.
                inRange = !(pointerTime < segment.rangeStart()) &&
                        !(pointerTime >= segment.rangeStart() + segment.rangeDuration());
            }

            if (maintainRatioButton != null) {
                maintainRatioButton.setEnabled(resizableView != null);
            }
            if (restoreDefaultButton != null) {
                restoreDefaultButton.setEnabled(resizableView != null);
            }
            if (transparencyButton != null) {
                transparencyButton.setEnabled(resizableView != null);
            }
            if (rotateClockwiseButton != null) {
                rotateClockwiseButton.setEnabled(resizableView != null);
            }
            if (rotateCounterclockwiseButton != null) {
                rotateCounterclockwiseButton.setEnabled(resizableView != null);
            }
            if (flipHorizontallyButton != null) {
                flipHorizontallyButton.setEnabled(resizableView != null);
            }
            if (flipVerticallyButton != null) {
                flipVerticallyButton.setEnabled(resizableView != null);
            }
            if (borderButton != null) {
                borderButton.setEnabled(inRange);
            }
            if (cornerButton != null) {
                cornerButton.setEnabled(inRange);
            }
            if (shadowButton != null) {
                shadowButton.setEnabled(inRange);
            }
            if (editTextButton != null) {
                editTextButton.setEnabled(inRange);
            }
            if (fontSizeButton != null) {
                fontSizeButton.setEnabled(inRange);
            }
            if (fontButton != null) {
                fontButton.setEnabled(inRange);
            }
            if (textAlignmentButton != null) {
                textAlignmentButton.setEnabled(inRange);
            }
            if (volumeButton != null) {
                // Volume is the one control that stays usable either with the resizable overlay or
                // with the pointer inside the segment.
                volumeButton.setEnabled(resizableView != null || inRange);
            }
            if (editDrawingButton != null) {
                editDrawingButton.setEnabled(inRange);
            }
            if (captureButton != null) {
                captureButton.setEnabled(inRange);
            }
            if (changeSpeedButton != null) {
                changeSpeedButton.setEnabled(inRange);
            }
            if (cropButton != null) {
                cropButton.setEnabled(resizableView != null);
            }
            if (colorsButton != null) {
                colorsButton.setEnabled(resizableView != null);
            }
            // The flip highlight shows the segment's current flip state and is only synced while
            // the overlay exists. Otherwise the buttons keep their last highlight.
            if (resizableView != null) {
                if (flipHorizontallyButton != null) {
                    ((TooltipButton) flipHorizontallyButton).setHighlightToggled(segment.userTransformHorizontalFlip());
                }
                if (flipVerticallyButton != null) {
                    ((TooltipButton) flipVerticallyButton).setHighlightToggled(segment.userTransformVerticalFlip());
                }
            }
        }
    }

    void _hideScrollableToolBar2() {
        if (scrollableToolBar2 != null) {
            scrollableToolBar2.hideIt();
            scrollableToolBar2 = null;
        }
        TipManager.sharedTipManager().hideTip();
    }

    /**
     * Dismisses the secondary bar before the primary one, so the secondary bar never outlives the
     * bar it sits over. Both fields are nulled, which makes later refreshes skip them.
     */
    void _hideScrollableToolBar() {
        _hideScrollableToolBar2();
        if (scrollableToolBar != null) {
            scrollableToolBar.hideIt();
            scrollableToolBar = null;
        }
        TipManager.sharedTipManager().hideTip();
    }

    /**
     * Fades the bar out over 200 ms and marks it INVISIBLE at the end while keeping the instance,
     * so _restoreTemporarilyHiddenScrollableToolBar can bring it back. The listener is cleared in
     * onAnimationEnd so later animations on the same view do not rerun this hide.
     */
    void _hideScrollableToolBarTemporarily() {
        if (scrollableToolBar != null) {
            scrollableToolBar.animate().alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // Reads the field when the fade ends. If the bar was dismissed and the field
                    // set to null during the 200 ms, this would throw.
                    scrollableToolBar.setVisibility(View.INVISIBLE);
                    scrollableToolBar.animate().setListener(null);
                }
            });
        }
    }

    void _restoreTemporarilyHiddenScrollableToolBar() {
        // This only restores a bar whose fade has finished. One still mid-fade is VISIBLE, so it
        // is skipped and goes INVISIBLE when its fade completes.
        if (scrollableToolBar != null && scrollableToolBar.getVisibility() == View.INVISIBLE) {
            scrollableToolBar.setVisibility(View.VISIBLE);
            scrollableToolBar.setAlpha(1.0f);
        }
    }

    void _hideScrollableToolBar2Temporarily() {
        if (scrollableToolBar2 != null) {
            scrollableToolBar2.animate().alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    scrollableToolBar2.setVisibility(View.INVISIBLE);
                    scrollableToolBar2.animate().setListener(null);
                }
            });
        }
    }

    void _restoreTemporarilyHiddenScrollableToolBar2() {
        if (scrollableToolBar2 != null && scrollableToolBar2.getVisibility() == View.INVISIBLE) {
            scrollableToolBar2.setVisibility(View.VISIBLE);
            scrollableToolBar2.setAlpha(1.0f);
        }
    }

    /**
     * Refreshes the movie transition toolbar. tId > 0 means a transition is selected, and
     * editingTransitionBeginOrEnd >= 0 means one end of it is chosen. The per-end controls need
     * both conditions, while duplicate, remove and easing need only the transition.
     */
    void _updateEditingMovieTransitionToolBarButtons() {
        // tag 3 marks the movie transition editing toolbar
        if (scrollableToolBar2 != null && ((Integer) scrollableToolBar2.getTag()) == 3) {
            Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
            int tId = editAreaScrollView.getEditingSegmentView().getTransitionId();
            ImageButton duplicateButton = scrollableToolBar2.buttonByCommandId(R.integer.commandid_movietransition_duplicate);
            ImageButton removeButton = scrollableToolBar2.buttonByCommandId(R.integer.commandid_movietransition_remove);
            ImageButton maintainRatioButton = scrollableToolBar2.buttonByCommandId(R.integer.commandid_movietransition_maintain_ratio);
            ImageButton restoreDefaultButton = scrollableToolBar2.buttonByCommandId(R.integer.commandid_movietransition_restore_default);
            ImageButton transparencyButton = scrollableToolBar2.buttonByCommandId(R.integer.commandid_movietransition_transparency);
            ImageButton rotateClockwiseButton = scrollableToolBar2.buttonByCommandId(R.integer.commandid_movietransition_rotate_clockwise);
            ImageButton rotateCounterclockwiseButton = scrollableToolBar2.buttonByCommandId(R.integer.commandid_movietransition_rotate_counterclockwise);
            ImageButton flipHorizontallyButton = scrollableToolBar2.buttonByCommandId(R.integer.commandid_movietransition_flip_horizontally);
            ImageButton flipVerticallyButton = scrollableToolBar2.buttonByCommandId(R.integer.commandid_movietransition_flip_vertically);
            ImageButton volumeButton = scrollableToolBar2.buttonByCommandId(R.integer.commandid_movietransition_volume);
            ImageButton easingFunctionButton = scrollableToolBar2.buttonByCommandId(R.integer.commandid_movietransition_easingfunction);
            ImageButton cropButton = scrollableToolBar2.buttonByCommandId(R.integer.commandid_movietransition_crop);
            ImageButton colorsButton = scrollableToolBar2.buttonByCommandId(R.integer.commandid_movietransition_colors);

            // Duplicate and remove are used without a null check, so the bar tagged 3 must always
            // contain both.
            duplicateButton.setEnabled(tId > 0);
            removeButton.setEnabled(tId > 0);
            if (maintainRatioButton != null) {
                maintainRatioButton.setEnabled(tId > 0 && editingTransitionBeginOrEnd >= 0);
            }
            if (restoreDefaultButton != null) {
                restoreDefaultButton.setEnabled(tId > 0 && editingTransitionBeginOrEnd >= 0);
            }
            if (transparencyButton != null) {
                transparencyButton.setEnabled(tId > 0 && editingTransitionBeginOrEnd >= 0);
            }
            if (rotateClockwiseButton != null) {
                rotateClockwiseButton.setEnabled(tId > 0 && editingTransitionBeginOrEnd >= 0);
            }
            if (rotateCounterclockwiseButton != null) {
                rotateCounterclockwiseButton.setEnabled(tId > 0 && editingTransitionBeginOrEnd >= 0);
            }
            if (flipHorizontallyButton != null) {
                flipHorizontallyButton.setEnabled(tId > 0 && editingTransitionBeginOrEnd >= 0);
            }
            if (flipVerticallyButton != null) {
                flipVerticallyButton.setEnabled(tId > 0 && editingTransitionBeginOrEnd >= 0);
            }
            if (volumeButton != null) {
                volumeButton.setEnabled(tId > 0 && editingTransitionBeginOrEnd >= 0);
            }
            if (easingFunctionButton != null) {
                easingFunctionButton.setEnabled(tId > 0);
            }
            if (cropButton != null) {
                cropButton.setEnabled(tId > 0 && editingTransitionBeginOrEnd >= 0);
            }
            if (colorsButton != null) {
                colorsButton.setEnabled(tId > 0 && editingTransitionBeginOrEnd >= 0);
            }
            if (tId > 0 && editingTransitionBeginOrEnd >= 0) {
                if (flipHorizontallyButton != null) {
                    ((TooltipButton) flipHorizontallyButton).setHighlightToggled(segment.transitionHorizontalFlip(tId, editingTransitionBeginOrEnd > 0));
                }
                if (flipVerticallyButton != null) {
                    ((TooltipButton) flipVerticallyButton).setHighlightToggled(segment.transitionVerticalFlip(tId, editingTransitionBeginOrEnd > 0));
                }
            }
            // The easing button's tooltip and both icons are regenerated from the transition's
            // current easing function, so they follow any change made in the easing popup.
            if (tId > 0) {
                scrollableToolBar2.setButtonTooltipByCommandId(R.integer.commandid_movietransition_easingfunction,
                        _easingFunctionHintTextOfTransition(segment, tId));
                if (easingFunctionButton != null) {
                    ((TooltipButton) easingFunctionButton).setNormalImageResource(_easingFunctionIconImageOfTransition(segment, tId, false));
                    ((TooltipButton) easingFunctionButton).setHighlightedImageResource(_easingFunctionIconImageOfTransition(segment, tId, true));
                }
            }
        }
    }

}
