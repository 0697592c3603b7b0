package com.mirelia.android.cutecut;
import android.util.Log;
import android.view.TextureView;
import com.mirelia.android.cutecut.aveditor.MovieSegment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;
import java.nio.ByteBuffer;

public
class MainActivity extends CommonActicity implements    MainLayout.OnMeasureListener,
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

    ///////////////////////////// jni variables and generic methods /////////////////////////////////

    public void nativeAndroidVideoStreamSleep(int segId) {
        // segId is the AV engine id, not the list position, so it is mapped to an index first; a
        // negative index means no segment carries that id.
        int index = projectManager.segmentIndexByAVId(segId);
        if (index >= 0) {
            Segment segment = projectManager.segmentAtIndex(index);
            // Non-movie segments are ignored without logging; the error log covers only a missing
            // segment.
            if (segment.type().equals("MOVIE")) {
                MovieSegment movieSegment = (MovieSegment)segment;
                movieSegment.mediaCodecSleep();
            }
        } else {
            Log.e("CC-Main", "video segment does not exist when try to sleep");
        }
    }

    // The speed is forwarded as given; this method applies no range check of its own.
    public void nativeAndroidVideoStreamUpdateJumpFactorBySpeed(int segId, float speed) {
        int index = projectManager.segmentIndexByAVId(segId);
        if (index >= 0) {
            Segment segment = projectManager.segmentAtIndex(index);
            if (segment.type().equals("MOVIE")) {
                MovieSegment movieSegment = (MovieSegment)segment;
                movieSegment.mediaCodecUpdateJumpFactorBySpeed(speed);
            }
        } else {
            Log.e("CC-Main", "video segment does not exist when try to update jump factor");
        }
    }

    // The factor is forwarded unchecked to the movie segment's decoder.
    public void nativeAndroidVideoStreamSetDiscardFrameFactor(int segId, int factor) {
        int index = projectManager.segmentIndexByAVId(segId);
        if (index >= 0) {
            Segment segment = projectManager.segmentAtIndex(index);
            if (segment.type().equals("MOVIE")) {
                MovieSegment movieSegment = (MovieSegment)segment;
                movieSegment.mediaCodecSetDiscardFrameFactor(factor);
            }
        } else {
            Log.e("CC-Main", "video segment does not exist when try to set discard frame factor");
        }
    }

    // Same lookup and "MOVIE" type filter as the other video stream callbacks; the frame rate is
    // passed through unchanged.
    public void nativeAndroidVideoStreamUpdateJumpFactorByOutputFrameRate(int segId, int frameRate) {
        int index = projectManager.segmentIndexByAVId(segId);
        if (index >= 0) {
            Segment segment = projectManager.segmentAtIndex(index);
            if (segment.type().equals("MOVIE")) {
                MovieSegment movieSegment = (MovieSegment)segment;
                movieSegment.mediaCodecUpdateJumpFactorByOutputFrameRate(frameRate);
            }
        } else {
            // This log text matches the speed variant above, so the log alone does not show which
            // of the two calls failed.
            Log.e("CC-Main", "video segment does not exist when try to update jump factor");
        }
    }

    public void nativeSetupGL() {
        // glRenderer takes priority: when both renderers are set, only the on-screen one is
        // initialised and the export renderer is left untouched. If neither is set, this does
        // nothing.
        if (glRenderer != null) {
            glRenderer.initGL();
            Log.d("CC-Main", "GL setup");
        } else if (glExportRenderer != null) {
            glExportRenderer.initGL();
            Log.d("CC-Main", "GL export setup");
        }
    }

    public void nativeDestroyGL() {
        // Same priority as nativeSetupGL, so destroy always reaches the renderer that setup
        // reached, provided neither field changed in between.
        if (glRenderer != null) {
            glRenderer.destoryGL();
            Log.d("CC-Main", "GL destroy");
        } else if (glExportRenderer != null) {
            glExportRenderer.destoryGL();
            Log.d("CC-Main", "GL export destroy");
        }
    }

    // Uses the same id-to-index lookup as the other video stream callbacks, but returns a value
    // instead of doing nothing.
    public int nativeAndroidVideoStreamGetJumpFactor(int segId) {
        int index = projectManager.segmentIndexByAVId(segId);
        if (index >= 0) {
            Segment segment = projectManager.segmentAtIndex(index);
            if (segment.type().equals("MOVIE")) {
                MovieSegment movieSegment = (MovieSegment)segment;
                return movieSegment.mediaCodecGetJumpFactor();
            }
        } else {
            Log.e("CC-Main", "video segment does not exist when try to update jump factor");
        }

        // Falls back to a jump factor of 1 when the segment is missing or is not "MOVIE", so
        // native callers always get a usable value.
        return 1;
    }

    public void nativeFlushGL() {
        // Only the on-screen renderer swaps buffers; for the export renderer a flush does nothing,
        // and its frames are read through nativeReadGLPixels instead.
        if (glRenderer != null) {
            glRenderer.swapBuffers();
        } else if (glExportRenderer != null) {
        }
    }

    public ByteBuffer nativeReadGLPixels() {
        // Only the export renderer is read from, and only when no on-screen renderer exists; with
        // glRenderer set, or with neither renderer, this returns null, so native callers must
        // accept a null buffer.
        if (glRenderer == null && glExportRenderer != null) {
            return glExportRenderer.readGLPixelBuffer();
        }

        return null;
    }

    // Consulted by every native video stream callback to resolve engine ids, so it must be set
    // before the native side starts calling back.
    private ProjectManager projectManager;

    /**
     * Main renderer
     */
    private GLRenderer glRenderer;

    /**
     * Export renderer
     */
    GLExportRenderer glExportRenderer;

    // The int returned by the jniAdd*Segment calls is the segment id that later jniSet*,
    // jniRemove* and callback calls take as segId.
    private native int jniAddAudioSegment(int avId, String path, float rangeStart, float trimStart, float trimDuration);

    private native int jniAddImageSegment(int avId, String path, boolean flag, float rangeStart, float rangeDuration);

    private native int jniAddLogoSegment(String path);

    private native void jniAddSegmentTransition(int segId, int transitionIndex, float start, float duration, int transitionId);

    private native int jniAddTextSegment(int avId, String text, float rangeStart, float rangeDuration);

    private native int jniAddVideoSegment(int avId, String path, float rangeStart, float trimStart, float trimDuration, int rotation, boolean flag);

    private native void jniCancelExportingSession(int sessionId);

    private native void jniChangeBackgroundColor(float[] color);

    private native void jniChangeCompositionSize(int width, int height);

    private native void jniChangeGLContextSize(int width, int height);

    private native void jniChangeSegmentTransitionId(int segId, int transitionIndex, int transitionId);

    private native String jniConvertProject(String source, String target);

    private native String jniConvertProperties(String source, String target);

    private native void jniDeleteComposition();

    private native void jniDeleteVideoSegmentThumbnails(int segId);

    private native void jniEndExportingSession(int sessionId);

    private native float jniGetAudioSegmentOriginalDuration(int segId);

    private native int jniGetVideoFileMetadataRotation(String path);

    private native float jniGetVideoSegmentOriginalDuration(int segId);

    // The caller supplies size, which the native side fills; the array must be allocated before
    // the call.
    private native int jniGetVideoSegmentOriginalSize(int segId, int[] size);

    // Returns raw pixel bytes, and the image dimensions come back through size, so the bytes
    // cannot be read without it.
    private native byte[] jniGetVideoSegmentThumbnailAtIndex(int segId, int index, int[] size);

    private native int jniGetVideoSegmentThumbnailNumber(int segId);

    private native byte[] jniGrabVideoSegmentImage(int segId, float time, int[] size);

    private native int jniInitAVEngine();

    private native int jniInitAVFramework();

    private native int jniInitGLContext(int width, int height, float scale);

    private native void jniInvokeVideoSegmentSeekCallback(int segId, int result);

    private native boolean jniIsRenderIdle();

    private native int jniNewComposition(int width, int height, float[] backgroundColor);

    private native void jniPauseIfPlaying();

    private native void jniPlayPause();

    // count is passed separately from segIds, so the two must agree; the order of ids sets the new
    // visual order.
    private native void jniRearrangeVisualSegments(int[] segIds, int count);

    private native void jniRefresh();

    private native void jniRemoveAllSegmentTransitions(int segId);

    private native void jniRemoveLogoSegment();

    private native void jniRemoveSegment(int segId);

    private native void jniRemoveSegmentTransition(int segId, int transitionIndex);

    private native void jniSeekToTime(float time, boolean flag);

    private native boolean jniSegmentExists(int segId);

    private native void jniSetSegmentEnabled(int segId, boolean enabled);

    private native void jniSetSegmentProperty(int segId, int property, float value1, float value2, float value3, float value4);

    private native void jniSetSegmentRangeDuration(int segId, float duration);

    private native void jniSetSegmentRangeStart(int segId, float start);

    private native void jniSetSegmentTransitionDuration(int segId, int transitionIndex, float duration);

    private native void jniSetSegmentTransitionEasingType(int segId, int transitionIndex, int easingType);

    // The four float values are handed over together; what each one means depends on property.
    private native void jniSetSegmentTransitionProperty(int segId, int transitionIndex, boolean flag, int property, float value1, float value2,
            float value3, float value4);

    private native void jniSetSegmentTransitionStart(int segId, int transitionIndex, float start);

    private native void jniSetSegmentTrimDuration(int segId, float duration);

    private native void jniSetSegmentTrimStart(int segId, float start);

    private native void jniSetTextSegmentFontName(int segId, String fontName);

    private native void jniSetTextSegmentText(int segId, String text);

    // The returned session id is what jniEndExportingSession and jniCancelExportingSession expect.
    private native int jniStartExportingSession(int width, int height, int frameRate, int videoBitRate, int sampleRate, int channels, int audioBitRate, int option,
            String outputPath);

    private native void jniUninitAVEngine();

    private native void jniUninitAVFramework();

    // Unlike jniUninitAVEngine and jniUninitAVFramework, this teardown returns a status code.
    private native int jniUninitGLContext();

    private native void jniUpdateDuration();
}
