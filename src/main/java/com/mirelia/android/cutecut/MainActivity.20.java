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

public class MainActivity extends CommonActicity implements MainLayout.OnMeasureListener,
        TextureView.SurfaceTextureListener, Segment.SegmentListener, GutterAreaScrollView.GutterAreaScrollViewListener,
        EditAreaScrollView.EditAreaScrollViewListener, ResizableView.ResizableViewListener,
        ScrollableToolBar.ScrollableToolBarObserver, PopupSliderView.PopupSliderViewListener,
        PopupFontListView.PopupFontListViewListener, MovableView.MovableViewListener,
        MovableDrawingToolsView.MovableDrawingToolsViewListener, MovableColorView.MovableColorViewListener,
        CanvasView.CanvasViewListener, MovableFontView.MovableFontViewListener,
        AudioRecordingView.AudioRecordingViewListener, PopupColorsView.PopupColorsViewListener,
        PopupTransitionListView.PopupTransitionListViewListener,
        PopupEasingFunctionsView.PopupEasingFunctionsViewListener, CustomTextureView.CustomTextureViewListener,
        RootLayout.OnMeasureListener, FullscreenControlView.FullscreenControlViewListener {
    private ProjectManager projectManager;
    private int editingTransitionBeginOrEnd;
    private EditAreaScrollView editAreaScrollView;

    @Override
    public void popupColorsViewSchemeDidChange(PopupColorsView view, int saturation, int brightness, int contrast, int whiteBalance, int exposure, int hue, int red, int green, int blue) {
        // The undo snapshot is taken before any value changes, so undoing restores the scheme that
        // was in place before this callback ran.
        this._addUndo();
        projectManager.setModified(true);


        Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();

        // Transition values are written only when an editing transition exists (id above zero) and
        // editingTransitionBeginOrEnd is not negative; a negative value routes the change to the
        // segment itself. A positive value selects one end of the transition and zero selects the
        // other.
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            // Transition
            segment.setTransitionColorSaturation(transitionId, editingTransitionBeginOrEnd > 0, saturation);
            segment.setTransitionColorBrightness(transitionId, editingTransitionBeginOrEnd > 0, brightness);
            segment.setTransitionColorContrast(transitionId, editingTransitionBeginOrEnd > 0, contrast);
            segment.setTransitionColorWhiteBalance(transitionId, editingTransitionBeginOrEnd > 0, whiteBalance);
            segment.setTransitionColorExposure(transitionId, editingTransitionBeginOrEnd > 0, exposure);
            segment.setTransitionColorHue(transitionId, editingTransitionBeginOrEnd > 0, hue);
            segment.setTransitionColorRed(transitionId, editingTransitionBeginOrEnd > 0, red);
            segment.setTransitionColorGreen(transitionId, editingTransitionBeginOrEnd > 0, green);
            segment.setTransitionColorBlue(transitionId, editingTransitionBeginOrEnd > 0, blue);

            // Each setter result is read back from the segment before being sent, so the native
            // side gets whatever value the segment actually stored. Property codes 20 through 28
            // run in the same order as the nine color parameters and must match the segment branch
            // below.
            this.jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 20, segment.transitionColorSaturation(transitionId, editingTransitionBeginOrEnd > 0), 0.0f, 0.0f, 0.0f);
            this.jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 21, segment.transitionColorBrightness(transitionId, editingTransitionBeginOrEnd > 0), 0.0f, 0.0f, 0.0f);
            this.jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 22, segment.transitionColorContrast(transitionId, editingTransitionBeginOrEnd > 0), 0.0f, 0.0f, 0.0f);
            this.jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 23, segment.transitionColorWhiteBalance(transitionId, editingTransitionBeginOrEnd > 0), 0.0f, 0.0f, 0.0f);
            this.jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 24, segment.transitionColorExposure(transitionId, editingTransitionBeginOrEnd > 0), 0.0f, 0.0f, 0.0f);
            this.jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 25, segment.transitionColorHue(transitionId, editingTransitionBeginOrEnd > 0), 0.0f, 0.0f, 0.0f);
            this.jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 26, segment.transitionColorRed(transitionId, editingTransitionBeginOrEnd > 0), 0.0f, 0.0f, 0.0f);
            this.jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 27, segment.transitionColorGreen(transitionId, editingTransitionBeginOrEnd > 0), 0.0f, 0.0f, 0.0f);
            this.jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 28, segment.transitionColorBlue(transitionId, editingTransitionBeginOrEnd > 0), 0.0f, 0.0f, 0.0f);
        } else {
            // Segment
            segment.setColorSaturation(saturation);
            segment.setColorBrightness(brightness);
            segment.setColorContrast(contrast);
            segment.setColorWhiteBalance(whiteBalance);
            segment.setColorExposure(exposure);
            segment.setColorHue(hue);
            segment.setColorRed(red);
            segment.setColorGreen(green);
            segment.setColorBlue(blue);

            // Uses the same 20-28 code mapping as the transition branch, with the trailing
            // arguments left at zero.
            this.jniSetSegmentProperty(segment.getAvId(), 20, segment.colorSaturation(), 0, 0, 0);
            this.jniSetSegmentProperty(segment.getAvId(), 21, segment.colorBrightness(), 0, 0, 0);
            this.jniSetSegmentProperty(segment.getAvId(), 22, segment.colorContrast(), 0, 0, 0);
            this.jniSetSegmentProperty(segment.getAvId(), 23, segment.colorWhiteBalance(), 0, 0, 0);
            this.jniSetSegmentProperty(segment.getAvId(), 24, segment.colorExposure(), 0, 0, 0);
            this.jniSetSegmentProperty(segment.getAvId(), 25, segment.colorHue(), 0, 0, 0);
            this.jniSetSegmentProperty(segment.getAvId(), 26, segment.colorRed(), 0, 0, 0);
            this.jniSetSegmentProperty(segment.getAvId(), 27, segment.colorGreen(), 0, 0, 0);
            this.jniSetSegmentProperty(segment.getAvId(), 28, segment.colorBlue(), 0, 0, 0);
        }

        // Playback is re-prepared only after all nine properties have reached the native side, so
        // the preview shows the whole new scheme at once.
        this._preparePlay(0);
    }

    @Override
    public void popupColorsViewNeedToDisplayMessage(PopupColorsView view, String message) {
        // Null or empty messages are dropped rather than shown as a blank toast.
        if (message != null && message.length() > 0) {
            Util.showTextMessage(this, message);
        }
    }

    @Override
    public void popupColorsViewNeedSoftKeyboard(final PopupColorsView view, final EditText editText) {
        // The keyboard request is posted 50 ms later instead of being made at once, which gives
        // the EditText time to be laid out and focused first; an immediate showSoftInput call can
        // be ignored. The Handler is bound to the looper of the calling thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imgr = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.showSoftInput(editText, 0);
            }
        }, 50);
    }

}
