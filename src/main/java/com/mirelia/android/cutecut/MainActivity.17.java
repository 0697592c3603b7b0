package com.mirelia.android.cutecut;

import android.os.Handler;
import android.view.TextureView;
import com.mirelia.android.cutecut.aveditor.DrawingSegment;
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
import java.util.List;

/**
 * Editor screen. It is the listener for its own tool bars, popups, timeline scroll views, drawing
 * tools and texture views, so the changes made by these controls are applied here to the project
 * model and the native engine.
 */
public class MainActivity extends CommonActicity implements
        MainLayout.OnMeasureListener,
        TextureView.SurfaceTextureListener, Segment.SegmentListener,
        GutterAreaScrollView.GutterAreaScrollViewListener,
        EditAreaScrollView.EditAreaScrollViewListener,
        ResizableView.ResizableViewListener, ScrollableToolBar.ScrollableToolBarObserver,
        PopupSliderView.PopupSliderViewListener, PopupFontListView.PopupFontListViewListener,
        MovableView.MovableViewListener, MovableDrawingToolsView.MovableDrawingToolsViewListener,
        MovableColorView.MovableColorViewListener,
        CanvasView.CanvasViewListener, MovableFontView.MovableFontViewListener,
        AudioRecordingView.AudioRecordingViewListener, PopupColorsView.PopupColorsViewListener,
        PopupTransitionListView.PopupTransitionListViewListener,
        PopupEasingFunctionsView.PopupEasingFunctionsViewListener,
        CustomTextureView.CustomTextureViewListener, RootLayout.OnMeasureListener, FullscreenControlView.FullscreenControlViewListener
{

    private RootLayout rootView;
    private float scale;
    private ProjectManager projectManager;
    private Util.Size videoSize;
    private EditAreaScrollView editAreaScrollView;
    private int screenWidth;
    TooltipButton popupButton;
    PopupTransitionListView popupTransitionListView;
    PopupFontListView popupFontListView;
    PopupSliderView popupSliderView;
    PopupColorsView popupColorsView;
    PopupEasingFunctionsView popupEasingFunctionsView;
    /**
     * Selects which end of the current transition the transition popups and flip/rotate commands
     * act on. A negative value disables them, and a value greater than zero passes true as the
     * begin/end flag.
     */
    private int editingTransitionBeginOrEnd;
    ScrollableToolBar scrollableToolBar;

    @Override
    public void scrollableToolBarOnCommand(ScrollableToolBar toolBar, int cmdId) {
        // Any tool button press retires the tool button help tip for good.
        TipManager.sharedTipManager().hideTipPermanently("ToolButtonHelpTip");

        if ((Integer) toolBar.getTag() == 1) {  // Segment Editing
            // Segment commands need a segment under edit. They are also ignored while a popup
            // opened from a tool button is still showing, so two popups are never open at once.
            if (editAreaScrollView.getEditingSegmentView() == null || popupButton != null) {
                return;
            }
            switch (cmdId) {
            case R.integer.commandid_editsegment_remove: {
                    SegmentView segmentView = editAreaScrollView.getEditingSegmentView();
                    // Leave editing mode before removing, so the removal starts from a segment
                    // view that is no longer being edited.
                    segmentView.setEditing(false);
                    _continueRemoveSegment(segmentView);
                }
                break;

            case R.integer.commandid_editsegment_done: {
                    SegmentView segmentView = editAreaScrollView.getEditingSegmentView();
                    segmentView.setEditing(false);
                }
                break;

            case R.integer.commandid_editsegment_volume: {
                    TooltipButton button = toolBar.buttonByCommandId(cmdId);
                    Util.Point pt = button.getPositionInView(rootView);
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    PopupSliderView sliderView = PopupSliderView.popupSliderViewInLayout(this,
                            rootView,
                            getString(R.string.main_popup_slider_view_volume_title_text),
                            pt, segment.userMixVolume(), this,0, 1.0f, false, 0.05f);
                    // The slider tag tells the shared slider callback which property the value
                    // belongs to. Here 10 means segment volume.
                    sliderView.setTag(10);
                    // Remember and highlight the button that opened the popup. While popupButton
                    // is set, further segment commands are ignored.
                    popupButton = button;
                    button.setHighlighted(true);
                    popupSliderView = sliderView;
                }
                break;

            case R.integer.commandid_editsegment_edit_drawing: {
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    if (segment.type().equals("DRAWING")) {
                        segment = (DrawingSegment) segment;
                        _editDrawingOnSegment((DrawingSegment) segment);
                    }
                }
                break;

            case R.integer.commandid_editsegment_edit_text: {
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    if (segment.type().equals("TEXT")) {
                        segment = (TextSegment) segment;
                        _editTextOnSegment((TextSegment) segment);
                    }
                }
                break;

            case R.integer.commandid_editsegment_transparency: {
                    TooltipButton button = toolBar.buttonByCommandId(cmdId);
                    Util.Point pt = button.getPositionInView(rootView);
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    PopupSliderView sliderView = PopupSliderView.popupSliderViewInLayout(this,
                            rootView,
                            getString(R.string.main_popup_slider_view_transparency_title_text),
                            pt, segment.userTransparency(), this,0, 1.0f, false, 0.05f);
                    sliderView.setTag(2);
                    popupButton = button;
                    button.setHighlighted(true);
                    popupSliderView = sliderView;
                }
                break;

            case R.integer.commandid_editsegment_border: {
                    TooltipButton button = toolBar.buttonByCommandId(cmdId);
                    Util.Point pt = button.getPositionInView(rootView);
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    // Text borders go up to 16 and other borders up to 64. For non-text segments
                    // the value is in pixels of the current video width.
                    float max = segment.type().equals("TEXT") ? 16.0f : 64.0f;
                    float fraction = segment.borderWidthFraction();
                    float value = 0;
                    if (fraction > 0) {
                        if (segment.type().equals("TEXT")) {
                            value = segment.borderWidth();
                        } else {
                            // Example: a stored fraction of 0.01 on a 1920 pixel wide video gives
                            // a width of 19.2.
                            value = fraction * videoSize.width;
                        }
                    } else {
                        // No fraction stored: the width is given for a 1280 pixel wide video
                        if (segment.type().equals("TEXT")) {
                            value = segment.borderWidth();
                        } else {
                            // Example: a stored width of 12 on a 1920 pixel wide video gives 12 /
                            // 1280 * 1920 = 18.
                            value = (float) (segment.borderWidth() / 1280.0f * videoSize.width);
                        }
                    }

                    PopupSliderView sliderView = PopupSliderView.popupSliderColorViewInLayout(this,
                            rootView,
                            getString(R.string.main_popup_slider_view_border_title_text),
                            pt, value, segment.borderColor(), this,0, max, 0.5f);
                    sliderView.setTag(5);
                    popupButton = button;
                    button.setHighlighted(true);
                    popupSliderView = sliderView;
                }
                break;

            case R.integer.commandid_editsegment_shadow: {
                    TooltipButton button = toolBar.buttonByCommandId(cmdId);
                    Util.Point pt = button.getPositionInView(rootView);
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    Util.Size value = new Util.Size();
                    Util.Size fractionOffset = segment.shadowOffsetFraction();
                    // An all-zero fraction means no fraction was stored. Both axes scale by the
                    // video width, not the height.
                    if (!fractionOffset.equalsToSize(new Util.Size())) {
                        value.width = fractionOffset.width * videoSize.width;
                        value.height = fractionOffset.height * videoSize.width;
                    } else {
                        // No fraction stored: fall back to the pixel offset, then to the relative offset
                        value = segment.shadowPixelOffset();
                        if (value.width == 0 && value.height == 0) {
                            value = segment.shadowOffset();
                            // The relative offset is turned into pixels by 100 horizontally and 80
                            // vertically before the 1280 based scaling. For example, (0.1, 0.1)
                            // becomes (10, 8), which on a 1920 pixel wide video is (15, 12).
                            value = new Util.Size(100 * value.width, 80 * value.height);
                        }
                        value.width = (float) (value.width / 1280.0f) * videoSize.width;
                        value.height = (float) (value.height / 1280.0f) * videoSize.width;
                    }

                    PopupSliderView sliderView = PopupSliderView.popupSliderShadowViewInLayout(this,
                            rootView,
                            getString(R.string.main_popup_slider_view_shadow_title_text),
                            pt, segment.shadowOpacity(), value, this,0, 1.0f, 0.05f);
                    sliderView.setTag(7);
                    popupButton = button;
                    button.setHighlighted(true);
                    popupSliderView = sliderView;
                }
                break;

            case R.integer.commandid_editsegment_corner: {
                    TooltipButton button = toolBar.buttonByCommandId(cmdId);
                    Util.Point pt = button.getPositionInView(rootView);
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    float availableValue = 0;
                    float fraction = segment.cornerRadiusFraction();
                    if (fraction > 0) {
                        availableValue = fraction * videoSize.width;
                    } else {
                        // No fraction stored: the radius is given for a 1280 pixel wide video
                        availableValue = (float) (segment.cornerRadius() / 1280.0f * videoSize.width);
                    }
                    PopupSliderView sliderView = PopupSliderView.popupSliderViewInLayout(this,
                            rootView,
                            getString(R.string.main_popup_slider_view_round_corner_title_text),
                            pt, availableValue, this,0, (float) screenWidth, false, 1.0f);
                    sliderView.setTag(6);
                    popupButton = button;
                    button.setHighlighted(true);
                    popupSliderView = sliderView;
                }
                break;

            case R.integer.commandid_editsegment_change_speed: {
                    TooltipButton button = toolBar.buttonByCommandId(cmdId);
                    Util.Point pt = button.getPositionInView(rootView);
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    // Maps the speed to one of 7 slider steps, 0 to 6, with upper bounds 0.25,
                    // 0.5, 0.75, 1.25, 2.25 and 3.25. For example, a speed of 1.0 gives step 3,
                    // and anything above 3.25 gives step 6.
                    float speed = segment.speed();
                    float value = 6;
                    if (speed <= 0.25f) {
                        value = 0;
                    } else if (speed <= 0.5f) {
                        value = 1;
                    } else if (speed <= 0.75f) {
                        value = 2;
                    } else if (speed <= 1.25f) {
                        value = 3;
                    } else if (speed <= 2.25f) {
                        value = 4;
                    } else if (speed <= 3.25f) {
                        value = 5;
                    } else {
                        value = 6;
                    }
                    PopupSliderView sliderView = PopupSliderView.popupSliderViewInLayout(this,
                            rootView,
                            getString(R.string.main_popup_slider_view_speed_title_text),
                            pt, value, this,0, 6.0f, true, 1.0f);
                    sliderView.setTag(13);
                    popupButton = button;
                    button.setHighlighted(true);
                    popupSliderView = sliderView;
                }
                break;
                
                
            case R.integer.commandid_editsegment_flip_horizontally:
            case R.integer.commandid_editsegment_flip_vertically:
            case R.integer.commandid_editsegment_rotate_clockwise:
            case R.integer.commandid_editsegment_rotate_counterclockwise:
            case R.integer.commandid_editsegment_maintain_ratio:
            case R.integer.commandid_editsegment_restore_default: {
                    // Flips and rotations record an undo step here. Maintain ratio and restore
                    // default do not record one at this point.
                    if (cmdId != R.integer.commandid_editsegment_maintain_ratio &&
                            cmdId != R.integer.commandid_editsegment_restore_default) {
                        _addUndo();
                    }
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    switch (cmdId) {
                    case R.integer.commandid_editsegment_flip_horizontally:
                        segment.setUserTransformHorizontalFlip(!segment.userTransformHorizontalFlip());
                        // Each flip or rotation is sent to the native segment as a property code
                        // with its resulting angle: 6 for a horizontal flip with the Y rotation, 5
                        // for a vertical flip with the X rotation, and 4 for rotation. The overlay
                        // is then refreshed with animation and playback is prepared again.
                        jniSetSegmentProperty(segment.getAvId(), 6, segment.userTransformRotationY(), 0, 0, 0);
                        _updateEditingSegmentToolBarButtons();
                        _updateResizableViewWithAnimation(true);
                        _preparePlay(0);
                        projectManager.setModified(true);
                        break;

                    case R.integer.commandid_editsegment_flip_vertically:
                        segment.setUserTransformVerticalFlip(!segment.userTransformVerticalFlip());
                        jniSetSegmentProperty(segment.getAvId(), 5, segment.userTransformRotationX(), 0, 0, 0);
                        _updateEditingSegmentToolBarButtons();
                        _updateResizableViewWithAnimation(true);
                        _preparePlay(0);
                        projectManager.setModified(true);
                        break;

                    case R.integer.commandid_editsegment_rotate_clockwise:
                        segment.setUserTransformClockwiseRotation();
                        jniSetSegmentProperty(segment.getAvId(), 4, segment.userTransformRotation(), 0, 0, 0);
                        _updateEditingSegmentToolBarButtons();
                        _updateResizableViewWithAnimation(true);
                        _preparePlay(0);
                        projectManager.setModified(true);
                        break;

                    case R.integer.commandid_editsegment_rotate_counterclockwise:
                        segment.setUserTransformCounterclockwiseRotation();
                        jniSetSegmentProperty(segment.getAvId(), 4, segment.userTransformRotation(), 0, 0, 0);
                        _updateEditingSegmentToolBarButtons();
                        _updateResizableViewWithAnimation(true);
                        _preparePlay(0);
                        projectManager.setModified(true);
                        break;

                    case R.integer.commandid_editsegment_maintain_ratio:
                        _resizableViewOperation1(segment);
                        break;

                    case R.integer.commandid_editsegment_restore_default:
                        _resizableViewOperation2(segment);
                        break;

                    default:
                        break;
                    }
                }
                break;

            case R.integer.commandid_editsegment_colors: {
                    TooltipButton button = toolBar.buttonByCommandId(cmdId);
                    Util.Point pt = button.getPositionInView(rootView);
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    int saturation = segment.colorSaturation();
                    int brightness = segment.colorBrightness();
                    int contrast = segment.colorContrast();
                    int whiteBalance = segment.colorWhiteBalance();
                    int exposure = segment.colorExposure();
                    int hue = segment.colorHue();
                    int red = segment.colorRed();
                    int green = segment.colorGreen();
                    int blue = segment.colorBlue();
                    PopupColorsView colorsListView = PopupColorsView.popupColorsViewInLayout(this, rootView, pt,
                            saturation, brightness, contrast, whiteBalance, exposure, hue, red, green, blue,
                            this);
                    popupButton = button;
                    button.setHighlighted(true);
                    popupColorsView = colorsListView;
                }
                break;

            case R.integer.commandid_editsegment_text_alignment: {
                    // This command assumes the segment under edit is a TextSegment. The cast
                    // throws if it is not.
                    TextSegment segment = (TextSegment) editAreaScrollView.getEditingSegmentView().getSegment();
                    TooltipButton button = toolBar.buttonByCommandId(cmdId);

                    // Undo is recorded before the alignment changes, so that undoing restores the
                    // previous alignment.
                    _addUndo();
                    projectManager.setModified(true);
                    // Cycle the alignment: 0 -> 2 -> 1 -> 0
                    switch (segment.alignment()) {
                        case 0:
                            segment.setAlignment(2);
                            // The chosen alignment is also stored in user habits.
                            UserHabits.getInstance(this).putTextAlignment(2);
                            break;
                        case 2:
                            segment.setAlignment(1);
                            UserHabits.getInstance(this).putTextAlignment(1);
                            break;
                        default:
                            segment.setAlignment(0);
                            UserHabits.getInstance(this).putTextAlignment(0);
                            break;
                    }
                    jniSetSegmentProperty(segment.getAvId(), 19,
                            segment.alignment(), 0, 0, 0);
                    // The tooltip and both button images follow the new alignment.
                    toolBar.setButtonTooltipByCommandId(cmdId, getString(_textAlignmentHintTextForTextSegment(segment)));
                    button.setNormalImageResource(_textAlignmentIconImageForTextSegment(segment, false));
                    button.setHighlightedImageResource(_textAlignmentIconImageForTextSegment(segment, true));

                    _preparePlay(0);
                }
                break;

            case R.integer.commandid_editsegment_font_size: {
                    TooltipButton button = toolBar.buttonByCommandId(cmdId);
                    Util.Point pt = button.getPositionInView(rootView);
                    TextSegment segment = (TextSegment) editAreaScrollView.getEditingSegmentView().getSegment();
                    PopupSliderView sliderView = PopupSliderView.popupSliderColorViewInLayout(this, rootView,
                            getString(R.string.main_popup_slider_view_font_size_title_text), pt,
                            segment.fontSizeInVideoSize(videoSize),
                            segment.color(), this,
                            1, 640, 1
                    );
                    sliderView.setTag(9);
                    popupButton = button;
                    button.setHighlighted(true);
                    popupSliderView = sliderView;
                }
                break;

            case R.integer.commandid_editsegment_font_name: {
                    TooltipButton button = toolBar.buttonByCommandId(cmdId);
                    Util.Point pt = button.getPositionInView(rootView);
                    TextSegment segment = (TextSegment) editAreaScrollView.getEditingSegmentView().getSegment();
                    PopupFontListView fontListView = PopupFontListView.popupFontListViewInLayout(this, rootView, pt,
                            segment.fontName(), false, this);
                    fontListView.setTag(8);
                    popupButton = button;
                    button.setHighlighted(true);
                    popupFontListView = fontListView;
                }
                break;

            case R.integer.commandid_editsegment_grab_image: {
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    editAreaScrollViewGrabSegmentScreen(segment);
                }
                break;

            case R.integer.commandid_editsegment_duplicate: {
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    editAreaScrollViewCopySegment(segment);
                }
                break;

            case R.integer.commandid_editsegment_split: {
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    editAreaScrollViewSplitSegment(segment);
                }
                break;

            case R.integer.commandid_editsegment_crop: {
                    final Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    if (!segment.type().equals("MUSIC") && !segment.type().equals("VOICE")) {
                        _cropOnSegment(segment, null);
                    }
                }
                break;

            case R.integer.commandid_editsegment_edit_transition: {
                // The segment tool bar is obscured at once, and the transition tool bar is shown
                // and the first transition entered 200 ms later on the main thread. The edit area
                // enters transition editing right away, before that delayed step runs.
                scrollableToolBar.obscureIt();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _showEditingMovieTransitionToolBar();
                        _enterEditingFirstTransition();
                    }
                }, 200);

                editAreaScrollView.enterIntoTransitionEditing();
                _hideResizableView();
            }
            break;

            default:
                break;
            }
        } else if ((Integer) toolBar.getTag() == 3) {  // Transition Editing
            // Every transition command except done and add retires the custom transition tip.
            if (cmdId != R.integer.commandid_movietransition_done &&
                    cmdId != R.integer.commandid_movietransition_add) {
                TipManager.sharedTipManager().hideTipPermanently("CustomTransitionTip");
            }
            switch (cmdId) {
            case R.integer.commandid_movietransition_add: {
                    TipManager.sharedTipManager().hideTipPermanently("AddTransitionButtonTip");

                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    // Checks whether a 1 s transition fits at the segment start (offset 0) and at
                    // its end (duration - 1). A result that differs from the asked offset by more
                    // than 0.01 means that end is already taken. If no 1 s slot exists at all
                    // (negative result), the check is repeated with 0.5 s.
                    float timeAfter1sTransition = segment.findNextStartForTransitionAfterTime(1, 0);
                    float timeBefore1sTransition = segment.findNextStartForTransitionAfterTime(1, segment.rangeDuration() - 1);
                    boolean has1sTransitionAhead = Util.compareTime(timeAfter1sTransition, 0, 0.01f) != 0;
                    boolean has1sTransitionAbove = Util.compareTime(timeBefore1sTransition, segment.rangeDuration() - 1, 0.01f) != 0; //- 1 second is for 1 second transition
                    if (timeAfter1sTransition < 0) {
                        timeAfter1sTransition = segment.findNextStartForTransitionAfterTime(0.5f, 0);
                        has1sTransitionAhead = Util.compareTime(timeAfter1sTransition, 0, 0.01f) != 0;
                    }

                    if (timeBefore1sTransition < 0) {
                        timeBefore1sTransition = segment.findNextStartForTransitionAfterTime(0.5f, segment.rangeDuration() - 0.5f);
                        has1sTransitionAbove = Util.compareTime(timeBefore1sTransition, segment.rangeDuration() - 0.5f, 0.01f) != 0; //- 0.5 second is for 0.5 second transition
                    }

                    // If either end is still free, the user is offered a list to choose from.
                    // Otherwise a transition is added directly at the pointer.
                    if (!has1sTransitionAbove || !has1sTransitionAhead)
                    {
                        TooltipButton button = toolBar.buttonByCommandId(cmdId);
                        Util.Point pt = button.getPositionInView(rootView);
                        List<int[]> transitionSelectionList = _buildTransitionSelectionList(segment, has1sTransitionAhead, has1sTransitionAbove);
                        PopupTransitionListView transitionListView = PopupTransitionListView.popupTransitionListViewInLayout
                                (this, rootView, pt, transitionSelectionList, this);
                        transitionListView.setTag(12);
                        popupButton = button;
                        button.setHighlighted(true);
                        popupTransitionListView = transitionListView;
                    }
                    else
                    {
                        _addUndo();
                        float pointerTime = _currentPointerTime();
                        // A pointer within 0.05 s of the segment start snaps to the exact start.
                        if (Util.compareTime(pointerTime, editAreaScrollView.getEditingSegmentView().getSegment().rangeStart(), 0.05f) == 0) {
                            pointerTime = editAreaScrollView.getEditingSegmentView().getSegment().rangeStart();
                        }
                        int tId = editAreaScrollView.getEditingSegmentView().getSegment().addTransitionAfterTime(1, pointerTime);
                        // Try 1 s first and fall back to 0.5 s. An id of 0 or less means there was
                        // no room.
                        if (tId <= 0) {
                            tId = editAreaScrollView.getEditingSegmentView().getSegment().addTransitionAfterTime(0.5f, pointerTime);
                        }
                        editAreaScrollView.getEditingSegmentView().updateSegmentWithScale(scale, true);
                        editAreaScrollView.getEditingSegmentView().setTransitionId(tId);
                        if (tId <= 0) {
                            _updateEditingMovieTransitionToolBarButtons();
                            Util.showTextMessage(this, R.string.main_no_space_for_a_transition_error_text);
                            // When there is no room, the undo step recorded above is rolled back
                            // so that the failed attempt leaves no trace.
                            projectManager.undo();
                            break;
                        }
                        // The new id is inserted among the existing ones, so the later native
                        // transition ids are shifted first. Then the transition is added to both
                        // native streams, with its start and duration given as fractions of the
                        // segment duration. For example, a 1 s transition at 2 s in a 10 s segment
                        // gives 0.2 and 0.1.
                        _increaseSegmentAVTransitionIdsAfterId(segment, tId);
                        jniAddSegmentTransition(segment.getAvId(), tId, segment.transitionStart(tId) / segment.rangeDuration(), segment.transitionDuration(tId) / segment.rangeDuration(), segment.transitionEasingFunction(tId));
                        jniAddSegmentTransition(segment.getAvId2(), tId, segment.transitionStart(tId) / segment.rangeDuration(), segment.transitionDuration(tId) / segment.rangeDuration(), segment.transitionEasingFunction(tId));
                        _setSegmentTransitionAVProperties(segment, tId);
                        projectManager.setModified(true);
                    }
                }
                break;

            case R.integer.commandid_movietransition_done:
                _hideScrollableToolBar2();
                scrollableToolBar.restoreIt();
                // Clearing the transition id deselects the transition. The resizable overlay comes
                // back only if the pointer is inside the segment's editable area.
                editAreaScrollView.getEditingSegmentView().setTransitionId(0);
                editAreaScrollView.exitFromTransitionEditing();
                if (editAreaScrollView.getEditingSegmentView().getSegment().inSegmentEditableArea(_currentPointerTime())) {
                    _showResizableViewAroundSegment(editAreaScrollView.getEditingSegmentView().getSegment());
                } else {
                    _hideResizableView();
                }
                _updateEditingSegmentToolBarButtons();
                break;

            case R.integer.commandid_movietransition_remove: {
                    // Undo is recorded even when no transition is selected.
                    _addUndo();
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    int tId = editAreaScrollView.getEditingSegmentView().getTransitionId();
                    if (tId > 0) {
                        segment.removeTransition(tId);

                        jniRemoveSegmentTransition(segment.getAvId(), tId);
                        jniRemoveSegmentTransition(segment.getAvId2(), tId);
                        // After removal, the native ids above the removed one are renumbered down
                        // by one, from id + 1 to id, on both streams. This keeps them in step with
                        // the model's renumbered ids.
                        for (int i = 0; i < segment.transitionCount(); ++i) {
                            int id = segment.transitionIdAtIndex(i);
                            if (id >= tId) {
                                jniChangeSegmentTransitionId(segment.getAvId(), id + 1, id);
                                jniChangeSegmentTransitionId(segment.getAvId2(), id + 1, id);
                            }
                        }

                        editAreaScrollView.getEditingSegmentView().updateSegmentWithScale(scale, true);
                        editAreaScrollView.getEditingSegmentView().setTransitionId(0);
                        _updateEditingMovieTransitionToolBarButtons();
                        _hideResizableView();
                        _preparePlay(200);
                        projectManager.setModified(true);
                    }
                }
                break;

            case R.integer.commandid_movietransition_duplicate: {
                    _addUndo();
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    int srcTransitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
                    if (srcTransitionId > 0) {
                        // The copy gets a new id. An id of 0 or less means there was no room, and
                        // the change is undone just as in add.
                        int tId = segment.duplicateTransition(srcTransitionId);
                        editAreaScrollView.getEditingSegmentView().updateSegmentWithScale(scale, true);
                        editAreaScrollView.getEditingSegmentView().setTransitionId(tId);
                        if (tId <= 0) {
                            _updateEditingMovieTransitionToolBarButtons();
                            Util.showTextMessage(this, R.string.main_no_space_for_a_transition_error_text);
                            projectManager.undo();
                            break;
                        }
                        _increaseSegmentAVTransitionIdsAfterId(segment, tId);
                        jniAddSegmentTransition(segment.getAvId(), tId, segment.transitionStart(tId) / segment.rangeDuration(), segment.transitionDuration(tId) / segment.rangeDuration(), segment.transitionEasingFunction(tId));
                        jniAddSegmentTransition(segment.getAvId2(), tId, segment.transitionStart(tId) / segment.rangeDuration(), segment.transitionDuration(tId) / segment.rangeDuration(), segment.transitionEasingFunction(tId));
                        _setSegmentTransitionAVProperties(segment, tId);
                        _preparePlay(200);
                        projectManager.setModified(true);
                    }
                }
                break;

            case R.integer.commandid_movietransition_crop: {
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    if (editAreaScrollView.getEditingSegmentView().getTransitionId() > 0) {
                        _cropOnSegment(segment, null);
                    }
                }
                break;

            case R.integer.commandid_movietransition_easingfunction: {
                    TooltipButton button = toolBar.buttonByCommandId(cmdId);
                    Util.Point pt = button.getPositionInView(rootView);
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    int tId = editAreaScrollView.getEditingSegmentView().getTransitionId();
                    if (tId > 0) {
                        PopupEasingFunctionsView easingFunctionsView = PopupEasingFunctionsView.popupEasingFunctionsViewInLayout(this, rootView, pt,
                                segment.transitionEasingFunction(tId),
                                this);
                        popupButton = button;
                        button.setHighlighted(true);
                        popupEasingFunctionsView = easingFunctionsView;
                    }
                }
                break;

            case R.integer.commandid_movietransition_volume: {
                    TooltipButton button = toolBar.buttonByCommandId(cmdId);
                    Util.Point pt = button.getPositionInView(rootView);
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    int tId = editAreaScrollView.getEditingSegmentView().getTransitionId();
                    // Transition popups and transforms act on one end of the transition only. They
                    // need a selected transition and a non-negative begin/end choice.
                    if (tId > 0 && editingTransitionBeginOrEnd >= 0) {
                        PopupSliderView sliderView = PopupSliderView.popupSliderViewInLayout(this,
                                rootView,
                                getString(R.string.main_popup_slider_view_volume_title_text),
                                pt, segment.transitionMixVolume(tId, editingTransitionBeginOrEnd > 0), this,0, 1.0f, false, 0.05f);
                        sliderView.setTag(11);
                        popupButton = button;
                        button.setHighlighted(true);
                        popupSliderView = sliderView;
                    }
                }
                break;

            case R.integer.commandid_movietransition_transparency: {
                    TooltipButton button = toolBar.buttonByCommandId(cmdId);
                    Util.Point pt = button.getPositionInView(rootView);
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    int tId = editAreaScrollView.getEditingSegmentView().getTransitionId();
                    if (tId > 0 && editingTransitionBeginOrEnd >= 0) {
                        PopupSliderView sliderView = PopupSliderView.popupSliderViewInLayout(this,
                                rootView,
                                getString(R.string.main_popup_slider_view_transparency_title_text),
                                pt, segment.transitionTransparency(tId, editingTransitionBeginOrEnd > 0), this,0, 1.0f, false, 0.05f);
                        sliderView.setTag(4);
                        popupButton = button;
                        button.setHighlighted(true);
                        popupSliderView = sliderView;
                    }
                }
                break;

            case R.integer.commandid_movietransition_maintain_ratio: {
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    _resizableViewOperation1(segment);
                }
                break;

            case R.integer.commandid_movietransition_restore_default: {
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    _resizableViewOperation2(segment);
                }
                break;

            case R.integer.commandid_movietransition_flip_horizontally:
            case R.integer.commandid_movietransition_flip_vertically:
            case R.integer.commandid_movietransition_rotate_clockwise:
            case R.integer.commandid_movietransition_rotate_counterclockwise: {
                    // Undo is recorded before the checks, so it is recorded even when the command
                    // then does nothing.
                    _addUndo();
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    int tId = editAreaScrollView.getEditingSegmentView().getTransitionId();
                    if (tId <= 0 || editingTransitionBeginOrEnd < 0) {
                        break;
                    }

                    switch (cmdId) {
                    case R.integer.commandid_movietransition_flip_horizontally:
                        segment.setTransitionHorizontalFlip(tId, editingTransitionBeginOrEnd > 0, !segment.transitionHorizontalFlip(tId, editingTransitionBeginOrEnd > 0));
                        // Transition transforms are sent only to the primary native stream
                        // (getAvId), using the same property codes as the segment transforms.
                        jniSetSegmentTransitionProperty(segment.getAvId(), tId, editingTransitionBeginOrEnd > 0, 6, segment.transitionRotationY(tId, editingTransitionBeginOrEnd > 0), 0, 0, 0);
                        _updateEditingMovieTransitionToolBarButtons();
                        _updateResizableViewWithAnimation(true);
                        _preparePlay(0);
                        projectManager.setModified(true);
                        break;

                    case R.integer.commandid_movietransition_flip_vertically:
                        segment.setTransitionVerticalFlip(tId, editingTransitionBeginOrEnd > 0, !segment.transitionVerticalFlip(tId, editingTransitionBeginOrEnd > 0));
                        jniSetSegmentTransitionProperty(segment.getAvId(), tId, editingTransitionBeginOrEnd > 0, 5, segment.transitionRotationX(tId, editingTransitionBeginOrEnd > 0), 0, 0, 0);
                        _updateEditingMovieTransitionToolBarButtons();
                        _updateResizableViewWithAnimation(true);
                        _preparePlay(0);
                        projectManager.setModified(true);
                        break;

                    case R.integer.commandid_movietransition_rotate_clockwise:
                        segment.setTransitionClockwiseRotation(tId, editingTransitionBeginOrEnd > 0);
                        jniSetSegmentTransitionProperty(segment.getAvId(), tId, editingTransitionBeginOrEnd > 0, 4, segment.transitionRotation(tId, editingTransitionBeginOrEnd > 0), 0, 0, 0);
                        _updateEditingMovieTransitionToolBarButtons();
                        _updateResizableViewWithAnimation(true);
                        _preparePlay(0);
                        projectManager.setModified(true);
                        break;

                    case R.integer.commandid_movietransition_rotate_counterclockwise:
                        segment.setTransitionCounterclockwiseRotation(tId, editingTransitionBeginOrEnd > 0);
                        jniSetSegmentTransitionProperty(segment.getAvId(), tId, editingTransitionBeginOrEnd > 0, 4, segment.transitionRotation(tId, editingTransitionBeginOrEnd > 0), 0, 0, 0);
                        _updateEditingMovieTransitionToolBarButtons();
                        _updateResizableViewWithAnimation(true);
                        _preparePlay(0);
                        projectManager.setModified(true);
                        break;

                    default:
                        break;
                    }
                }
                break;

            case R.integer.commandid_movietransition_colors: {
                    TooltipButton button = toolBar.buttonByCommandId(cmdId);
                    Util.Point pt = button.getPositionInView(rootView);
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    int tId = editAreaScrollView.getEditingSegmentView().getTransitionId();
                    if (tId > 0 && editingTransitionBeginOrEnd >= 0) {
                        int saturation = segment.transitionColorSaturation(tId, editingTransitionBeginOrEnd > 0);
                        int brightness = segment.transitionColorBrightness(tId, editingTransitionBeginOrEnd > 0);
                        int contrast = segment.transitionColorContrast(tId, editingTransitionBeginOrEnd > 0);
                        int whiteBalance = segment.transitionColorWhiteBalance(tId, editingTransitionBeginOrEnd > 0);
                        int exposure = segment.transitionColorExposure(tId, editingTransitionBeginOrEnd > 0);
                        int hue = segment.transitionColorHue(tId, editingTransitionBeginOrEnd > 0);
                        int red = segment.transitionColorRed(tId, editingTransitionBeginOrEnd > 0);
                        int green = segment.transitionColorGreen(tId, editingTransitionBeginOrEnd > 0);
                        int blue = segment.transitionColorBlue(tId, editingTransitionBeginOrEnd > 0);
                        PopupColorsView colorsListView = PopupColorsView.popupColorsViewInLayout(this, rootView, pt,
                                saturation, brightness, contrast, whiteBalance, exposure, hue, red, green, blue,
                                this);
                        popupButton = button;
                        button.setHighlighted(true);
                        popupColorsView = colorsListView;
                    }
                }
                break;

            default:
                break;
            }
        }
    }
}
