package com.mirelia.android.cutecut;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.mirelia.android.cutecut.aveditor.ImageSegment;
import com.mirelia.android.cutecut.aveditor.MovieSegment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.VideoThumbnailsCache;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;
import com.mirelia.android.cutecut.fontmanager.FontManager;
import java.io.File;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Date;

public class MainActivity extends CommonActicity implements MainLayout.OnMeasureListener, TextureView.SurfaceTextureListener, Segment.SegmentListener, GutterAreaScrollView.GutterAreaScrollViewListener, EditAreaScrollView.EditAreaScrollViewListener, ResizableView.ResizableViewListener, ScrollableToolBar.ScrollableToolBarObserver, PopupSliderView.PopupSliderViewListener, PopupFontListView.PopupFontListViewListener, MovableView.MovableViewListener, MovableDrawingToolsView.MovableDrawingToolsViewListener, MovableColorView.MovableColorViewListener, CanvasView.CanvasViewListener, MovableFontView.MovableFontViewListener, AudioRecordingView.AudioRecordingViewListener, PopupColorsView.PopupColorsViewListener, PopupTransitionListView.PopupTransitionListViewListener, PopupEasingFunctionsView.PopupEasingFunctionsViewListener, CustomTextureView.CustomTextureViewListener, RootLayout.OnMeasureListener, FullscreenControlView.FullscreenControlViewListener {

    private ProjectManager projectManager;
    private VideoThumbnailsCache thumbnailsCache;

    private String projectName;

    private CustomTextureView textureView;
    private FrameLayout textureViewContainerLayout;

    private boolean playing;
    private boolean reachEnd;
    private double currentTime;
    private double totalTime;

    // editing
    private EditAreaScrollView editAreaScrollView;
    ResizableView resizableView;
    TooltipButton popupButton;
    PopupTransitionListView popupTransitionListView;
    PopupEasingFunctionsView popupEasingFunctionsView;

    // exporting
    private SVProgressHUD exportingProgressHUD;
    private long exportingStartTime;
    private long exportingLastUpdateTime;
    private String exportingOutputFile;
    Ringtone ringtone;
    String[] exportedOutputFiles;
    int exportLevel;

    // glExportRenderer
    GLExportRenderer glExportRenderer;

    // FullscreenControl
    FullscreenControlView fullscreenControlView;
    boolean fullscreenPreview;

    private boolean exporting;

    @Override
    public void popupTransitionListViewDidDismissed(PopupTransitionListView popupTransitionListView) {
        if (popupButton != null)
            popupButton.setHighlighted(false);
        popupButton = null;
        this.popupTransitionListView = null;
    }


    @Override
    public void popupEasingFunctionsViewDidEasingFunctionSelected(PopupEasingFunctionsView easingFunctionsView, int easingFunction) {
        _addUndo();
        projectManager.setModified(true);

        Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();

        // Transition ids start at 1, and 0 or below means no transition is being edited. In that
        // case the undo entry and the modified flag set above are still recorded.
        if (transitionId > 0) {
            segment.setTransitionEasingFunction(transitionId, easingFunction);

            // The easing type is pushed to both AV ids of the segment, so both halves of the
            // transition use the same curve.
            jniSetSegmentTransitionEasingType(segment.getAvId(), transitionId, segment.transitionEasingFunction(transitionId));
            jniSetSegmentTransitionEasingType(segment.getAvId2(), transitionId, segment.transitionEasingFunction(transitionId));

            _updateEditingMovieTransitionToolBarButtons();
            _preparePlay(0);

            // dismiss popup
            easingFunctionsView.dismiss();
        }
    }

    @Override
    public void popupEasingFunctionsViewDidDismissed(PopupEasingFunctionsView easingFunctionsView) {
        // Unlike the transition-list callback, this dereferences popupButton without a null check,
        // so the button must be set before the easing popup is shown.
        popupButton.setHighlighted(false);
        popupButton = null;
        popupEasingFunctionsView = null;
    }

    @Override
    public void customTextureViewDoubleTapped(CustomTextureView textureView) {
        // full screen preview
        if (editAreaScrollView.getEditingSegmentView() == null) {
            _toggleFullscreenPreview();
        }
    }

    @Override
    public void fullscreenControlViewOnPlayPause(FullscreenControlView controlView) {
        onPlayPauseClicked(controlView);
    }

    @Override
    public void fullscreenControlViewOnExitFullscreen(FullscreenControlView controlView) {
        if (fullscreenPreview)
            _toggleFullscreenPreview();
    }

    @Override
    public void fullscreenControlViewOnDone(FullscreenControlView controlView) {
        if (fullscreenPreview) {
            _pauseIfPlaying();
            _toggleFullscreenPreview();
        }
    }

    @Override
    public void fullscreenControlViewBeginSeek(FullscreenControlView controlView) {
        // do nothing
    }

    @Override
    public void fullscreenControlViewOnSeek(FullscreenControlView controlView, float progressRatio) {
        _pauseIfPlaying();

        // seek to the time
        _seekToTime((float) (progressRatio * totalTime), false);
    }

    @Override
    public void fullscreenControlViewEndSeek(FullscreenControlView controlView, float progressRatio) {
        // seek to the time
        _seekToTime((float) (progressRatio * totalTime), true);
    }

    public String nativeLoadShaderSource(String name)
    {
        return Util.loadTextFromAsset(this, "shaders/" + name);
    }

    public byte[] nativeLoadBitmap(String filename, int maxWidth, int maxHeight, int[] widthAndHeightAndRotation)
    {
        // A leading '/' marks an absolute file path. Anything else is read from the app assets. An
        // empty filename throws here.
        if (filename.charAt(0) == '/') {
            return Util.loadBitmapFromFile(filename, maxWidth, maxHeight, widthAndHeightAndRotation);
        } else {
            return Util.loadBitmapFromAsset(this, filename, maxWidth, maxHeight, widthAndHeightAndRotation);
        }
    }

    public byte[] nativeLoadAnimatableBitmapAtTime(int segId, int time, int maxWidth, int maxHeight, int[] widthAndHeight)
    {
        // Blocks the calling native thread, polling every 50 ms, until a segment with this AV id
        // is registered. It returns only once that segment is found and is an image segment. If
        // the id never appears, or it belongs to a segment of another type, the loop never ends,
        // so callers must pass the id of an image segment.
        while (true) {
            int index = projectManager.segmentIndexByAVId(segId);
            if (index >= 0) {
                Segment segment = projectManager.segmentAtIndex(index);
                if (segment.type().equals("IMAGE")) {
                    ImageSegment imageSegment = (ImageSegment) segment;
                    return imageSegment.getBitmapAtTime(time, maxWidth, maxHeight, widthAndHeight);
                }
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public byte[] nativeCreateTextBitmap(int maxWidth, int maxHeight, String text, int textSize, int red, int green, int blue, String fontName, int align, float outlineSize, int outlineRed, int outlineGreen, int outlineBlue, int[] widthAndHeight)
    {
        byte[] buffer = null;
        // A non-positive size returns null, and widthAndHeight is left untouched.
        if (maxWidth>0 && maxHeight>0) {
            Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
            if (bitmap != null) {
                Canvas canvas = new Canvas(bitmap);

                TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                paint.setTextSize(textSize);

                // font
                String fontPath = FontManager.findUserFont(fontName);
                if (fontPath == null)
                    fontPath = FontManager.findFont(fontName);

                if (fontPath != null)
                    paint.setTypeface(Typeface.createFromFile(fontPath));
                else
                    paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));


                // align
                Layout.Alignment layoutAlignment = Layout.Alignment.ALIGN_NORMAL;
                // Align code 1 centers the text, 2 aligns it to the opposite edge, and any other
                // value keeps the normal alignment.
                if (align == 1)
                    layoutAlignment = Layout.Alignment.ALIGN_CENTER;
                else if (align == 2)
                    layoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;

                // draw text
                paint.setColor(Color.argb(255, red, green, blue));
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(0);
                // The fill pass is drawn first and the stroke pass second, so the outline lies on
                // top of the glyph edges. Both layouts wrap at maxWidth with the same alignment,
                // so the two passes line up.
                StaticLayout layout = new StaticLayout(text, paint, maxWidth, layoutAlignment, 1.0F, 0.0F, false);
                layout.draw(canvas);

                // draw outline
                if (outlineSize > 0.0) {
                    paint.setColor(Color.argb(255, outlineRed, outlineGreen, outlineBlue));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(outlineSize);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeMiter(10.0f);
                    StaticLayout outlineLayout = new StaticLayout(text, paint, maxWidth, layoutAlignment, 1.0F, 0.0F, false);
                    outlineLayout.draw(canvas);
                }

                // copy bitmap to buffer
                int bufferSize = bitmap.getByteCount();
                buffer = new byte[bufferSize];
                if (buffer != null) {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
                    bitmap.copyPixelsToBuffer(byteBuffer);
                    if (widthAndHeight != null) {
                        widthAndHeight[0] = bitmap.getWidth();
                        widthAndHeight[1] = bitmap.getHeight();
                    }

                }

                // The bitmap is recycled only after its pixels are copied, because the returned
                // array is independent of it.
                bitmap.recycle();
            }
        }
        return buffer;
    }


    /**
     * Called from the native player thread. The fields are written here, off the UI thread, and
     * read later inside the posted runnable, which may then see newer values than curTime.
     */
    public void nativeUpdateProgress(double curTime, double duration) {
        // store the current and total time
        currentTime = curTime;
        totalTime = duration;
        reachEnd = false;

        // it MUST run on UiThread explicitly in order to update the UI element!
        runOnUiThread(new Runnable() {
            public void run() {
                // Progress updates that arrive while paused are ignored. Seeking moves the UI
                // itself, so this only follows playback.
                if (playing) {
                    // scroll editAreaScrollView
                    _scrollEditAreaToTime((float) curTime, false);

                    // Playback hides any visible resize handles, because the edited segment's
                    // frame no longer matches the playing time.
                    if (resizableView != null) {
                        _hideResizableView();
                        _updateEditingSegmentToolBarButtons();
                    }

                    // update full screen controls
                    if (fullscreenControlView != null)
                        fullscreenControlView.updateProgress(currentTime, totalTime);
                }
            }
        });
    }

    public void nativeUpdateExportingProgress(final int status, final double progress) {

        runOnUiThread(new Runnable() {
            public void run() {
                if (status == 1) {
                    // done
                    Util.increaseExportCount(MainActivity.this);
                    if (exportingProgressHUD != null)
                        exportingProgressHUD.dismiss();
                    exportingProgressHUD = null;
                    Util.keepBacklightOn(MainActivity.this, false);

                    // While the status is 1, the progress argument carries the finish code instead
                    // of a fraction. 0 means success, -1 means the user cancelled, and any other
                    // value is an error number shown to the user.
                    int retCode = (int)progress; // 0: success, -1: cancelled, else: error...
                    if (retCode == 0) {
                        boolean savedOK = false;
                        File videoFile = null;
                        File exportFile = new File(exportingOutputFile);
                        if (exportFile.exists()) {
                            String timeStamp = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date());
                            String videoFileName = projectName + " " + timeStamp + ".mp4";
                            videoFileName = videoFileName.replace('/','.');
                            videoFileName = videoFileName.replace(':','.');
                            // The finished file is first moved into a "MovieVideoEditor" folder on
                            // external storage, but only if that folder already exists. Otherwise,
                            // or if the rename fails, it goes to the project export directory.
                            // renameTo does not copy, so a move across filesystems fails and leads
                            // to error 8001.
                            File cameraDir = new File(Environment.getExternalStorageDirectory(), "MovieVideoEditor");
                            if (cameraDir.exists()) {
                                videoFile = new File(cameraDir, videoFileName);
                                if (exportFile.renameTo(videoFile)) {
                                    savedOK = true;
                                }
                            }
                            if (!savedOK) {
                                String videoFileString = ProjectManager.exportDirectory(MainActivity.this) + "/" + videoFileName;
                                videoFile = new File(videoFileString);
                                if (exportFile.renameTo(videoFile)) {
                                    savedOK = true;
                                }
                            }

                        }
                        if (savedOK) {
                            // exportLevel is 1-based, so level 1 stores the path in slot 0. A
                            // level of 0 would throw here and at the checks below.
                            exportedOutputFiles[exportLevel-1] = videoFile.getAbsolutePath();

                            // let the media scanner pick up the new video
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(videoFile)));

                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                            ringtone.play();

                            // Vibrate
                            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(new long[] { 100, 400 }, -1); // wait 100ms, vibrate 400ms, no repeat
                        } else {
                            final String errorText = getString(R.string.main_export_failed_error_text) + "-" + 8001;
                            Util.showAlertMessage(MainActivity.this, getString(R.string.main_export_failed_title_text), errorText);
                            // remove the output file
                            File file = new File(exportingOutputFile);
                            if (file.exists())
                                file.delete();
                        }
                        // The check reads the slot rather than savedOK. A path left there by an
                        // earlier export at the same level still brings up the success dialog
                        // after this export failed.
                        if (exportedOutputFiles[exportLevel-1] != null) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                            alertDialog.setTitle(getString(R.string.main_export_saved_to_album_success_title));
                            String str1 = getString(R.string.main_export_saved_to_album_success_format_text);
                            String str2 = String.format(str1, exportedOutputFiles[exportLevel-1]);
                            alertDialog.setMessage(str2);
                            alertDialog.setPositiveButton(R.string.main_export_done_text, null);
                            alertDialog.setNegativeButton(R.string.main_export_share_text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    _showMovieSharingOptions(exportedOutputFiles[exportLevel-1]);
                                }
                            });
                            setThemeDialogExportiMove(MainActivity.this, alertDialog);


                        }

                    } else {
                        if (retCode == -1) {
                            Util.showTextMessage(MainActivity.this, R.string.main_export_canceled_by_user_text);
                        } else {
                            final String errorText = getString(R.string.main_export_failed_error_text) + retCode;
                            Util.showAlertMessage(MainActivity.this, getString(R.string.main_export_failed_title_text), errorText);
                        }

                        // remove the output file
                        File file = new File(exportingOutputFile);
                        if (file.exists())
                            file.delete();
                    }

                    // end the exporting session and re-create the textureView after a short delay
                    Handler handler = new Handler();
                    // Native teardown and rebuilding the texture view are delayed by 500 ms and
                    // run on a Handler bound to the UI thread. The exporting flag is cleared only
                    // inside this runnable, so it stays true until then.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            jniEndExportingSession(0);
                            exporting = false;
                            glExportRenderer = null;

                            // re-initialize the textureView
                            textureView = new CustomTextureView(MainActivity.this);
                            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                            textureView.setLayoutParams(lp);
                            textureViewContainerLayout.addView(textureView);
                            textureView.setSurfaceTextureListener(MainActivity.this);

                            // more listener...
                            textureView.setCustomListener(MainActivity.this);
                        }
                    }, 500);

                } else {
                    // running...
                    if (exportingProgressHUD != null) {
                        // setup progress...
                        exportingProgressHUD.getProgressBar().setProgress((int) (progress * 100));

                        // estimate the remaining time
                        long curTime = System.currentTimeMillis();
                        long consumedTime = curTime - exportingStartTime;
                        // The remaining-time estimate starts only after 5 s of exporting and
                        // refreshes at most once per second. The rate is linear. For example,
                        // progress 0.25 after 10000 ms gives a speed of 0.000025 per ms, so about
                        // 30000 ms remain, which is shown as 30 s.
                        if (consumedTime > 5000 && (curTime - exportingLastUpdateTime) > 1000) {
                            // progress must be above zero here, or speed becomes 0 and the
                            // division below yields infinity, which the long cast clamps to
                            // Long.MAX_VALUE.
                            double speed = progress / consumedTime; // per millisecond
                            long remainingTime = (long)((1-progress) / speed);
                            String remainintTimeStr = Util.stringOfTime((int)(remainingTime / 1000));

                            String remainingText = getString(R.string.main_exporting_estimated_time_remaining_text) + " - " + remainintTimeStr;

                            SpannableStringBuilder builder = new SpannableStringBuilder();
                            builder.append(getString(R.string.main_exporting_progress_text));
                            builder.append("\n");

                            SpannableString timeRemainString = new SpannableString(remainingText);
                            timeRemainString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, timeRemainString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            timeRemainString.setSpan(new RelativeSizeSpan(0.8f), 0, timeRemainString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            builder.append(timeRemainString);

                            exportingProgressHUD.setText(builder);


                            exportingLastUpdateTime = curTime;
                        }
                    }
                }
            }
        });
    }

    // status: 0: being paused; 1: being playing;
    public void nativeUpdateStatus(int status) {
        // Status 0 means paused and 1 means playing. The UI is posted only when the state really
        // changes. Status 3 only marks that the end was reached, and all other values are ignored.
        if (status == 0 || status == 1) {
            boolean prevPlaying = playing;
            playing = status == 1;
            reachEnd = false;
            if (prevPlaying != playing) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        _updatPlayPause();

                        if (fullscreenControlView != null)
                            fullscreenControlView.updatePlaying(playing);

                        // keep backlight on while playing
                        Util.keepBacklightOn(MainActivity.this, playing);
                    }
                });
            }
        } else if (status == 3) {
            reachEnd = true;
        }
    }

    public void nativeUpdateLoadStatus(final int segId, final int status, final int loadingThumbnailStatus, final int hardOrSoftVideo) {
        runOnUiThread(new Runnable() {
            public void run() {
                int index = projectManager.segmentIndexByAVId(segId);
                if (index >= 0) {
                    Segment segment = projectManager.segmentAtIndex(index);
                    // When a hardware-decoded movie fails to load, it is closed, removed from the
                    // native engine and added again. The add passes true as its final argument,
                    // and its properties are reapplied because the removal dropped them. A status
                    // of 0 or -2 does not count as a failure.
                    if (status != 0 && status != -2 && hardOrSoftVideo == 1 && segment.type().equals("MOVIE")) {
                        MovieSegment movieSegment = (MovieSegment) segment;
                        movieSegment.mediaCodecClose();

                        // remove segment...
                        jniRemoveSegment(segment.getAvId());
                        Log.e("CC-Main", "Hardware codec opening error (" + movieSegment.file() + ")");

                        // add segment again...
                        boolean hasThumbnail = thumbnailsCache.thumbnailsExist(movieSegment.file());
                        jniAddVideoSegment(segment.getAvId(), ((MovieSegment) segment).file(), segment.rangeStart(), ((MovieSegment) segment).trimStartIgnoreSpeed(),
                                ((MovieSegment) segment).trimDurationIgnoreSpeed(), (int)(hasThumbnail?0.0F:Segment.segmentHeight()), true);
                        jniSetSegmentRangeDuration(segment.getAvId(), segment.rangeDuration());

                        // set av properties again
                        _setSegmentAVProperties(segment);
                    } else {
                        // Load results are passed on only to segments in state 1 or 2. Results for
                        // segments in any other state are dropped.
                        if (segment.getState() == 1 || segment.getState() == 2) {
                            segment.notifyAVAssetReady(segId, status, loadingThumbnailStatus);
                        }
                    }

                }
            }
        });
    }


    // Android Video Decoder
    public int nativeAndroidVideoStreamSetup(int segId, int thumbnailSize, int[] outputPara) {
        // Blocks the native thread, polling every 50 ms, until the segment is registered with the
        // project manager. A found segment that is not a movie makes this spin forever without
        // sleeping. Only movie segment ids may be passed.
        while (true) {
            int index = projectManager.segmentIndexByAVId(segId);
            if (index >= 0) {
                Segment segment = projectManager.segmentAtIndex(index);
                if (segment.type().equals("MOVIE")) {
                    MovieSegment movieSegment = (MovieSegment) segment;
                    return movieSegment.mediaCodecSetup(this, thumbnailSize, outputPara);
                }
            } else {
                try {
                    // this is called by native in native thread, so sleeping here is fine
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void nativeAndroidVideoStreamClose(int segId) {
        int index = projectManager.segmentIndexByAVId(segId);
        if (index >= 0) {
            Segment segment = projectManager.segmentAtIndex(index);
            if (segment.type().equals("MOVIE")) {
                MovieSegment movieSegment = (MovieSegment) segment;
                movieSegment.mediaCodecClose();
            }
        } else {
            Log.e("CC-Main", "video segment does not exist when try to close");
        }
    }

    public void nativeAndroidVideoStreamSeekToTime(int segId, int time, int alwaysTryRead) {
        int index = projectManager.segmentIndexByAVId(segId);
        if (index >= 0) {
            Segment segment = projectManager.segmentAtIndex(index);
            if (segment.type().equals("MOVIE")) {
                MovieSegment movieSegment = (MovieSegment) segment;
                movieSegment.mediaCodecSeekToTime(time, alwaysTryRead == 1);
            }
        } else {
            Log.e("CC-Main", "video segment does not exist when seek to time");
        }
    }

    /**
     * Returns 0 when the segment is not found, is not a movie, or is skipped by the SDK gate
     * below. Native code has to treat 0 as "no frame" rather than as an error.
     */
    public int nativeAndroidVideoStreamGetFrame(int segId, int wait, int updateTex, int[] outputPara) {
        // note: no waiting loop here; if the segment is gone, the segId will never be found
        // and a loop would dead lock
        int returnValue = 0;
        // On API level 18 and below, decoder access waits until every segment reports ready. On
        // newer levels it goes ahead right away. The same gate guards
        // nativeAndroidVideoStreamAwake, so the two must stay in step.
        if (Build.VERSION.SDK_INT > 18 || projectManager.allReady(null)) {
            int index = projectManager.segmentIndexByAVId(segId);
            if (index >= 0) {
                Segment segment = projectManager.segmentAtIndex(index);
                if (segment.type().equals("MOVIE")) {
                    MovieSegment movieSegment = (MovieSegment) segment;
                    returnValue = movieSegment.mediaCodecGetFrame(wait == 1, updateTex == 1, outputPara);
                }
            } else {
                Log.e("CC-Main", "video segment does not exist when get frame");
            }
        }
        return returnValue;
    }

    public void nativeAndroidVideoStreamAwake(int segId, int textureId) {
        // Same SDK and readiness gate as nativeAndroidVideoStreamGetFrame. When the gate fails,
        // the awake call is silently dropped.
        if (Build.VERSION.SDK_INT > 18 || projectManager.allReady(null)) {
            int index = projectManager.segmentIndexByAVId(segId);
            if (index >= 0) {
                Segment segment = projectManager.segmentAtIndex(index);
                if (segment.type().equals("MOVIE")) {
                    MovieSegment movieSegment = (MovieSegment) segment;
                    movieSegment.mediaCodecAwake(textureId);
                }

            } else {
                Log.e("CC-Main", "video segment does not exist when try to awake");
            }
        }
    }

}
