package com.mirelia.android.cutecut;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.TextSegment;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;
import com.mirelia.android.cutecut.iabutil.IabHelper;
import java.io.File;
import java.util.List;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

public class MainActivity extends CommonActicity implements MainLayout.OnMeasureListener,
        TextureView.SurfaceTextureListener, Segment.SegmentListener,
        GutterAreaScrollView.GutterAreaScrollViewListener, EditAreaScrollView.EditAreaScrollViewListener,
        ResizableView.ResizableViewListener, ScrollableToolBar.ScrollableToolBarObserver,
        PopupSliderView.PopupSliderViewListener, PopupFontListView.PopupFontListViewListener,
        MovableView.MovableViewListener, MovableDrawingToolsView.MovableDrawingToolsViewListener,
        MovableColorView.MovableColorViewListener, CanvasView.CanvasViewListener,
        MovableFontView.MovableFontViewListener, AudioRecordingView.AudioRecordingViewListener,
        PopupColorsView.PopupColorsViewListener, PopupTransitionListView.PopupTransitionListViewListener,
        PopupEasingFunctionsView.PopupEasingFunctionsViewListener, CustomTextureView.CustomTextureViewListener,
        RootLayout.OnMeasureListener, FullscreenControlView.FullscreenControlViewListener {

    private String projectName;
    private Util.Size videoSize;

    private ImageView pointerAreaBar;
    boolean fullscreenPreview;

    private boolean pointerStickOnLeft;
    private boolean pointerStickOnRight;
    private float pointerOffset;
    private float scale;
    private float draggintPointerAcceleration;

    private ProjectManager projectManager;

    private IabHelper iabHelper;

    private FrameLayout textureViewContainerLayout;
    private EditAreaScrollView editAreaScrollView;
    private FrameLayout pointerViewLayout;
    private int textureViewContainerPortraitMinHeight;
    private int textureViewContainerLandscapeMinWidth;
    private int textureViewContainerPortraitMaxHeight;
    private int textureViewContainerLandscapeMaxWidth;
    private int textureViewContainerPortraitHeight;
    private int textureViewContainerLandscapeWidth;
    private int textureViewPadding;
    private int textureViewMargin;
    private int screenWidth;
    private int screenHeight;

    CanvasView canvasView;

    int requestPictureFromCanvasViewWidth;
    int requestPictureFromCanvasViewHeight;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets first refusal on every result; if it consumes one, none of the
        // picker or settings handling below runs.
        if (iabHelper != null) {
            // Pass on the activity result to the helper for proper handling
            if (iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 1 picks a video or audio-only media, 2 a second media kind, 4 a picture
        // for the canvas, 3 music and 5 project settings. Codes 1 to 3 are passed unchanged as the
        // first argument of _openNewMedia.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                List<MediaItem> medias = MediaPickerActivity.getMediaItemSelected(data);
                // An OK result with an empty selection is ignored, and only the first selected
                // item is used.
                if (medias.size() > 0) {
                    MediaItem item = medias.get(0);
                    final String file = item.getPathOrigin(this);
                    boolean audioOnly = MediaPickerActivity.isAudioOnly(data);
                    String title = null;
                    if (audioOnly) {
                        File f = new File(file);
                        title = String.format(
                                getString(R.string.main_audio_only_audio_from_text), f.getName());
                    }
                    final String finalTitle = title;
                    // Audio-only picks are opened as type 1 with a title built from the file name;
                    // everything else is type 0 with no title.
                    final int type = audioOnly ? 1 : 0;
                    // Opening is delayed 300 ms rather than done inside this callback, so it runs
                    // after the activity has resumed from the picker.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _openNewMedia(1, file, type, finalTitle, null);
                        }
                    }, 300);
                }
            }
        }
        else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                List<MediaItem> medias = MediaPickerActivity.getMediaItemSelected(data);
                if (medias.size() > 0) {
                    MediaItem item = medias.get(0);
                    final String file = item.getPathOrigin(this);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _openNewMedia(2, file, 0, null, null);
                        }
                    }, 300);
                }
            }
        }
        else if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                List<MediaItem> medias = MediaPickerActivity.getMediaItemSelected(data);
                if (medias.size() > 0) {
                    MediaItem item = medias.get(0);
                    final String file = item.getPathOrigin(this);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int[] dim = new int[2];
                            // The bitmap is loaded at the size the canvas asked for. Orientation
                            // is only adjusted when loading succeeded, but the canvas is handed
                            // the result even if it is null.
                            Bitmap bitmap = Util.loadBitmap(file,
                                    requestPictureFromCanvasViewWidth, requestPictureFromCanvasViewHeight, dim);
                            if (bitmap != null) {
                                bitmap = Util.getOrientationAdjustedBitmap(file, bitmap);
                            }
                            if (canvasView != null) {
                                canvasView.insertPicture(bitmap);
                            }
                        }
                    }, 300);
                }
            }
            else if (canvasView != null) {
                canvasView.insertPicture(null);
            }
        }
        else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                // With an OK result the music path extra is expected to be present; a null path
                // would fail at the replace call when the type is 1.
                String file = data.getStringExtra("EXTRA_MUSIC_PATH");
                final String title = data.getStringExtra("EXTRA_MUSIC_TITLE");
                final String artist = data.getStringExtra("EXTRA_MUSIC_ARTIST");
                final int type = data.getIntExtra("EXTRA_MUSIC_TYPE", 1);

                if (type == 1) {
                    // Bundled music is copied from the assets into the project directory
                    String name = file.replace('/', '_');
                    String projMusicPath = ProjectManager.projectDirectoryFromName(this, projectName)
                            + "/" + name;
                    File projMusic = new File(projMusicPath);
                    // An existing copy is reused, so picking the same bundled track twice copies
                    // it only once.
                    if (!projMusic.exists()) {
                        Util.copyAssetsToPath(this, file, projMusicPath);
                    }
                    file = projMusicPath;
                }

                final String finalFile = file;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _openNewMedia(3, finalFile, 0, title, artist);
                    }
                }, 300);
            }
        }
        else if (requestCode == 5) {
            if (resultCode == Activity.RESULT_OK) {
                // Every setting falls back to the current project value when its extra is missing,
                // so a missing extra never counts as a change.
                int resolution = data.getIntExtra("resolution",
                        projectManager.getResolution());
                boolean landscape = data.getBooleanExtra("landscape",
                        projectManager.isLandscape());
                boolean fixCoverImage = data.getBooleanExtra("fix_cover_image",
                        projectManager.isFixCoverImage());
                float frameRate = data.getFloatExtra("frame_rate",
                        projectManager.getFrameRate());
                int backgroundColor = data.getIntExtra("background_color",
                        projectManager.getBackgroundColor());
                boolean hardwareAcceleration = data.getBooleanExtra("hw",
                        projectManager.isHardwareAcceleration());

                boolean sizeChanged = false;
                boolean hardwareAccelChanged = false;

                // Each setting is written and marks the project modified only when it differs from
                // the current value.
                if (fixCoverImage != projectManager.isFixCoverImage()) {
                    projectManager.setFixCoverImage(fixCoverImage);
                    projectManager.setModified(true);
                }
                if (frameRate != projectManager.getFrameRate()) {
                    projectManager.setFrameRate(frameRate);
                    projectManager.setModified(true);
                }
                if (hardwareAcceleration != projectManager.isHardwareAcceleration()) {
                    projectManager.setHardwareAcceleration(hardwareAcceleration);
                    projectManager.setModified(true);
                    hardwareAccelChanged = true;
                }
                if (backgroundColor != projectManager.getBackgroundColor()) {
                    projectManager.setBackgroundColor(backgroundColor);
                    projectManager.setModified(true);
                    // The color is read back from the project manager before it is converted, so
                    // the renderer gets the value the manager actually stored.
                    backgroundColor = projectManager.getBackgroundColor();
                    float c[] = new float[4];
                    // Channels are scaled to 0..1 for the native side, and alpha is always forced
                    // to 1; for example red 255 becomes 1.0 and 128 becomes about 0.502.
                    c[0] = (float) Color.red(backgroundColor) / 255;
                    c[1] = (float) Color.green(backgroundColor) / 255;
                    c[2] = (float) Color.blue(backgroundColor) / 255;
                    c[3] = 1;
                    jniChangeBackgroundColor(c);

                    _preparePlay(500);
                }

                // Resolution and orientation both feed sizeChanged, so changing both still
                // rebuilds the layout only once.
                if (resolution != projectManager.getResolution()) {
                    projectManager.setResolution(resolution);
                    projectManager.setModified(true);
                    sizeChanged = true;
                }
                if (landscape != projectManager.isLandscape()) {
                    projectManager.setLandscape(landscape);
                    projectManager.setModified(true);
                    sizeChanged = true;
                }

                if (sizeChanged) {
                    // The video size must be updated before the max and min sizes are
                    // recalculated, because those depend on the video ratio.
                    _updateVideoSize();
                    _calculateMaxMinTextureViewSize();

                    // The current container sizes are clamped to the new maxima so a smaller video
                    // size cannot leave an oversized preview.
                    if (textureViewContainerPortraitHeight > textureViewContainerPortraitMaxHeight) {
                        textureViewContainerPortraitHeight = textureViewContainerPortraitMaxHeight;
                    }
                    if (textureViewContainerLandscapeWidth > textureViewContainerLandscapeMaxWidth) {
                        textureViewContainerLandscapeWidth = textureViewContainerLandscapeMaxWidth;
                    }

                    // Update project size and recalculate font size of text segments
                    jniChangeCompositionSize((int) videoSize.width, (int) videoSize.height);
                    // Font size is sent to the native side as a fraction of the video width, so
                    // text keeps its relative size when the composition size changes.
                    for(int i = 0; i < projectManager.count(); i++) {
                        Segment segment = projectManager.segmentAtIndex(i);
                        if (segment.type().equals("TEXT")) {
                            TextSegment textSegment = (TextSegment) segment;
                            // 16 is the property id this code uses when it sends a text segment's
                            // font size; the last three values are unused here and passed as 0.
                            jniSetSegmentProperty(textSegment.getAvId(), 16,
                                    textSegment.fontSizeInVideoSize(videoSize) / videoSize.width, 0, 0, 0);
                        }
                    }

                    textureViewContainerLayout.requestLayout();
                    Handler handler = new Handler();
                    // The resize animation waits 50 ms so it runs after the layout requested just
                    // above.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _updateResizableViewWithAnimation(false);
                        }
                    }, 50);
                }

                // A hardware acceleration change only takes effect after a reload, so the user is
                // asked. The dialog waits one second to let the settings screen close first.
                if (hardwareAccelChanged) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                            alertDialog.setTitle(R.string.main_ask_reload_project_title_text);
                            alertDialog.setMessage(R.string.main_ask_reload_project_message_text);
                            alertDialog.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    _checkAndDoReloadProject();
                                }
                            });
                            alertDialog.setNegativeButton(R.string.no_text, null);
                            alertDialog.show();
                        }
                    }, 1000);
                }
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Request 1 is the recording permission. Recording starts only when exactly one
                // permission is granted; the 200 ms delay lets the recording message show first.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    _showRecordingMessage();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _startRecord2();
                        }
                    }, 200);
                    // The break sits inside the if block, so a denied request falls through to the
                    // default case and the superclass handles it.
                    break;
                }
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected boolean fullscreenPreviewOn() {
        return fullscreenPreview;
    }

    // To answer JNI handleMessageFromJNI(String);
    public void handleMessageFromJNI(String message) {
        // Messages from the native layer are only logged.
        Log.d("CC-Main", message);
    }

    private void _calculateMaxMinTextureViewSize() {
        float videoRatio = _videoSizeRatio();

        // Portrait max height is the screen width, minus margin and padding on both sides, scaled
        // by the inverse of the video ratio, with the padding added back. For example, a width of
        // 1080, margin 10, padding 5 and ratio 16/9 gives (1080 - 30) * 0.5625 + 10 = 600.
        textureViewContainerPortraitMaxHeight = (int) ((screenWidth - (textureViewMargin + textureViewPadding) * 2)
                * (1.0 / videoRatio) + textureViewPadding * 2);
        // Landscape max width uses screenWidth as the available height minus the title bar, which
        // assumes the width measured in portrait is the landscape height.
        textureViewContainerLandscapeMaxWidth = (int) ((screenWidth - getResources().getDimensionPixelSize(R.dimen.titlebar_height)
                - (textureViewMargin + textureViewPadding) * 2)
                * videoRatio + textureViewPadding * 2);

        // Landscape width is capped at 90% of the screen height, whatever the ratio gives.
        if (textureViewContainerLandscapeMaxWidth > screenHeight * 0.9) {
            textureViewContainerLandscapeMaxWidth = (int) (screenHeight * 0.9);
        }

        // Minimum sizes are 160 dp on a pad and 80 dp elsewhere.
        if (Util.isPad(this)) {
            textureViewContainerLandscapeMinWidth = Util.dip2px(this, 160);
            textureViewContainerPortraitMinHeight = Util.dip2px(this, 160);
        }
        else {
            textureViewContainerLandscapeMinWidth = Util.dip2px(this, 80);
            textureViewContainerPortraitMinHeight = Util.dip2px(this, 80);
        }
    }

    /**
     * While the pointer is dragged against an edge, this scrolls the edit area toward that edge
     * every 50 ms. It stops rescheduling itself as soon as neither stick flag is set.
     */
    private void _doWhenPointerStickOnLeftRight() {
        if (pointerStickOnLeft) {
            int curOffsetX = editAreaScrollView.getScrollX();
            // The step grows by 0.05 of one second's ruler width per tick and never exceeds scale,
            // so scrolling speeds up until it matches one ruler second per tick at the current
            // zoom.
            curOffsetX -= RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * draggintPointerAcceleration;
            if (curOffsetX < 0) {
                curOffsetX = 0;
            }
            editAreaScrollView.scrollTo(curOffsetX, editAreaScrollView.getScrollY());
            draggintPointerAcceleration += 0.05;
            if (draggintPointerAcceleration > scale) {
                draggintPointerAcceleration = scale;
            }
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _doWhenPointerStickOnLeftRight();
                }
            }, 50);
        }
        else if (pointerStickOnRight) {
            int curOffsetX = editAreaScrollView.getScrollX();
            curOffsetX += RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * draggintPointerAcceleration;
            int contentWidth = (int) editAreaScrollView.getContentSize().width;
            // On the right edge the offset is clamped so scrolling cannot pass the end of the
            // content.
            if (curOffsetX > (contentWidth - editAreaScrollView.getMeasuredWidth())) {
                curOffsetX = contentWidth - editAreaScrollView.getMeasuredWidth();
            }
            editAreaScrollView.scrollTo(curOffsetX, editAreaScrollView.getScrollY());
            draggintPointerAcceleration += 0.05;
            if (draggintPointerAcceleration > scale) {
                draggintPointerAcceleration = scale;
            }
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _doWhenPointerStickOnLeftRight();
                }
            }, 50);
        }
    }

    private float _currentPointerTime() {
        // Time in seconds is the scrolled position plus the pointer offset, divided by the pixels
        // per second at the current zoom.
        return (editAreaScrollView.getScrollX() + pointerOffset) / (RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale);
    }

    private void _movePointerToTime(float time, boolean animated) {
        float contentOffsetX = editAreaScrollView.getScrollX();
        int editAreaWidth = editAreaScrollView.getMeasuredWidth();

        // This local pointerOffset is the target position relative to the visible area, and it
        // shadows the field, which still holds the current offset.
        float pointerOffset = RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale * time - contentOffsetX;

        // If the target lies outside the visible ruler, the content is scrolled instead and the
        // pointer keeps its place on screen; the ruler start inset counts on both sides.
        if ((pointerOffset < 0) || (pointerOffset > (editAreaWidth - (float) RulerView.DEFAULT_RULER_START_POSITION * 2))) {
            _scrollEditAreaToNewXPosition((int) (contentOffsetX + (pointerOffset - this.pointerOffset)), animated);
        }
        else {
            _setPointerOffset(pointerOffset);

            // The pointer view is centered on its offset, which is measured from the ruler start
            // position.
            float newCenterX = this.pointerOffset + RulerView.DEFAULT_RULER_START_POSITION;
            float newX = newCenterX - pointerViewLayout.getMeasuredWidth() / 2.0f;
            if (!animated || !Util.isAnimationEnabled()) {
                pointerViewLayout.setX(newX);
            }
            else {
                pointerViewLayout.animate().x(newX).setDuration(200);
            }

            _adjustPointerAreaBarPosition(animated);
        }
    }

    private void _setPointerOffset(float offset) {
        pointerOffset = offset;
    }

    private void _adjustPointerAreaBarPosition(boolean animated) {
        if (!animated || !Util.isAnimationEnabled()) {
            ViewGroup.LayoutParams lp = pointerAreaBar.getLayoutParams();
            // Without animation, the bar width is read from the pointer view that was just placed.
            // With animation the view has not moved yet, so the target is computed from the offset
            // instead.
            lp.width = (int)(pointerViewLayout.getX() + pointerViewLayout.getMeasuredWidth() / 2.0f);
            pointerAreaBar.setLayoutParams(lp);
        }
        else {
            ViewGroup.LayoutParams lp = pointerAreaBar.getLayoutParams();
            ValueAnimator animator = ValueAnimator.ofInt(lp.width,
                    (int)(pointerOffset + RulerView.DEFAULT_RULER_START_POSITION));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int animatorValue = (int) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams lp = pointerAreaBar.getLayoutParams();
                    lp.width = animatorValue;
                    pointerAreaBar.setLayoutParams(lp);
                }
            });
            animator.setDuration(200);
            animator.setTarget(pointerAreaBar);
            animator.start();
        }
    }

    /**
     * Returns false after showing an alert when the project cannot be opened. Callers must not go
     * on loading the project in that case.
     */
    private boolean _loadProperties() {
        File properties = new File(ProjectManager.propertiesFileFromName(this, projectName));
        if (!properties.exists()) {
            // Convert the Apple plist properties into the XML properties file
            File propertiesApple = new File(ProjectManager.propertiesAppleFileFromName(this, projectName));
            if (!propertiesApple.exists()) {
                Util.showAlertMessage(this, R.string.main_open_project_failed_title,
                        R.string.main_project_damaged_error_text);
                return false;
            }
            String plistFile = propertiesApple.getAbsolutePath();
            String xmlFile = properties.getAbsolutePath();
            String error = jniConvertProperties(plistFile, xmlFile);
            // A null or empty error string counts as a successful conversion.
            if (error != null && error.length() > 0) {
                Util.showAlertMessage(this, getString(R.string.main_convert_project_failed_title), error);
                return false;
            }
        }
        if (!projectManager.loadProperties(this, projectName)) {
            Util.showAlertMessage(this, R.string.main_open_project_failed_title,
                    R.string.main_project_damaged_error_text);
            return false;
        }
        // Projects with a version above 3.0 are refused, even when their properties load.
        if (projectManager.getVersion() > 3.0f) {
            Util.showAlertMessage(this, R.string.main_higher_version_project_error_title,
                    R.string.main_higher_version_project_error_text);
            return false;
        }
        return true;
    }
}
