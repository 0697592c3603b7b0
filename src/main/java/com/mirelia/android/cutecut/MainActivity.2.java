package com.mirelia.android.cutecut;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.bumptech.glide.Glide;
import com.mirelia.android.cutecut.aveditor.AssetLoadingThreadPool;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.UserHabits;
import com.mirelia.android.cutecut.aveditor.VideoThumbnailsCache;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;
import com.mirelia.android.cutecut.iabutil.IabHelper;
import com.takeall.exploited.exploitedtakeall.BannerAdmob;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main editing screen. It owns the native AV framework and engine for its lifetime, initialising
 * them in onCreate and releasing them in onDestroy, and it acts as the listener for nearly every
 * editing view it hosts.
 */
public class MainActivity extends CommonActicity
        implements MainLayout.OnMeasureListener,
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
                   CustomTextureView.CustomTextureViewListener, RootLayout.OnMeasureListener,
                   FullscreenControlView.FullscreenControlViewListener {

    /**
     * Static, so it outlives this activity. It is reset to false on each onCreate and set to true
     * when releasing the GL context in onDestroy reports an error.
     */
    static public boolean HARDWARE_CODEC_ERROR_OCCURS = false;

    private LinearLayout appLayout;
    private FrameLayout pointerViewLayout;
    private ImageView pointerStickBar;
    private ImageView pointerLineImageView;
    private ImageView pointerAreaBar;
    private ImageView pointerAreaSeperator;
    private Toolbar titleBar;
    private FrameLayout playbackAreaLayout;
    private FrameLayout textureViewContainerLayout;
    private CustomTextureView textureView;
    private ImageView stickBar;
    private ImageView stickBar2;
    private FrameLayout editAreaLayout;
    private EditAreaScrollView editAreaScrollView;
    private RulerAreaScrollView rulerAreaScrollView;
    private RulerAreaScrollView rulerAreaScrollView2;
    private GutterAreaScrollView gutterAreaScrollView;
    private MainLayout mainLayout;
    private RootLayout rootView;

    private ImageButton undoButton;
    private ImageButton settingsButton;
    private ImageButton shareButton;
    private ImageButton playPauseButton;
    private Button backButton;
    private Button proButton;
    private Button doneButton;

    ScrollableToolBar scrollableToolBar;
    ScrollableToolBar scrollableToolBar2;
    MovableDrawingToolsView movableDrawingToolsView;
    PopupSliderView popupSliderView;
    PopupFontListView popupFontListView;
    PopupColorsView popupColorsView;

    private SVProgressHUD exportingProgressHUD;
    private long exportingLastUpdateTime;
    private String exportingOutputFile;

    private SVProgressHUD savingProgressHUD;
    private ProjectManager projectManager;
    private String projectName;

    private float scale;
    private int screenWidth;
    private int screenHeight;
    private int textureViewContainerPortraitHeight;
    private int textureViewContainerLandscapeWidth;
    private int textureViewContainerPortraitMaxHeight;
    private int textureViewContainerLandscapeMaxWidth;
    private int textureViewMargin;
    private int textureViewPadding;

    private boolean opening;
    private boolean exporting;
    private boolean saving;
    boolean fullscreenPreview;

    private Timer autoSavingTimer;
    private boolean isActive;

    private GLRenderer glRenderer;

    private boolean screenConfigurationChanged;

    private IabHelper iabHelper;

    private VideoThumbnailsCache thumbnailsCache;

    private SoundPool soundPool;
    private int shutterSoundId;

    boolean savingDrawingImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BannerAdmob.setupDataBannerAdmob(this);

        // Stays true while the project is opening, and onBackPressed ignores the back key while it
        // is set.
        opening = true;
        HARDWARE_CODEC_ERROR_OCCURS = false;

        // A non-zero result means the native framework did not start. The partial state is
        // released and the activity finishes after a short delay rather than inside onCreate.
        if (jniInitAVFramework() != 0) {
            Log.d("CC-Main", "initAVFramework failed");
            jniUninitAVFramework();

            // finish() is posted 100 ms later instead of being called here, so onCreate returns
            // first. No views or timer have been set up yet on this path.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 100);
            return;
        }

        // Same failure handling as the framework step. The framework itself is not released on
        // this path, so onDestroy's uninit calls run against partly initialised native state.
        if (jniInitAVEngine() != 0) {
            Log.d("CC-Main", "initAVEngine failed");
            jniUninitAVEngine();

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 100);
            return;
        }

        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        int heapSize1 = activityManager.getMemoryClass();
        int heapSize2 = activityManager.getLargeMemoryClass();
        Log.d("CC-Main", "Available heap size = " + heapSize1 + "," + heapSize2);

        projectName = getIntent().getStringExtra("PROJECT_NAME");

        // project
        projectManager = new ProjectManager();
        // The project name must be set before _loadProperties, which reads the properties of the
        // current project.
        projectManager.setCurrentName(projectName);
        boolean projectLoadOk = _loadProperties();

        // The segment height must be set before any segment views are built by the delayed
        // _loadProject.
        Segment.setSegmentHeight(getResources().getDimensionPixelSize(R.dimen.main_segment_height));
        // screen and playback view sizes
        Util.Size scrnSize = getScreenSizeInPixels();
        Log.d("CC-Main", "Screen size = (" + scrnSize.width + "," + scrnSize.height + ")");
        // Width and height are normalised so that width is the shorter side and height the longer
        // one, whatever the current orientation. For example, a 1920x1080 landscape reading gives
        // screenWidth 1080 and screenHeight 1920.
        screenWidth = Math.min((int)scrnSize.width, (int)scrnSize.height);
        screenHeight = Math.max((int)scrnSize.width, (int)scrnSize.height);
        textureViewMargin = getResources().getDimensionPixelSize(R.dimen.main_playback_view_margin);
        textureViewPadding = getResources().getDimensionPixelSize(R.dimen.main_playback_view_padding);;
        // The max sizes must be computed before the defaults below, because the defaults are
        // clamped against them.
        _calculateMaxMinTextureViewSize();
        // The default portrait preview height is a third of the long side, capped at the max minus
        // a fixed resource margin. For example, with a screenHeight of 1920 the default is 640
        // unless the max minus the margin is smaller.
        textureViewContainerPortraitHeight = screenHeight/3;
        if (textureViewContainerPortraitHeight > textureViewContainerPortraitMaxHeight - getResources().getDimensionPixelSize(R.dimen.main_playback_view_default_size_substract_from_max)) textureViewContainerPortraitHeight = textureViewContainerPortraitMaxHeight - getResources().getDimensionPixelSize(R.dimen.main_playback_view_default_size_substract_from_max);
        // The landscape width starts from the portrait height and is clamped separately against
        // the landscape max.
        textureViewContainerLandscapeWidth = textureViewContainerPortraitHeight;
        if (textureViewContainerLandscapeWidth > textureViewContainerLandscapeMaxWidth - getResources().getDimensionPixelSize(R.dimen.main_playback_view_default_size_substract_from_max)) textureViewContainerLandscapeWidth = textureViewContainerLandscapeMaxWidth - getResources().getDimensionPixelSize(R.dimen.main_playback_view_default_size_substract_from_max);
        // The check uses the short side, so a 1080x1920 screen qualifies in either orientation.
        Segment.setCompatibleWith1080P(screenWidth >= 1080);

        rootView = (RootLayout)findViewById(R.id.activity_main);
        rootView.setOnMeasureListener(this);

        appLayout = (LinearLayout)findViewById(R.id.app_layout_id);
        // app bar
        titleBar = (Toolbar)findViewById(R.id.titlebar_id);

        backButton = (Button)findViewById(R.id.back_button_id);
        Util.setAutoSizeTextInButton(getString(R.string.project_title), backButton);
        proButton = (Button)findViewById(R.id.pro_button_id);
        Util.setAutoSizeTextInButton(getString(R.string.main_pro_button_text), proButton);
        undoButton = (ImageButton)findViewById(R.id.undo_button_id);
        settingsButton = (ImageButton)findViewById(R.id.settings_button_id);
        shareButton = (ImageButton)findViewById(R.id.share_button_id);
        playPauseButton = (ImageButton)findViewById(R.id.playpause_button_id);
        doneButton = (Button)findViewById(R.id.done_button_id);
        _showHideProButton();

        mainLayout = (MainLayout)findViewById(R.id.main_layout_id);
        mainLayout.setOnMeasureListener(this);

        // playback bar
        playbackAreaLayout = (FrameLayout)findViewById(R.id.playback_layout_id);
        textureViewContainerLayout = (FrameLayout)findViewById(R.id.playback_view_container_id);
        textureView = (CustomTextureView)findViewById(R.id.playback_view_id);
        textureView.setSurfaceTextureListener(this);
        textureView.setCustomListener(this);

        // edit bar
        editAreaLayout = (FrameLayout)findViewById(R.id.editarea_layout_id);
        stickBar = (ImageView)findViewById(R.id.stickbar_imageview_id);
        stickBar2 = (ImageView)findViewById(R.id.stickbar2_imageview_id);
        pointerAreaBar = (ImageView)findViewById(R.id.pointer_area_bar_imageview_id);
        pointerAreaSeperator = (ImageView)findViewById(R.id.pointer_area_seperator_imageview_id);

        // The two stick bars are alternatives: stickBar is used in portrait and stickBar2 in
        // landscape. onConfigurationChanged keeps the same pairing.
        if (Util.isLandscape(this)) {
            stickBar.setVisibility(View.INVISIBLE);
        }
        else {
            stickBar2.setVisibility(View.INVISIBLE);
            pointerAreaSeperator.setVisibility(View.GONE);
        }
        scale = 1.0f;
        // Tablets get a 1.25 ruler scale, and both rulers start at offset 0 with that scale.
        if (Util.isPad(this)) scale = 1.25f;
        rulerAreaScrollView = (RulerAreaScrollView)findViewById(R.id.editarea_ruler_scrollview_id);
        rulerAreaScrollView2 = (RulerAreaScrollView)findViewById(R.id.editarea_ruler_scrollview2_id);
        rulerAreaScrollView.updateRulerByScale(scale, 0.0f);
        rulerAreaScrollView2.updateRulerByScale(scale, 0.0f);
        // pointer view
        pointerViewLayout = (FrameLayout)findViewById(R.id.pointer_view_id);
        pointerStickBar = (ImageView)findViewById(R.id.pointer_stickbar_imageview_id);
        pointerLineImageView = (ImageView)findViewById(R.id.pointer_line_imageview_id);
        // edit scroll view
        editAreaScrollView = (EditAreaScrollView)findViewById(R.id.editarea_scrollview_id);
        editAreaScrollView.container = (FrameLayout)findViewById(R.id.editarea_scrollview_container_id);
        editAreaScrollView.setListener(this);
        // gutter view
        gutterAreaScrollView = (GutterAreaScrollView)findViewById(R.id.gutterarea_scrollview_id);
        gutterAreaScrollView.container = (FrameLayout)findViewById(R.id.gutterarea_scrollview_container_id);
        gutterAreaScrollView.setListener(this);

        // If the properties fail to load, no project is loaded and the edit area stays empty. The
        // auto-save timer is still scheduled below.
        if (projectLoadOk) {
            // update video size
            _updateVideoSize();

            // load project
            final MainActivity self = this;
            Handler handler = new Handler();
            // Loading is deferred by 50 ms, presumably so the views created above are laid out
            // first. The pointer is reset to 0 and old exported files are cleared before the load.
            handler.postDelayed(new Runnable() {
                public void run() {
                    self._movePointerToTime(0.0f, false);
                    self._clearAllExportedMovieFiles();
                    self._loadProject();
                }
            }, 50);
        }

        thumbnailsCache = new VideoThumbnailsCache(this);

        // auto save timer
        autoSavingTimer = new Timer();
        // TimerTask runs on a background thread, so _autoSave is handed over to the UI thread.
        TimerTask autoSavingTask = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _autoSave();
                    }
                });
            }
        };
        // The first save happens 30 s after start and then every 30 s. The timer is cancelled when
        // a back-press save begins and in onDestroy.
        autoSavingTimer.schedule(autoSavingTask, 30*1000, 30*1000);
    }

    @Override
    protected void onDestroy() {
        // Measure listeners are detached first so that layout passes during teardown do not call
        // back into a destroyed activity.
        mainLayout.setOnMeasureListener(null);
        rootView.setOnMeasureListener(null);

        // An export still running is cancelled and its partial output file is deleted.
        if (exporting) {
            jniCancelExportingSession(0);
            File file = new File(exportingOutputFile);
            if (file.exists()) {
                file.delete();
            }
        }
        if (savingProgressHUD != null) {
            savingProgressHUD.dismissImmediately();
            savingProgressHUD = null;
        }
        if (autoSavingTimer != null) {
            autoSavingTimer.cancel();
            autoSavingTimer = null;
        }
        // The GL context is released only if rendering was set up. A failure here sets the static
        // codec-error flag for later activities to see.
        if (isRenderable()) {
            int error = jniUninitGLContext();
            glRenderer = null;
            if (error != 0) {
                HARDWARE_CODEC_ERROR_OCCURS = true;
            }
        }
        pro();

        // The engine is released before the framework, the reverse of the order they were started
        // in onCreate.
        jniUninitAVEngine();
        jniUninitAVFramework();

        AssetLoadingThreadPool.shutdownSharedExecutorService();
        if (Glide.isSetup()) {
            Glide.get(this).clearMemory();
        }
        if (iabHelper != null) {
            iabHelper.disposeWhenFinished();
            iabHelper = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        TipManager.sharedTipManager().setContext(this);
        isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        TipManager.sharedTipManager().hideTip();
        TipManager.sharedTipManager().setContext(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The pool is released on every stop but is not set to null here, so later code must not
        // reuse it without creating it again.
        if (soundPool != null) {
            if (shutterSoundId != 0) soundPool.unload(shutterSoundId);
            soundPool.release();
        }
        UserHabits.getInstance(this).save();
        isActive = false;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the project is opening or a save is already running, so a save
        // cannot start twice.
        if (opening || saving) return;
        if (exporting) {
            // confirm
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.main_export_interrupted_text);
            alertDialog.setMessage(getString(R.string.main_exporting_confirm_cancel_exporting_text));
            alertDialog.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // exporting is checked again because the export may have finished while the
                    // dialog was open. The progress HUD text changes to "canceling", and the
                    // update time is reset.
                    if (exporting) {
                        jniCancelExportingSession(0);
                        exportingProgressHUD.setText(getString(R.string.main_export_canceling_text));
                        exportingLastUpdateTime = System.currentTimeMillis();
                    }
                }
            });
            alertDialog.setNegativeButton(R.string.no_text, null);
            alertDialog.show();
        }
        else if (fullscreenPreview) {
            _toggleFullscreenPreview();
        }
        else {
            TipManager.sharedTipManager().hideTip();
            // Setting saving blocks further back presses. Stopping the auto-save timer keeps a
            // timed save from overlapping this one.
            saving = true;
            autoSavingTimer.cancel();
            savingProgressHUD = new SVProgressHUD(this);
            savingProgressHUD.showWithStatus(getString(R.string.main_saving_project_text), SVProgressHUD.SVProgressHUDMaskType.Clear);
            _pauseIfPlaying();
            if (popupSliderView != null) {
                popupSliderView.dismiss();
            }
            if (popupFontListView != null) {
                popupFontListView.dismiss();
            }
            if (popupColorsView != null) {
                popupColorsView.dismiss();
            }
            // Open text, drawing and crop edits are closed before saving so that their state is
            // committed.
            _endEditText();
            _endEditDrawing();
            _endCrop();
            if (editAreaScrollView.getEditingSegmentView() != null) {
                editAreaScrollView.getEditingSegmentView().setEditing(false);
            }
            // cover the playback view with its current frame
            ImageView overlapView = new ImageView(this);
            Bitmap bitmap = textureView.getBitmap();
            overlapView.setImageBitmap(bitmap);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            overlapView.setLayoutParams(lp);
            textureViewContainerLayout.addView(overlapView);
            final Handler handler = new Handler();
            final long t1 = System.currentTimeMillis();
            // The native refresh and the thumbnail disk write run off the UI thread. Only the
            // screenshot and the return to projects go back through the handler.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    jniRemoveLogoSegment();
                    jniRefresh();
                    thumbnailsCache.saveToDisk();
                    // wait until the drawing image is saved
                    while (savingDrawingImage) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // keep the saving progress visible for at least 800 ms
                    long t = System.currentTimeMillis() - t1;
                    // The delay is whatever remains of the 800 ms minimum. For example, if 300 ms
                    // have passed the delay is 500 ms, and once more than 800 ms have passed it is
                    // 0.
                    if (t > 800) t = 0;
                    else t = 800 - t;
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // The screenshot is taken while the overlay still shows the last
                            // frame, before leaving this screen.
                            _takeScreenshot();
                            _returnToProjects();
                        }
                    }, t);
                }
            });
            thread.start();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Util.Size scrnSize = getScreenSizeInPixels();
        Log.d("CC-Main", String.format("Screen orientation changed = (%d,%d)", (int) scrnSize.width, (int) scrnSize.height));

        // pointer bars
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //stick bar
            stickBar.setVisibility(View.INVISIBLE);
            stickBar2.setVisibility(View.VISIBLE);
            pointerAreaSeperator.setVisibility(View.VISIBLE);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //stick bar
            stickBar.setVisibility(View.VISIBLE);
            stickBar2.setVisibility(View.INVISIBLE);
            pointerAreaSeperator.setVisibility(View.GONE);
        }

        // titlebar
        ViewGroup.LayoutParams lp = titleBar.getLayoutParams();
        lp.height = getResources().getDimensionPixelSize(R.dimen.titlebar_height);

        // buttons
        lp = playPauseButton.getLayoutParams();
        lp.width = getResources().getDimensionPixelOffset(R.dimen.main_titlebar_button_width);
        lp.height = getResources().getDimensionPixelOffset(R.dimen.titlebar_button_height);
        lp = shareButton.getLayoutParams();
        lp.width = getResources().getDimensionPixelOffset(R.dimen.main_titlebar_button_width);
        lp.height = getResources().getDimensionPixelOffset(R.dimen.titlebar_button_height);
        lp = settingsButton.getLayoutParams();
        lp.width = getResources().getDimensionPixelOffset(R.dimen.main_titlebar_button_width);
        lp.height = getResources().getDimensionPixelOffset(R.dimen.titlebar_button_height);
        lp = undoButton.getLayoutParams();
        lp.width = getResources().getDimensionPixelOffset(R.dimen.main_titlebar_button_width);
        lp.height = getResources().getDimensionPixelOffset(R.dimen.titlebar_button_height);
        lp = proButton.getLayoutParams();
        lp.width = getResources().getDimensionPixelOffset(R.dimen.main_titlebar_button_width);
        lp.height = getResources().getDimensionPixelOffset(R.dimen.titlebar_button_height);
        proButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.titlebar_button_text_size));
        lp = backButton.getLayoutParams();
        lp.width = getResources().getDimensionPixelOffset(R.dimen.main_titlebar_back_button_width);
        lp.height = getResources().getDimensionPixelOffset(R.dimen.titlebar_button_height);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.titlebar_button_text_size));
        lp = doneButton.getLayoutParams();
        lp.width = getResources().getDimensionPixelOffset(R.dimen.project_titlebar_edit_button_width);
        lp.height = getResources().getDimensionPixelOffset(R.dimen.titlebar_button_height);
        Util.autoSizeTextInButton(doneButton.getText().toString(), doneButton,
                lp.width, getResources().getDimensionPixelSize(R.dimen.titlebar_button_text_size));


        // Only one tip is chosen, in order of priority: an empty project first, then the segment
        // tool bar, then the transition bar, then drawing tools, then a general segment tip.
        if (projectManager.count() <= 0) {
            ImageButton emptyButton = gutterAreaScrollView.emptyButton();
            if (emptyButton != null) TipManager.sharedTipManager().showTip("AddNewMediaTip", emptyButton, 500, Util.isLandscape(this));
        } else if (scrollableToolBar != null && scrollableToolBar.getVisibility() == View.VISIBLE && scrollableToolBar2 == null) {
            TipManager.sharedTipManager().showTip("ToolButtonHelpTip", scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_edit_transition), 500, Util.isLandscape(this));
        } else if (scrollableToolBar != null  && scrollableToolBar2 != null) {
            // This branch assumes an editing segment view exists whenever both tool bars are
            // present.
            if (editAreaScrollView.getEditingSegmentView().getSegment().transitionCount() <= 0)
                TipManager.sharedTipManager().showTip("AddTransitionButtonTip", scrollableToolBar2.buttonByCommandId(R.integer.commandid_movietransition_add), 500, Util.isLandscape(this));
            else
                TipManager.sharedTipManager().showTip("CustomTransitionTip", editAreaScrollView.leftTransitionBarView(), 500, Util.isLandscape(this));
        } else if (movableDrawingToolsView != null) {
            TipManager.sharedTipManager().showTip("PatternDrawButtonTip", movableDrawingToolsView.brushTypeButton(), 500, Util.isLandscape(this));
        } else {
            final Handler handler = new Handler();
            // The general tip is delayed 100 ms, presumably so it is placed against the layout
            // after the orientation change.
            handler.postDelayed(new Runnable() {
                public void run() {
                    _showTipForSegmentOperation();
                }
            }, 100);
        }

        // flag
        screenConfigurationChanged = true;
    }
}
