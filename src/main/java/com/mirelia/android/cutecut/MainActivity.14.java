package com.mirelia.android.cutecut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.compat.views;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.mirelia.android.cutecut.aveditor.MovieSegment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.SegmentView;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;
import com.mirelia.android.cutecut.iabutil.IabHelper;
import com.mirelia.android.cutecut.iabutil.IabResult;
import com.mirelia.android.cutecut.iabutil.Purchase;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends CommonActicity implements MainLayout.OnMeasureListener, TextureView.SurfaceTextureListener, Segment.SegmentListener, GutterAreaScrollView.GutterAreaScrollViewListener, EditAreaScrollView.EditAreaScrollViewListener, ResizableView.ResizableViewListener, ScrollableToolBar.ScrollableToolBarObserver, PopupSliderView.PopupSliderViewListener, PopupFontListView.PopupFontListViewListener, MovableView.MovableViewListener, MovableDrawingToolsView.MovableDrawingToolsViewListener, MovableColorView.MovableColorViewListener, CanvasView.CanvasViewListener, MovableFontView.MovableFontViewListener, AudioRecordingView.AudioRecordingViewListener, PopupColorsView.PopupColorsViewListener, PopupTransitionListView.PopupTransitionListViewListener, PopupEasingFunctionsView.PopupEasingFunctionsViewListener, CustomTextureView.CustomTextureViewListener, RootLayout.OnMeasureListener, FullscreenControlView.FullscreenControlViewListener {
    private RootLayout rootView;
    private FrameLayout textureViewContainerLayout;
    private CustomTextureView textureView;

    private LinearLayout appLayout;

    private RulerAreaScrollView rulerAreaScrollView;
    private RulerAreaScrollView rulerAreaScrollView2;
    private EditAreaScrollView editAreaScrollView;

    private ProjectManager projectManager;
    private float scale;
    private String projectName;

    boolean fullscreenPreview;
    FullscreenControlView fullscreenControlView;

    PopupWaitView cropWaitView;
    private PopupWaitView reloadWaitView;
    private boolean closeToReloadProject;

    private double totalTime;
    private double currentTime;
    private boolean playing;

    private Button proButton;

    private IabHelper iabHelper;
    private int purchaseOrRestore;

    @Override
    public void segmentStateChanged(final Segment segment, int state) {
        // The segment view update and the native calls below are posted to the UI thread, so they
        // run after this method has returned and may interleave with later state changes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SegmentView segmentView = projectManager.segmentViewBySegment(segment);

                segmentView.updateSegmentWithScale(scale, true);

                // States 1 and 2 show the loading indicator; every other state hides it, so the
                // indicator never stays on once the segment leaves those states.
                if (state == 1 || state == 2) {
                    segmentView.showLoadingIndicator();
                } else {
                    segmentView.hideLoadingIndicator();
                }

                // State 4 is the only state that pushes trim, range or order changes to the native
                // side.
                if (state == 4) {
                    if (segment.isNewlyAdded()) {
                        if (segment.type().equals("MOVIE")) {
                            MovieSegment movieSegment = (MovieSegment)segment;
                            // Both AV ids get the same trim and range durations, so the two native
                            // copies of a newly added video stay in step.
                            if (movieSegment.isNewlyAddedVideo()) {
                                // The trim duration passed here ignores speed, while the range
                                // duration below is the one the segment reports.
                                jniSetSegmentTrimDuration(segment.getAvId(), movieSegment.trimDurationIgnoreSpeed());
                                jniSetSegmentTrimDuration(segment.getAvId2(), movieSegment.trimDurationIgnoreSpeed());

                                jniSetSegmentRangeDuration(segment.getAvId(), segment.rangeDuration());
                                jniSetSegmentRangeDuration(segment.getAvId2(), segment.rangeDuration());
                            }
                        }

                        // The array is sized by the manager's total count, which bounds how many
                        // visual indexes can be written; num is how many were filled, and only
                        // that many are passed on.
                        int[] visualIndies = new int[projectManager.count()];
                        int num = projectManager.getAllVisualSegmentsAVIndex(visualIndies);
                        jniRearrangeVisualSegments(visualIndies, num);
                        // Seeking 0.01 past the range start lands inside the new segment rather
                        // than on its boundary; for a segment starting at 3.0 the seek goes to
                        // 3.01.
                        _seekToTime(segment.rangeStart() + 0.01f, true);
                    } else {
                        // Segments that are not newly added only need a redraw, not a reorder or
                        // seek.
                        jniRefresh();
                    }
                }
            }
        });

        // This part runs on the calling thread, not the UI thread, and only for state 1; the AV
        // segment is added and its properties set before the posted UI work for the same state can
        // run.
        if (state == 1) {
            segment.getAvId();
            _addSegmentAVSegment(segment);
            _setSegmentAVProperties(segment);
        }
    }

    @Override
    public void segmentRangeChanged(final Segment segment) {
        views.af();
        final float curDuration = projectManager.getDuration();
        // The end of this segment is its start plus its range duration; for a start of 2.5 and a
        // duration of 4.0 the end is 6.5.
        final float segmentDuration = segment.rangeStart() + segment.rangeDuration();
        // The project duration only ever grows here; shortening a segment never shrinks it.
        if (segmentDuration > curDuration) {
            projectManager.setDuration(segmentDuration);
            // Both rulers and the edit tracks are rebuilt with the new duration on the UI thread,
            // because this callback may arrive from another thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rulerAreaScrollView.updateRulerByScale(scale, segmentDuration);
                    rulerAreaScrollView2.updateRulerByScale(scale, segmentDuration);
                    editAreaScrollView.updateTracksByScale(scale, segmentDuration);
                }
            });
        }
    }

    @Override
    public ProjectManager segmentGetManager(Segment segment) {
        return projectManager;
    }

    @Override
    public void segmentDidAudioScaleSpeed(Segment segment) {
    }

    @Override
    public String segmentGetProjectDirectory(Segment segment) {
        return ProjectManager.projectDirectoryFromName(this, projectName);
    }

    @Override
    public String segmentGetLoadErrorText(Segment segment) {
        return getString(R.string.main_segment_view_load_error_text);
    }

    @Override
    public String segmentGetNotFoundText(Segment segment) {
        return getString(R.string.main_segment_view_not_found_error_text);
    }

    @Override
    public float segmentGetErrorTextLeftMargin(Segment segment) {
        return Util.dip2px(this, 5);
    }

    @Override
    public int segmentGetErrorBackgroundColor(Segment segment) {
        return ContextCompat.getColor(this, R.color.main_segment_view_error_back_color);
    }

    @Override
    public int segmentGetErrorTextColor(Segment segment) {
        return ContextCompat.getColor(this, R.color.main_segment_view_error_text_color);
    }

    @Override
    public float segmentGetErrorTextSize(Segment segment) {
        return getResources().getDimensionPixelSize(R.dimen.main_segment_view_error_text_size);
    }

    @Override
    public int segmentGetDrawTextColor(Segment segment) {
        if (segment.type().equals("MUSIC")) {
            return ContextCompat.getColor(this, R.color.main_segment_view_music_text_color);
        } else if (segment.type().equals("TEXT")) {
            return ContextCompat.getColor(this, R.color.main_segment_view_text_text_color);
        } else {
            return 0;
        }
    }

    /**
     * Builds the transition menu entries. Each entry holds a string resource, a command id
     * resource and a flag; entries flagged 1 are the paired in-and-out kinds, 0 are single-sided.
     */
    List<int[]> _buildTransitionSelectionList(Segment segment, boolean showHeadTransition, boolean showEndTransition) {
        List<int[]> list = new ArrayList<>();

        boolean isVideoSegment = true;
        if (segment.type().equals("MUSIC") || segment.type().equals("VOICE")) {
            isVideoSegment = false;
        }

        // The custom transition is always first and always present, whatever the flags and segment
        // type.
        int[] item = new int[3];
        item[0] = R.string.main_custom_transition_text;
        item[1] = R.integer.commandid_transitiontype_custom;
        item[2] = 1;
        list.add(item);

        // Paired transitions are only offered when neither a head nor an end transition is shown,
        // since they occupy both sides.
        if (!showHeadTransition && !showEndTransition) {
            int[] item2 = new int[3];
            item2[0] = R.string.main_fade_in_fade_out_text;
            item2[1] = R.integer.commandid_transitiontype_fadeinfadeout;
            item2[2] = 1;
            list.add(item2);
        }

        // Entries that affect the start are hidden when a head transition is already shown, and
        // entries that affect the finish are hidden when an end transition is shown.
        if (!showHeadTransition) {
            int[] item2 = new int[3];
            item2[0] = R.string.main_fade_in_text;
            item2[1] = R.integer.commandid_transitiontype_fadein;
            item2[2] = 0;
            list.add(item2);
        }

        if (!showEndTransition) {
            int[] item2 = new int[3];
            item2[0] = R.string.main_fade_out_text;
            item2[1] = R.integer.commandid_transitiontype_fadeout;
            item2[2] = 0;
            list.add(item2);
        }

        // MUSIC and VOICE segments only get the fades; every directional, scaling, open/close and
        // wipe transition is for visual segments.
        if (isVideoSegment) {
            if (!showHeadTransition && !showEndTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_left_in_right_out_text;
                item2[1] = R.integer.commandid_transitiontype_leftinrightout;
                item2[2] = 1;
                list.add(item2);
            }

            if (!showHeadTransition && !showEndTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_right_in_left_out_text;
                item2[1] = R.integer.commandid_transitiontype_rightinleftout;
                item2[2] = 1;
                list.add(item2);
            }

            if (!showHeadTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_left_in_text;
                item2[1] = R.integer.commandid_transitiontype_leftin;
                item2[2] = 0;
                list.add(item2);
            }

            if (!showEndTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_left_out_text;
                item2[1] = R.integer.commandid_transitiontype_leftout;
                item2[2] = 0;
                list.add(item2);
            }

            if (!showHeadTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_right_in_text;
                item2[1] = R.integer.commandid_transitiontype_rightin;
                item2[2] = 0;
                list.add(item2);
            }

            if (!showEndTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_right_out_text;
                item2[1] = R.integer.commandid_transitiontype_rightout;
                item2[2] = 0;
                list.add(item2);
            }

            if (!showHeadTransition && !showEndTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_up_in_down_out_text;
                item2[1] = R.integer.commandid_transitiontype_upindownout;
                item2[2] = 1;
                list.add(item2);
            }

            if (!showHeadTransition && !showEndTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_down_in_up_out_text;
                item2[1] = R.integer.commandid_transitiontype_downinupout;
                item2[2] = 1;
                list.add(item2);
            }

            if (!showHeadTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_up_in_text;
                item2[1] = R.integer.commandid_transitiontype_upin;
                item2[2] = 0;
                list.add(item2);
            }

            if (!showEndTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_up_out_text;
                item2[1] = R.integer.commandid_transitiontype_upout;
                item2[2] = 0;
                list.add(item2);
            }

            if (!showHeadTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_down_in_text;
                item2[1] = R.integer.commandid_transitiontype_downin;
                item2[2] = 0;
                list.add(item2);
            }

            if (!showEndTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_down_out_text;
                item2[1] = R.integer.commandid_transitiontype_downout;
                item2[2] = 0;
                list.add(item2);
            }

            if (!showHeadTransition && !showEndTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_shrink_in_shrink_out_text;
                item2[1] = R.integer.commandid_transitiontype_shrinkinshrinkout;
                item2[2] = 1;
                list.add(item2);
            }

            if (!showHeadTransition && !showEndTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_grow_in_grow_out_text;
                item2[1] = R.integer.commandid_transitiontype_growingrowout;
                item2[2] = 1;
                list.add(item2);
            }

            if (!showHeadTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_shrink_in_text;
                item2[1] = R.integer.commandid_transitiontype_shrinkin;
                item2[2] = 0;
                list.add(item2);
            }

            if (!showEndTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_shrink_out_text;
                item2[1] = R.integer.commandid_transitiontype_shrinkout;
                item2[2] = 0;
                list.add(item2);
            }

            if (!showHeadTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_grow_in_text;
                item2[1] = R.integer.commandid_transitiontype_growin;
                item2[2] = 0;
                list.add(item2);
            }

            if (!showEndTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_grow_out_text;
                item2[1] = R.integer.commandid_transitiontype_growout;
                item2[2] = 0;
                list.add(item2);
            }

            if (!showHeadTransition && !showEndTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_open_in_close_out_text;
                item2[1] = R.integer.commandid_transitiontype_openincloseout;
                item2[2] = 1;
                list.add(item2);
            }

            if (!showHeadTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_open_in_text;
                item2[1] = R.integer.commandid_transitiontype_openin;
                item2[2] = 0;
                list.add(item2);
            }

            if (!showEndTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_close_out_text;
                item2[1] = R.integer.commandid_transitiontype_closeout;
                item2[2] = 0;
                list.add(item2);
            }

            if (!showHeadTransition && !showEndTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_wipe_in_wipe_out_text;
                item2[1] = R.integer.commandid_transitiontype_wipeinwipeout;
                item2[2] = 1;
                list.add(item2);
            }

            if (!showHeadTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_wipe_in_text;
                item2[1] = R.integer.commandid_transitiontype_wipein;
                item2[2] = 0;
                list.add(item2);
            }

            if (!showEndTransition) {
                int[] item2 = new int[3];
                item2[0] = R.string.main_wipe_out_text;
                item2[1] = R.integer.commandid_transitiontype_wipeout;
                item2[2] = 0;
                list.add(item2);
            }
        }

        return list;
    }

    void _sendMovieAtPathByEMail(String filePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, projectName);

        // The stream is given as a plain file URI built from the path.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
        intent.setType("video/*");
        intent.setType("message/rfc882");
        Intent.createChooser(intent, "Choose Email Client");
        startActivity(intent);
    }

    void _sendMovieToYouTube(String filePath) {
    }

    void _sendMovieToFacebook(String filePath) {
    }

    void _showMovieSharingOptions(String filePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, projectName);

        // From Android N on, file URIs can't be handed to other apps, so the file goes through the
        // FileProvider and the receiver is granted read access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File tempFile = new File(filePath);
            // The authority string has to match the provider declared in the manifest, or
            // getUriForFile throws.
            Uri tempUri = FileProvider.getUriForFile(this, "com.mirelia.android.fileprovider", tempFile);

            // let the receiving app read tempUri
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.putExtra(Intent.EXTRA_STREAM, tempUri);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
        }

        intent.setType("video/*");
        Intent.createChooser(intent, getString(R.string.main_sharing_movie_title));
        startActivity(intent);
    }

    void _toggleFullscreenPreview() {
        // The playing state is captured before pausing, because _pauseIfPlaying clears it and the
        // toggle needs to know whether to resume.
        final boolean playing = this.playing;
        _pauseIfPlaying();

        // The toggle is delayed by 100 ms so the pause can reach the renderer before the texture
        // view is moved.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _checkAndDoToggleFullscreenPreview(playing);
            }
        }, 100);

        TipManager.sharedTipManager().hideTipPermanently("FullscreenTip");
    }

    void _checkAndDoToggleFullscreenPreview(final boolean playing) {
        // The texture view is only moved between parents while the renderer is idle; otherwise the
        // check repeats every 100 ms until it is.
        if (jniIsRenderIdle()) {
            if (!fullscreenPreview) {
                // A view can have only one parent, so it must be removed from the container before
                // it is added to the root layout, and the reverse on the way back.
                textureViewContainerLayout.removeView(textureView);
                rootView.addView(textureView);

                // The app layout is made invisible rather than gone, so its measured layout is
                // kept for the return from fullscreen.
                appLayout.setVisibility(View.INVISIBLE);

                fullscreenPreview = true;

                // In portrait the system fullscreen mode is switched along with the preview; in
                // landscape it is left as it is.
                if (!Util.isLandscape(this)) {
                    toggleFullscreen(true);
                }

                _showFullscreenControlView();
            } else {
                _hideFullscreenControlView();

                rootView.removeView(textureView);

                // Coming back from fullscreen, the size and margins are reset to fill the
                // container, because the fullscreen layout may have changed them.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)textureView.getLayoutParams();
                lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                lp.leftMargin = 0;
                lp.topMargin = 0;
                textureView.setLayoutParams(lp);

                textureViewContainerLayout.addView(textureView);

                appLayout.setVisibility(View.VISIBLE);

                fullscreenPreview = false;

                if (!Util.isLandscape(this)) {
                    toggleFullscreen(false);
                }
            }

            // Playback resumes only if it was running before the toggle, after 500 ms, or 1000 ms
            // below API 21, so the new layout can settle first.
            if (playing) {
                int delay = 500;
                if (Build.VERSION.SDK_INT < 21) {
                    delay = 1000;
                }

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _playPause();
                    }
                }, delay);
            }
        } else {
            // the renderer is busy; try again shortly
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _checkAndDoToggleFullscreenPreview(playing);
                }
            }, 100);
        }
    }

    void _showFullscreenControlView() {
        // At most one control view exists; a second call while it is shown does nothing.
        if (fullscreenControlView == null) {
            fullscreenControlView = FullscreenControlView.showFullscreenControlViewInLayout(this, rootView, this);
            // The new control view starts with the current progress rather than waiting for the
            // next update.
            fullscreenControlView.updateProgress(currentTime, totalTime);
        }
    }

    void _hideFullscreenControlView() {
        if (fullscreenControlView != null) {
            fullscreenControlView.dismiss();
            // Clearing the field lets the next show create a fresh control view.
            fullscreenControlView = null;
        }
    }

    void _showTipForCustomTransition() {
        TipManager.sharedTipManager().showTip("CustomTransitionTip", editAreaScrollView.leftTransitionBarView(), 100, Util.isLandscape(this));
    }

    void _showTipForSegmentOperation() {
        TipManager.sharedTipManager().showTip("SegmentOperationTip", editAreaScrollView, 1000, Util.isLandscape(this));
    }

    void _saveGrabVideoImage(final Bitmap bitmap) {
        // Any crop wait indicator is dismissed first, whether or not a bitmap came back.
        if (cropWaitView != null) {
            cropWaitView.dismiss();
            cropWaitView = null;
        }

        // A null bitmap means the grab failed; nothing is shown or saved.
        if (bitmap != null) {
            _playShutterSound();

            Util.Size imgSize = new Util.Size(bitmap.getWidth(), bitmap.getHeight());

            // The preview fits a 200 dp square, or 300 dp on tablets, keeping the image's aspect
            // ratio. For a 1920x1080 image in a 200 px box, the height becomes 1080*200/1920 =
            // 112.5.
            Util.Size size = new Util.Size(Util.dip2px(this, 200), Util.dip2px(this, 200));

            if (Util.isPad(this)) {
                size = new Util.Size(Util.dip2px(this, 300), Util.dip2px(this, 300));
            }

            if (bitmap.getWidth() > bitmap.getHeight()) {
                size.height = imgSize.height*size.width/imgSize.width;
            } else {
                size.width = imgSize.width*size.height/imgSize.height;
            }

            final ImageView imageView = new ImageView(this);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)size.width, (int)size.height);

            lp.gravity = Gravity.CENTER;

            imageView.setLayoutParams(lp);

            imageView.setImageBitmap(bitmap);
            imageView.setAlpha(0.0f);

            rootView.addView(imageView);

            // The preview fades in over 200 ms, then out over 1000 ms, and is only removed from
            // the root layout and the seek redone after the fade-out ends.
            imageView.animate().alpha(1.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    imageView.animate().alpha(0).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            rootView.removeView(imageView);
                            _seekToTime(true);
                        }
                    });
                }
            });

            // Each folder level is created if missing and then checked again, so nothing is
            // written when a mkdir fails.
            File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!picDir.exists()) {
                picDir.mkdir();
            }

            if (picDir.exists()) {
                File picDir2 = new File(picDir, "Movie Maker Pictures");
                if (!picDir2.exists()) {
                    picDir2.mkdir();
                }

                if (picDir2.exists()) {
                    // The file name comes from the current time to the second, so two grabs in the
                    // same second map to the same name, and the second one is not written.
                    String picName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    picName = "IMG_" + picName + ".jpg";

                    File f = new File(picDir2, picName);
                    if (!f.exists()) {
                        try {
                            FileOutputStream out = new FileOutputStream(f);
                            // The bitmap is stored as JPEG at quality 85.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                            out.flush();
                            out.close();

                            // The media scanner broadcast makes the new picture visible to gallery
                            // apps; the success message is only shown once the write has finished.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
                            Util.showTextMessage(this, R.string.main_grab_video_image_ok_text);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private void _checkAndDoReloadProject() {
        // Only one reload wait view is created, even though this method calls itself again until
        // the renderer is idle.
        if (reloadWaitView == null) {
            Util.Rect cropRect = new Util.Rect(0, 0, textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
            cropRect = Util.convertRect(cropRect, textureView, rootView);
            // The wait view is centred on the texture view, converted into root layout
            // coordinates.
            Util.Point pos = new Util.Point(cropRect.left+cropRect.width/2.0f, cropRect.top+cropRect.height/2.0f);

            reloadWaitView = PopupWaitView.popupWaitViewInLayout(this, rootView, pos);
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (jniIsRenderIdle()) {
                    reloadWaitView.dismiss();
                    // The flag is set before onBackPressed so the back handling knows the activity
                    // is closing to reload the project.
                    closeToReloadProject = true;
                    onBackPressed();
                } else {
                    _checkAndDoReloadProject();
                }
            }
        }, 1000);
    }

    private void _showHideProButton() {
        if (Util.isProPurchased(this)) {
            proButton.setVisibility(View.INVISIBLE);
        } else {
            proButton.setVisibility(View.VISIBLE);
        }
    }

    private void _purchaseProUpgrade() {
        // The pending action is recorded before setup starts, so the setup callback can carry on
        // with a purchase (1) or a restore (2).
        purchaseOrRestore = 1;

        // With no helper yet, setup is started and the purchase is launched from its callback
        // instead of here.
        if (iabHelper == null) {
            _startIabHelper();
        } else {
            try {
                String payload = Util.getGooglePlayPayload();

                // The request code 10001 identifies this purchase flow when its result comes back
                // to the activity.
                iabHelper.launchPurchaseFlow(this, "com.mirelia.android.cutecut.pro_upgrade", 10001, iabPurchaseFinishedListener, payload);
            } catch (IabHelper.IabAsyncInProgressException e) {
                Log.e("CC-Main", "Error launching purchase flow. Another async operation in progress.");
            }
            catch (Exception e) {
                e.printStackTrace();
                Util.showTextMessage(this, "In-app billing setup failed");
            }
        }
    }

    /**
     * A purchase only passes when its developer payload equals the one sent with the purchase
     * request.
     */
    private boolean _verifyDeveloperPayload(Purchase purchase) {
        boolean success = false;

        String payload = purchase.getDeveloperPayload();
        if (payload.equals(Util.getGooglePlayPayload())) {
            success = true;
        }

        return success;
    }

    private void _restorePurchase() {
        // The restore is marked as pending, in the same way the purchase is above.
        purchaseOrRestore = 2;

        if (iabHelper == null) {
            _startIabHelper();
        } else {
            try {
                iabHelper.queryInventoryAsync(iabGotInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                Log.e("CC-Main", "Error querying inventory. Another async operation in progress.");
            } catch (Exception e) {
                e.printStackTrace();
                Util.showTextMessage(this, "In-app billing setup failed");
            }
        }
    }

    private void _startIabHelper() {
        // A helper is only created once; later calls before setup finishes do nothing more.
        if (iabHelper == null) {
            iabHelper = new IabHelper(this, Util.getGooglePlayProductPublicKey());

            iabHelper.enableDebugLogging(true);

            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    Log.d("CC-Main", "Iab Setup finished.");

                    if (!result.isSuccess()) {
                        Log.e("CC-Main", "Problem setting up in-app billing: " + result);
                        Util.showTextMessage(MainActivity.this, "In-app billing setup failed");
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (iabHelper == null) return;

                    // Setup is done; continue with the pending purchase or restore.
                    Log.d("CC-Main", "Iab Setup successful. Querying inventory.");

                    // After a successful setup the helper is no longer null, so calling back into
                    // the purchase or restore path takes the branch that talks to the billing
                    // service.
                    if (purchaseOrRestore == 1) {
                        _purchaseProUpgrade();
                    } else if (purchaseOrRestore == 2) {
                        _restorePurchase();
                    }
                }
            });
        }
    }
}
