package com.mirelia.android.cutecut;

import android.content.Context;
import android.os.Handler;
import android.view.TextureView;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

/**
 * Hosts the editor screen and receives callbacks from its views and popups. The colour popup's
 * handlers come in pairs: each "Changing" handler only previews the value, and each "DidChange"
 * handler commits it.
 */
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

    AudioRecordingView audioRecordingView;
    CanvasView canvasView;
    private EditAreaScrollView editAreaScrollView;
    private int editingTransitionBeginOrEnd;
    TooltipButton popupButton;
    PopupColorsView popupColorsView;
    private ProjectManager projectManager;
    int requestPictureFromCanvasViewHeight;
    int requestPictureFromCanvasViewWidth;

    @Override
    public void canvasViewRequestAPicture(CanvasView canvasView, int width, int height) {
        requestPictureFromCanvasViewWidth = width;
        requestPictureFromCanvasViewHeight = height;

        // 4 is the request code the picker result comes back with, so it must stay distinct from
        // other activity requests made by this screen.
        MediaOptions options = MediaOptions.createDefault();
        MediaPickerActivity.open(MainActivity.this, 4, options);

        // Set up an animation for the transition
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay);
    }

    @Override
    public void canvasViewNeedSoftKeyboard(CanvasView canvasView, final EditText editText) {
        // The handler is bound to the looper of the calling thread, which is expected to be the UI
        // thread. The input method manager must be used there.
        final Handler handler = new Handler();
        // The keyboard request is deferred by 50 ms. Asking right away, while the text field is
        // still being attached or focused, can be ignored by the input method.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 0);

            }
        }, 50);
    }

    @Override
    public void movableFontViewFontNameChanged(MovableFontView movableFontView, String fontName) {
        canvasView.setFontName(fontName);
    }

    @Override
    public void movableFontViewHowToInstallUserFont(MovableFontView sender) {
        _showHowToInstallUserFont();
    }

    @Override
    public void audioRecordingViewButtonPressed(AudioRecordingView audioRecordingView) {
        _stopRecord2();
    }

    @Override
    public void audioRecordingViewDidDismissed(AudioRecordingView audioRecordingView) {
        // Clearing the reference marks that no recording view is showing any more. This lets a new
        // one be created and avoids touching a dismissed view.
        this.audioRecordingView = null;
    }

    @Override
    public void popupColorsViewDidDismissed(PopupColorsView popupColorsView) {
        // This assumes the popup was opened from a button, so popupButton is not null here. The
        // highlight is cleared before the reference is dropped.
        popupButton.setHighlighted(false);
        popupButton = null;
        this.popupColorsView = null;
    }

    @Override
    public void popupColorsViewSaturationChanging(PopupColorsView popupColorsView, int saturation) {
        // A live preview while the slider moves. Only the native side is updated. The segment
        // model, the undo stack and the modified flag stay unchanged until the DidChange handler
        // runs.
        final Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();

        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        // A positive transition id with editingTransitionBeginOrEnd at zero or above means a
        // transition is being edited rather than the segment itself. The boolean passed is true
        // for a positive value and false for zero. A negative value always falls through to the
        // segment's own property.
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            // 20 is the property id this pair of handlers uses for saturation. The same id must be
            // used in popupColorsViewSaturationDidChange, or the preview and the committed value
            // go to different properties. The trailing float arguments are unused by this property
            // and passed as zero.
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0,
                    20, saturation, 0.0f, 0.0f, 0.0f);
        } else {
            jniSetSegmentProperty(segment.getAvId(), 20, saturation, 0.0f, 0.0f, 0.0f);
        }

        // This refreshes the preview so the new native value is shown. Every colour handler ends
        // this way, after the native property has been set.
        _preparePlay(0);
    }

    @Override
    public void popupColorsViewSaturationDidChange(PopupColorsView popupColorsView, int saturation) {
        // Undo is recorded before the segment is changed. Whatever it snapshots is therefore the
        // state from before this edit. Moving it after the setter would make undo restore the new
        // value.
        _addUndo();
        projectManager.setModified(true);

        final Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();

        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            // The model is updated first. The native side then receives the value read back from
            // the segment rather than the raw argument, so both hold whatever the segment actually
            // stored.
            segment.setTransitionColorSaturation(transitionId, editingTransitionBeginOrEnd > 0, saturation);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0,
                    20, segment.transitionColorSaturation(transitionId, editingTransitionBeginOrEnd > 0), 0.0f, 0.0f, 0.0f);
        } else {
            segment.setColorSaturation(saturation);
            jniSetSegmentProperty(segment.getAvId(), 20, segment.colorSaturation(), 0.0f, 0.0f, 0.0f);
        }

        _preparePlay(0);
    }

    @Override
    public void popupColorsViewBrightnessChanging(PopupColorsView popupColorsView, int brightness) {
        // The brightness preview follows the same pattern as saturation, with property id 21. Only
        // the native side is touched.
        final Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();

        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0,
                    21, brightness, 0.0f, 0.0f, 0.0f);
        } else {
            jniSetSegmentProperty(segment.getAvId(), 21, brightness, 0.0f, 0.0f, 0.0f);
        }

        _preparePlay(0);
    }

    @Override
    public void popupColorsViewBrightnessDidChange(PopupColorsView popupColorsView, int brightness) {
        // Undo is taken before the brightness is stored on the segment, so the snapshot holds the
        // previous value.
        _addUndo();
        projectManager.setModified(true);

        final Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();

        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            // The value read back from the segment, not the slider argument, is what reaches the
            // native side.
            segment.setTransitionColorBrightness(transitionId, editingTransitionBeginOrEnd > 0, brightness);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0,
                    21, segment.transitionColorBrightness(transitionId, editingTransitionBeginOrEnd > 0), 0.0f, 0.0f, 0.0f);
        } else {
            segment.setColorBrightness(brightness);
            jniSetSegmentProperty(segment.getAvId(), 21, segment.colorBrightness(), 0.0f, 0.0f, 0.0f);
        }

        _preparePlay(0);
    }

    @Override
    public void popupColorsViewContrastChanging(PopupColorsView popupColorsView, int contrast) {
        // The contrast preview uses property id 22. That id must match the one in
        // popupColorsViewContrastDidChange.
        final Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();

        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0,
                    22, contrast, 0.0f, 0.0f, 0.0f);
        } else {
            jniSetSegmentProperty(segment.getAvId(), 22, contrast, 0.0f, 0.0f, 0.0f);
        }

        _preparePlay(0);
    }

    @Override
    public void popupColorsViewContrastDidChange(PopupColorsView popupColorsView, int contrast) {
        // Undo is taken before the contrast is stored, so the snapshot holds the previous value.
        _addUndo();
        projectManager.setModified(true);

        final Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();

        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            segment.setTransitionColorContrast(transitionId, editingTransitionBeginOrEnd > 0, contrast);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0,
                    22, segment.transitionColorContrast(transitionId, editingTransitionBeginOrEnd > 0), 0.0f, 0.0f, 0.0f);
        } else {
            segment.setColorContrast(contrast);
            jniSetSegmentProperty(segment.getAvId(), 22, segment.colorContrast(), 0.0f, 0.0f, 0.0f);
        }

        _preparePlay(0);
    }

    @Override
    public void popupColorsViewWhiteBalanceChanging(PopupColorsView popupColorsView, int whiteBalance) {
        // The white balance preview uses property id 23. That id must match the one in
        // popupColorsViewWhiteBalanceDidChange.
        final Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();

        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0,
                    23, whiteBalance, 0.0f, 0.0f, 0.0f);
        } else {
            jniSetSegmentProperty(segment.getAvId(), 23, whiteBalance, 0.0f, 0.0f, 0.0f);
        }

        _preparePlay(0);
    }

    @Override
    public void popupColorsViewWhiteBalanceDidChange(PopupColorsView popupColorsView, int whiteBalance) {
        // Undo is taken before the white balance is stored, so the snapshot holds the previous
        // value.
        _addUndo();
        projectManager.setModified(true);

        final Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();

        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            segment.setTransitionColorWhiteBalance(transitionId, editingTransitionBeginOrEnd > 0, whiteBalance);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0,
                    23, segment.transitionColorWhiteBalance(transitionId, editingTransitionBeginOrEnd > 0), 0.0f, 0.0f, 0.0f);
        } else {
            segment.setColorWhiteBalance(whiteBalance);
            jniSetSegmentProperty(segment.getAvId(), 23, segment.colorWhiteBalance(), 0.0f, 0.0f, 0.0f);
        }

        _preparePlay(0);
    }

    @Override
    public void popupColorsViewExposureChanging(PopupColorsView popupColorsView, int exposure) {
        // The exposure preview uses property id 24. That id must match the one in
        // popupColorsViewExposureDidChange.
        final Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();

        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0,
                    24, exposure, 0.0f, 0.0f, 0.0f);
        } else {
            jniSetSegmentProperty(segment.getAvId(), 24, exposure, 0.0f, 0.0f, 0.0f);
        }

        _preparePlay(0);
    }

    @Override
    public void popupColorsViewExposureDidChange(PopupColorsView popupColorsView, int exposure) {
        // Undo is taken before the exposure is stored, so the snapshot holds the previous value.
        _addUndo();
        projectManager.setModified(true);

        final Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();

        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            segment.setTransitionColorExposure(transitionId, editingTransitionBeginOrEnd > 0, exposure);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0,
                    24, segment.transitionColorExposure(transitionId, editingTransitionBeginOrEnd > 0), 0.0f, 0.0f, 0.0f);
        } else {
            segment.setColorExposure(exposure);
            jniSetSegmentProperty(segment.getAvId(), 24, segment.colorExposure(), 0.0f, 0.0f, 0.0f);
        }

        _preparePlay(0);
    }

    @Override
    public void popupColorsViewHueChanging(PopupColorsView popupColorsView, int hue) {
        // The hue preview uses property id 25. That id must match the one in
        // popupColorsViewHueDidChange.
        final Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();

        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0,
                    25, hue, 0.0f, 0.0f, 0.0f);
        } else {
            jniSetSegmentProperty(segment.getAvId(), 25, hue, 0.0f, 0.0f, 0.0f);
        }

        _preparePlay(0);
    }

    @Override
    public void popupColorsViewHueDidChange(PopupColorsView popupColorsView, int hue) {
        // Undo is taken before the hue is stored, so the snapshot holds the previous value.
        _addUndo();
        projectManager.setModified(true);

        final Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();

        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            segment.setTransitionColorHue(transitionId, editingTransitionBeginOrEnd > 0, hue);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0,
                    25, segment.transitionColorHue(transitionId, editingTransitionBeginOrEnd > 0), 0.0f, 0.0f, 0.0f);
        } else {
            segment.setColorHue(hue);
            jniSetSegmentProperty(segment.getAvId(), 25, segment.colorHue(), 0.0f, 0.0f, 0.0f);
        }

        _preparePlay(0);
    }

    @Override
    public void popupColorsViewRedChanging(PopupColorsView popupColorsView, int red) {
        // The red channel preview uses property id 26. That id must match the one in
        // popupColorsViewRedDidChange.
        final Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();

        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0,
                    26, red, 0.0f, 0.0f, 0.0f);
        } else {
            jniSetSegmentProperty(segment.getAvId(), 26, red, 0.0f, 0.0f, 0.0f);
        }

        _preparePlay(0);
    }

    @Override
    public void popupColorsViewRedDidChange(PopupColorsView popupColorsView, int red) {
        // Undo is taken before the red value is stored, so the snapshot holds the previous value.
        _addUndo();
        projectManager.setModified(true);

        final Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();

        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            segment.setTransitionColorRed(transitionId, editingTransitionBeginOrEnd > 0, red);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0,
                    26, segment.transitionColorRed(transitionId, editingTransitionBeginOrEnd > 0), 0.0f, 0.0f, 0.0f);
        } else {
            segment.setColorRed(red);
            jniSetSegmentProperty(segment.getAvId(), 26, segment.colorRed(), 0.0f, 0.0f, 0.0f);
        }

        _preparePlay(0);
    }

    @Override
    public void popupColorsViewGreenChanging(PopupColorsView popupColorsView, int green) {
        // The green channel preview uses property id 27. That id must match the one in
        // popupColorsViewGreenDidChange.
        final Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();

        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0,
                    27, green, 0.0f, 0.0f, 0.0f);
        } else {
            jniSetSegmentProperty(segment.getAvId(), 27, green, 0.0f, 0.0f, 0.0f);
        }

        _preparePlay(0);
    }

    @Override
    public void popupColorsViewGreenDidChange(PopupColorsView popupColorsView, int green) {
        // Undo is taken before the green value is stored, so the snapshot holds the previous
        // value.
        _addUndo();
        projectManager.setModified(true);

        final Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();

        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            segment.setTransitionColorGreen(transitionId, editingTransitionBeginOrEnd > 0, green);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0,
                    27, segment.transitionColorGreen(transitionId, editingTransitionBeginOrEnd > 0), 0.0f, 0.0f, 0.0f);
        } else {
            segment.setColorGreen(green);
            jniSetSegmentProperty(segment.getAvId(), 27, segment.colorGreen(), 0.0f, 0.0f, 0.0f);
        }

        _preparePlay(0);
    }

    @Override
    public void popupColorsViewBlueChanging(PopupColorsView popupColorsView, int blue) {
        // The blue channel preview uses property id 28. That id must match the one in
        // popupColorsViewBlueDidChange.
        final Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();

        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0,
                    28, blue, 0.0f, 0.0f, 0.0f);
        } else {
            jniSetSegmentProperty(segment.getAvId(), 28, blue, 0.0f, 0.0f, 0.0f);
        }

        _preparePlay(0);
    }

    @Override
    public void popupColorsViewBlueDidChange(PopupColorsView popupColorsView, int blue) {
        // Undo is taken before the blue value is stored, so the snapshot holds the previous value.
        _addUndo();
        projectManager.setModified(true);

        final Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();

        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            segment.setTransitionColorBlue(transitionId, editingTransitionBeginOrEnd > 0, blue);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0,
                    28, segment.transitionColorBlue(transitionId, editingTransitionBeginOrEnd > 0), 0.0f, 0.0f, 0.0f);
        } else {
            segment.setColorBlue(blue);
            jniSetSegmentProperty(segment.getAvId(), 28, segment.colorBlue(), 0.0f, 0.0f, 0.0f);
        }

        _preparePlay(0);
    }
}
