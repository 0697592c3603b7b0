package com.mirelia.android.cutecut;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.TextureView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.mirelia.android.cutecut.aveditor.DrawingSegment;
import com.mirelia.android.cutecut.aveditor.ImageSegment;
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
    FullscreenControlView.FullscreenControlViewListener
{
    private GutterAreaScrollView gutterAreaScrollView;
    private EditAreaScrollView editAreaScrollView;
    private RulerAreaScrollView rulerAreaScrollView;
    private RulerAreaScrollView rulerAreaScrollView2;

    private List<ArrayMap<String, Object>> openingProjectSegmentProperties;
    private String projectName;
    private boolean closeToReloadProject;
    private ProjectManager projectManager;
    public static boolean HARDWARE_CODEC_ERROR_OCCURS = false;
    private GLRenderer glRenderer;
    private boolean opening;
    private boolean saving;
    private boolean autoSaved;
    private SVProgressHUD openingProgressHUD;
    private SVProgressHUD savingProgressHUD;

    private TrackView newEmptyTrackView;

    private float scale;

    private CustomTextureView textureView;
    private Util.Size videoSize;

    private void _loadProject() {
        openingProgressHUD = new SVProgressHUD(this);
        openingProgressHUD.showWithStatus(getString(R.string.main_opening_project_text), SVProgressHUD.SVProgressHUDMaskType.Clear);
        // The opening thread and the UI-thread handler hand off through this mutex: the thread
        // posts a message, then waits here until the handler has finished the UI work.
        final Mutex mutex = new Mutex();
        // A one-element array so the anonymous handler can set the flag; locals captured by inner
        // classes must be final.
        final boolean[] hasVideo = new boolean[] { false };
        // Runs on the thread that calls _loadProject, normally the UI thread. Message codes: 1
        // loaded and ready, 2 open failed, 3 add an empty track, 4 set a gutter button type, 5
        // build segments from the loaded properties, 6 update the loading progress text.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                switch (msg.what) {
                case 1:
                    openingProgressHUD.dismiss();
                    openingProgressHUD = null;

                    if(projectManager.count() > 0) {
                        rulerAreaScrollView.updateRulerByScale(scale, projectManager.getDuration());
                        rulerAreaScrollView2.updateRulerByScale(scale, projectManager.getDuration());
                        _showTipForSegmentOperation();
                    } else {
                        TipManager.sharedTipManager().showTip("AddNewMediaTip", gutterAreaScrollView.emptyButton(), 500, Util.isLandscape(MainActivity.this));
                    }
                    opening = false;

                    _preparePlay(0);
                    break;
                case 2:
                    openingProgressHUD.dismiss();
                    openingProgressHUD = null;

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);

                    // arg2 holds an optional title string resource; zero falls back to the generic
                    // open-failed title.
                    if(msg.arg2 != 0) {
                        alertDialog.setTitle(msg.arg2);
                    } else {
                        alertDialog.setTitle(R.string.main_open_project_failed_title);
                    }

                    // A message string from the bundle takes precedence over the arg1 resource,
                    // which is zero when a conversion error text is supplied.
                    if(bundle != null) {
                        String message = bundle.getString("MESSAGE_STRING");
                        if(message != null) {
                            alertDialog.setMessage(message);
                        } else {
                            alertDialog.setMessage(msg.arg1);
                        }
                    } else {
                        alertDialog.setMessage(msg.arg1);
                    }

                    alertDialog.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    // Dismiss listeners on the builder need API 17; below that only the OK button
                    // closes the activity.
                    if(Build.VERSION.SDK_INT >= 17) {
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                    }

                    alertDialog.show();

                    opening = false;
                    break;
                case 3:
                    _addEmptySegment();

                    mutex.unlock();

                    break;
                case 4:
                    gutterAreaScrollView.setButtonType(msg.arg1, msg.getData().getString("MESSAGE_SEGMENT_TYPE"));
                    mutex.unlock();
                    break;
                case 5:
                    List<ArrayMap<String, Object>> segmentProperties = openingProjectSegmentProperties;

                    int statusCheckMask = 0;
                    // Maps a track id from the project file to the track view created for it, so
                    // segments sharing an id land on one track.
                    SparseArray<TrackView> trackViewMap = new SparseArray<TrackView>();

                    for (ArrayMap<String, Object> segmentDict : segmentProperties) {
                        String type = (String)segmentDict.get("Type");
                        Segment segment = null;
                        if (type.equals("MOVIE")) {
                            segment = new MovieSegment(segmentDict, MainActivity.this, false);
                            hasVideo[0] = true;
                        } else if (type.equals("IMAGE")) {
                            segment = new ImageSegment(segmentDict, MainActivity.this, false);
                        } else if (type.equals("DRAWING")) {
                            segment = new DrawingSegment(segmentDict, MainActivity.this, false);
                        } else if (type.equals("MUSIC")) {
                            segment = new MusicSegment(segmentDict, MainActivity.this, false);
                        } else if (type.equals("TEXT")) {
                            segment = new TextSegment(segmentDict, MainActivity.this, false);
                        } else if (type.equals("VOICE")) {
                            segment = new VoiceSegment(segmentDict, MainActivity.this, false);
                        }

                        if(segment != null) {
                            // Any nonzero mask means the project file lacked data that was filled
                            // in during loading and must be written back.
                            statusCheckMask |= segment.uidGenerated() ? 1 : 0;
                            statusCheckMask |= segment.timeStampGenerated() ? 1 : 0;

                            TrackView trackView = trackViewMap.get(segment.trackId());
                            // First segment seen for this track id: create a new empty track, then
                            // give it this segment's type and match the gutter button.
                            if (trackView == null) {
                                _addEmptySegment();
                                trackView = newEmptyTrackView;
                                trackViewMap.put(segment.trackId(), trackView);
                                trackView.setType(type);
                                gutterAreaScrollView.setButtonType((Integer)trackView.getTag(), type);
                            }
                            SegmentView segmentView = trackView.addSegment(segment);
                            segmentView.setSegment(segment);
                            // The segment takes the view's tag as its track id, so loaded ids are
                            // renumbered into the tag sequence of the gutter.
                            segment.setTrackId((Integer)trackView.getTag());
                            segmentView.updateSegmentWithScale(scale, true);
                            projectManager.addSegment(segment, segmentView);
                            editAreaScrollView.registerStateObserverForSegmentView(segmentView);
                        }
                    }

                    // Duration must be recomputed after all segments are added and before the
                    // rulers and tracks are scaled to it.
                    projectManager.updateDuration();
                    rulerAreaScrollView.updateRulerByScale(scale, projectManager.getDuration());
                    rulerAreaScrollView2.updateRulerByScale(scale, projectManager.getDuration());
                    editAreaScrollView.updateTracksByScale(scale, projectManager.getDuration());

                    // Leaves one trailing empty track for adding new media.
                    _addEmptySegment();

                    // Segments that generated a uid or time stamp while loading need to be persisted
                    if(statusCheckMask != 0) {
                        _saveProject();
                    }

                    // Released once the segment objects exist so the parsed dictionaries are not
                    // kept.
                    openingProjectSegmentProperties = null;

                    mutex.unlock();
                    break;
                case 6:
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append(getString(R.string.main_opening_project_text));
                    builder.append("\n");

                    String timeRemainString = Integer.toString(msg.arg1) + "/" + Integer.toString(msg.arg2);
                    SpannableString timeRemainSpannable = new SpannableString(timeRemainString);
                    timeRemainSpannable.setSpan(new ForegroundColorSpan(Color.GRAY), 0, timeRemainSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    timeRemainSpannable.setSpan(new RelativeSizeSpan(0.8f), 0, timeRemainSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append(timeRemainSpannable);

                    openingProgressHUD.setText(builder);
                    break;
                default:
                    break;
                }
            }
        };

        Thread openingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // If the native project file is missing, the other format file is converted into
                // it; if neither exists the project is reported as damaged.
                File ccFile = new File(ProjectManager.projectFileFromName(MainActivity.this, projectName));
                if(!ccFile.exists()) {
                    File appleFile = new File(ProjectManager.projectAppleFileFromName(MainActivity.this, projectName));
                    if(!appleFile.exists()) {
                        Message message = Message.obtain();
                        message.what = 2;
                        message.arg1 = R.string.main_project_damaged_error_text;
                        handler.sendMessage(message);
                        return;
                    }

                    String assetPath = appleFile.getAbsolutePath();
                    String destPath = ccFile.getAbsolutePath();
                    String errorMessage = jniConvertProject(assetPath, destPath);
                    // A null or empty string from the conversion means success.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Message message = Message.obtain();
                        message.what = 2;
                        Bundle bundle = new Bundle();
                        bundle.putString("MESSAGE_STRING", errorMessage);
                        message.setData(bundle);
                        message.arg1 = 0;
                        message.arg2 = R.string.main_convert_project_failed_title;
                        handler.sendMessage(message);
                        return;
                    }
                }

                List<ArrayMap<String, Object>> segmentProperties = projectManager.loadSegments(MainActivity.this, projectName);
                if(segmentProperties == null) {
                    Message message = Message.obtain();
                    message.what = 2;
                    message.arg1 = R.string.main_project_damaged_error_text;
                    handler.sendMessage(message);
                    return;
                }

                boolean statusModified = false;
                // Older projects: shift non-movie tracks after the movie track and put movie segments first
                if(projectManager.getVersion() < 3.0) {
                    int trackIdDelta = 0;
                    int index = 0;
                    for (ArrayMap<String, Object> segmentDict : segmentProperties) {
                        String type = (String)segmentDict.get("Type");
                        if(type.equals("MOVIE")) {
                            trackIdDelta = Integer.parseInt((String)segmentDict.get("TrackId"));
                        }
                    }

                    // A delta of zero means no shift and no reorder, so the project is not marked
                    // modified.
                    if(trackIdDelta != 0) {
                        List<ArrayMap<String, Object>> segmentPropertiesSortedForNewVerions = new ArrayList<ArrayMap<String, Object>>();
                        List<ArrayMap<String, Object>> segmentPropertiesSortedForNewVerions2 = new ArrayList<ArrayMap<String, Object>>();
                        for (ArrayMap<String, Object> segmentDict : segmentProperties) {
                            String type = (String)segmentDict.get("Type");
                            if(!type.equals("MOVIE")) {
                                segmentDict.put("TrackId", Integer.toString(trackIdDelta + Integer.parseInt((String)segmentDict.get("TrackId"))));
                                segmentPropertiesSortedForNewVerions2.add(segmentDict);
                            } else {
                                segmentPropertiesSortedForNewVerions.add(segmentDict);
                            }
                            index++;
                        }
                        segmentPropertiesSortedForNewVerions.addAll(segmentPropertiesSortedForNewVerions2);
                        segmentProperties = segmentPropertiesSortedForNewVerions;

                        statusModified = true;
                    }
                }

                // Converts the 0 to 255 channels to 0.0 to 1.0 floats with full opacity; for
                // example red 255 becomes 1.0 and 128 becomes about 0.502.
                int backgroundIntColor = projectManager.getBackgroundColor();
                float[] backgroundColor = {
                    (float)Color.red(backgroundIntColor) / 255.0f,
                    (float)Color.green(backgroundIntColor) / 255.0f,
                    (float)Color.blue(backgroundIntColor) / 255.0f,
                    1.0f,
                };
                // The composition is created on this worker thread before any segments are built
                // by the handler.
                jniNewComposition((int)videoSize.width, (int)videoSize.height, backgroundColor);
                if(!Util.isProPurchased(MainActivity.this)) {
                    jniAddLogoSegment("wm.png");
                }

                openingProjectSegmentProperties = segmentProperties;
                Message message = Message.obtain();
                message.what = 5;
                handler.sendMessage(message);

                // Blocks until case 5 on the UI thread has built every segment and track view and
                // called unlock, so the modified flag below is reset only after loading, which may
                // itself save and mark the project.
                mutex.lock();

                projectManager.setModified(false);
                // A reordered older project counts as modified so it is saved in the new layout.
                if(statusModified) {
                    projectManager.setModified(true);
                }

                int[] progress = new int[2];
                int totalDelay = 0;

                // Polls once per second until every segment reports ready. Progress is only shown
                // after five seconds, and only when progress[1], the total, is positive.
                do {
                    try {
                        Thread.sleep(1000);
                        totalDelay++;
                        if(totalDelay >= 5 && progress[1] > 0) {
                            Message message2 = Message.obtain();
                            message2.what = 6;
                            message2.arg1 = progress[0];
                            message2.arg2 = progress[1];
                            handler.sendMessage(message2);
                        }
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                } while(!projectManager.allReady(progress));

                Message message3 = Message.obtain();
                message3.what = 1;
                handler.sendMessage(message3);
            }
        });
        openingThread.start();
    }

    boolean _saveProject() {
        // A project already at version 3 with no changes needs no write; older versions are always
        // rewritten so the version is upgraded.
        if(!projectManager.isModified() && projectManager.getVersion() >= 3.0f) {
            return true;
        }

        projectManager.setVersion(3.0f);

        _clearAllExportedMovieFiles();

        if(projectManager.saveSegments(this, projectName) == 0) {
            Util.showTextMessage(this, R.string.main_save_project_failed_text);
            Log.e("CC-Main", "Project segments save failed");
        }
        if(projectManager.saveProperties(this, projectName) == 0) {
            Util.showTextMessage(this, R.string.main_save_project_failed_text);
            Log.e("CC-Main", "Project properties save failed");
        }

        // Reads back what was just written; if it cannot be parsed, the segments are saved once
        // more and read again, and a second failure returns false.
        List<ArrayMap<String, Object>> newSegmentProperties = projectManager.loadSegments(this, projectName);
        if(newSegmentProperties == null) {
            if(projectManager.saveSegments(this, projectName) == 0) {
                Util.showTextMessage(this, R.string.main_save_project_failed_text);
                Log.e("CC-Main", "Project segments save failed 2");
            }
            newSegmentProperties = projectManager.loadSegments(this, projectName);
            if(newSegmentProperties == null) {
                return false;
            }
        }

        projectManager.setModified(false);

        return true;
    }

    /**
     * Unlike _saveProject, the version is not changed and nothing is read back; the modified flag
     * is cleared only when both writes succeed.
     */
    void _autoSave() {
        if(!projectManager.isModified()) {
            return;
        }

        _clearAllExportedMovieFiles();

        if(projectManager.saveSegments(this, projectName) != 0 && projectManager.saveProperties(this, projectName) != 0) {
            projectManager.setModified(false);

            Log.d("CC-Main", "======================>>>> Project auto saved");
        } else {
            Log.e("CC-Main", "Auto save project failed");
        }

        // Set even when the save failed, so _returnToProjects rechecks the file on disk.
        autoSaved = true;
    }

    void _takeScreenshot() {
        if(projectName == null || projectName.length() <= 0) {
            return;
        }

        File shotFile = new File(ProjectManager.projectDirectoryFromName(this, projectName), "shot.jpg");
        // A fixed cover image is kept as long as the file exists.
        if(projectManager.isFixCoverImage() && shotFile.exists()) {
            return;
        }

        if(projectManager.count() <= 0) {
            shotFile.delete();
        } else if(textureView != null) {
            Util.Size shotSize;
            // Resolution 2 is square, 1 is 16:9 and anything else is 4:3, each with a long side of
            // 640, swapped for portrait.
            if(projectManager.isLandscape()) {
                if(projectManager.getResolution() == 2) {
                    shotSize = new Util.Size(640, 640);
                } else if(projectManager.getResolution() == 1) {
                    shotSize = new Util.Size(640, 360);
                } else {
                    shotSize = new Util.Size(640, 480);
                }
            } else {
                if(projectManager.getResolution() == 2) {
                    shotSize = new Util.Size(640, 640);
                } else if(projectManager.getResolution() == 1) {
                    shotSize = new Util.Size(360, 640);
                } else {
                    shotSize = new Util.Size(480, 640);
                }
            }

            Bitmap shotBitmap = textureView.getBitmap((int)shotSize.width, (int)shotSize.height);
            if(shotBitmap != null) {
                try {
                    // Errors are only printed; a partial file may remain.
                    FileOutputStream fos = new FileOutputStream(shotFile);
                    shotBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                    fos.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void _returnToProjects() {
        // Captured before saving, because saving clears the modified flag.
        boolean modified = projectManager.isEverModified();
        String holdProjectName = projectName;

        if(projectName != null && projectName.length() > 0) {
            if(!projectManager.isModified()) {
                // After an auto save, an unreadable file on disk forces a full save even with no
                // pending changes.
                if(autoSaved) {
                    List<ArrayMap<String, Object>> newSegmentProperties = projectManager.loadSegments(this, projectName);
                    if (newSegmentProperties == null) {
                        projectManager.setModified(true);
                    }
                }
            }
            // On failure the activity stays open and the engine is not torn down, so the user can
            // retry.
            if(!_saveProject()) {
                if(savingProgressHUD != null) {
                    savingProgressHUD.dismissImmediately();
                    savingProgressHUD = null;
                }
                saving = false;
                Util.showAlertMessage(this, "Save Exception Occurs", "This movie cannot be saved properly. Please try again later.");
                return;
            }

            _clearAll();

            _clearAllExportedMovieFiles();

            projectName = null;
        }

        // GL teardown happens only when rendering was set up; a nonzero result sets the global
        // codec error flag.
        if (isRenderable()) {
            int error = jniUninitGLContext();
            glRenderer = null;
            if(error != 0) {
                HARDWARE_CODEC_ERROR_OCCURS = true;
            }
        }
        pro();
        jniUninitAVEngine();
        jniUninitAVFramework();

        Intent intent = new Intent();
        intent.putExtra("EXTRA_PROJECT_MODIFIED", modified);
        if(closeToReloadProject) {
            intent.putExtra("EXTRA_RELOAD_PROJECT_NAME", holdProjectName);
        }

        // RESULT_OK tells the caller the project changed at some point during this session.
        setResult(modified ? RESULT_OK : RESULT_CANCELED, intent);
        finish();
        // A reload closes without animation so the reopened editor appears in place.
        if(!closeToReloadProject) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            overridePendingTransition(0, 0);
        }
    }

    void _clearAll() {
        // Observers are removed before the segment views are released.
        for(int i=0; i<projectManager.count(); i++) {
            SegmentView segmentView = projectManager.segmentViewAtIndex(i);
            editAreaScrollView.deregisterStateObserverForSegmentView(segmentView);
        }

        String projectPath = ProjectManager.projectDirectoryFromName(this, projectName);
        File projectDir = new File(projectPath);
        File files[] = projectDir.listFiles();
        if(files != null) {
            for (File f : files) {
                if (!f.isDirectory()) {
                    String name = f.getName();
                    String ext = Util.getExtFromFile(name);
                    // Deletes loose files in the project folder except project data, the
                    // screenshot, example.dat and assets still used by a segment.
                    if (!ext.equals(".xml") && !ext.equals(".plist") &&
                            !name.equals("shot.jpg") && !name.equals("example.dat") &&
                            !projectManager.checkAssetRetainedInSegment(name, null)) {
                        f.delete();
                    }
                }
            }
        }

        projectManager.resetUndo(MainActivity.this, projectName);
        projectManager.setModified(false);
    }

    void _addEmptySegment() {
        // The track view and the gutter button are linked through the tag; callers read
        // newEmptyTrackView right after this call.
        newEmptyTrackView = editAreaScrollView.addEmpty(scale, projectManager.getDuration());
        int gutterTag = gutterAreaScrollView.addEmpty();
        newEmptyTrackView.setTag(gutterTag);
    }

    void _playPause() {
        jniPlayPause();
    }

    void _pauseIfPlaying() {
        jniPauseIfPlaying();
    }

    void _seekToTime(boolean pausedIfPlaying) {
        float t = _currentPointerTime();

        _seekToTime(t, pausedIfPlaying);
    }

    void _seekToTime(float t, boolean pausedIfPlaying) {
        jniSeekToTime(t, pausedIfPlaying);
        _adjustEditingControlStates(t);
    }

    int _addTimeToSegmentsInTrack(float t, float position, int trackId, boolean animated) {
        int n = 0;
        for(int i=0; i<projectManager.count(); i++) {
            Segment segment = projectManager.segmentAtIndex(i);
            // Only segments starting strictly after position move; a segment starting exactly at
            // position stays. Both native ids are updated to the new start. Returns the number
            // moved.
            if (segment.trackId() == trackId && segment.rangeStart() > position) {
                SegmentView segmentView = projectManager.segmentViewAtIndex(i);
                segment.setRangeStart(segment.rangeStart() + t);
                jniSetSegmentRangeStart(segment.getAvId(), segment.rangeStart());
                jniSetSegmentRangeStart(segment.getAvId2(), segment.rangeStart());
                segmentView.updateSegmentWithScale(scale, animated);

                n++;
            }
        }
        return n;
    }
}
