package com.mirelia.android.cutecut;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.compat.views;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.bumptech.glide.Glide;
import com.jins.quinn.confix;
import com.mirelia.android.cutecut.aveditor.AssetLoadingThreadPool;
import com.mirelia.android.cutecut.aveditor.DrawingSegment;
import com.mirelia.android.cutecut.aveditor.ImageSegment;
import com.mirelia.android.cutecut.aveditor.LayerProperties;
import com.mirelia.android.cutecut.aveditor.LayerSegment;
import com.mirelia.android.cutecut.aveditor.MovieSegment;
import com.mirelia.android.cutecut.aveditor.MusicSegment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.SegmentView;
import com.mirelia.android.cutecut.aveditor.TextSegment;
import com.mirelia.android.cutecut.aveditor.TrackView;
import com.mirelia.android.cutecut.aveditor.UserHabits;
import com.mirelia.android.cutecut.aveditor.VideoThumbnailsCache;
import com.mirelia.android.cutecut.aveditor.VoiceSegment;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;
import com.mirelia.android.cutecut.emoji.EmojiManager;
import com.mirelia.android.cutecut.fontmanager.FontManager;
import com.mirelia.android.cutecut.iabutil.IabHelper;
import com.mirelia.android.cutecut.iabutil.IabResult;
import com.mirelia.android.cutecut.iabutil.Inventory;
import com.mirelia.android.cutecut.iabutil.Purchase;
import com.mirelia.android.cutecut.musicpicker.MusicPickerActivity;
import com.takeall.exploited.exploitedtakeall.BannerAdmob;
import com.utils.ModUtils;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

/**
 * Main editor screen: implements every listener its child views call back into, so those views
 * report layout, scrolling, editing and playback events to this one activity.
 */
public class MainActivity extends CommonActicity implements MainLayout.OnMeasureListener,
    TextureView.SurfaceTextureListener, Segment.SegmentListener,
    GutterAreaScrollView.GutterAreaScrollViewListener, EditAreaScrollView.EditAreaScrollViewListener,
    ResizableView.ResizableViewListener, ScrollableToolBar.ScrollableToolBarObserver,
    PopupSliderView.PopupSliderViewListener, PopupFontListView.PopupFontListViewListener,
    MovableView.MovableViewListener, MovableDrawingToolsView.MovableDrawingToolsViewListener,
    MovableColorView.MovableColorViewListener, CanvasView.CanvasViewListener,
    MovableFontView.MovableFontViewListener, AudioRecordingView.AudioRecordingViewListener, PopupColorsView.PopupColorsViewListener,
    PopupTransitionListView.PopupTransitionListViewListener, PopupEasingFunctionsView.PopupEasingFunctionsViewListener,
    CustomTextureView.CustomTextureViewListener, RootLayout.OnMeasureListener, FullscreenControlView.FullscreenControlViewListener{

//////////////////////////////////////////////////////////////////////
/////// Constants ///////////////////////////////////////////////////
private static final String LOG_TAG = "CC-Main";

/**
 * Request code for the settings screen; it must differ from the other request codes checked in the
 * same result handler.
 */
private static final int SETTINGS_REQUEST = 5;

/**
 * Bounds for the scale factor: 0.2 to 4.0, so zoom spans a 20x range.
 */
private static final float MIN_SCALE_FACTOR_VALUE = 0.2f;
private static final float MAX_SCALE_FACTOR_VALUE = 4.0f;

/**
 * Tags that tell apart which toolbar or popup a shared callback came from; each value must stay
 * unique within its group.
 */
private static final int EDITING_SEGMENT_TOOLBAR_TAG = 1;
private static final int EDITING_SEGMENT_POPUP_SLIDER_VIEW_TAG = 2;
private static final int EDITING_MOVIE_TRANSITION_TOOLBAR_TAG = 3;
private static final int EDITING_MOVIE_TRANSITION_POPUP_SLIDER_VIEW_TAG = 4;
private static final int EDITING_IMAGE_SEGMENT_BORDER_POPUP_SLIDER_VIEW_TAG = 5;
private static final int EDITING_IMAGE_SEGMENT_CORNER_RADIUS_POPUP_SLIDER_VIEW_TAG = 6;
private static final int EDITING_IMAGE_SEGMENT_SHADOW_POPUP_SLIDER_VIEW_TAG = 7;
private static final int EDITING_TEXT_SEGMENT_FONT_NAME_POPUP_FONT_LIST_VIEW_TAG = 8;
private static final int EDITING_TEXT_SEGMENT_FONT_SIZE_POPUP_SLIDER_VIEW_TAG = 9;
private static final int EDITING_SEGMENT_VOLUME_POPUP_SLIDER_VIEW_TAG = 10;
private static final int EDITING_MOVIE_TRANSITION_VOLUME_POPUP_SLIDER_VIEW_TAG = 11;
private static final int EDITING_TRANSITION_TYPE_POPUP_SELECTION_LIST_VIEW_TAG = 12;
private static final int EDITING_MOVIE_SEGMENT_CHANGE_SPEED_POPUP_SLIDER_VIEW_TAG = 13;

/**
 * Media picker request codes, kept apart from each other so a result is routed to the right
 * purpose.
 */
private static final int MEDIA_PICKER_REQUEST_MEDIA_VIDEO = 1;
private static final int MEDIA_PICKER_REQUEST_MEDIA_PHOTO = 2;
private static final int MEDIA_PICKER_REQUEST_MEDIA_MUSIC = 3;
private static final int MEDIA_PICKER_REQUEST_CANVAS_VIEW_PHOTO = 4;

private static final int GRAB_IMAGE_PURPOSE_CROP_SEGMENT_TAG = 1;
private static final int GRAB_IMAGE_PURPOSE_TAKE_SCREENSHOT_TAG = 2;

public static final String EXTRA_PROJECT_MODIFIED = "EXTRA_PROJECT_MODIFIED";
public static final String EXTRA_RELOAD_PROJECT_NAME = "EXTRA_RELOAD_PROJECT_NAME";


/**
 * Message kinds posted while a project opens; the handler tells them apart by these values.
 */
private static final int OPEN_PROJECT_MESSAGE_TYPE_COMPLETE = 1;
private static final int OPEN_PROJECT_MESSAGE_TYPE_FAILED = 2;
private static final int OPEN_PROJECT_MESSAGE_TYPE_CREATE_NEW_TRACK = 3;
private static final int OPEN_PROJECT_MESSAGE_TYPE_SET_BUTTON_TYPE = 4;
private static final int OPEN_PROJECT_MESSAGE_TYPE_LAYOUT_EDIT_AREA = 5;
private static final int OPEN_PROJECT_MESSAGE_TYPE_SHOW_PROGRESS = 6;

private static final int REQUEST_RECORD_AUDIO_PERMISSION = 1;

/////////////////////////////////////////////////////////////////////
///////// Shared data ///////////////////////////////////////////////
/**
 * Static, so it outlives this activity. It is reset to false on each onCreate and set to true
 * when releasing the GL context in onDestroy reports an error.
 */
public static boolean HARDWARE_CODEC_ERROR_OCCURS = false;
private int textureViewContainerLandscapeMinWidth, textureViewContainerLandscapeMaxWidth;
private int textureViewContainerPortraitMinHeight, textureViewContainerPortraitMaxHeight;

/////////////////////////////////////////////////////////////////////

// graphic data
private LinearLayout appLayout;
private FrameLayout editAreaLayout;
/////////////////////// Tool Bar Variables /////////////////////////
// Main Tool Bar
ScrollableToolBar scrollableToolBar;
ScrollableToolBar scrollableToolBar2;
private Button backButton;
private ImageButton settingsButton;
private Button proButton;
private ImageButton playPauseButton;
private ImageButton undoButton;
private ImageButton shareButton;
// Crop Variables
FrameLayout cropViewBackView;
private FrameLayout playbackAreaLayout;
private Toolbar titleBar;
private Button doneButton;

// FullscreenControl
FullscreenControlView fullscreenControlView;
private MainLayout mainLayout;
private RootLayout rootView;

private FrameLayout textureViewContainerLayout;
private CustomTextureView textureView;		// custom surface view placed in texture view
private FrameLayout pointerViewLayout;

PopupSliderView popupSliderView;
PopupWaitView cropWaitView;
private PopupWaitView reloadWaitView;

EditText textView;

MovableColorView movableColorView;
MovableDrawingToolsView movableDrawingToolsView;
// Edit Drawing Variables
CanvasView canvasView;
MovableFontView movableFontView;
AudioRecordingView audioRecordingView;


private int screenWidth;
private int screenHeight;
private Util.Size videoSize;

private boolean isActive;

// logic data
// Consulted by every native video stream callback to resolve engine ids, so it must be set
// before the native side starts calling back.
private ProjectManager projectManager = null;
private String projectName;
private boolean closeToReloadProject;
private boolean opening;
private boolean saving;
private float scale;
private int textureViewMargin;
private int textureViewPadding;

private int textureViewContainerPortraitHeight;
private int textureViewContainerLandscapeWidth;
private float pointerOffset;
boolean stickPointerTimeOnEnterEditing = false;
private boolean temporarilyDisableSeekToTime = false;
private double currentTime;
float pointerTimeOnEditingSegment;
double pointerTimeOnRecord;
private boolean pointerStickOnLeft;
private boolean pointerStickOnRight;
private double totalTime;
private boolean reachEnd;
private boolean draggingStickBar2;
private boolean draggingStickBar;
private boolean draggingPointer;
private float draggingStartX;
private float draggintPointerAcceleration;
private float draggingStartPointerViewLayoutX;
private float draggingStartY;
private int draggingStartTextureViewContainerWidth;
private int draggingStartTextureViewContainerHeight;
boolean savingDrawingImage;
private boolean playing = false;
AudioRecord audioRecord;
int recordSampleRate;
int soundBufferSize;
boolean recordThreadRunning;
boolean recording;
long recordTime;
long updateMeterTick;
String rawFilePath;
private TrackView currentTrackView;
private TrackView newEmptyTrackView;
private SurfaceTexture exportingSurfaceTexture;
private SVProgressHUD openingProgressHUD;
// exporting
private SVProgressHUD exportingProgressHUD;
private SVProgressHUD savingProgressHUD;
int requestPictureFromCanvasViewWidth;
int requestPictureFromCanvasViewHeight;
private VideoThumbnailsCache thumbnailsCache;

/**
 * Main renderer
 */
private GLRenderer glRenderer;

Util.Point defaultResizableViewLayerPosition;		// for editing movie audio, text, drawing
Util.Size defaultResizableViewLayerSize;

// editing status
// to crop the segment; if bitmap is null, the image is taken from the segment
boolean grabbingImageAsync;
boolean fullscreenPreview;

ResizableView resizableView;

int currentTrackId = 0;
CropView cropView;
private List<ArrayMap<String, Object>> openingProjectSegmentProperties;

String soundFilePath;
MediaRecorder soundRecorder;
Ringtone ringtone;
private SoundPool soundPool;

boolean timeInImageSegmentTimeRange;

Handler soundUpdateMeterHandler;
Runnable soundUpdateMeterRunnable;
ArrayList<Float> recordMeterValues;

private ImageView pointerStickBar;
private ImageView pointerAreaBar;
private ImageView pointerAreaSeperator;

private RulerAreaScrollView rulerAreaScrollView;
private ImageView stickBar;

private RulerAreaScrollView rulerAreaScrollView2;
private GutterAreaScrollView gutterAreaScrollView;
// editing
private EditAreaScrollView editAreaScrollView;
private ImageView pointerLineImageView;		// draggable red pointer line
private ImageView stickBar2;


private Timer autoSavingTimer;
private boolean autoSaved;
private int shutterSoundId;

PopupTransitionListView popupTransitionListView;
PopupColorsView popupColorsView;
PopupEasingFunctionsView popupEasingFunctionsView;
TooltipButton popupButton;

private float pinchScale;
float segmentStartTimeBeforeEditing;
float segmentEndTimeBeforeEditing;
// Edit Transition
/**
 * Selects which end of a transition is being edited. A negative value disables the per-end
 * controls, 0 reads the end-side values and a positive value reads the begin-side values.
 */
/**
 * Selects which end of the current transition the transition popups and flip/rotate commands
 * act on. A negative value disables them, and a value greater than zero passes true as the
 * begin/end flag.
 */
private int editingTransitionBeginOrEnd;	// -1=not editing, 0=end of transition, 1=begin of transition

/**
 * True from the moment the quality dialog opens until a row is picked or the dialog is
 * cancelled.
 */
boolean sharing;
int exportLevel;
int exportMoviePurpose;
private boolean exporting;
private long exportingStartTime;
private long exportingLastUpdateTime;
private String exportingOutputFile;
/**
 * Cache of finished export paths, indexed by level - 1. It is created with four slots, enough
 * for levels 1..4, and reset to null by _clearAllExportedMovieFiles.
 */
String[] exportedOutputFiles;
// glExportRenderer
/**
 * Export renderer
 */
GLExportRenderer glExportRenderer;

PopupFontListView popupFontListView;

private IabHelper iabHelper;

private int purchaseOrRestore;

private boolean screenConfigurationChanged;

private static final int PIXEL_BUFFER_EXPORT_RENDERER = 1;
/**
 * The free video length limit is 30, a float so it can be compared with the double and float time
 * values without a cast.
 */
private static final float FREE_VIDEO_LENGTH_LIMITATION = 30F;


//////////////////////////////////////////////////////////////////////
////// In-app purchase listeners /////////////////////////////////////
IabHelper.OnIabPurchaseFinishedListener iabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        Log.d(LOG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);

        // if we were disposed of in the meantime, quit.
        if (iabHelper == null) {
            return;
        }

        // Failure and a failed payload check both return before the pro flag is set and before the
        // helper is released, so in those cases the helper stays alive.
        if (result.isFailure()) {
            Log.e(LOG_TAG, "Error purchasing: " + result);
            Util.showTextMessage(MainActivity.this, result.getMessage());
            return;
        }
        else if(!_verifyDeveloperPayload(purchase)) {
            Log.e(LOG_TAG, "Error purchasing. Authenticity verification failed.");
            Util.showAlertMessage(
                MainActivity.this,
                "Purchase Failed",
                "Your purchase cannot pass the verification by Google Play. If you have any questions, please contact us. Our support email: support@helpdesk.example");
            return;
        }

        Log.d(LOG_TAG, "Purchase successful.");

        // Only this product id unlocks pro; a successful purchase of any other id changes nothing
        // here but still releases the helper below.
        if (purchase.getSku().equals("com.mirelia.android.cutecut.pro_upgrade")) {
            // Order matters: the pro flag is stored first, so the pro button state, cleared
            // exports and logo removal below all see the upgraded state before playback is
            // prepared again.
            Util.setProPurchased(MainActivity.this, true);
            _showHideProButton();
            // Movies exported before the upgrade are deleted here, so later exports are made again
            // under the pro state.
            _clearAllExportedMovieFiles();
            jniRemoveLogoSegment();
            // Playback is prepared again after the logo segment is removed, so the preview no
            // longer shows it.
            _preparePlay(200);
            Util.showTextMessage(MainActivity.this, R.string.main_pro_upgrade_purchased_ok_text);
        }

        // The null check repeats the one at the top because the steps above run in between; the
        // helper is released only once and then dropped, so the early return at the top stops any
        // later callback.
        if (iabHelper != null) {
            iabHelper.disposeWhenFinished();
            iabHelper = null;
        }
    }
};

private IabHelper.QueryInventoryFinishedListener iabGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        Log.d(LOG_TAG, "Iab Query inventory finished.");

        // if we were disposed of in the meantime, quit.
        if (iabHelper == null) {
            return;
        }

        // On a failed query the stored pro flag is left as it was and the helper is not released.
        if (result.isFailure()) {
            Log.e(LOG_TAG, "Iab Failed to query inventory: " + result);
            return;
        }

        Log.d(LOG_TAG, "Iab Query inventory was successful.");

        // Restore looks up the same product id used by the purchase listener; both strings must
        // stay equal or a bought upgrade is never restored.
        Purchase purchase = inventory.getPurchase("com.mirelia.android.cutecut.pro_upgrade");
        boolean proPurchased = false;
        // restore pro purchase
        if (purchase != null
            &&
            purchase.getSku().equals("com.mirelia.android.cutecut.pro_upgrade")) {

            proPurchased = true;
        }
        // The flag is written on every successful query, so a restore that finds no purchase sets
        // pro back to false.
        Util.setProPurchased(MainActivity.this, proPurchased);

        Log.d(LOG_TAG, proPurchased? "Iab Restore Purchase success": "Iab Restore Purchase failed");

        _showHideProButton();
        // These steps run whether or not a purchase was found, so exports and preview always match
        // the flag just written.
        _clearAllExportedMovieFiles();
        jniRemoveLogoSegment();
        _preparePlay(200);

        if (proPurchased) {
            Util.showTextMessage(MainActivity.this, R.string.main_pro_upgrade_restored_ok_text);
        }
        else {
            Util.showTextMessage(MainActivity.this, R.string.main_pro_upgrade_no_item_to_restore_text);
        }

        if (iabHelper != null) {
            iabHelper.disposeWhenFinished();
            iabHelper = null;
        }
    }
};

// native libraries used by the jni methods
static {
    // Loading order follows the listing: the framework library loads before the engine library,
    // and both must be loaded before any jni method in this class runs.
    System.loadLibrary("avframework");
    System.loadLibrary("avengine");
    Log.d(LOG_TAG, "Libraries loaded");
}

//////////////////////////////////////////////////////////////////////
////// Dialog theme //////////////////////////////////////////////////
public void setThemeDialogExportiMove(Activity mActivity, AlertDialog.Builder dialogBuilder) {
    AlertDialog alertDialog = dialogBuilder.create();
    alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    Drawable drawable = ContextCompat.getDrawable(mActivity, ModUtils.getIdDrawable(mActivity,"background_rate1"));
    // Mutating gives this dialog its own drawable state, so shared copies of the drawable are not
    // affected.
    drawable = drawable.mutate();
    alertDialog.getWindow().setBackgroundDrawable(drawable);
    alertDialog.show();
}

//////////////////////////////////////////////////////////////////////
////// jni Util methods //////////////////////////////////////////////
    public void deleteComposition(){
        try{
            jniDeleteComposition();

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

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
        int memoryClassMb = activityManager.getMemoryClass();
        int largeMemoryClassMb = activityManager.getLargeMemoryClass();
        Log.d("CC-Main", "Available heap size = " + memoryClassMb + "," + largeMemoryClassMb);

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
        textureViewPadding = getResources().getDimensionPixelSize(R.dimen.main_playback_view_padding);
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
        deleteComposition();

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

    @Override
    public void onMeasureMainLayout(final int width, final int height) {
        float videoRatio = _videoSizeRatio();
        if (width < height) {
            // layout in portrait mode
            ViewGroup.LayoutParams lp = this.textureViewContainerLayout.getLayoutParams();
            // Portrait width follows the chosen height: padding is taken off, the inner height is
            // scaled by the video aspect ratio, and the padding is added back. For example, height
            // 400, padding 10 and ratio 16/9 give (380 * 1.778 = 675) + 20 = 695.
            lp.width = (int)((this.textureViewContainerPortraitHeight - this.textureViewPadding*2)*videoRatio)
                    + this.textureViewPadding*2;
            lp.height = this.textureViewContainerPortraitHeight;
            this.textureViewContainerLayout.setLayoutParams(lp);

            lp = this.playbackAreaLayout.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            this.playbackAreaLayout.setLayoutParams(lp);
        } else {
            // layout in landscape mode
            ViewGroup.LayoutParams lp = this.textureViewContainerLayout.getLayoutParams();
            lp.width = this.textureViewContainerLandscapeWidth;
            // Landscape height follows the chosen width, using the inverse ratio. For example,
            // width 600, padding 10 and ratio 16/9 give (580 * 0.5625 = 326) + 20 = 346.
            lp.height = (int)((this.textureViewContainerLandscapeWidth - this.textureViewPadding*2)*(1/videoRatio))
                    + this.textureViewPadding*2;
            this.textureViewContainerLayout.setLayoutParams(lp);

            lp = this.playbackAreaLayout.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            this.playbackAreaLayout.setLayoutParams(lp);
        }

        this._updateResizableViewWithAnimation(false);

        // update popup positions
        if (this.popupButton != null) {
            // Popups are anchored at the horizontal centre of the popup button, in root layout
            // coordinates. Each open popup is moved so it follows the button after a relayout.
            Util.Point pos = Util.convertPoint(new Util.Point(0, 0), this.popupButton, this.rootView);
            pos.x += this.popupButton.getMeasuredWidth()/2;
            if (this.popupSliderView != null) {
                this.popupSliderView.reposition(this, this.rootView, pos);
            }
            if (this.popupFontListView != null) {
                this.popupFontListView.reposition(this, this.rootView, pos);
            }
            if (this.popupColorsView != null) {
                this.popupColorsView.reposition(this, this.rootView, pos);
            }
            if (this.popupTransitionListView != null) {
                this.popupTransitionListView.reposition(this, this.rootView, pos);
            }
            if (this.popupEasingFunctionsView != null) {
                this.popupEasingFunctionsView.reposition(this, this.rootView, pos);
            }
        }

        // Overlay editors are only repositioned while a segment is being edited.
        if (this.editAreaScrollView.getEditingSegmentView() != null) {
            this._adjustEditTextPosition();
            this._adjustCropPosition();
            this._adjustEditDrawingPosition();
        }

        // After a configuration change the layout runs once more after 100 ms with the same size.
        // The flag is cleared right away, so the delayed call does not schedule another one.
        if (this.screenConfigurationChanged) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onMeasureMainLayout(width, height);
                }
            }, 100);
            // The flag is reset here, after posting, so only one extra pass follows each
            // configuration change.
            this.screenConfigurationChanged = false;
        }
    }

    @Override
    public void onMeasureRootLayout(int width, int height) {
        // In fullscreen preview the texture view is fitted to the whole root layout using the
        // video size. Outside fullscreen nothing is changed here.
        if (this.fullscreenPreview) {
            Util.Rect fitRect = Util.fitSizeInRect(this.videoSize.width, this.videoSize.height,
                    new Util.Rect(0, 0, width, height));
            this.textureView.setLayoutParams(Util.layoutParamsByFrame(fitRect));
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The renderer is created before the native context, so isRenderable() turns true once the
        // surface exists. The current time is passed so the first frame shows the current
        // position.
        this.glRenderer = new GLRenderer(surfaceTexture);

        this.jniInitGLContext(width,height,(float)this.currentTime);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                            int width, int height) {
        this.jniChangeGLContextSize(width,height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The native context is torn down only if a renderer was created, and the renderer is
        // dropped afterwards, so a second destroy does nothing.
        if (this.isRenderable()) {
            this.jniUninitGLContext();
            this.glRenderer = null;
        }

        // true to release the SurfaceTexture, false to not
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // The SurfaceTexture used by this view has been updated.
    }

    private boolean isRenderable() {
        return (this.glRenderer != null);
    }

    public void onBackClicked(View view) {
        this.onBackPressed();
    }

    public void onProClicked(View view) {
        if (!Util.isProPurchased(this)) {
            String proPrice = Util.getProUpgradePrice();

            String text;
            // The price is used only when it is non-empty. Otherwise the generic text without a
            // price is shown.
            if (proPrice != null && proPrice.length() > 0) {
                text = String.format(getString(R.string.main_pro_upgrade_info_format_text), proPrice);
            } else {
                text = getString(R.string.main_pro_upgrade_info_text);
            }
            // On API levels above 22 buy is the positive button and restore is the negative one.
            // On older levels buy is neutral, restore is positive and cancel is negative. Both
            // branches call the same actions.
            if (Build.VERSION.SDK_INT > 22) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getString(R.string.main_pro_upgrade_info_title_text));
                alertDialog.setMessage(text);
                alertDialog.setPositiveButton(R.string.main_pro_upgrade_info_buy_now_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        _purchaseProUpgrade();
                    }
                });
                alertDialog.setNegativeButton(R.string.main_pro_upgrade_info_restore_purchase_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        _restorePurchase();
                    }
                });
                alertDialog.setNeutralButton(R.string.cancel_text, null);

                alertDialog.show();
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getString(R.string.main_pro_upgrade_info_title_text));
                alertDialog.setMessage(text);
                alertDialog.setNeutralButton(R.string.main_pro_upgrade_info_buy_now_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        _purchaseProUpgrade();
                    }
                });
                alertDialog.setPositiveButton(R.string.main_pro_upgrade_info_restore_purchase_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        _restorePurchase();
                    }
                });
                alertDialog.setNegativeButton(R.string.cancel_text, null);

                alertDialog.show();
            }
        }
    }

    public void onUndoClicked(View view) {
        this._pauseIfPlaying();
        this._undoAction();
    }

    public void onSettingsClicked(View view) {
        this._pauseIfPlaying();
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("resolution", this.projectManager.getResolution());
        intent.putExtra("landscape", this.projectManager.isLandscape());
        intent.putExtra("fix_cover_image", this.projectManager.isFixCoverImage());
        intent.putExtra("frame_rate", this.projectManager.getFrameRate());
        intent.putExtra("background_color", this.projectManager.getBackgroundColor());
        intent.putExtra("hw", this.projectManager.isHardwareAcceleration());
        this.startActivityForResult(intent, SETTINGS_REQUEST);
        this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay);
    }

    public void onShareClicked(View view) {
        // An empty project (duration zero or less) cannot be exported, so the user gets a message
        // instead.
        if (this.projectManager.getDuration() <= 0) {
            Util.showTextMessage(this, R.string.main_no_content_to_export_text);
            return;
        }

        // Unsaved changes are saved before sharing.
        if (this.projectManager.isModified()) {
            this._saveProject();
        }

        if (Util.isProPurchased(this)) {
            this._doShare();
        } else {
            // Without pro, projects longer than 30 are shared only after the user confirms.
            // Shorter ones are shared directly.
            if (this.projectManager.getDuration() > 30) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getString(R.string.main_ask_purchase_title_text));
                alertDialog.setMessage(getString(R.string.main_ask_purchase_message_text));
                alertDialog.setNegativeButton(R.string.cancel_text, null);
                alertDialog.setPositiveButton(R.string.main_ask_purchase_continue_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        _doShare();
                    }
                });
                alertDialog.show();
            } else {
                this._doShare();
            }
        }
    }

    public void onPlayPauseClicked(View view) {
        // The fullscreen tip is shown only when starting playback of non-empty content in
        // portrait.
        if (!this.playing && this.projectManager.getDuration() > 0 && !Util.isLandscape(this)) {
            TipManager.sharedTipManager().showTip("FullscreenTip", this.textureView, 500, false);
        }

        // At the end, playback restarts from 0. The first seek and scroll run immediately. The
        // second seek runs after 100 ms, and play is toggled 250 ms after that, so playback starts
        // from the reset position.
        if (this.reachEnd) {
            // reset time
            this._seekToTime(0.0f, false);
            this._scrollEditAreaToTime(0.0f, true);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _seekToTime(0.0f, true);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            jniPlayPause();
                        }
                    }, 250);
                }
            }, 100);
        } else {
            this.jniPlayPause();
        }
    }

    public void onDoneClicked(View view) {
        if (this.textView != null) {
            this._endEditText();
        } else if (this.canvasView != null) {
            this._endEditDrawing();
        } else if (this.cropView != null) {
            this._endCrop();
        }
    }

    /**
     * Once a segment, a transition or a track is being dragged, every touch goes straight to it,
     * even if the finger leaves its bounds. Segment drags are checked first, then transition
     * drags, then track drags.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // dispatch touch events to dragging segment
        SegmentView segmentView = this.editAreaScrollView.getDraggingSegmentView();
        if (segmentView != null) {
            return segmentView.onTouchEvent(event);
        }

        // dispatch touch events to segment during a transition being dragged
        segmentView = this.editAreaScrollView.getSegmentViewDraggingTransition();
        if (segmentView != null) {
            return segmentView.onTouchEvent(event);
        }

        TrackView trackView = this.editAreaScrollView.getDraggingTrackView();
        if (trackView != null) {
            return trackView.onTouchEvent(event);
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Same routing as in dispatchTouchEvent, for events that reach the activity itself.
        SegmentView segmentView = this.editAreaScrollView.getDraggingSegmentView();
        if (segmentView != null) {
            return segmentView.onTouchEvent(event);
        }

        segmentView = this.editAreaScrollView.getSegmentViewDraggingTransition();
        if (segmentView != null) {
            return segmentView.onTouchEvent(event);
        }

        TrackView trackView = this.editAreaScrollView.getDraggingTrackView();
        if (trackView != null) {
            return trackView.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch on the pointer handle starts a scrub. Playback is paused so that seeking
                // during the drag is not overridden.
                if (Util.isTouchPointInView(this.pointerStickBar, event.getRawX(), event.getRawY(), 0, 0, 0, 0)) {
                    this.draggingPointer = true;
                    this.draggingStartX = event.getRawX();
                    this.draggingStartPointerViewLayoutX = this.pointerViewLayout.getX();
                    this.jniPauseIfPlaying();
                    return true;
                } else if (this.stickBar.getVisibility() == View.VISIBLE) {
                    // touch on stickBar with some extra touch area
                    if (Util.isTouchPointInView(this.stickBar, event.getRawX(), event.getRawY(),
                            0, Util.dip2px(this, -10), 0, Util.dip2px(this, -10))) {
                        this.draggingStickBar = true;
                        this.draggingStartY = event.getRawY();
                        // The drag is relative to the height at touch-down, so the height follows
                        // the finger movement rather than its absolute position.
                        this.draggingStartTextureViewContainerHeight = this.textureViewContainerPortraitHeight;
                        return true;
                    } else if (this.canvasView != null) {
                        this.canvasView.onTouchEvent(event);
                    }
                } else if (this.stickBar2.getVisibility() == View.VISIBLE) {
                    // touch on stickBar with some extra touch area
                    if (Util.isTouchPointInView(this.stickBar2, event.getRawX(), event.getRawY(),
                            Util.dip2px(this, -10), 0, Util.dip2px(this, -10), 0)) {
                        this.draggingStickBar2 = true;
                        this.draggingStartX = event.getRawX();
                        this.draggingStartTextureViewContainerWidth = this.textureViewContainerLandscapeWidth;
                        return true;
                    } else if (this.canvasView != null) {
                        this.canvasView.onTouchEvent(event);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.draggingPointer) {
                    // The new position is the start position plus the finger's movement since
                    // touch-down.
                    float pointerViewLayoutX = this.draggingStartPointerViewLayoutX + (event.getRawX() - this.draggingStartX);

                    // convert pointerViewLayoutX to center position
                    float centerX = pointerViewLayoutX + this.pointerViewLayout.getMeasuredWidth()/2.0f;
                    // the pointer offset stays within the ruler, while the pointer view may go beyond it
                    float offsetCenterX = centerX;
                    // Past the ruler start, the time offset is held at the ruler start, while the
                    // pointer view itself may move further, down to x 0.
                    if (centerX - RulerView.DEFAULT_RULER_START_POSITION < 0) {
                        offsetCenterX = RulerView.DEFAULT_RULER_START_POSITION;

                        // stick on 00:00
                        if (centerX < 0) {
                            centerX = 0;
                        }

                        // The 500 ms hold timer is scheduled only on the move that first enters
                        // the left edge. Later moves at the edge do not add more timers.
                        boolean isStickOnLeft = this.pointerStickOnLeft;
                        this.pointerStickOnLeft = true;

                        // hold for 500ms to start backing
                        if (!isStickOnLeft) {
                            // The scroll acceleration restarts at 1 each time the edge is newly
                            // reached.
                            this.draggintPointerAcceleration = 1.0f;

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    _doWhenPointerStickOnLeftRight();
                                }
                            }, 500);
                        }
                    } else {
                        this.pointerStickOnLeft = false;
                    }

                    // The right edge works like the left: the offset is capped at the last visible
                    // ruler point, and holding there starts forward scrolling.
                    if (centerX > this.editAreaLayout.getMeasuredWidth() - RulerView.DEFAULT_RULER_START_POSITION) {
                        // point to the last visible point on EditAreaScrollView
                        offsetCenterX = this.editAreaLayout.getMeasuredWidth() - RulerView.DEFAULT_RULER_START_POSITION;

                        boolean isStickOnRight = this.pointerStickOnRight;
                        this.pointerStickOnRight = true;

                        // hold for 500ms to start forwarding
                        if (!isStickOnRight) {
                            this.draggintPointerAcceleration = 1.0f;

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    _doWhenPointerStickOnLeftRight();
                                }
                            }, 500);
                        }
                    } else {
                        this.pointerStickOnRight = false;
                    }

                    // The view is placed by its left edge, so the half-width is subtracted from
                    // the centre.
                    this.pointerViewLayout.setX(centerX - this.pointerViewLayout.getMeasuredWidth()/2.0f);

                    // The offset is measured from the ruler start, so it is never negative.
                    this._setPointerOffset(offsetCenterX - RulerView.DEFAULT_RULER_START_POSITION);

                    this._adjustPointerAreaBarPosition(false);

                    // False marks this as an intermediate seek during the drag. The final seek on
                    // release passes true.
                    this._seekToTime(false);
                    return true;
                } else if (this.draggingStickBar) {
                    float newY = event.getRawY();
                    // Moving down by d pixels grows the height by d. For example, start 400 and a
                    // move of +50 give 450, before clamping.
                    int newHeight = (int)(this.draggingStartTextureViewContainerHeight + (newY - this.draggingStartY));

                    // limit size
                    if (newHeight > this.textureViewContainerPortraitMaxHeight) {
                        newHeight = this.textureViewContainerPortraitMaxHeight;
                    }

                    if (newHeight < this.textureViewContainerPortraitMinHeight) {
                        newHeight = this.textureViewContainerPortraitMinHeight;
                    }

                    this.textureViewContainerPortraitHeight = newHeight;
                    // The new height takes effect through onMeasureMainLayout during the relayout.
                    this.textureViewContainerLayout.requestLayout();

                    return true;
                } else if (this.draggingStickBar2) {
                    float newX = event.getRawX();
                    // Moving right grows the landscape width. The same max-then-min clamping
                    // applies.
                    int newWidth = (int)(this.draggingStartTextureViewContainerWidth + (newX - this.draggingStartX));

                    // limit size
                    if (newWidth > this.textureViewContainerLandscapeMaxWidth) {
                        newWidth = this.textureViewContainerLandscapeMaxWidth;
                    }

                    if (newWidth < this.textureViewContainerLandscapeMinWidth) {
                        newWidth = this.textureViewContainerLandscapeMinWidth;
                    }

                    this.textureViewContainerLandscapeWidth = newWidth;
                    this.textureViewContainerLayout.requestLayout();

                    return true;
                } else if (this.canvasView != null) {
                    this.canvasView.onTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (this.draggingPointer) {
                    this.draggingPointer = false;

                    // The edge states are cleared so the next drag can schedule new hold timers.
                    this.pointerStickOnLeft = false;
                    this.pointerStickOnRight = false;

                    float centerX = this.pointerViewLayout.getX() + this.pointerViewLayout.getMeasuredWidth()/2.0f;
                    float newCenterX = centerX;
                    // On release a pointer left beyond the ruler snaps back to the nearest ruler
                    // end.
                    if (newCenterX - RulerView.DEFAULT_RULER_START_POSITION < 0) {
                        newCenterX = RulerView.DEFAULT_RULER_START_POSITION;
                    } else if (newCenterX > this.editAreaLayout.getMeasuredWidth() - RulerView.DEFAULT_RULER_START_POSITION) {
                        // point to the last visible point on EditAreaScrollView
                        newCenterX = this.editAreaLayout.getMeasuredWidth() - RulerView.DEFAULT_RULER_START_POSITION;
                    }

                    if (centerX != newCenterX) {
                        // The snap-back is animated over 200 ms, and the area bar is moved with
                        // animation to match.
                        this.pointerViewLayout.animate().xBy(newCenterX - centerX).setDuration(200);
                        this._adjustPointerAreaBarPosition(true);
                    }

                    this._seekToTime(true);
                    return true;
                } else if (this.draggingStickBar || this.draggingStickBar2) {
                    this.draggingStickBar = false;
                    this.draggingStickBar2 = false;

                    return true;
                } else if (this.canvasView != null) {
                    this.canvasView.onTouchEvent(event);
                }
                break;
        }

        // Events not handled above go to the default activity handling.
        return super.onTouchEvent(event);
    }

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
        if (requestCode == MEDIA_PICKER_REQUEST_MEDIA_VIDEO) {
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
        else if (requestCode == MEDIA_PICKER_REQUEST_MEDIA_PHOTO) {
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
        else if (requestCode == MEDIA_PICKER_REQUEST_CANVAS_VIEW_PHOTO) {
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
        else if (requestCode == MEDIA_PICKER_REQUEST_MEDIA_MUSIC) {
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
        else if (requestCode == SETTINGS_REQUEST) {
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
            case REQUEST_RECORD_AUDIO_PERMISSION: {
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
        if ((pointerOffset < 0) || (pointerOffset > (editAreaWidth - RulerView.DEFAULT_RULER_START_POSITION * 2))) {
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
                case OPEN_PROJECT_MESSAGE_TYPE_COMPLETE:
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
                case OPEN_PROJECT_MESSAGE_TYPE_FAILED:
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
                case OPEN_PROJECT_MESSAGE_TYPE_CREATE_NEW_TRACK:
                    _addEmptySegment();

                    mutex.unlock();

                    break;
                case OPEN_PROJECT_MESSAGE_TYPE_SET_BUTTON_TYPE:
                    gutterAreaScrollView.setButtonType(msg.arg1, msg.getData().getString("MESSAGE_SEGMENT_TYPE"));
                    mutex.unlock();
                    break;
                case OPEN_PROJECT_MESSAGE_TYPE_LAYOUT_EDIT_AREA:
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
                case OPEN_PROJECT_MESSAGE_TYPE_SHOW_PROGRESS:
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
                        message.what = OPEN_PROJECT_MESSAGE_TYPE_FAILED;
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
                        message.what = OPEN_PROJECT_MESSAGE_TYPE_FAILED;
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
                    message.what = OPEN_PROJECT_MESSAGE_TYPE_FAILED;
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
                        List<ArrayMap<String, Object>> movieSegmentProperties = new ArrayList<ArrayMap<String, Object>>();
                        List<ArrayMap<String, Object>> nonMovieSegmentProperties = new ArrayList<ArrayMap<String, Object>>();
                        for (ArrayMap<String, Object> segmentDict : segmentProperties) {
                            String type = (String)segmentDict.get("Type");
                            if(!type.equals("MOVIE")) {
                                segmentDict.put("TrackId", Integer.toString(trackIdDelta + Integer.parseInt((String)segmentDict.get("TrackId"))));
                                nonMovieSegmentProperties.add(segmentDict);
                            } else {
                                movieSegmentProperties.add(segmentDict);
                            }
                            index++;
                        }
                        movieSegmentProperties.addAll(nonMovieSegmentProperties);
                        segmentProperties = movieSegmentProperties;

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
                message.what = OPEN_PROJECT_MESSAGE_TYPE_LAYOUT_EDIT_AREA;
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
                            message2.what = OPEN_PROJECT_MESSAGE_TYPE_SHOW_PROGRESS;
                            message2.arg1 = progress[0];
                            message2.arg2 = progress[1];
                            handler.sendMessage(message2);
                        }
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                } while(!projectManager.allReady(progress));

                Message message3 = Message.obtain();
                message3.what = OPEN_PROJECT_MESSAGE_TYPE_COMPLETE;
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
        deleteComposition();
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

    // A negative position scrolls to 0 and then moves the pointer to the matching time instead.
    void _scrollEditAreaToNewXPosition(int newScrollX, boolean animated) {
        int currentScrollX = editAreaScrollView.getScrollX();
        // Scrolling to the current position does nothing, even if the pointer is elsewhere.
        if (currentScrollX != newScrollX) {
            boolean needMovePointerTemp = false;
            float scrollTimeTemp = 0.0f;
            if (newScrollX < 0) {
                needMovePointerTemp = true;
                // Converts the unreachable scroll offset into a time. Example: with pointerOffset
                // 100, scale 1 and a ruler size R per second, newScrollX -40 gives 60 / R seconds.
                scrollTimeTemp = (newScrollX + pointerOffset) / (RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale);
                newScrollX = 0;
            }
            // Copied into finals so the animator callbacks can capture them.
            final boolean needMovePointer = needMovePointerTemp;
            final float scrollTime = scrollTimeTemp;

            if (animated && Util.isAnimationEnabled()) {
                ValueAnimator animator = ValueAnimator.ofInt(currentScrollX, newScrollX);

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int animatorValue = (int)valueAnimator.getAnimatedValue();
                        editAreaScrollView
                                .scrollTo(animatorValue, editAreaScrollView.getScrollY())
                        ;
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // Scrolling drives the pointer position, so seeking is suppressed while
                        // the scroll animates and restored on both end and cancel.
                        temporarilyDisableSeekToTime = true;
                    }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        temporarilyDisableSeekToTime = false;
                        if (needMovePointer) {
                            // The pointer is moved only after the scroll settles at 0, so the two
                            // motions do not overlap.
                            _movePointerToTime(scrollTime, animated);
                        }
                    }
                    @Override
                    public void onAnimationCancel(Animator animator) {
                        temporarilyDisableSeekToTime = false;
                        if (needMovePointer) {
                            _movePointerToTime(scrollTime, animated);
                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                animator.setDuration(250);
                animator.setTarget(editAreaScrollView);

                animator.start();
            }
            else {
                editAreaScrollView.scrollTo(newScrollX, editAreaScrollView.getScrollY());

                if (needMovePointer) {
                    _movePointerToTime(scrollTime, /*animated:*/false);
                }
            }
        }
    }

    void _scrollEditAreaToTime(float time, boolean animated) {
        // Inverse of the calculation above, so that the given time lands under the pointer. The +
        // 0.5 rounds to the nearest pixel for non-negative values, while the int cast truncates
        // negative values toward zero.
        int newScrollX = (int)(RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * time * scale - pointerOffset + 0.5);
        _scrollEditAreaToNewXPosition(newScrollX, animated);
    }

    void _updatPlayPause() {
        if (playing) {
            playPauseButton.setImageResource(R.drawable.navi_pause_icon);
        }
        else {
            playPauseButton.setImageResource(R.drawable.navi_play_icon);
        }
    }

    void _addSegmentAVSegment(Segment segment) {
        int avId = segment.getAvId();
        String type = segment.type();

        if (type.equals( "MOVIE" )) {
            MovieSegment movieSegment = (MovieSegment)segment;
            // When thumbnails are already cached, 0 is passed as the thumbnail height instead of
            // the segment height.
            boolean thumbnailCached = thumbnailsCache.thumbnailsExist(movieSegment.file());
            jniAddVideoSegment(avId, movieSegment.file()
                    , movieSegment.rangeStart()
                    , movieSegment.trimStartIgnoreSpeed()
                    , movieSegment.trimDurationIgnoreSpeed()
                    , (int)((thumbnailCached)? 0 : Segment.segmentHeight())
                    , !projectManager.isHardwareAcceleration()
            );
            // A movie is registered twice: its video on avId and its audio on avId2, with the same
            // range and trim. Both then get the range duration, which includes speed, while the
            // trims ignore speed.
            jniSetSegmentRangeDuration(avId, segment.rangeDuration());

            int avId2 = segment.getAvId2();
            jniAddAudioSegment(avId2, movieSegment.file()
                    , movieSegment.rangeStart()
                    , movieSegment.trimStartIgnoreSpeed()
                    , movieSegment.trimDurationIgnoreSpeed()
            );
            jniSetSegmentRangeDuration(avId2, segment.rangeDuration());
        }
        else if (type.equals( "IMAGE" )) {
            ImageSegment imageSegment = ((ImageSegment) segment);
            jniAddImageSegment(avId, imageSegment.file(), imageSegment.isAnimatable(), segment.rangeStart(), segment.rangeDuration());
        }
        else if (type.equals( "DRAWING" )) {
            DrawingSegment drawingSegment = ((DrawingSegment) segment);
            // A drawing is sent as a still image and is never animatable.
            jniAddImageSegment(avId, drawingSegment.file(), false, segment.rangeStart(), segment.rangeDuration());
        }
        else if (type.equals( "MUSIC" )) {
            jniAddAudioSegment(avId, ((MusicSegment) segment).file()
                    , segment.rangeStart()
                    , ((MusicSegment) segment).trimStart()
                    , ((MusicSegment) segment).trimDuration()
            );
        }
        else if (type.equals( "TEXT" )) {
            jniAddTextSegment(avId, ((TextSegment) segment).text(), segment.rangeStart(), segment.rangeDuration());
        }
        else if (type.equals( "VOICE" )) {
            jniAddAudioSegment(avId, ((VoiceSegment) segment).file()
                    , segment.rangeStart()
                    , ((VoiceSegment) segment).trimStart()
                    , ((VoiceSegment) segment).trimDuration()
            );
        }
    }
    /**
     * Pushes every visual and audio property of the segment to the native side. Visual types get
     * transform, crop, colour, border, corner and shadow values, while audio types get only the
     * mix volume. Transitions are then rebuilt on both ids.
     */
    void _setSegmentAVProperties(Segment segment) {
        int avId = segment.getAvId();
        int avId2 = segment.getAvId2();

        String type = segment.type();

        if (type.equals( "IMAGE" ) || type.equals( "DRAWING" ) || type.equals( "TEXT" ) || type.equals( "MOVIE" )) {
            jniSetSegmentProperty(avId, 1,
                    segment.userTransparency(), 0.0f, 0.0f, 0.0f);

            jniSetSegmentProperty(avId, 2,
                    segment.userTransformTranslation().x, segment.userTransformTranslation().y, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 3,
                    segment.userTransformScale().x, segment.userTransformScale().y, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 4,
                    segment.userTransformRotation(), 0.0f, 0.0f, 0.0f);

            jniSetSegmentProperty(avId, 5,
                    segment.userTransformRotationX(), 0.0f, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 6,
                    segment.userTransformRotationY(), 0.0f, 0.0f, 0.0f);

            jniSetSegmentProperty(avId, 7,
                    segment.userTransformAnchorPoint().x, segment.userTransformAnchorPoint().y, 0.0f, 0.0f);

            jniSetSegmentProperty(avId, 8,
                    segment.cropTopLeft().x, segment.cropTopLeft().y, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 9,
                    segment.cropBottomRight().x, segment.cropBottomRight().y, 0.0f, 0.0f);

            jniSetSegmentProperty(avId, 20,
                    segment.colorSaturation(), 0.0f, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 21,
                    segment.colorBrightness(), 0.0f, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 22,
                    segment.colorContrast(), 0.0f, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 23,
                    segment.colorWhiteBalance(), 0.0f, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 24,
                    segment.colorExposure(), 0.0f, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 25,
                    segment.colorHue(), 0.0f, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 26,
                    segment.colorRed(), 0.0f, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 27,
                    segment.colorGreen(), 0.0f, 0.0f, 0.0f);
            jniSetSegmentProperty(avId, 28,
                    segment.colorBlue(), 0.0f, 0.0f, 0.0f);

            if (!type.equals( "TEXT" )) {
                float borderWidth = 0.0f;
                float borderWidthFraction = segment.borderWidthFraction();
                if (borderWidthFraction > 0.0) {
                    // A stored fraction of the video width takes precedence over the pixel value.
                    borderWidth = borderWidthFraction * videoSize.width;
                }
                else {
                    // Fall back to the pixel value, taken relative to a width of 1280
                    float borderWidthPixel = segment.borderWidth();
                    if (borderWidthPixel > 0.0) {
                        // Example: 8 px on a 1280-wide video is 8 px, and on a 1920-wide video it
                        // is 12 px.
                        borderWidth = borderWidthPixel / 1280.0f * videoSize.width;
                    }
                }
                // Sent as a fraction of the video width, so after the rescale above this equals
                // borderWidth / 1280 in the pixel case. Zero means no border.
                jniSetSegmentProperty(avId, 10, borderWidth / videoSize.width, 0.0f, 0.0f, 0.0f);
                if (borderWidth > 0.0) {
                    int clr = segment.borderColor();
                    // The border colour is sent only for a non-zero width, with alpha always 1.
                    jniSetSegmentProperty(avId, 11,
                            (float)Color.red(clr) / 255.0f, (float)Color.green(clr) / 255.0f, (float)Color.blue(clr) / 255.0f, 1.0f);
                }
            }
            else {
                // Text borders are passed through unscaled, unlike the other visual types.
                float borderWidth = segment.borderWidth();
                jniSetSegmentProperty(avId, 10, borderWidth, 0.0f, 0.0f, 0.0f);
                if (borderWidth > 0.0) {
                    int clr = segment.borderColor();
                    jniSetSegmentProperty(avId, 11,
                            (float)Color.red(clr) / 255.0f, (float)Color.green(clr) / 255.0f, (float)Color.blue(clr) / 255.0f, 1.0f);
                }
            }

            if (!type.equals( "TEXT" )) {
                float cornerRadius = 0.0f;
                float cornerRadiusFraction = segment.cornerRadiusFraction();
                if (cornerRadiusFraction > 0.0) {
                    cornerRadius = cornerRadiusFraction * videoSize.width;
                }
                else {
                    // Fall back to the pixel value, taken relative to a width of 1280
                    float conerRadoisPixel = segment.cornerRadius();
                    if (conerRadoisPixel > 0.0) {
                        cornerRadius = conerRadoisPixel / 1280.0f * videoSize.width;
                    }
                }
                // Like the border, this is normalized to the video width, and zero means square
                // corners.
                jniSetSegmentProperty(avId, 12, cornerRadius / videoSize.width, 0.0f, 0.0f, 0.0f);
            }

            else {
                TextSegment textSegment = (TextSegment) segment;
                jniSetSegmentProperty(avId, 16,
                        textSegment.fontSizeInVideoSize(videoSize) / videoSize.width, 0.0f, 0.0f, 0.0f);
                int clr = textSegment.color();
                jniSetSegmentProperty(avId, 17,
                        (float)Color.red(clr) / 255.0f, (float)Color.green(clr) / 255.0f, (float)Color.blue(clr) / 255.0f, 1.0f);

                jniSetTextSegmentFontName(avId, textSegment.fontName());

                jniSetSegmentProperty(avId, 19,
                        textSegment.alignment(), 0.0f, 0.0f, 0.0f);
            }

            float shadowOpacity = segment.shadowOpacity();
            jniSetSegmentProperty(avId, 13, shadowOpacity, 0.0f, 0.0f, 0.0f);
            Util.Size shadowOffsetFraction = segment.shadowOffsetFraction();
            float shadowOffsetX;
            float shadowOffsetY;
            // An all-zero fraction counts as unset and falls back to the pixel offset, then to the
            // older plain offset. Example: a 10 px offset at 1280 gives 10 / 1280 ≈ 0.0078.
            if (!shadowOffsetFraction.equalsToSize(new Util.Size())) {
                shadowOffsetX = shadowOffsetFraction.width * videoSize.width;
                // The vertical offset is also scaled by the width, so both axes use the same unit.
                shadowOffsetY = shadowOffsetFraction.height * videoSize.width;

            }
            else {
                Util.Size shadowOffsetPixel = segment.shadowPixelOffset();
                if (shadowOffsetPixel.width != 0.0 || shadowOffsetPixel.height != 0.0) {
                    shadowOffsetX = shadowOffsetPixel.width / 1280.0f * videoSize.width;
                    shadowOffsetY = shadowOffsetPixel.height / 1280.0f * videoSize.width;
                }
                else {
                    Util.Size offset = segment.shadowOffset();
                    shadowOffsetX = offset.width * videoSize.width;
                    shadowOffsetY = offset.height * videoSize.width;
                }
            }
            jniSetSegmentProperty(avId, 14,
                    shadowOffsetX / videoSize.width, shadowOffsetY / videoSize.width, 0.0f, 0.0f);

            if (type.equals( "MOVIE" )) {
                // For movies the volume goes to avId2, the audio half.
                jniSetSegmentProperty(avId2, 15,
                        segment.userMixVolume(), 0.0f, 0.0f, 0.0f);
            }
        }
        // Audio-only segments carry the mix volume on their main id.
        if (type.equals( "MUSIC" ) || type.equals( "VOICE" )) {
            jniSetSegmentProperty(avId, 15,
                    segment.userMixVolume(), 0.0f, 0.0f, 0.0f);
        }

        // Transitions are rebuilt from scratch each time on both ids, so a transition removed from
        // the segment also disappears natively.
        jniRemoveAllSegmentTransitions(avId);
        jniRemoveAllSegmentTransitions(avId2);
        for (int i = 0; i < segment.transitionCount(); ++i) {
            final int tId = segment.transitionIdAtIndex(i);

            // Start and duration are passed as fractions of the segment's range duration. Example:
            // a transition starting at 1 s lasting 0.5 s on a 4 s range gives 0.25 and 0.125. A
            // zero range duration would give infinity or NaN.
            jniAddSegmentTransition(avId, tId,
                    segment.transitionStart(tId) / segment.rangeDuration(),
                    segment.transitionDuration(tId) / segment.rangeDuration(),
                    segment.transitionEasingFunction(tId));

            jniAddSegmentTransition(avId2, tId,
                    segment.transitionStart(tId) / segment.rangeDuration(),
                    segment.transitionDuration(tId) / segment.rangeDuration(),
                    segment.transitionEasingFunction(tId));

            // Transition properties are set after the transition is added to both ids.
            _setSegmentTransitionAVProperties(segment, tId);
        }
    }
    void _setSegmentTransitionAVProperties(Segment segment, int tId) {
        int avId = segment.getAvId();
        int avId2 = segment.getAvId2();

        String type = segment.type();

        if (type.equals( "IMAGE" ) || type.equals( "DRAWING" ) || type.equals( "TEXT" ) || type.equals( "MOVIE" )) {
            jniSetSegmentTransitionProperty(avId, tId, true, 1,
                    segment.transitionTransparency(tId, true), 0.0f, 0.0f, 0.0f);
            // Each transition property is set twice, once for true and once for false, and each
            // value comes from the segment with the same flag.
            jniSetSegmentTransitionProperty(avId, tId, false, 1,
                    segment.transitionTransparency(tId, false), 0.0f, 0.0f, 0.0f);

            jniSetSegmentTransitionProperty(avId, tId, true, 2,
                    segment.transitionTranslation(tId, true).x, segment.transitionTranslation(tId, true).y, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 2,
                    segment.transitionTranslation(tId, false).x, segment.transitionTranslation(tId, false).y, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 3,
                    segment.transitionScale(tId, true).x, segment.transitionScale(tId, true).y, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 3,
                    segment.transitionScale(tId, false).x, segment.transitionScale(tId, false).y, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 4,
                    segment.transitionRotation(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 4,
                    segment.transitionRotation(tId, false), 0.0f, 0.0f, 0.0f);

            jniSetSegmentTransitionProperty(avId, tId, true, 5,
                    segment.transitionRotationX(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 5,
                    segment.transitionRotationX(tId, false), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 6,
                    segment.transitionRotationY(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 6,
                    segment.transitionRotationY(tId, false), 0.0f, 0.0f, 0.0f);

            jniSetSegmentTransitionProperty(avId, tId, true, 7,
                    segment.transitionAnchorPoint(tId, true).x, segment.transitionAnchorPoint(tId, true).y, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 7,
                    segment.transitionAnchorPoint(tId, false).x, segment.transitionAnchorPoint(tId, false).y, 0.0f, 0.0f);

            jniSetSegmentTransitionProperty(avId, tId, true, 8,
                    segment.transitionCropTopLeft(tId, true).x, segment.transitionCropTopLeft(tId, true).y, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 8,
                    segment.transitionCropTopLeft(tId, false).x, segment.transitionCropTopLeft(tId, false).y, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 9,
                    segment.transitionCropBottomRight(tId, true).x, segment.transitionCropBottomRight(tId, true).y, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 9,
                    segment.transitionCropBottomRight(tId, false).x, segment.transitionCropBottomRight(tId, false).y, 0.0f, 0.0f);

            jniSetSegmentTransitionProperty(avId, tId, true, 20,
                    segment.transitionColorSaturation(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 20,
                    segment.transitionColorSaturation(tId, false), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 21,
                    segment.transitionColorBrightness(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 21,
                    segment.transitionColorBrightness(tId, false), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 22,
                    segment.transitionColorContrast(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 22,
                    segment.transitionColorContrast(tId, false), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 23,
                    segment.transitionColorWhiteBalance(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 23,
                    segment.transitionColorWhiteBalance(tId, false), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 24,
                    segment.transitionColorExposure(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 24,
                    segment.transitionColorExposure(tId, false), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 25,
                    segment.transitionColorHue(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 25,
                    segment.transitionColorHue(tId, false), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 26,
                    segment.transitionColorRed(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 26,
                    segment.transitionColorRed(tId, false), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 27,
                    segment.transitionColorGreen(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 27,
                    segment.transitionColorGreen(tId, false), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, true, 28,
                    segment.transitionColorBlue(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 28,
                    segment.transitionColorBlue(tId, false), 0.0f, 0.0f, 0.0f);

            if (type.equals( "MOVIE" )) {
                // As with the static properties, movie volume transitions target the audio id.
                jniSetSegmentTransitionProperty(avId2, tId, true, 15,
                        segment.transitionMixVolume(tId, true), 0.0f, 0.0f, 0.0f);
                jniSetSegmentTransitionProperty(avId2, tId, false, 15,
                        segment.transitionMixVolume(tId, false), 0.0f, 0.0f, 0.0f);
            }
        }

        if (type.equals( "MUSIC" ) || type.equals( "VOICE" )) {
            jniSetSegmentTransitionProperty(avId, tId, true, 15,
                    segment.transitionMixVolume(tId, true), 0.0f, 0.0f, 0.0f);
            jniSetSegmentTransitionProperty(avId, tId, false, 15,
                    segment.transitionMixVolume(tId, false), 0.0f, 0.0f, 0.0f);
        }
    }
    /**
     * Shifts native transition ids up by one for every id above tId, after the segment itself has
     * already shifted them. It walks from the last index down so each id moves into a slot that
     * its higher neighbour has already left; going upward would rename an id onto one that is
     * still in use. Example: ids 3,4,5 with tId 2 become 4,5,6 by renaming 5→6, then 4→5, then
     * 3→4.
     */
    void _increaseSegmentAVTransitionIdsAfterId(Segment segment, int tId) {
        for (int i = segment.transitionCount() - 1; i >= 0; --i) {
            int newId = segment.transitionIdAtIndex(i);
            if (newId > tId) {
                // newId is the segment's current id, so newId - 1 is the id the native side still
                // holds for this transition.
                jniChangeSegmentTransitionId(segment.getAvId(), newId - 1, newId);
                // The second id gets the same renaming so its transitions stay in step with the
                // main id.
                jniChangeSegmentTransitionId(segment.getAvId2(), newId - 1, newId);
            }
        }
    }
    
    /**
     * Entry point for the Share action. It asks for an export quality and hands the chosen level
     * to _exportMovieWithLevel. The sharing flag stops a second dialog from opening while one is
     * already up.
     */
    void _doShare()
    {
        // A repeat tap while the quality dialog is open does nothing. The flag is cleared only by
        // a list choice or a cancel, in the two listeners below.
        if( sharing )
            return;
        sharing = true;
        String[] qualites;
        String human_high_quality = getString( R.string.main_export_quality_high_quality_text );
        
        // The four-item list (1080P, 720P, medium, low) is offered only when the device handles
        // 1080P and the project is landscape at resolution 1. _doExportMovieWithLevel tests the
        // same three conditions to pick its level table, so both places must change together.
        if( Segment.compatibleWith1080P() )
        {
            if( projectManager.getResolution() == 1 && projectManager.isLandscape() )
            {
                views.af();
				StringBuilder label1080p= new StringBuilder();
				label1080p.append( human_high_quality );
				label1080p.append(" (1080P)");
				
                String human_1080p_high_quality = label1080p.toString();
                StringBuilder label720p = new StringBuilder();
				label720p.append( human_high_quality );
				label720p.append(" (720P)");
				
                String human_720p_high_quality = label720p.toString();
                String human_medium_quality = getString( R.string.main_export_quality_medium_quality_text );
                String human_low_quality = getString( R.string.main_export_quality_low_quality_text );
                
                // Position in this array plus one becomes the export level. For example, "720P" at
                // index 1 is exported as level 2.
                qualites = new String[] { human_1080p_high_quality, human_720p_high_quality, human_medium_quality, human_low_quality };
            } else {
                String human_medium_quality = getString( R.string.main_export_quality_medium_quality_text );
                String human_low_quality = getString( R.string.main_export_quality_low_quality_text );
				
                // In the three-item list, levels 1..3 mean high, medium and low. This is the
                // second switch in _doExportMovieWithLevel.
                qualites = new String[] { human_high_quality, human_medium_quality, human_low_quality };
            }
        } else {
            String human_medium_quality = getString( R.string.main_export_quality_medium_quality_text );
            String human_low_quality = getString( R.string.main_export_quality_low_quality_text );
			
            qualites = new String[] { human_high_quality, human_medium_quality, human_low_quality };
        }
        
        AlertDialogListAdapter exportQualityAdapter = new AlertDialogListAdapter( this, qualites );
        AlertDialog.Builder qualityDialogBuilder = new AlertDialog.Builder( this );
		
        qualityDialogBuilder.setTitle( getString( R.string.main_export_quality_title ) ).setAdapter( exportQualityAdapter, new DialogInterface.OnClickListener() { public void onClick( DialogInterface dialog, int which ) {
            // The flag is cleared before exporting so a later Share can open the dialog again. The
            // exporting flag guards against a second export instead.
            sharing = false;
            // Playback is paused before export so the preview renderer is not running during the
            // export session.
            _pauseIfPlaying();
            // which is 0-based and levels are 1-based. Picking the first row gives level 1.
            _exportMovieWithLevel( which + 1 );
        } } );
        // Cancelling the dialog must also clear the flag. Otherwise Share would stay blocked for
        // the rest of the session.
        qualityDialogBuilder.setOnCancelListener( new DialogInterface.OnCancelListener() {
            public void onCancel( DialogInterface dialog ) {
                sharing = false;
            }
        } );
        setThemeDialogExportiMove( this, qualityDialogBuilder );
        views.af();
    }

    /**
     * Shows the saved file again if this level was already exported and the file still exists.
     * Otherwise it starts a new export. The level must be 1..4 or the cache lookup goes out of
     * bounds.
     */
    void _exportMovieWithLevel(final int level)
    {
        confix.loadAndshow(this, "las_export_finish_video");
        // Export cannot start while the renderer is busy. The call re-posts itself every 100 ms
        // until jniIsRenderIdle() reports idle, with no limit on retries.
        if ( !jniIsRenderIdle() )
        {
            Handler handler = new Handler();
            handler.postDelayed( new Runnable() { public void run() {
                _exportMovieWithLevel(level);
            } }, 100 );
            return;
        } else {
            if ( exportedOutputFiles == null )
                exportedOutputFiles = new String[4];
            // exportingOutputFile is set here even for a level never exported, in which case it is
            // null. _doExportMovieWithLevel overwrites it with the real path.
            exportingOutputFile = exportedOutputFiles[ level - 1 ];
            boolean exportFinished = false;
            if ( exportingOutputFile != null )
            {
                File fo = new File( exportingOutputFile );
                // A cached path counts as done only if the file is still on disk. A deleted file
                // falls through to a fresh export.
                exportFinished = fo.exists();
            }
            if ( exportFinished )
            {
            	Log.d("showad", "onSuccess");
                AlertDialog.Builder alertDialog = new AlertDialog.Builder( this );
                alertDialog.setTitle( getString( R.string.main_export_saved_to_album_success_title ) );
                String format = getString( R.string.main_export_saved_to_album_success_format_text );
                String message = String.format( format, exportingOutputFile );
                alertDialog.setMessage( message );
                alertDialog.setPositiveButton( R.string.main_export_done_text, null );
                alertDialog.setNegativeButton( R.string.main_export_share_text, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        // The listener reads the field when it fires, not the value captured here,
                        // so it shares whatever exportingOutputFile holds at tap time.
                        MainActivity.this._showMovieSharingOptions( exportingOutputFile );
                    }
                } );
                setThemeDialogExportiMove( this, alertDialog );
                Log.d("showad", "onSuccess1");
            } else {
                // Blocks a second concurrent export session. Nothing shown here clears the flag,
                // so that must happen where the session ends.
                if ( !exporting )
                {
                    exporting = true;
                    // The preview surface is detached and dropped before exporting. Code that runs
                    // during export must expect textureView to be null.
                    textureViewContainerLayout.removeView( textureView );
                    textureView = null;
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    sb.append( getString( R.string.main_exporting_progress_text ) );
                    sb.append( "\n" );
                    // The remaining-time line starts as the placeholder "__:__", shown grey at 0.8
                    // size below the progress text.
                    String etr = getString( R.string.main_exporting_estimated_time_remaining_text ) + " - __:__";
                    SpannableString stringSpannableString = new SpannableString( etr );
                    stringSpannableString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, stringSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    stringSpannableString.setSpan(new RelativeSizeSpan(0.8f), 0, stringSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.append( stringSpannableString );
                    exportingProgressHUD = new SVProgressHUD( this );
                    // The Clear mask type is used for the export HUD, which starts at progress 0.
                    exportingProgressHUD.showWithProgress( sb, SVProgressHUD.SVProgressHUDMaskType.Clear);
                    exportingProgressHUD.getProgressBar().setProgress(0);
                    // Keeps the screen on for the length of the export.
                    Util.keepBacklightOn( this, true );
                    Handler handler = new Handler();
                    handler.postDelayed( new Runnable() { public void run() {
                        // The 200 ms delay lets the HUD appear and the texture view detach before
                        // the session starts.
                        _doExportMovieWithLevel(level);
                    } }, 200 );
				}
            }
        }
    }

    /**
     * Picks output size, bitrates and audio format for the level, then starts the native export
     * session into the per-level file. While isRenderable() is true, it retries every 200 ms
     * instead of starting.
     */
    void _doExportMovieWithLevel(final int level)
    {
        if( isRenderable() )
        {
            Handler handler = new Handler();
            handler.postDelayed( new Runnable() { public void run() {
                _doExportMovieWithLevel(level);
            } }, 200 );
            return;
        }
        
        // Saved before the session starts, so the export's later callbacks know which level is
        // being produced.
        exportLevel = level;
		
        exportingStartTime = System.currentTimeMillis();
        // 0 means no progress update has been made yet for this session.
        exportingLastUpdateTime = 0;
        // The file name depends only on the level, so a new export of the same level replaces the
        // previous file at that path.
        exportingOutputFile = _exportMovieFilePathWithLevel( level );
        // Width and height stay 0 if the level matches no case below. The audio and bitrate
        // defaults apply in that case too.
        int outputMovieWidth = 0;
        int outputMovieHeight = 0;
        // Bitrates are in bits per second. 10000 * 1000 is 10,000,000 bps, which is 10 Mbps.
        int outputMovieVideoBitrate = 10000 * 1000;
        int outputMovieSampleRate = 44100;
        int outputMovieAudioBitrate = 256000;
        int outputMovieAudioChannels = 2;
        
        // This is the same condition that built the four-item list in _doShare, so levels 1..4
        // here match 1080P, 720P, medium and low.
        if( Segment.compatibleWith1080P() && projectManager.getResolution() == 1 && projectManager.isLandscape() )
        {
            // 1080P or 720P
            switch ( level )
            {
                // 15000 * 1000 gives 15 Mbps for 1920 x 1080, stereo at 256 kbps.
                case 1:// High quality - 1080P
                    outputMovieWidth   =  1920;
                    outputMovieHeight  =  1080;
                    outputMovieVideoBitrate       = 15000 * 1000;
                    outputMovieSampleRate         = 44100;
                    outputMovieAudioBitrate       = 256000;
                    outputMovieAudioChannels      = 2;
                    break;
                case 2: // 1280 x 720, high quality
                    outputMovieWidth   =  1280;
                    outputMovieHeight  =  720;
                    outputMovieVideoBitrate       = 10000 * 1000;
                    outputMovieSampleRate         = 44100;
                    outputMovieAudioBitrate       = 256000;
                    outputMovieAudioChannels      = 2;
                    break;
                case 3: // 768 x 432, medium quality
                    outputMovieWidth   =  768;
                    outputMovieHeight  =  432;
                    outputMovieVideoBitrate       = 5000 * 1000;
                    outputMovieSampleRate         = 44100;
                    outputMovieAudioBitrate       = 128000;
                    outputMovieAudioChannels      = 1;
                    break;
                case 4: // 640 x 360, low quality
                    outputMovieWidth   =  640;
                    outputMovieHeight  =  360;
                    outputMovieVideoBitrate       = 1000 * 1000;
                    outputMovieSampleRate         = 44100;
                    outputMovieAudioBitrate       = 64000;
                    outputMovieAudioChannels      = 1;
                    break;
            }
        } else {
            // Three-item list: level 1 high, 2 medium, 3 low. A level 4 from this list matches no
            // case and leaves the size at 0 x 0.
            switch ( level )
            {
                case 1:
                    if ( projectManager.isLandscape() )
                    {
                        // Resolution 2 gives square output. Resolution 1 is a 16:9 shape here, and
                        // any other value falls to the last branch.
                        if( projectManager.getResolution() == 2 )
                        {
                            // On devices that handle 1080P, square high quality is 1280 x 1280.
                            // Otherwise it is limited to 960 x 960.
                            if(Segment.compatibleWith1080P()){
                                outputMovieWidth  = 1280;
                                outputMovieHeight = 1280;
                            } else {
                                outputMovieWidth  = 960;
                                outputMovieHeight = 960;
                            }
                            outputMovieVideoBitrate        = 10000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 256000;
                            outputMovieAudioChannels       = 2;
                        } else if ( projectManager.getResolution() == 1 ) {
                            outputMovieWidth   = 1280;
                            outputMovieHeight  = 720;
                            outputMovieVideoBitrate        = 10000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 256000;
                            outputMovieAudioChannels       = 2;
                        } else {
                            // The fallback resolution is 4:3, so 768 x 576 in landscape.
                            outputMovieWidth  =  768;
                            outputMovieHeight =  576;
                            outputMovieVideoBitrate        = 10000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 256000;
                            outputMovieAudioChannels       = 2;
                        }
                    } else {
                        // portrait
                        if ( projectManager.getResolution() == 2 )
                        {
                            if(Segment.compatibleWith1080P()){
                                outputMovieWidth  = 1280;
                                outputMovieHeight = 1280;
                            } else {
                                outputMovieWidth  = 960;
                                outputMovieHeight = 960;
                            }
                            outputMovieVideoBitrate        = 10000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 256000;
                            outputMovieAudioChannels       = 2;
                        } else if ( projectManager.getResolution() == 1 ) {
                            // Portrait sizes swap the ratio. For example, 768 x 1366 is about
                            // 9:16.
                            outputMovieWidth   =  768;
                            outputMovieHeight  =  1366;
                            outputMovieVideoBitrate        = 10000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 256000;
                            outputMovieAudioChannels       = 2;
                        } else {
                            outputMovieWidth   = 640;
                            outputMovieHeight  = 854;
                            outputMovieVideoBitrate        = 10000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 256000;
                            outputMovieAudioChannels       = 2;
                        }
                    }
                    break;
                // Medium quality uses 5 Mbps video and mono audio at 128 kbps for every shape.
                case 2: // medium quality
                    if ( projectManager.isLandscape() )
                    {
                        if ( projectManager.getResolution() == 2 )
                        {
                            outputMovieWidth        = 640;
                            outputMovieHeight       = 640;
                            outputMovieVideoBitrate         = 5000 * 1000;
                            outputMovieSampleRate           = 44100;
                            outputMovieAudioBitrate         = 128000;
                            outputMovieAudioChannels        = 1;
                        } else if ( projectManager.getResolution() == 1 ) {
                            outputMovieWidth        = 768;
                            outputMovieHeight       = 432;
                            outputMovieVideoBitrate         = 5000 * 1000;
                            outputMovieSampleRate           = 44100;
                            outputMovieAudioBitrate         = 128000;
                            outputMovieAudioChannels        = 1;
                        } else {
                            outputMovieWidth   = 640;
                            outputMovieHeight  = 480;
                            outputMovieVideoBitrate        = 5000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 128000;
                            outputMovieAudioChannels       = 1;
                        }
                    } else {
                        if ( projectManager.getResolution() == 2 )
                        {
                            outputMovieWidth  =  640;
                            outputMovieHeight =  640;
                            outputMovieVideoBitrate       = 5000 * 1000;
                            outputMovieSampleRate         = 44100;
                            outputMovieAudioBitrate       = 128000;
                            outputMovieAudioChannels      = 1;
                        } else if ( projectManager.getResolution() == 1 ) {
                            outputMovieWidth        =  640;
                            outputMovieHeight       =  1138;
                            outputMovieVideoBitrate =  5000 * 1000;
                            outputMovieSampleRate   =  44100;
                            outputMovieAudioBitrate =  128000;
                            outputMovieAudioChannels = 1;
                        }  else {
                            outputMovieWidth   = 384;
                            outputMovieHeight  = 512;
                            outputMovieVideoBitrate        = 5000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 128000;
                            outputMovieAudioChannels       = 1;
                        }
                    }
                    break;
                // Low quality uses 1 Mbps video and mono audio at 64 kbps for every shape.
                case 3: // low quality
                    if ( projectManager.isLandscape() )
                    {
                        if ( projectManager.getResolution() == 2 )
                        {
                            outputMovieWidth  =  320;
                            outputMovieHeight =  320;
                            outputMovieVideoBitrate = 1000 * 1000;
                            outputMovieSampleRate    = 44100;
                            outputMovieAudioBitrate  = 64000;
                            outputMovieAudioChannels = 1;
                        } else if ( projectManager.getResolution() == 1 ) {
                            outputMovieWidth   = 640;
                            outputMovieHeight  = 360;
                            outputMovieVideoBitrate        = 1000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 64000;
                            outputMovieAudioChannels       = 1;
                        } else {
                            outputMovieWidth  = 384;
                            outputMovieHeight = 288;
                            outputMovieVideoBitrate       = 1000 * 1000;
                            outputMovieSampleRate         = 44100;
                            outputMovieAudioBitrate       = 64000;
                            outputMovieAudioChannels      = 1;
                        }
                    } else {
                        if ( projectManager.getResolution() == 2 )
                        {
                            outputMovieWidth  =  320;
                            outputMovieHeight =  320;
                            outputMovieVideoBitrate       = 1000 * 1000;
                            outputMovieSampleRate         = 44100;
                            outputMovieAudioBitrate       = 64000;
                            outputMovieAudioChannels      = 1;
                        } else if ( projectManager.getResolution() == 1 ) {
                            outputMovieWidth   =  384;
                            outputMovieHeight  =  682;
                            outputMovieVideoBitrate        = 1000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 64000;
                            outputMovieAudioChannels       = 1;
                        } else {
                            outputMovieWidth   = 256;
                            outputMovieHeight  = 342;
                            outputMovieVideoBitrate        = 1000 * 1000;
                            outputMovieSampleRate          = 44100;
                            outputMovieAudioBitrate        = 64000;
                            outputMovieAudioChannels       = 1;
                        }
                    }
                    break;
            }
        }
        
        // The export renderer is sized to the chosen output. With no matching level that size is 0
        // x 0.
        glExportRenderer = new GLExportRenderer( outputMovieWidth, outputMovieHeight );
        jniStartExportingSession(
                                 outputMovieWidth,
                                 outputMovieHeight,
                                 (int)projectManager.getFrameRate(),
                                 outputMovieVideoBitrate,
                                 outputMovieSampleRate,
                                 outputMovieAudioChannels,
                                 outputMovieAudioBitrate,
                                 ( Util.isProPurchased( this ) ? 1:0),
                                 exportingOutputFile
                                 );
    }
    
    
    /**
     * Per-level output path inside the projects directory. For example, level 2 gives
     * <projectsDirectory>/export-2.mp4.
     */
    String _exportMovieFilePathWithLevel( final int level )
    {
        return ProjectManager.projectsDirectory(this) + String.format("/export-%d.mp4", level);
    }
    
    /**
     * Deletes every per-level export, levels 1..4, and drops the cache. After this, the next Share
     * always exports again instead of showing an old file.
     */
    void _clearAllExportedMovieFiles()
    {
        File f = new File( _exportMovieFilePathWithLevel( 1 ) );
        if ( f.exists() )
            f.delete();
        f = new File( _exportMovieFilePathWithLevel( 2 ) );
        if ( f.exists() )
            f.delete();
        f = new File( _exportMovieFilePathWithLevel( 3 ) );
        if ( f.exists() )
            f.delete();
        f = new File( _exportMovieFilePathWithLevel( 4 ) );
        if ( f.exists() )
            f.delete();
        // Without this reset, cached paths would remain. The existence check in
        // _exportMovieWithLevel would still force a re-export, though.
        exportedOutputFiles = null;
    }
    
    /**
     * Adds a picked movie (type 1), image (2) or music (3) at the pointer time. Nothing happens,
     * not even an undo step, unless both the current and the new-empty tracks exist.
     */
    void _openNewMedia(int type, String filePath, int musicID, String musicName, String musicArtist){
        float currentReferenceTime = _currentPointerTime();
        if ( newEmptyTrackView != null && currentTrackView != null )
        {
            SegmentView segmentView = null;
            MovieSegment movieSegment;
            Segment newSegment = null;
            float startTime=currentReferenceTime;
            TrackView addingSegmentToTrackView = currentTrackView;
            
            // The undo snapshot is taken before any track or segment changes, so undo restores the
            // state before the add.
            _addUndo();
            // A movie picked with musicID 1 is added as music. It is placed on the new empty
            // track, which also becomes the current track.
            if ( type == 1 && musicID == 1 )
            {// Add the movie as music on the new empty track
                type = 3;
                currentTrackView =  newEmptyTrackView;
                addingSegmentToTrackView = currentTrackView;
            }
            switch ( type )
            {
                case 1: // movie
                    if ( currentTrackView != newEmptyTrackView )
                    {
                        // On an existing track, the start is the later of the track's own add
                        // position and the pointer, so a new segment is placed no earlier than
                        // either.
                        startTime = currentTrackView.startTimeForAddSegment();
                        if ( currentReferenceTime > startTime )
                        {
                            startTime = currentReferenceTime;
                        }
                        // The 0.01 s nudge puts the view and seek just inside the new segment
                        // rather than on its boundary. A start of 0 is left as is.
                        _scrollEditAreaToTime( ( startTime > 0 ? 0.01f + startTime : startTime ), true );
                        _seekToTime( ( startTime > 0 ? 0.01f + startTime : startTime ), true );
                    } else {
                        // With two or more movie tracks, a movie picked onto the empty track goes
                        // to the first movie track, at the project's movie insert time.
                        if ( editAreaScrollView.numberOfMovieTrack() >= 2 )
                        {
                            addingSegmentToTrackView = editAreaScrollView.firstMovieTrack();
                            startTime = projectManager.startTimeForAddMovieSegment();
                            _scrollEditAreaToTime( ( startTime > 0 ? 0.01f + startTime : startTime ), true );
                            _seekToTime( ( startTime > 0 ? 0.01f + startTime : startTime ), true );
                        }
                    }
                    movieSegment = new MovieSegment( filePath, startTime, this, UserHabits.getInstance(this) );
                    newSegment = movieSegment;
                    segmentView = addingSegmentToTrackView.addSegment( movieSegment );
                    segmentView.setSegment( movieSegment );
                    movieSegment.setTrackId( (Integer)addingSegmentToTrackView.getTag() );
                    segmentView.updateSegmentWithScale( scale, true );
                    addingSegmentToTrackView.setType("MOVIE");
                    gutterAreaScrollView.setButtonType( (Integer)addingSegmentToTrackView.getTag(), "MOVIE" );
                    break;
                case 2: // image
                {
                    if ( currentTrackView != newEmptyTrackView )
                    {
                        startTime = currentTrackView.startTimeForAddSegment();
                        if ( currentReferenceTime > startTime )
                        {
                            startTime = currentReferenceTime;
                        }
                        _scrollEditAreaToTime( ( startTime > 0 ? 0.01f + startTime : startTime ), true );
                    }
                    // A new image lasts 2 seconds by default.
                    float defaultRangeDuration = 2;
                    ImageSegment imageSegment = new ImageSegment( filePath, startTime, 2.0f, this, UserHabits.getInstance(this) );
                    newSegment = imageSegment;
                    imageSegment.setRangeDuration( defaultRangeDuration );
                    segmentView = addingSegmentToTrackView.addSegment( imageSegment );
                    segmentView.setSegment( imageSegment );
                    imageSegment.setTrackId( (Integer)addingSegmentToTrackView.getTag() );
                    segmentView.updateSegmentWithScale( scale, true );
                    addingSegmentToTrackView.setType("IMAGE");
                    gutterAreaScrollView.setButtonType( (Integer)addingSegmentToTrackView.getTag(), "IMAGE" );
                    break;
                }
                case 3: // music
                {
                    if ( currentTrackView != newEmptyTrackView )
                    {
                        startTime = currentTrackView.startTimeForAddSegment();
                        if ( currentReferenceTime > startTime )
                        {
                            startTime = currentReferenceTime;
                        }
                        // Music scrolls to the exact start with no 0.01 s nudge and no seek.
                        _scrollEditAreaToTime( startTime, true );
                    }
                    MusicSegment musicSegment = new MusicSegment( filePath, startTime, musicName, musicArtist, this );
                    newSegment = musicSegment;
                    segmentView = addingSegmentToTrackView.addSegment( musicSegment );
                    segmentView.setSegment( musicSegment );
                    musicSegment.setTrackId( (Integer)addingSegmentToTrackView.getTag() );
                    segmentView.updateSegmentWithScale( scale, true );
                    addingSegmentToTrackView.setType("MUSIC");
                    gutterAreaScrollView.setButtonType( (Integer)addingSegmentToTrackView.getTag(), "MUSIC" );
                    break;
                }
                default:
                    break;
            }
            if ( newSegment != null )
            {
                projectManager.addSegment( newSegment, segmentView );
                
                editAreaScrollView.registerStateObserverForSegmentView( segmentView
                                                                       );
                // When the segment went onto the empty track, that track is now used. A fresh
                // empty segment keeps an empty track available, and the tip is shown 50 ms later.
                if ( addingSegmentToTrackView == newEmptyTrackView )
                {// the first segment, add one empty segment
                    _addEmptySegment();
                    Handler handler = new Handler();
                    handler.postDelayed( new Runnable() { public void run() {
                        _showTipForSegmentOperation();
                    } }, 50 );
                }
            }
        }
    }
    
    /**
     * Request code 1 is video. Photos use 2 and music uses 3, so the result handler can tell the
     * three pickers apart.
     */
    void _pickVideo()
    {
        MediaOptions.Builder builder = new MediaOptions.Builder();
        MediaOptions options = builder.selectVideo().build();
        
        MediaPickerActivity.open(this, MEDIA_PICKER_REQUEST_MEDIA_VIDEO, options);
        overridePendingTransition( R.anim.slide_in_bottom, R.anim.stay );
    }

    void _pickPhoto()
    {
        MediaOptions options = MediaOptions.createDefault();
        MediaPickerActivity.open(this, MEDIA_PICKER_REQUEST_MEDIA_PHOTO, options);
        overridePendingTransition( R.anim.slide_in_bottom, R.anim.stay );
    }

    void _pickMusic()
    {
        Intent i = new Intent( this, MusicPickerActivity.class );
        startActivityForResult( i, MEDIA_PICKER_REQUEST_MEDIA_MUSIC );
        overridePendingTransition( R.anim.slide_in_bottom, R.anim.stay );
    }
    
    /**
     * A delay of 0 refreshes at once. Any other value defers jniRefresh by that many milliseconds
     * on this thread's handler.
     */
    void _preparePlay(int delay){
        if ( delay == 0 )
        {
            jniRefresh();
        } else {
            Handler handler = new Handler();
            handler.postDelayed( new Runnable() { public void run() {
                jniRefresh();
            } }, delay );
        }
    }
    
    /**
     * Builds a copy of the segment at startTime, dispatched on its type() string. It returns null
     * for an unknown type or a failed drawing copy, so callers must check for null.
     */
    Segment _duplicateSegment( Segment segment, float startTime )
    {
        Segment newSegment = null;
        if( segment.type().equals( "MOVIE" ) )
        {
            newSegment = new MovieSegment( (MovieSegment)segment, startTime,this );
            
        } else if( segment.type().equals( "IMAGE") ){
            // The image copy is given the same file, so both segments refer to one image.
            newSegment = new ImageSegment( (ImageSegment)segment, ((ImageSegment)segment).file(), startTime, this );
            newSegment.setRangeDuration( segment.rangeDuration() );
            
            
        } else if ( segment.type().equals( "TEXT" ) )
        {
            newSegment = new TextSegment( (TextSegment)segment, startTime, this );
            newSegment.setRangeDuration( segment.rangeDuration() );
            
        } else if ( segment.type().equals( "MUSIC") ) {
            newSegment = new MusicSegment( (MusicSegment)segment, startTime, this );
            
        } else if ( segment.type().equals( "DRAWING" ) ) {
            // A drawing gets its own copy of the canvas file, so editing one drawing does not
            // change its duplicate.
            String newCanvasFile =  DrawingSegment.nextSavedFile( ProjectManager.projectDirectoryFromName( this, projectName ) );
            // If the file copy fails, no segment is created and null is returned.
            if ( Util.copyFilesToPath( this, ((ImageSegment)segment).file(), newCanvasFile ) )
            {
                newSegment = new DrawingSegment( (DrawingSegment)segment, newCanvasFile, startTime, this );
                newSegment.setRangeDuration( segment.rangeDuration() );
            }
        } else if( segment.type().equals( "VOICE" ) ) {
            newSegment = new VoiceSegment( (VoiceSegment)segment, startTime, this );
        }
        
        return newSegment;
    }
    
    /**
     * Saves an undo snapshot. On failure the user only sees a message and the caller goes on with
     * its change anyway.
     */
    void _addUndo()
    {
        if ( !projectManager.addUndo( this, projectName ) )
        {
            Util.showTextMessage( this, R.string.main_fail_to_add_undo_error_text );
        }
    }

    void _undoAction() {
        // Undo must not rebuild segments while the native renderer is busy, so it retries every
        // 100 ms on the main thread until the renderer reports idle, and only then pops the undo
        // stack.
        if (! jniIsRenderIdle()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    _undoAction();
                }
            }, 100);
            return;
        }

        // A null result means the undo stack is empty; in that case nothing in the UI or the
        // project has been touched yet.
        List<ArrayMap<String, Object>> segmentsProperties = projectManager.undo();
        if (segmentsProperties == null) {
            Util.showTextMessage(this, R.string.main_no_operation_to_undo_text);
            return;
        }

        // Animations are turned off for the whole rebuild so track, segment and resizable-view
        // changes apply at once; they are turned back on only at the end of this method.
        Util.setAnimationEnabled(false);

        boolean editingTransition = false;
        float editingSegmentTransitionStart = 0;
        float editingSegmentTransitionDuration = 0;
        int editingSegmentTransitionId = 0;
        String editingSegmentUid = null;

        // While the transition toolbar is open, this is recorded here so the same transition
        // editing state can be entered again after the rebuild.
        if (scrollableToolBar2 != null)
            editingTransition = true;

        if (editAreaScrollView.getEditingSegmentView() != null) {
            // The transition being edited is remembered by its start and duration, not by its id,
            // because the id may differ after the segment properties are replaced.
            if ((editingSegmentTransitionId = editAreaScrollView.getEditingSegmentView().getTransitionId()) > 0) {
                editingSegmentTransitionStart = editAreaScrollView.getEditingSegmentView().getSegment().transitionStart(editingSegmentTransitionId);
                editingSegmentTransitionDuration = editAreaScrollView.getEditingSegmentView().getSegment().transitionDuration(editingSegmentTransitionId);
            }
            // The uid is copied before editing is switched off so the same segment can be found
            // and put back into editing once all views are rebuilt.
            editingSegmentUid = new String(editAreaScrollView.getEditingSegmentView().getSegment().uid());
            editAreaScrollView.getEditingSegmentView().setEditing(false);
        }

        int buttonCommandId = 0;

        // The popup button is identified by its command id so the matching button of the rebuilt
        // toolbar can be highlighted again.
        if (popupButton != null)
            buttonCommandId = (Integer)popupButton.getTag();

        popupButton = null;

        // The scroll position is captured before the tracks are removed.
        Util.Point scrollOffset = new Util.Point(editAreaScrollView.getScrollX(), editAreaScrollView.getScrollY());

        editAreaScrollView.removeAllTracks();
        gutterAreaScrollView.removeAllButtons();

        // Resetting track ids is required by the cleanup loop below: any segment that is not given
        // a track again while the undo state is rebuilt keeps a track id of 0 or less and is
        // released.
        projectManager.resetAllSegmentsTrack();

        for (int i = 0; i < projectManager.count(); i++) {
            final SegmentView segmentView = projectManager.segmentViewAtIndex(i);
            this.editAreaScrollView.deregisterStateObserverForSegmentView(segmentView);
        }

        // Maps a track id from the restored properties to its newly created track view. Track ids
        // are used directly as indexes, so they must fall between 0 and 4095.
        TrackView[] trackById = new TrackView[4096];

        // Each entry describes one segment as it was in the restored state. Its "TrackId" is a
        // decimal string, and its "UId" ties it to an existing segment if there is one.
        for (final ArrayMap<String, Object> properties : segmentsProperties) {
            String uid = (String)properties.get("UId");
            int trackId = Integer.parseInt((String) properties.get("TrackId"));

            Segment segment;
            TrackView trackView;
            SegmentView segmentView;

            int index = projectManager.segmentIndexByUid(uid);
            // A uid with no existing segment belongs to a segment that the undone operation had
            // deleted, so the segment is created again from its saved properties. An unknown type
            // is skipped.
            if (index < 0) {
                segment = null;
                String type = (String)properties.get("Type");
                if (type.equals("MOVIE"))
                    segment = new MovieSegment(properties, this, true);
                else if (type.equals("IMAGE"))
                    segment = new ImageSegment(properties, this, true);
                else if (type.equals("DRAWING"))
                    segment = new DrawingSegment(properties, this, true);
                else if (type.equals("MUSIC"))
                    segment = new MusicSegment(properties, this, true);
                else if (type.equals("TEXT"))
                    segment = new TextSegment(properties, this, true);
                else if (type.equals("VOICE"))
                    segment = new VoiceSegment(properties, this, true);

                if (segment != null) {
                    segment.setListener(this);

                    // The track view is looked up with the id the new segment read from its
                    // properties. The segment is then moved to the tag of the track view actually
                    // created, which may differ from that id.
                    trackView = trackById[segment.trackId()];
                    if (trackView == null) {
                        // _addEmptySegment creates a fresh empty track and stores it in
                        // newEmptyTrackView, which this block then takes over for the restored
                        // track id.
                        _addEmptySegment();
                        trackView = newEmptyTrackView;
                        trackById[segment.trackId()] = trackView;
                        trackView.setType(type);
                        this.gutterAreaScrollView.setButtonType((Integer) trackView.getTag(), type);
                    }

                    segmentView = trackView.addSegment(segment);
                    segmentView.setSegment(segment);
                    segment.setTrackId((Integer) trackView.getTag());
                    segmentView.updateSegmentWithScale(this.scale, false);

                    projectManager.addSegment(segment, segmentView);

                    this.editAreaScrollView.registerStateObserverForSegmentView(segmentView);
                }

                // A newly created segment gets no native range or trim setup here; only existing
                // segments are pushed to the renderer below.
                continue;
            }

            segment = projectManager.segmentAtIndex(index);
            if (segment == null)
                continue;

            // An existing segment keeps its object and native ids and only takes on the restored
            // properties, so the renderer entries must be refreshed to match.
            segment.replaceProperties(properties);

            String type = segment.type();

            trackView = trackById[trackId];
            if (trackView == null) {
                _addEmptySegment();
                trackView = newEmptyTrackView;
                trackById[trackId] = trackView;
                trackView.setType(type);
                this.gutterAreaScrollView.setButtonType((Integer) trackView.getTag(), type);
            }

            segmentView = trackView.addSegment(segment);
            segmentView.setSegment(segment);
            segment.setTrackId((Integer) trackView.getTag());
            segmentView.updateSegmentWithScale(this.scale, false);

            projectManager.replaceSegmentViewAtIndex(segmentView, index);

            this.editAreaScrollView.registerStateObserverForSegmentView(segmentView);

            // Every segment has two native entries, getAvId and getAvId2, and both are given the
            // same range. Movies also set trim on both, but music and voice set trim on the first
            // one only.
            jniSetSegmentRangeStart(segment.getAvId(), segment.rangeStart());
            jniSetSegmentRangeStart(segment.getAvId2(), segment.rangeStart());

            if (segment.type().equals("MOVIE")) {
                MovieSegment movieSegment = (MovieSegment)segment;
                // Movie trim is sent without the speed factor applied, which differs from music
                // and voice trim.
                jniSetSegmentTrimStart(segment.getAvId(), movieSegment.trimStartIgnoreSpeed());
                jniSetSegmentTrimStart(segment.getAvId2(), movieSegment.trimStartIgnoreSpeed());
                jniSetSegmentTrimDuration(segment.getAvId(), movieSegment.trimDurationIgnoreSpeed());
                jniSetSegmentTrimDuration(segment.getAvId2(), movieSegment.trimDurationIgnoreSpeed());
            }
            else if (segment.type().equals("MUSIC")) {
                MusicSegment musicSegment = (MusicSegment)segment;
                jniSetSegmentTrimStart(segment.getAvId(), musicSegment.trimStart());
                jniSetSegmentTrimDuration(segment.getAvId(), musicSegment.trimDuration());
            }
            else if (segment.type().equals("VOICE")) {
                VoiceSegment voiceSegment = (VoiceSegment)segment;
                jniSetSegmentTrimStart(segment.getAvId(), voiceSegment.trimStart());
                jniSetSegmentTrimDuration(segment.getAvId(), voiceSegment.trimDuration());
            }

            jniSetSegmentRangeDuration(segment.getAvId(), segment.rangeDuration());
            jniSetSegmentRangeDuration(segment.getAvId2(), segment.rangeDuration());

            _setSegmentAVProperties(segment);
        }

        // Segments that did not appear in the restored state still carry the reset track id, so
        // they are released and their native entries removed. The index is stepped back after each
        // removal so the next segment is not skipped.
        for (int i = 0; i < projectManager.count(); i++) {
            Segment segment = projectManager.segmentAtIndex(i);
            if (segment.trackId() <= 0) {
                segment.release();

                jniRemoveSegment(segment.getAvId());
                jniRemoveSegment(segment.getAvId2());

                projectManager.removeSegmentAtIndex(i);
                i--;
            }
        }

        // Taking out all segments and adding them again in the same order rebuilds the internal
        // bookkeeping of the project manager. Afterwards the renderer is given the new order of
        // the visual segments.
        if (projectManager.count() > 0) {
            ArrayList<Segment> segments = new ArrayList<>(projectManager.count());
            ArrayList<SegmentView> segmentViews = new ArrayList<>(projectManager.count());
            for (int i = 0; i < projectManager.count(); i++) {
                segments.add(projectManager.segmentAtIndex(i));
                segmentViews.add(projectManager.segmentViewAtIndex(i));
            }

            projectManager.removeAllSegments();
            for (int i = 0; i < segments.size(); i++) {
                projectManager.addSegment(segments.get(i), segmentViews.get(i));
            }

            // The array is sized for the worst case in which every segment is visual; only the
            // returned count of entries is used.
            int[] visualSegmentIndies = new int[projectManager.count()];
            int visualSegmentCount = projectManager.getAllVisualSegmentsAVIndex(visualSegmentIndies);
            jniRearrangeVisualSegments(visualSegmentIndies, visualSegmentCount);
        }

        projectManager.updateDuration();
        this.rulerAreaScrollView.updateRulerByScale(this.scale, projectManager.getDuration());
        this.rulerAreaScrollView2.updateRulerByScale(this.scale, projectManager.getDuration());
        this.editAreaScrollView.updateTracksByScale(this.scale, projectManager.getDuration());

        // The native duration must be updated before seeking and preparing playback so that both
        // use the restored timeline.
        jniUpdateDuration();
        _seekToTime(true);
        _preparePlay(0);

        // After the rebuild, a trailing empty track is always added so there is room to drop new
        // segments.
        _addEmptySegment();

        if (projectManager.count() > 0) {
            // The current track is restored by its tag, falling back to the empty track if that
            // tag no longer exists. With an empty project, it is switched to the empty track only
            // when a positive track was selected.
            if (this.currentTrackId != 0) {
                this.currentTrackView = this.editAreaScrollView.trackByTag(this.currentTrackId);
                if (this.currentTrackView == null)
                    this.currentTrackView = this.newEmptyTrackView;
            }
            else {
                this.currentTrackView = this.newEmptyTrackView;
            }
        }
        else {
            if (this.currentTrackId > 0) {
                this.currentTrackView = this.newEmptyTrackView;
            }
        }

        if (editingSegmentUid != null) {
            int editingSegmentIndex = projectManager.segmentIndexByUid(editingSegmentUid);
            if (editingSegmentIndex >= 0) {
                // The flag is set only while editing is re-entered, so the pointer time is not
                // moved to the segment during this restore.
                stickPointerTimeOnEnterEditing = true;
                projectManager.segmentViewAtIndex(editingSegmentIndex).setEditing(true);
                stickPointerTimeOnEnterEditing = false;

                if (buttonCommandId != 0) {
                    TooltipButton button = scrollableToolBar.buttonByCommandId(buttonCommandId);
                    if (button != null)
                        button.setHighlighted(true);

                    popupButton = button;
                }

                if (editingTransition) {
                    scrollableToolBar.obscureIt();
                    _showEditingMovieTransitionToolBar();
                    editAreaScrollView.enterIntoTransitionEditing();
                    _hideResizableView();

                    if (editingSegmentTransitionId > 0) {
                        // If the restored segment view no longer has a transition selected, the
                        // transition with the same start and duration is searched for, both within
                        // 0.01 s. When no transitions remain at all, the slider popup is closed.
                        if (editAreaScrollView.getEditingSegmentView().getTransitionId() <= 0) {
                            if (editAreaScrollView.getEditingSegmentView().getSegment().transitionCount() > 0) {
                                for (int i = 0; i < editAreaScrollView.getEditingSegmentView().getSegment().transitionCount(); i++) {
                                    int transitionId = editAreaScrollView.getEditingSegmentView().getSegment().transitionIdAtIndex(i);
                                    float transitionStart = editAreaScrollView.getEditingSegmentView().getSegment().transitionStart(transitionId);
                                    float transitionDuration = editAreaScrollView.getEditingSegmentView().getSegment().transitionDuration(transitionId);
                                    if (Util.compareTime(transitionStart, editingSegmentTransitionStart, 0.01f) == 0 &&
                                            Util.compareTime(transitionDuration, editingSegmentTransitionDuration, 0.01f) == 0) {
                                        editAreaScrollView.getEditingSegmentView().setTransitionId(transitionId);
                                        break;
                                    }
                                }
                            }
                            else {
                                if (popupSliderView != null)
                                    popupSliderView.dismiss();
                            }
                        }
                    }
                }
            }
        }

        Util.setAnimationEnabled(true);

        // The project is marked modified even though undo returned to an earlier state.
        projectManager.setModified(true);
    }

    /**
     * Shifts the segment back so its start stays where it was when editing began, and moves the
     * other segments in the track by the change in length. The before-editing times are then reset
     * to the current values. Returns true only when something changed. For example, a segment
     * recorded at 2 to 5 that is now 1.5 to 5 is moved by +0.5 to 2 to 5.5, and the later segments
     * in its track move by 0.5.
     */
    boolean _adjustTrackForEditingSegment(Segment segment) {
        float segmentStartTime = segment.rangeStart();
        float segmentEndTime = segment.rangeStart() + segment.rangeDuration();
        boolean ret = false;
        // The exact comparison only guards the block; the 0.001 s tolerance checks inside decide
        // which edge actually moved.
        if (segmentStartTime != this.segmentStartTimeBeforeEditing ||
                segmentEndTime != this.segmentEndTimeBeforeEditing) {
            if (Util.compareTime(segmentStartTime, this.segmentStartTimeBeforeEditing, 0.001f) != 0) {
                segment.setRangeStart(segment.rangeStart() + (this.segmentStartTimeBeforeEditing - segmentStartTime));
                jniSetSegmentRangeStart(segment.getAvId(), segment.rangeStart());
                jniSetSegmentRangeStart(segment.getAvId2(), segment.rangeStart());

                SegmentView segmentView = this.editAreaScrollView.trackByTag(segment.trackId()).segmentViewBySegment(segment);
                if (segmentView != null)
                    segmentView.updateSegmentWithScale(this.scale, true);

                _addTimeToSegmentsInTrack(this.segmentStartTimeBeforeEditing - segmentStartTime, segment.rangeStart(), segment.trackId(), true);
            }

            if (Util.compareTime(segmentEndTime, this.segmentEndTimeBeforeEditing, 0.001f) != 0) {
                // The end delta is measured after the start has been shifted back, so it is the
                // total change in length.
                _addTimeToSegmentsInTrack(segmentEndTime - this.segmentEndTimeBeforeEditing, segment.rangeStart(), segment.trackId(), true);
            }

            if (segment.type().equals("MOVIE")) {
                MovieSegment movieSegment = (MovieSegment)segment;
                jniSetSegmentTrimStart(segment.getAvId(), movieSegment.trimStartIgnoreSpeed());
                jniSetSegmentTrimStart(segment.getAvId2(), movieSegment.trimStartIgnoreSpeed());
                jniSetSegmentTrimDuration(segment.getAvId(), movieSegment.trimDurationIgnoreSpeed());
                jniSetSegmentTrimDuration(segment.getAvId2(), movieSegment.trimDurationIgnoreSpeed());
            }
            else if (segment.type().equals("MUSIC")) {
                MusicSegment musicSegment = (MusicSegment)segment;
                jniSetSegmentTrimStart(segment.getAvId(), musicSegment.trimStart());
                jniSetSegmentTrimDuration(segment.getAvId(), musicSegment.trimDuration());
            }
            else if (segment.type().equals("VOICE")) {
                VoiceSegment voiceSegment = (VoiceSegment)segment;
                jniSetSegmentTrimStart(segment.getAvId(), voiceSegment.trimStart());
                jniSetSegmentTrimDuration(segment.getAvId(), voiceSegment.trimDuration());
            }

            jniSetSegmentRangeDuration(segment.getAvId(), segment.rangeDuration());
            jniSetSegmentRangeDuration(segment.getAvId2(), segment.rangeDuration());
            jniUpdateDuration();

            float previousDuration = this.projectManager.getDuration();
            projectManager.updateDuration();
            // The ruler and the tracks are relaid out only when the project duration actually
            // changed.
            if (previousDuration != this.projectManager.getDuration()) {
                this.rulerAreaScrollView.updateRulerByScale(this.scale, this.projectManager.getDuration());
                this.rulerAreaScrollView2.updateRulerByScale(this.scale, this.projectManager.getDuration());
                this.editAreaScrollView.updateTracksByScale(this.scale, this.projectManager.getDuration());
            }

            ret = true;
            // Playback preparation is delayed by 500 ms, which gives repeated edits room before it
            // runs.
            _preparePlay(500);

            projectManager.setModified(true);
        }

        this.segmentStartTimeBeforeEditing = segment.rangeStart();
        this.segmentEndTimeBeforeEditing = segment.rangeStart() + segment.rangeDuration();

        return ret;
    }

    /**
     * Any existing resizable view is removed at once, without animation. A new one is shown only
     * for visual segments, and only when no text, canvas or crop editor is open.
     */
    void _showResizableViewAroundSegment(Segment segment) {
        if (this.resizableView != null) {
            rootView.removeView(this.resizableView);
            rootView.removeView(this.resizableView.getDotCentralPoint());
            this.resizableView = null;
        }

        if (this.textView == null && this.canvasView == null && this.cropView == null &&
                ! segment.type().equals("MUSIC") &&
                ! segment.type().equals("VOICE")) {
            _showResizableViewAroundLayerSegment((LayerSegment)segment);
        }
    }

    void _hideResizableView() {
        if (this.resizableView != null) {
            // The field is cleared before the fade-out so a new view can be created while the old
            // one is still fading; the animation listener removes only the old view.
            final ResizableView resizableView = this.resizableView;
            this.resizableView = null;

            if (Util.isAnimationEnabled()) {
                resizableView.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        rootView.removeView(resizableView.getDotCentralPoint());
                        rootView.removeView(resizableView);
                    }
                });

                resizableView.getDotCentralPoint().animate().alpha(0).setDuration(200);
            }
            else {
                rootView.removeView(resizableView.getDotCentralPoint());
                rootView.removeView(resizableView);
            }
        }
    }

    /**
     * Default layer properties give the base size and position, which are kept as the reset
     * reference. The current or transition properties then give the live frame. A movie without
     * video, or with no video size, shows no frame.
     */
    void _showResizableViewAroundLayerSegment(LayerSegment segment) {
        Util.Size destinationSize = new Util.Size(textureView.getMeasuredWidth(), textureView.getMeasuredHeight());

        LayerProperties layerProperties = segment.defaultLayerPropertiesWithDestinationSize(destinationSize);

        Util.Size originalSize = new Util.Size();
        if (segment.type().equals("MOVIE")) {
            MovieSegment movieSegment = (MovieSegment)segment;
            if (! movieSegment.hasVideo())
                return;

            Util.Size videoSize = movieSegment.videoSize();
            if (videoSize == null)
                return;

            originalSize.width = videoSize.width * layerProperties.xscale;
            originalSize.height = videoSize.height * layerProperties.yscale;
        }
        else if (segment.type().equals("IMAGE") || segment.type().equals("DRAWING")) {
            Util.Size imageSize = ((ImageSegment)segment).originalImageSize();
            originalSize.width = imageSize.width * layerProperties.xscale;
            originalSize.height = imageSize.height * layerProperties.yscale;
        }
        else if (segment.type().equals("TEXT")) {
            originalSize.width = textureView.getMeasuredWidth() * layerProperties.xscale;
            originalSize.height = textureView.getMeasuredHeight() * layerProperties.yscale;
        }

        Util.Point currentPosition = new Util.Point(layerProperties.position);
        currentPosition = Util.convertPoint(currentPosition, textureView, rootView);

        this.defaultResizableViewLayerPosition = new Util.Point(currentPosition);
        this.defaultResizableViewLayerSize = new Util.Size(originalSize);

        int transitionId = 0;
        if (editAreaScrollView.getEditingSegmentView() != null) {
            transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        }

        // editingTransitionBeginOrEnd below 0 means the normal layer properties are used; above 0
        // selects the begin state of the transition and 0 its end.
        if (transitionId > 0 && this.editingTransitionBeginOrEnd >= 0) {
            layerProperties = segment.transitionLayerProperties(transitionId, this.editingTransitionBeginOrEnd > 0, destinationSize);
            currentPosition = new Util.Point(layerProperties.position);
            currentPosition = Util.convertPoint(currentPosition, textureView, rootView);
        }
        else {
            layerProperties = segment.layerPropertiesWithDestinationSize(destinationSize);
            currentPosition = new Util.Point(layerProperties.position);
            currentPosition = Util.convertPoint(currentPosition, textureView, rootView);
        }

        // The size is scaled again by the current scale on top of the default scale already
        // applied. For example, an image 400 wide with default xscale 0.5 and current xscale 2
        // gets a frame 400 wide.
        if (layerProperties.xscale != 1.0)
            originalSize.width *= layerProperties.xscale;
        if (layerProperties.yscale != 1.0)
            originalSize.height *= layerProperties.yscale;

        this.resizableView = new ResizableView(
                this,
                2,
                (transitionId > 0) ? R.drawable.resize_dot_transition : R.drawable.resize_dot_normal,
                (transitionId > 0) ? R.drawable.resize_square_transition : R.drawable.resize_square_normal,
                (transitionId > 0) ? R.drawable.central_point_transition : R.drawable.central_point_normal,
                (transitionId > 0) ? ContextCompat.getColor(this, R.color.main_resizable_view_line_color_transition) : ContextCompat.getColor(this, R.color.main_resizable_view_line_color_normal)
        );
        this.resizableView.setTag(segment);
        this.resizableView.setListener(this);
        // The view starts fully transparent and is faded in, or set straight to its final alpha
        // when animation is off; the central point ends at 0.8.
        this.resizableView.setAlpha(0);
        this.resizableView.getDotCentralPoint().setAlpha(0);
        rootView.addView(this.resizableView);
        rootView.addView(this.resizableView.getDotCentralPoint());
        this.resizableView.setCurrentContentPosition(currentPosition, originalSize,
                layerProperties.xrotation, layerProperties.yrotation, layerProperties.zrotation,
                layerProperties.anchorPoint,
                this.defaultResizableViewLayerSize, false);

        if (Util.isAnimationEnabled()) {
            this.resizableView.animate().alpha(1).setDuration(200);

            this.resizableView.getDotCentralPoint().animate().alpha(0.8f).setDuration(200);
        }
        else {
            this.resizableView.setAlpha(1);
            this.resizableView.getDotCentralPoint().setAlpha(0.8f);
        }
    }

    void _updateResizableViewWithAnimation(boolean animated) {
        if (this.resizableView != null) {
            Segment segment = (Segment) this.resizableView.getTag();
            if (segment.type().equals("MUSIC") || segment.type().equals("VOICE"))
                return;

            _updateResizableViewAroundLayerSegment((LayerSegment) segment, animated);
        }
    }

    /**
     * Recomputes the handle frame around a layer from the segment's default and current
     * properties. The default frame is cached for later resets and aspect fits. Does nothing until
     * the texture view has been measured, because a zero width would give a zero frame.
     */
    void _updateResizableViewAroundLayerSegment(LayerSegment layerSegment, boolean animated) {
        if (resizableView != null && textureView != null && textureView.getMeasuredWidth() != 0) {
            // get main view size and layer size
            Util.Size mainViewSize = new Util.Size(textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
            // Defaults are computed for the on-screen preview size, not the project video size, so
            // the frame matches what is drawn in the texture view.
            LayerProperties defaultProp = layerSegment.defaultLayerPropertiesWithDestinationSize(mainViewSize);
            Util.Size defaultLayerSize = new Util.Size();
            // Default size is the content's natural size times the default scale. For example, a
            // 1920x1080 movie with default scale 0.5 gives a 960x540 frame.
            if (layerSegment.type().equals("MOVIE")) {
                Util.Size contentSize = ((MovieSegment) layerSegment).videoSize();
                defaultLayerSize.width = contentSize.width * defaultProp.xscale;
                defaultLayerSize.height = contentSize.height * defaultProp.yscale;
            } else if (layerSegment.type().equals("IMAGE")|| layerSegment.type().equals("DRAWING")) {
                // Drawing segments are cast to ImageSegment here, so DRAWING must stay a subtype
                // of it.
                Util.Size contentSize = ((ImageSegment) layerSegment).originalImageSize();
                defaultLayerSize.width = contentSize.width * defaultProp.xscale;
                defaultLayerSize.height = contentSize.height * defaultProp.yscale;
            } else if (layerSegment.type().equals("TEXT")) {
                // Text has no intrinsic content size, so the whole preview area is scaled instead.
                defaultLayerSize.width = textureView.getMeasuredWidth() * defaultProp.xscale;
                defaultLayerSize.height = textureView.getMeasuredHeight() * defaultProp.yscale;
            }
            Util.Point layerPosition = new Util.Point(defaultProp.position);
            // Positions are in texture view coordinates and must be converted to root view
            // coordinates, because the resizable view is placed in the root layout.
            layerPosition = Util.convertPoint(layerPosition, textureView, rootView);
            // Copies are stored so later changes to the local point and size do not alter the
            // cached defaults.
            defaultResizableViewLayerPosition = new Util.Point(layerPosition);
            defaultResizableViewLayerSize = new Util.Size(defaultLayerSize);

            // current position
            LayerProperties prop;
            int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
            // A transition endpoint is edited only when a transition is selected and
            // editingTransitionBeginOrEnd is 0 or 1. The value -1 means no endpoint, so the
            // segment's own properties apply.
            if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
                prop = layerSegment.transitionLayerProperties(transitionId, editingTransitionBeginOrEnd > 0, mainViewSize);
            } else {
                prop = layerSegment.layerPropertiesWithDestinationSize(mainViewSize);
            }
            layerPosition = new Util.Point(prop.position);
            layerPosition = Util.convertPoint(layerPosition, textureView, rootView);
            // The current scale multiplies the default size. For example, a 960x540 default with
            // xscale 1.5 becomes 1440 wide. Scale 1 is skipped because it leaves the size
            // unchanged.
            if (prop.xscale != 1) {
                defaultLayerSize.width *= prop.xscale;
            }
            if (prop.yscale != 1) {
                defaultLayerSize.height *= prop.yscale;
            }
            // The cached default size is passed along so the view can relate the current frame to
            // the unscaled one.
            resizableView.setCurrentContentPosition(layerPosition, defaultLayerSize, prop.xrotation, prop.yrotation, prop.zrotation, prop.anchorPoint, defaultResizableViewLayerSize, animated);
        }
    }

    /**
     * Shows per-segment options next to the handles. Item ids 0 to 4 must stay in step with the
     * switch in the click listener. Does nothing for a null segment or when no handles are shown.
     */
    void _popupResizableViewOptionsMenu(final Segment segment, Util.Point position) {
        if (segment == null)
        {
            return;
        }
        if (resizableView == null) {
            return;
        }

        final int editingTransitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();

        PopupMenu popupMenu;
        // In landscape the overflow menu style attribute is passed explicitly. Portrait uses the
        // default popup style.
        if (Util.isLandscape(this)) {
            popupMenu = new PopupMenu(this, resizableView, 0, R.attr.actionOverflowMenuStyle, 0);
        } else {
            popupMenu = new PopupMenu(this, resizableView);
        }


        String title = getString(R.string.main_resizable_view_options_maintain_aspect_ratio_text);
        MenuItem menuItem = popupMenu.getMenu().add(Menu.NONE, 0, 0, title);
        menuItem.setTitle(Util.addTextStyle(title, Color.WHITE, false));

        title = getString(R.string.main_resizable_view_options_restore_default_text);
        menuItem = popupMenu.getMenu().add(Menu.NONE, 1, 1, title);
        menuItem.setTitle(Util.addTextStyle(title, Color.WHITE, false));

        // Content editing and original size are offered only outside transition editing (id 0 or
        // less). Only one of them appears, depending on the segment type.
        if (segment.type().equals("TEXT") && editingTransitionId <= 0) {
            title = getString(R.string.main_resizable_view_options_edit_text_text);
            menuItem = popupMenu.getMenu().add(Menu.NONE, 2, 2, title);
            menuItem.setTitle(Util.addTextStyle(title, Color.WHITE, true));
        } else if (segment.type().equals("IMAGE") && editingTransitionId <= 0) {
            title = getString(R.string.main_resizable_view_options_original_size_text);
            menuItem = popupMenu.getMenu().add(Menu.NONE, 3, 3, title);
            menuItem.setTitle(Util.addTextStyle(title, Color.WHITE, false));
        } else if (segment.type().equals("DRAWING") && editingTransitionId <= 0) {
            title = getString(R.string.main_resizable_view_options_edit_painting_text);
            menuItem = popupMenu.getMenu().add(Menu.NONE, 4, 4, title);
            menuItem.setTitle(Util.addTextStyle(title, Color.WHITE, true));
        }

        // setup callback
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                switch (itemId) {
                    case 0:
                        _fitResizableViewToContentAspectRatio(segment);
                        break;

                    case 1:
                        _restoreResizableViewDefaults(segment);
                        break;

                    case 2:
                        _editSegmentContent(segment);
                        break;

                    case 3:
                        _setImageSegmentToOriginalSize(segment);
                        break;

                    // Id 4 shares the id 2 handler, which chooses text or drawing editing by
                    // segment type.
                    case 4:
                        _editSegmentContent(segment);
                        break;

                    default:
                        break;
                }
                return true;
            }
        });

        // popup
        popupMenu.show();
    }

    /**
     * Shrinks the current frame to the content's aspect ratio, keeping position, rotation and
     * anchor. The larger side is trimmed equally on both edges. For example, a 400x300 frame with
     * 1920x1080 content gives scale min(0.208, 0.278) = 0.208. That fits 400x225, with insets of 0
     * horizontally and 37 on top and bottom.
     */
    void _fitResizableViewToContentAspectRatio(Segment segment) {
        if (resizableView == null) {
            return;
        }
        if (segment.type().equals("MOVIE")) {
            Util.Size videoSize = ((MovieSegment) segment).videoSize();
            Util.Size contentSize = new Util.Size();
            Util.Point contentUserPosition = new Util.Point();
            float[] contentUserRotation = new float[3];
            Util.Point contentUserAnchorPoint = new Util.Point();
            resizableView.currentContentPosition(contentUserPosition, contentSize, contentUserRotation, contentUserAnchorPoint);
            float scale = Math.min(contentSize.width / videoSize.width, contentSize.height / videoSize.height);
            Util.Rect rect = new Util.Rect(0, 0, contentSize.width, contentSize.height);
            // Inset amounts are cast to int, so odd leftovers lose up to one unit per side.
            rect = Util.rectInset(rect, (int) ((rect.width - videoSize.width * scale) / 2), (int) ((rect.height - videoSize.height * scale) / 2), (int) ((rect.width - videoSize.width * scale) / 2), (int) ((rect.height - videoSize.height * scale) / 2));
            resizableView.setCurrentContentPosition(contentUserPosition, new Util.Size(rect.width, rect.height), contentUserRotation[0], contentUserRotation[1], contentUserRotation[2], contentUserAnchorPoint, defaultResizableViewLayerSize, true);
            // The geometry callback is invoked directly so the new frame is applied as if the user
            // had dragged it.
            resizableViewContentLayerGeometryDidChange(resizableView);
        } else if (segment.type().equals("IMAGE")|| segment.type().equals("DRAWING")) {
            Util.Size imageSize = ((ImageSegment) segment).originalImageSize();
            Util.Size contentSize = new Util.Size();
            Util.Point contentUserPosition = new Util.Point();
            float[] contentUserRotation = new float[3];
            Util.Point contentUserAnchorPoint = new Util.Point();
            resizableView.currentContentPosition(contentUserPosition, contentSize, contentUserRotation, contentUserAnchorPoint);
            float scale = Math.min(contentSize.width / imageSize.width, contentSize.height / imageSize.height);
            Util.Rect rect = new Util.Rect(0, 0, contentSize.width, contentSize.height);
            rect = Util.rectInset(rect, (int) ((rect.width - imageSize.width * scale) / 2), (int) ((rect.height - imageSize.height * scale) / 2), (int) ((rect.width - imageSize.width * scale) / 2), (int) ((rect.height - imageSize.height * scale) / 2));
            resizableView.setCurrentContentPosition(contentUserPosition, new Util.Size(rect.width, rect.height), contentUserRotation[0], contentUserRotation[1], contentUserRotation[2], contentUserAnchorPoint, defaultResizableViewLayerSize, true);
            resizableViewContentLayerGeometryDidChange(resizableView);
        } else if (segment.type().equals("TEXT")) {
            // Text uses the cached default frame as its aspect reference. While a transition
            // endpoint is edited, that frame is first scaled by the segment's current scale.
            Util.Size referenceSize = defaultResizableViewLayerSize;
            Util.Size contentSize = new Util.Size();
            Util.Point contentUserPosition = new Util.Point();
            float[] contentUserRotation = new float[3];
            Util.Point contentUserAnchorPoint = new Util.Point();
            LayerProperties defaultProp = segment.layerPropertiesWithDestinationSize(new Util.Size(textureView.getMeasuredWidth(), textureView.getMeasuredHeight()));
            int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
            if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
                referenceSize = new Util.Size(defaultResizableViewLayerSize.width * defaultProp.xscale, defaultResizableViewLayerSize.height * defaultProp.yscale);
            }
            resizableView.currentContentPosition(contentUserPosition, contentSize, contentUserRotation, contentUserAnchorPoint);
            float scale = Math.min(contentSize.width / referenceSize.width, contentSize.height / referenceSize.height);
            Util.Rect rect = new Util.Rect(0, 0, contentSize.width, contentSize.height);
            rect = Util.rectInset(rect, (int) ((rect.width - referenceSize.width * scale) / 2), (int) ((rect.height - referenceSize.height * scale) / 2), (int) ((rect.width - referenceSize.width * scale) / 2), (int) ((rect.height - referenceSize.height * scale) / 2));
            resizableView.setCurrentContentPosition(contentUserPosition, new Util.Size(rect.width, rect.height), contentUserRotation[0], contentUserRotation[1], contentUserRotation[2], contentUserAnchorPoint, defaultResizableViewLayerSize, true);
            resizableViewContentLayerGeometryDidChange(resizableView);
        }

        projectManager.setModified(true);
    }

    /**
     * Restores default geometry. When a transition endpoint is edited, only that endpoint is
     * reset. Otherwise the segment's user transform and crop are reset. Either way the new values
     * are pushed to the native side.
     */
    void _restoreResizableViewDefaults(Segment segment) {
        if (resizableView == null) {
            return;
        }

        // Undo is recorded before any property changes, so undoing restores the pre-reset state.
        _addUndo();

        int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
        if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
            // After the model is reset, every endpoint property is re-read and sent under its
            // numeric id: 1 transparency, 2 translation, 3 scale, 4 to 6 rotations, 7 anchor, 8
            // and 9 crop, 20 to 28 color. These ids must match what the native side expects.
            segment.setTransitionAsDefault(transitionId, editingTransitionBeginOrEnd > 0);
            boolean isBegin = editingTransitionBeginOrEnd > 0;
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isBegin, 1, segment.transitionTransparency(transitionId, isBegin), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isBegin, 2, segment.transitionTranslation(transitionId, isBegin).x, segment.transitionTranslation(transitionId, isBegin).y, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isBegin, 3, segment.transitionScale(transitionId, isBegin).x, segment.transitionScale(transitionId, isBegin).y, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isBegin, 4, segment.transitionRotation(transitionId, isBegin), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isBegin, 5, segment.transitionRotationX(transitionId, isBegin), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isBegin, 6, segment.transitionRotationY(transitionId, isBegin), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isBegin, 7, segment.transitionAnchorPoint(transitionId, isBegin).x, segment.transitionAnchorPoint(transitionId, isBegin).y, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isBegin, 8, segment.transitionCropTopLeft(transitionId, isBegin).x, segment.transitionCropTopLeft(transitionId, isBegin).y, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isBegin, 9, segment.transitionCropBottomRight(transitionId, isBegin).x, segment.transitionCropBottomRight(transitionId, isBegin).y, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isBegin, 20, (float) segment.transitionColorSaturation(transitionId, isBegin), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isBegin, 21, (float) segment.transitionColorBrightness(transitionId, isBegin), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isBegin, 22, (float) segment.transitionColorContrast(transitionId, isBegin), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isBegin, 23, (float) segment.transitionColorWhiteBalance(transitionId, isBegin), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isBegin, 24, (float) segment.transitionColorExposure(transitionId, isBegin), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isBegin, 25, (float) segment.transitionColorHue(transitionId, isBegin), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isBegin, 26, (float) segment.transitionColorRed(transitionId, isBegin), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isBegin, 27, (float) segment.transitionColorGreen(transitionId, isBegin), 0, 0, 0);
            jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, isBegin, 28, (float) segment.transitionColorBlue(transitionId, isBegin), 0, 0, 0);
            if (segment.type().equals("MOVIE")) {
                // Mix volume (id 15) goes to the segment's second native id, and only for movies.
                jniSetSegmentTransitionProperty(segment.getAvId2(), transitionId, isBegin, 15, segment.transitionMixVolume(transitionId, isBegin), 0, 0, 0);
            }
        } else {
            // Flip is reset in the model but is not among the properties sent below.
            segment.setUserTransformTranslation(new Util.Point());
            segment.setUserTransformScale(new Util.Point(1, 1));
            segment.setUserTransformRotation(0);
            segment.setUserTransformRotationX(0);
            segment.setUserTransformRotationY(0);
            segment.setUserTransformFlip(0);
            // Anchor (0.5, 0.5) is the layer centre.
            segment.setUserTransformAnchorPoint(new Util.Point(0.5f, 0.5f));
            segment.setCropTopLeft(Segment.SEGMENT_DEFAULT_CROP_TOP_LEFT);
            segment.setCropBottomRight(Segment.SEGMENT_DEFAULT_CROP_BOTTOM_RIGHT);
            jniSetSegmentProperty(segment.getAvId(), 2, segment.userTransformTranslation().x, segment.userTransformTranslation().y, 0, 0);
            jniSetSegmentProperty(segment.getAvId(), 3, segment.userTransformScale().x, segment.userTransformScale().y, 0, 0);
            jniSetSegmentProperty(segment.getAvId(), 4, segment.userTransformRotation(), 0, 0, 0);
            jniSetSegmentProperty(segment.getAvId(), 5, segment.userTransformRotationX(), 0, 0, 0);
            jniSetSegmentProperty(segment.getAvId(), 6, segment.userTransformRotationY(), 0, 0, 0);
            jniSetSegmentProperty(segment.getAvId(), 7, segment.userTransformAnchorPoint().x, segment.userTransformAnchorPoint().y, 0, 0);
            jniSetSegmentProperty(segment.getAvId(), 8, segment.cropTopLeft().x, segment.cropTopLeft().y, 0, 0);
            jniSetSegmentProperty(segment.getAvId(), 9, segment.cropBottomRight().x, segment.cropBottomRight().y, 0, 0);
        }
        _updateEditingSegmentToolBarButtons();
        _updateResizableViewWithAnimation(true);
        // Playback is prepared again so the preview reflects the reset values.
        _preparePlay(0);

        // dirty
        projectManager.setModified(true);
    }

    void _editSegmentContent(Segment segment) {
        if (segment.type().equals("TEXT")) {
            _editTextOnSegment((TextSegment) segment);
        } else if (segment.type().equals("DRAWING")) {
            _editDrawingOnSegment((DrawingSegment) segment);
        }
    }

    /**
     * Sets the user scale so an image shows at its original pixel size. The scale is the inverse
     * of the default scale, so a default of 0.5 gives a user scale of 2. Defaults here use
     * videoSize, not the preview size. Only IMAGE segments are handled. Any other type, or no
     * handles shown, leaves the segment unchanged.
     */
    void _setImageSegmentToOriginalSize(Segment segment) {
        if (resizableView == null) {
            return;
        }
        if (segment.type().equals("IMAGE")) {
            _addUndo();

            LayerProperties defaultProp = segment.defaultLayerPropertiesWithDestinationSize(videoSize);
            Util.Size imageSize = ((ImageSegment) segment).originalImageSize();
            Util.Size defaultLayerSize = new Util.Size(imageSize.width * defaultProp.xscale, imageSize.height * defaultProp.yscale);
            float xScale = imageSize.width / defaultLayerSize.width;
            float yScale = imageSize.height / defaultLayerSize.height;
            segment.setUserTransformScale(new Util.Point(xScale, yScale));

            jniSetSegmentProperty(segment.getAvId(), 3, segment.userTransformScale().x, segment.userTransformScale().y, 0, 0);
            _updateEditingSegmentToolBarButtons();
            _updateResizableViewWithAnimation(true);
            _preparePlay(0);

            // dirty
            projectManager.setModified(true);
        }
    }

    /**
     * Syncs handles and toolbar buttons with the playhead while a segment is edited. Toolbar tag 3
     * selects transition editing. Any other tag, or no second toolbar, selects ordinary segment
     * editing.
     */
    void _adjustEditingControlStates(float pointerTime) {
        if (editAreaScrollView.isEditing()) {
            Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
            if (scrollableToolBar2 == null || (Integer) scrollableToolBar2.getTag() != EDITING_MOVIE_TRANSITION_TOOLBAR_TAG) {
                // Handles are shown only while the playhead is inside the editable area, and are
                // created or removed only on a state change.
                if (segment.inSegmentEditableArea(pointerTime)) {
                    if (resizableView == null) {
                        _showResizableViewAroundSegment(segment);
                        _updateEditingSegmentToolBarButtons();
                    }
                } else if (resizableView != null) {
                    _hideResizableView();
                    _updateEditingSegmentToolBarButtons();
                }

                boolean inRange = true;
                // The range is half-open: the start is included and start plus duration is
                // excluded.
                if ((pointerTime < segment.rangeStart()) || (pointerTime >= segment.rangeStart() + segment.rangeDuration())) {
                    inRange = false;
                }
                // Buttons are refreshed only when the in-range state flips, not on every pointer
                // move.
                if (timeInImageSegmentTimeRange != inRange) {
                    _updateEditingSegmentToolBarButtons();
                }
                timeInImageSegmentTimeRange = inRange;
            } else {
                if (editAreaScrollView.getEditingSegmentView().getTransitionId() > 0) {
                    int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
                    float beginTime = segment.transitionStart(transitionId) + segment.rangeStart();
                    float endTime = beginTime + segment.transitionDuration(transitionId);
                    float transitionDuration = segment.transitionDuration(transitionId);
                    // The endpoint handles appear only within 0.1 of the transition's begin or
                    // end. Transitions shorter than 0.2 never show them, which keeps the two
                    // windows from overlapping. The begin time is tested first and gives 1. The
                    // end time gives 0.
                    if (transitionDuration >= 0.2 && (Util.compareTime(beginTime, pointerTime, 0.1f) == 0 || Util.compareTime(endTime, pointerTime, 0.1f) == 0)) {
                        editingTransitionBeginOrEnd = Util.compareTime(beginTime, pointerTime, 0.1f) == 0 ? 1 : 0;
                        if (resizableView == null) {
                            _updateEditingMovieTransitionToolBarButtons();
                            _showResizableViewAroundSegment(segment);
                        }
                    } else {
                        editingTransitionBeginOrEnd = -1;
                        if (resizableView != null) {
                            _updateEditingMovieTransitionToolBarButtons();
                            _hideResizableView();
                        }

                        // Away from the endpoints, audio segments refresh the toolbar whenever the
                        // volume button is still enabled, so its state tracks the playhead.
                        if (segment.type().equals("MUSIC") || segment.type().equals("VOICE")) {
                            ImageButton buttonVolume = scrollableToolBar2.buttonByCommandId(R.integer.commandid_movietransition_volume);
                            if (buttonVolume.isEnabled()) {
                                _updateEditingMovieTransitionToolBarButtons();
                            }
                        }
                    }
                } else {
                    // With no transition selected, -1 makes later geometry edits apply to the
                    // segment itself.
                    editingTransitionBeginOrEnd = -1;
                    if (resizableView != null) {
                        _updateEditingMovieTransitionToolBarButtons();
                        _hideResizableView();
                    }
                }
            }
        }
    }

    /**
     * Uses the current playhead time as the reference point.
     */
    void _showEditingSegmentToolBarForSegment(Segment segment) {
        _showEditingSegmentToolBarForSegment(segment, _currentPointerTime());
    }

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
        scrollableToolBar.setTag(Integer.valueOf(EDITING_SEGMENT_TOOLBAR_TAG));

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
        if (scrollableToolBar != null && ((Integer) scrollableToolBar.getTag()) == EDITING_SEGMENT_TOOLBAR_TAG) {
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
        if (scrollableToolBar2 != null && ((Integer) scrollableToolBar2.getTag()) == EDITING_MOVIE_TRANSITION_TOOLBAR_TAG) {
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

    /**
     * Builds the secondary toolbar for editing the transitions of the segment being edited. It
     * does nothing unless the edit area is in editing mode. Voice and music segments get only the
     * navigation, transition and volume buttons. Other segments also get the visual transform
     * buttons and the easing-function button.
     */
    void _showEditingMovieTransitionToolBar() {
        // Any existing secondary toolbar is removed first, so only one is ever shown at a time.
        _hideScrollableToolBar2();
        if (editAreaScrollView.isEditing()) {
            Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
            int tId = editAreaScrollView.getEditingSegmentView().getTransitionId();
            this.scrollableToolBar2 = ScrollableToolBar.newInstance(this);
            this.scrollableToolBar2.setObserver(this);
            // The tag marks this bar as the transition toolbar, separate from the other secondary
            // bars that share the same field.
            this.scrollableToolBar2.setTag(EDITING_MOVIE_TRANSITION_TOOLBAR_TAG);
            this.scrollableToolBar2.addButton(R.drawable.back, R.drawable.back2, R.string.main_toolbar_button_tooltip_back_text, R.integer.commandid_movietransition_done, 0);
            this.scrollableToolBar2.addButton(R.drawable.add, R.drawable.add2, R.string.main_toolbar_button_tooltip_add_transition_text, R.integer.commandid_movietransition_add, 0);
            this.scrollableToolBar2.addButton(R.drawable.duplicate, R.drawable.duplicate2, R.string.main_toolbar_button_tooltip_duplicate_text, R.integer.commandid_movietransition_duplicate, 0);
            this.scrollableToolBar2.addButton(R.drawable.remove, R.drawable.remove2, R.string.main_toolbar_button_tooltip_remove_text, R.integer.commandid_movietransition_remove, 0);
            this.scrollableToolBar2.addSeperator(R.drawable.seperator);
            // The volume button appears only when the segment carries audio, whatever its type.
            if (segment.hasAudio()) {
                this.scrollableToolBar2.addButton(R.drawable.volume, R.drawable.volume2, R.string.main_toolbar_button_tooltip_volume_text, R.integer.commandid_movietransition_volume, 0);
            }
            // Audio-only segment types have no picture, so crop, colour, rotation, flip, resize
            // and easing do not apply to them.
            if (!(segment.type().equals("MUSIC") || segment.type().equals("VOICE"))) {
                this.scrollableToolBar2.addButton(R.drawable.transparency, R.drawable.transparency2, R.string.main_toolbar_button_tooltip_transparency_text, R.integer.commandid_movietransition_transparency, 0);
                this.scrollableToolBar2.addButton(R.drawable.crop, R.drawable.crop2, R.string.main_toolbar_button_tooltip_crop_text, R.integer.commandid_movietransition_crop, 0);
                this.scrollableToolBar2.addButton(R.drawable.colors, R.drawable.colors2, R.string.main_toolbar_button_tooltip_colors_text, R.integer.commandid_movietransition_colors, 0);
                this.scrollableToolBar2.addButton(R.drawable.rotate_neg_90, R.drawable.rotate_neg_902, R.string.main_toolbar_button_tooltip_rotate_neg_90_text, R.integer.commandid_movietransition_rotate_clockwise, 0);
                this.scrollableToolBar2.addButton(R.drawable.rotate_pos_90, R.drawable.rotate_pos_902, R.string.main_toolbar_button_tooltip_rotate_pos_90_text, R.integer.commandid_movietransition_rotate_counterclockwise, 0);
                this.scrollableToolBar2.addButton(R.drawable.hflip, R.drawable.hflip2, R.string.main_toolbar_button_tooltip_hflip_text, R.integer.commandid_movietransition_flip_horizontally, 0);
                this.scrollableToolBar2.addButton(R.drawable.vflip, R.drawable.vflip2, R.string.main_toolbar_button_tooltip_vflip_text, R.integer.commandid_movietransition_flip_vertically, 0);
                this.scrollableToolBar2.addSeperator(R.drawable.seperator);
                this.scrollableToolBar2.addButton(R.drawable.resize, R.drawable.resize2, R.string.main_toolbar_button_tooltip_resize_text, R.integer.commandid_movietransition_maintain_ratio, 0);
                this.scrollableToolBar2.addButton(R.drawable.reload, R.drawable.reload2, R.string.main_toolbar_button_tooltip_reload_text, R.integer.commandid_movietransition_restore_default, 0);

                this.scrollableToolBar2.addSeperator(R.drawable.seperator);
                // The icon and hint reflect the easing of the transition currently selected. With
                // no transition selected (tId <= 0), they show linear.
                this.scrollableToolBar2.addButton(
                        _easingFunctionIconImageOfTransition(segment, tId, false),
                        _easingFunctionIconImageOfTransition(segment, tId, true),
                        _easingFunctionHintTextOfTransition(segment, tId),
                        R.integer.commandid_movietransition_easingfunction, 0);
            }
            // With only a few buttons, the bar is centred rather than left-aligned.
            if (segment.type().equals("MUSIC") || segment.type().equals("VOICE")) {
                this.scrollableToolBar2.setCenterGravity();
            }
            this.scrollableToolBar2.showInLayout(rootView);
            // Button states are refreshed only after the bar is in the layout, so they apply to
            // buttons that already exist.
            _updateEditingMovieTransitionToolBarButtons();

            // The add-transition tip is shown only while the segment has no transitions. It is
            // anchored to the add button, so the bar must be laid out first.
            if (this.editAreaScrollView.getEditingSegmentView().getSegment().transitionCount() <= 0) {
                TipManager tm = TipManager.sharedTipManager();
                tm.showTip("AddTransitionButtonTip", this.scrollableToolBar2.buttonByCommandId(R.integer.commandid_movietransition_add), 500, Util.isLandscape(this));
            }
        }
    }

    /**
     * Selects the segment's first transition when none is selected yet. An existing selection is
     * left as it is, and a segment without transitions is left unchanged.
     */
    void _enterEditingFirstTransition() {
        if (this.editAreaScrollView.getEditingSegmentView() != null && this.editAreaScrollView.getEditingSegmentView().getTransitionId() <= 0 && this.editAreaScrollView.getEditingSegmentView().getSegment().transitionCount() > 0) {
            this.editAreaScrollView.getEditingSegmentView().setTransitionId(this.editAreaScrollView.getEditingSegmentView().getSegment().transitionIdAtIndex(0));
        }
    }

    /**
     * Maps a transition's easing type to its toolbar icon. The highlighted flag picks the pressed
     * variant. Types 1 to 16 are mapped, and any other value returns 0.
     */
    int _easingFunctionIconImageOfTransition(Segment segment, int tId, boolean highlighted) {
        int imageId = 0;
        // A tId of zero or below means no transition is selected, and the linear icon is used.
        if (tId <= 0) {
            if (highlighted) {
                imageId = R.drawable.easing_linear2;
            } else {
                imageId = R.drawable.easing_linear;
            }
        } else {
            int easingType = segment.transitionEasingFunction(tId);
            switch (easingType) {
                case 1:
                    if (highlighted) {
                        imageId = R.drawable.easing_linear2;
                    } else {
                        imageId = R.drawable.easing_linear;
                    }
                    break;
                case 2:
                    if (highlighted) {
                        imageId = R.drawable.easing_in_default2;
                    } else {
                        imageId = R.drawable.easing_in_default;
                    }
                    break;
                case 3:
                    if (highlighted) {
                        imageId = R.drawable.easing_out_default2;
                    } else {
                        imageId = R.drawable.easing_out_default;
                    }
                    break;
                case 4:
                    if (highlighted) {
                        imageId = R.drawable.easing_inout_default2;
                    } else {
                        imageId = R.drawable.easing_inout_default;
                    }
                    break;
                case 5:
                    if (highlighted) {
                        imageId = R.drawable.easing_in_circular2;
                    } else {
                        imageId = R.drawable.easing_in_circular;
                    }
                    break;
                case 6:
                    if (highlighted) {
                        imageId = R.drawable.easing_out_circular2;
                    } else {
                        imageId = R.drawable.easing_out_circular;
                    }
                    break;
                case 7:
                    if (highlighted) {
                        imageId = R.drawable.easing_inout_circular2;
                    } else {
                        imageId = R.drawable.easing_inout_circular;
                    }
                    break;
                case 8:
                    if (highlighted) {
                        imageId = R.drawable.easing_in_back2;
                    } else {
                        imageId = R.drawable.easing_in_back;
                    }
                    break;
                case 9:
                    if (highlighted) {
                        imageId = R.drawable.easing_out_back2;
                    } else {
                        imageId = R.drawable.easing_out_back;
                    }
                    break;
                case 10:
                    if (highlighted) {
                        imageId = R.drawable.easing_inout_back2;
                    } else {
                        imageId = R.drawable.easing_inout_back;
                    }
                    break;
                case 11:
                    if (highlighted) {
                        imageId = R.drawable.easing_in_elastic2;
                    } else {
                        imageId = R.drawable.easing_in_elastic;
                    }
                    break;
                case 12:
                    if (highlighted) {
                        imageId = R.drawable.easing_out_elastic2;
                    } else {
                        imageId = R.drawable.easing_out_elastic;
                    }
                    break;
                case 13:
                    if (highlighted) {
                        imageId = R.drawable.easing_inout_elastic2;
                    } else {
                        imageId = R.drawable.easing_inout_elastic;
                    }
                    break;
                case 14:
                    if (highlighted) {
                        imageId = R.drawable.easing_in_bounce2;
                    } else {
                        imageId = R.drawable.easing_in_bounce;
                    }
                    break;
                case 15:
                    if (highlighted) {
                        imageId = R.drawable.easing_out_bounce2;
                    } else {
                        imageId = R.drawable.easing_out_bounce;
                    }
                    break;
                case 16:
                    if (highlighted) {
                        imageId = R.drawable.easing_inout_bounce2;
                    } else {
                        imageId = R.drawable.easing_inout_bounce;
                    }
                    break;
            }
        }
        return imageId;
    }

    /**
     * Builds the tooltip for the easing button. It uses the same type numbering as the icon
     * mapping above, so the two switches must be kept in step. An unmapped type returns null.
     */
    String _easingFunctionHintTextOfTransition(Segment segment, int tId) {
        String text = null;
        if (tId <= 0) {
            text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_linear_text));
        } else {
            int easingType = segment.transitionEasingFunction(tId);
            switch (easingType) {
                case 1:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_linear_text));
                    break;
                case 2:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_in_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_smooth_text));
                    break;
                case 3:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_out_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_smooth_text));
                    break;
                case 4:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_inout_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_smooth_text));
                    break;
                case 5:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_in_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_circular_text));
                    break;
                case 6:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_out_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_circular_text));
                    break;
                case 7:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_inout_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_circular_text));
                    break;
                case 8:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_in_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_back_text));
                    break;
                case 9:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_out_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_back_text));
                    break;
                case 10:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_inout_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_back_text));
                    break;
                case 11:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_in_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_elastic_text));
                    break;
                case 12:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_out_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_elastic_text));
                    break;
                case 13:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_inout_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_elastic_text));
                    break;
                case 14:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_in_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_bounce_text));
                    break;
                case 15:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_out_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_bounce_text));
                    break;
                case 16:
                    text = String.format(getString(R.string.main_toolbar_button_tooltip_easing_type_inout_format_text), getString(R.string.main_toolbar_button_tooltip_easing_type_bounce_text));
                    break;
            }
        }
        return text;
    }

    /**
     * Alignment 0 is left and 2 is right. Every other value, including 1, falls back to centre.
     * The hint-text mapping and the editor gravity in _editTextOnSegment follow the same rule.
     */
    int _textAlignmentIconImageForTextSegment(TextSegment textSegment, boolean highlighted) {
        int imageId;
        switch (textSegment.alignment()) {
            case 0:
                if (highlighted) {
                    imageId = R.drawable.left_align2;
                } else {
                    imageId = R.drawable.left_align;
                }
                break;
            case 2:
                if (highlighted) {
                    imageId = R.drawable.right_align2;
                } else {
                    imageId = R.drawable.right_align;
                }
                break;
            default:
                if (highlighted) {
                    imageId = R.drawable.center_align2;
                } else {
                    imageId = R.drawable.center_align;
                }
                break;
        }
        return imageId;
    }

    int _textAlignmentHintTextForTextSegment(TextSegment textSegment) {
        int textId;
        switch (textSegment.alignment()) {
            case 0:
                textId = R.string.main_toolbar_button_tooltip_left_align_text;
                break;
            case 2:
                textId = R.string.main_toolbar_button_tooltip_right_align_text;
                break;
            default:
                textId = R.string.main_toolbar_button_tooltip_center_align_text;
                break;
        }
        return textId;
    }

    /**
     * The caller must pass a view whose segment is a TextSegment, because of the cast.
     */
    void _toEditText(final SegmentView segmentView) {
        segmentView.setEditing(true);
        _editTextOnSegment((TextSegment) segmentView.getSegment());
    }

    /**
     * Adds a 2-second text segment on the current track and opens the text editor on it after a
     * short delay. Nothing happens unless an empty track view exists.
     */
    void _newTextSegment() {
        float pointerTime = _currentPointerTime();
        if (newEmptyTrackView != null) {
            TrackView trackView = currentTrackView;
            float startTime = pointerTime;
            _addUndo();
            // On an existing track, the segment starts at whichever is later: the track's first
            // free time or the pointer. For example, free time 4.0 and pointer 3.2 give a start of
            // 4.0. On the empty track, the pointer time is used as it is.
            if (currentTrackView != newEmptyTrackView) {
                startTime = currentTrackView.startTimeForAddSegment();
                if (pointerTime > startTime) {
                    startTime = pointerTime;
                }
                // For a positive start, the view scrolls and seeks 0.01 s past it, which places
                // the pointer inside the new segment. A start of 0 is kept at 0 so the time never
                // goes negative.
                _scrollEditAreaToTime(startTime > 0.0f ? startTime + 0.01f : startTime, true);
                _seekToTime(startTime > 0.0f ? startTime + 0.01f : startTime, true);
            }
            final Segment segment = new TextSegment("", startTime, 2.0f, this, UserHabits.getInstance(this), videoSize);
            segment.setListener(this);
            segment.setRangeDuration(2.0f);
            final SegmentView segmentView = trackView.addSegment(segment);
            segmentView.setSegment(segment);
            // The track id is read from the track view's tag, so that tag must hold an Integer.
            segment.setTrackId((Integer) trackView.getTag());
            segmentView.updateSegmentWithScale(scale, true);
            trackView.setType("TEXT");
            gutterAreaScrollView.setButtonType((Integer) trackView.getTag(), "TEXT");

            if (segment != null) {
                projectManager.addSegment(segment, segmentView);
                editAreaScrollView.registerStateObserverForSegmentView(segmentView);
                // Once the empty track has been used, a new empty track is added so one is always
                // available for the next insertion.
                if (trackView == newEmptyTrackView) {
                    _addEmptySegment();
                }
                final SegmentView toEditSegmentView = segmentView;
                Handler handler = new Handler();
                // The 500 ms delay lets the new segment view be laid out before the editor reads
                // its geometry.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        _toEditText(toEditSegmentView);
                    }
                }, 500);
            }
        }
    }

    /**
     * Opens an on-screen EditText over the preview that matches the segment's alignment, font and
     * scaled size. While an editor is already open, further calls are ignored.
     */
    void _editTextOnSegment(TextSegment textSegment) {
        if (this.textView == null) {
            final String text = textSegment.text();
            final EditText textView = new EditText(this);
            textView.setBackgroundColor(Color.BLACK);
            textView.setText(text);
            switch (textSegment.alignment()) {
                case 0:
                    textView.setGravity(Gravity.LEFT);
                    break;
                case 2:
                    textView.setGravity(Gravity.RIGHT);
                    break;
                default:
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    break;
            }
            // The scale factor converts video pixels to preview pixels. For example, a 540 px
            // preview of a 1080 px video gives previewToVideoScale = 0.5, so a 48 px font is
            // shown at 24 px.
            float previewToVideoScale = textureView.getMeasuredWidth() / videoSize.width;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSegment.fontSizeInVideoSize(videoSize) * previewToVideoScale));
            textView.setTextColor(Color.WHITE);
            // User-installed fonts take precedence over bundled ones. If the font is found in
            // neither place, sans-serif is used.
            String fontPath = FontManager.findUserFont(textSegment.fontName());
            if (fontPath == null) {
                fontPath = FontManager.findFont(textSegment.fontName());
            }
            if (fontPath != null) {
                textView.setTypeface(Typeface.createFromFile(fontPath));
            } else {
                textView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            }
            // The negative top padding raises the text by 5 dp to line up better with the rendered
            // preview.
            textView.setPadding(0, Util.dip2px(this, 5.0f) * -1, 0, 0);
            rootView.addView(textView);

            // The field is assigned before positioning because _adjustEditTextPosition does
            // nothing while textView is null.
            this.textView = textView;
            _adjustEditTextPosition();

            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);
            textView.requestFocus();

            // While editing, the resize handles and toolbar are hidden and the edit area stops
            // taking touches. _endEditText restores all of this.
            _hideResizableView();
            _hideScrollableToolBarTemporarily();
            _setNavigationRightBarButtonItemAsDone();
            editAreaScrollView.setUserInteractionEnabled(false);

            // The keyboard is requested 50 ms later, after the view is attached and focused. An
            // immediate request may not open it.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager) MainActivity.this.textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(MainActivity.this.textView, 0);
                }
            }, 50);

            TipManager tm = TipManager.sharedTipManager();
            tm.hideTip();
        }
    }

    /**
     * Commits the editor's text to the editing segment, then tears the editor down after a delay.
     * It requires both an open editor and an editing segment view, which must hold a TextSegment.
     */
    void _endEditText() {
        if (textView != null && editAreaScrollView.getEditingSegmentView() != null) {
            TextSegment segment = (TextSegment) editAreaScrollView.getEditingSegmentView().getSegment();
            if (segment != null) {
                // An undo step is recorded and the project is marked modified only when the text
                // actually changed. The text is still written back either way.
                if (!segment.text().equals(textView.getText().toString())) {
                    _addUndo();
                    projectManager.setModified(true);
                }
                segment.setText(textView.getText().toString());
                // The native side receives the new text before the segment view is refreshed and
                // playback is re-prepared.
                jniSetTextSegmentText(segment.getAvId(), segment.text());
                projectManager.segmentViewBySegment(segment).updateSegmentWithScale(scale, false);
                _preparePlay(0);
            }

            // Teardown runs 100 ms later. Until then the textView field still refers to the open
            // editor, and the runnable reads the field, not a copy.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);

                    textView.clearFocus();
                    rootView.removeView(textView);
                    textView = null;

                    _setNavigationRightBarButtonItemAsNormal();
                    _restoreTemporarilyHiddenScrollableToolBar();
                    editAreaScrollView.setUserInteractionEnabled(true);

                    Handler handler = new Handler();
                    // Control states are recomputed only after the toolbar is back, 500 ms later,
                    // at the current pointer time.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _adjustEditingControlStates(_currentPointerTime());
                        }
                    }, 500);
                }
            }, 100);

            TipManager tm = TipManager.sharedTipManager();
            tm.showTip("ToolButtonHelpTip", this.scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_edit_transition), 1000, Util.isLandscape(this));
        }
    }

    /**
     * Places the editor over the text's on-screen frame and clamps it to the root view. This
     * requires an editing segment view holding a TextSegment.
     */
    void _adjustEditTextPosition() {
        if (textView != null) {
            TextSegment segment = (TextSegment) editAreaScrollView.getEditingSegmentView().getSegment();
            Util.Size playbackSize = new Util.Size(textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
            LayerProperties defaultProp = segment.defaultLayerPropertiesWithDestinationSize(playbackSize);
            LayerProperties prop = segment.layerPropertiesWithDestinationSize(playbackSize);
            // This is the same preview-to-video scale used when the editor was created. The font
            // size set below uses it so it tracks any change in preview size.
            float previewToVideoScale = playbackSize.width / videoSize.width;
            // The frame size is the preview size times the default scale times the current scale.
            // For example, a 400 px preview with default xscale 0.5 and current xscale 1.2 gives a
            // width of 240 px.
            Util.Rect frame = new Util.Rect(0, 0, playbackSize.width * defaultProp.xscale * prop.xscale, playbackSize.height * defaultProp.yscale * prop.yscale);
            Util.Point position = new Util.Point(prop.position);
            // The layer position is in preview coordinates, but the editor is a child of the root
            // view, so the point is converted.
            position = Util.convertPoint(position, textureView, rootView);
            textView.setLayoutParams(Util.layoutParamsByFrame(frame));
            // The position is the frame's centre, so half of the frame size is subtracted to get
            // the top-left corner.
            float x = position.x - frame.width / 2.0f;
            float y = position.y - frame.height / 2.0f;
            // Keep the editor inside the root view
            if (x < 0) {
                x = 0;
            }
            // The right-edge clamp runs after the left one. A frame wider than the root view
            // therefore ends up with a negative x, with its right edge aligned. The same applies
            // vertically.
            if (frame.width + x > rootView.getMeasuredWidth()) {
                x = rootView.getMeasuredWidth() - frame.width;
            }
            if (y < 0) {
                y = 0;
            }
            if (frame.height + y > rootView.getMeasuredHeight()) {
                y = rootView.getMeasuredHeight() - frame.height;
            }
            textView.setX(x);
            textView.setY(y);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, segment.fontSizeInVideoSize(videoSize) * previewToVideoScale);
            // The editor is raised above the other children so overlays added later do not cover
            // it.
            rootView.bringChildToFront(textView);
        }
    }

    // Drawing
    void _toEditDrawing(final SegmentView segmentView) {
        segmentView.setEditing(true);

        DrawingSegment segment = (DrawingSegment) segmentView.getSegment();
        _editDrawingOnSegment(segment);
    }

    void _newDrawingSegment() {
        float time = _currentPointerTime();

        if (newEmptyTrackView != null) {
            TrackView trackView = currentTrackView;
            String segmentType = "DRAWING";
            float duration = 2.0f;

            _addUndo();

            float startTime = time;
            // When the current track is not the empty placeholder, the new drawing is placed after
            // existing content there, or at the pointer if that is later.
            if (currentTrackView != newEmptyTrackView) {
                startTime = currentTrackView.startTimeForAddSegment();
                startTime = time > startTime ? time : startTime;
                // A nudge of 0.01 s past the start puts the pointer inside the new segment rather
                // than on its boundary.
                _scrollEditAreaToTime(startTime > 0 ? startTime + 0.01f : startTime, true);

                _seekToTime(startTime > 0 ? startTime + 0.01f : startTime, true);
            }

            Util.Size videoSize = _videoSizeForExport();
            final Segment segment = new DrawingSegment(videoSize, startTime, duration, this, UserHabits.getInstance(this));
            segment.setListener(this);
            segment.setRangeDuration(duration);

            final SegmentView segmentView = trackView.addSegment(segment);
            segmentView.setSegment(segment);
            segment.setTrackId((int) trackView.getTag());
            segmentView.updateSegmentWithScale(scale, true);
            trackView.setType(segmentType);
            gutterAreaScrollView.setButtonType((int) trackView.getTag(), segmentType);
            if (segment != null) {
                projectManager.addSegment(segment, segmentView);
                editAreaScrollView.registerStateObserverForSegmentView(segmentView);
                // Using the empty placeholder track turns it into a real track, so a fresh empty
                // track is added to keep one available.
                if (trackView == newEmptyTrackView) {
                    _addEmptySegment();
                }

                // delay to edit the segment
                final SegmentView toEditSegmentView = segmentView;
                Handler handler = new Handler();
                // The editor opens after a delay so the new segment view is added and laid out
                // first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _toEditDrawing(toEditSegmentView);
                    }
                }, 500);
            }
        }
    }

    void _editDrawingOnSegment(final DrawingSegment segment) {
        // Only one drawing session runs at a time; a second call while the canvas exists does
        // nothing.
        if (canvasView == null) {
            Util.Size videoSize = _videoSizeForExport();

            Util.Size screenSize = Util.getScreenSizeInPixelsRegardlessDeviceOrientation(this);
            // Canvas size is orientation-independent: the shorter root side is width, the longer
            // one height.
            Util.Size canvasSize = new Util.Size(Math.min(rootView.getMeasuredWidth(), rootView.getMeasuredHeight()), Math.max(rootView.getMeasuredWidth(), rootView.getMeasuredHeight()));

            // textureView
            Util.Rect textureViewFrame = new Util.Rect(0, 0, textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
            Util.Rect textureViewFrameOnRootView = Util.convertRect(textureViewFrame, textureView, rootView);
            Util.Rect frame = textureViewFrameOnRootView;

            Bitmap image = segment.fileImage();

            // font view, hidden until needed
            Util.Rect movableFontViewFrame = new Util.Rect(getResources().getDimensionPixelSize(R.dimen.main_drawing_font_view_left_margin), getResources().getDimensionPixelSize(R.dimen.main_drawing_font_view_top_margin), 100.0f, 20.0f);
            Util.Rect movableFontViewFrameInLandscape = new Util.Rect(getResources().getDimensionPixelSize(R.dimen.main_drawing_font_view_left_margin), getResources().getDimensionPixelSize(R.dimen.main_drawing_font_view_top_margin), 100.0f, 20.0f);
            MovableFontView movableFontView = new MovableFontView(this, movableFontViewFrame, movableFontViewFrameInLandscape, Util.isLandscape(this));
            movableFontView.setVisibility(View.INVISIBLE);
            movableFontView.setFontViewListener(this);
            rootView.addView(movableFontView);
            this.movableFontView = movableFontView;

            CanvasView canvasView = new CanvasView(this, frame, videoSize);
            canvasView.setCanvasImage(image);
            canvasView.setListener(this);
            canvasView.setFontName(movableFontView.fontName());

            // keep the segment from being drawn by the player while it is edited
            jniSetSegmentEnabled(segment.getAvId(), false);
            rootView.addView(canvasView);
            this.canvasView = canvasView;

            Util.Rect movableColorViewFrame;

            int movableColorViewSize = getResources().getDimensionPixelSize(R.dimen.main_drawing_color_view_size);
            int movableColorViewWidth = movableColorViewSize;
            int movableColorViewHeight = movableColorViewSize;

            int drawingToolButtonSize = getResources().getDimensionPixelSize(R.dimen.main_drawing_tool_button_bounds_width);

            int drawingToolsViewWidth = drawingToolButtonSize * 6; // portrait
            int drawingToolsViewHeight = drawingToolButtonSize * 2; // portrait

            int drawingToolsViewWidthInLandscape = drawingToolButtonSize * 3;
            int drawingToolsViewHeightInLandscape = drawingToolButtonSize * 4;

            int titleBarHeight = titleBar.getMeasuredHeight();

            // Portrait splits the spare screen width into three equal gaps: left of the color
            // view, between the two views, and right of the tools view.
            int portraitGap = (int) ((screenSize.width - movableColorViewWidth - drawingToolsViewWidth) / 3.0f);
            int portraitColorViewBottomMargin = Util.dip2px(this, 20);
            if (Util.isPad(this)) {
                portraitColorViewBottomMargin = Util.dip2px(this, 50);
            }

            // Landscape splits the spare height the same way, after leaving room for the title
            // bar.
            int landscapeGap = (int) ((screenSize.width - titleBarHeight - movableColorViewHeight - drawingToolsViewHeightInLandscape) / 3.0f);
            int landscapeColorViewRightMargin = Util.dip2px(this, 20);
            if (Util.isPad(this)) {
                landscapeColorViewRightMargin = Util.dip2px(this, 50);
            }

            movableColorViewFrame = new Util.Rect(portraitGap, canvasSize.height - movableColorViewWidth - portraitColorViewBottomMargin, movableColorViewWidth, movableColorViewHeight);
            Util.Rect movableColorViewFrameInLandscape = new Util.Rect(screenSize.height - movableColorViewWidth - landscapeColorViewRightMargin, titleBarHeight + landscapeGap + drawingToolsViewHeightInLandscape + landscapeGap, movableColorViewWidth, movableColorViewHeight);

            MovableColorView movableColorView = new MovableColorView(this, movableColorViewFrame, movableColorViewFrameInLandscape, Util.isLandscape(this));

            movableColorView.setCanvasSize(videoSize);
            movableColorView.setColorViewListener(this);
            rootView.addView(movableColorView);
            this.movableColorView = movableColorView;

            Util.Rect movableDrawingToolsViewFrame;
            movableDrawingToolsViewFrame = new Util.Rect(portraitGap + movableColorViewWidth + portraitGap, canvasSize.height - drawingToolsViewHeight - portraitColorViewBottomMargin, drawingToolsViewWidth, drawingToolsViewHeight);

            Util.Rect movableDrawingToolsViewFrameInLandscape = new Util.Rect(screenSize.height - drawingToolsViewWidthInLandscape - landscapeColorViewRightMargin, titleBarHeight + landscapeGap, drawingToolsViewWidthInLandscape, drawingToolsViewHeightInLandscape);

            MovableDrawingToolsView movableDrawingToolsView = new MovableDrawingToolsView(this, movableDrawingToolsViewFrame, movableDrawingToolsViewFrameInLandscape, Util.isLandscape(this));

            movableDrawingToolsView.setListener(this);
            movableDrawingToolsView.setToolsViewListener(this);

            rootView.addView(movableDrawingToolsView);
            this.movableDrawingToolsView = movableDrawingToolsView;

            canvasView.setLineWidth(movableDrawingToolsView.lineWidth());
            canvasView.setHardness(movableDrawingToolsView.hardness());
            movableColorView.setHardness(movableDrawingToolsView.hardness());

            // The font view is brought above the canvas and the palettes so it is not hidden when
            // shown.
            rootView.bringChildToFront(movableFontView);

            _hideResizableView();

            _hideScrollableToolBarTemporarily();
            _setNavigationRightBarButtonItemAsDone();

            editAreaScrollView.setUserInteractionEnabled(false);

            _preparePlay(200);
            TipManager.sharedTipManager().showTip("PatternDrawButtonTip", movableDrawingToolsView.brushTypeButton(), 500, Util.isLandscape(this));
        }
    }

    void _endEditDrawing() {
        if (canvasView != null) {
            TipManager.sharedTipManager().hideTip();

            if (editAreaScrollView.getEditingSegmentView() != null) {
                final DrawingSegment segment = (DrawingSegment) editAreaScrollView.getEditingSegmentView().getSegment();

                if (segment != null) {
                    _addUndo();
                    projectManager.setModified(true);

                    // async to avoid blocking further control
                    final Bitmap canvasImage = canvasView.canvasImage();

                    // pop up the wait view
                    final Util.Point popupWaitViewTargetPoint = new Util.Point(canvasView.getX() + canvasView.getMeasuredWidth() / 2, canvasView.getY() + canvasView.getMeasuredHeight() / 2);
                    final PopupWaitView waitView = PopupWaitView.popupWaitViewInLayout(this, rootView, popupWaitViewTargetPoint);
                    // Stays true until the image is saved and the controls are refreshed, marking
                    // that a save is still in progress.
                    savingDrawingImage = true;

                    final Handler handler = new Handler();
                    Thread saveCanvasImgThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Stores the drawing off the UI thread; all view and player updates
                            // are posted back through the handler, which was made on the UI
                            // thread.
                            segment.setDrawingImage(canvasImage);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // dismiss the wait view
                                    waitView.dismiss();

                                    projectManager.segmentViewBySegment(segment).updateSegmentWithScale(scale, false);

                                    // let the player draw the segment again
                                    jniSetSegmentEnabled(segment.getAvId(), true);

                                    _preparePlay(0);

                                    Handler handler2 = new Handler();
                                    handler2.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            _adjustEditingControlStates(_currentPointerTime());
                                            savingDrawingImage = false;
                                        }
                                    }, 100);

                                }
                            }, 50);
                        }
                    });
                    saveCanvasImgThread.start();
                }

                // The drawing views are removed right away while the save continues in the
                // background.
                rootView.removeView(canvasView);
                canvasView = null;

                rootView.removeView(movableColorView);
                movableColorView = null;

                rootView.removeView(movableDrawingToolsView);
                movableDrawingToolsView = null;

                rootView.removeView(movableFontView);
                movableFontView = null;

                _setNavigationRightBarButtonItemAsNormal();
                _restoreTemporarilyHiddenScrollableToolBar();

                editAreaScrollView.setUserInteractionEnabled(true);

                TipManager.sharedTipManager().showTip("ToolButtonHelpTip", scrollableToolBar.buttonByCommandId(R.integer.commandid_editsegment_edit_transition), 1000, Util.isLandscape(this));
            }
        }
    }

    void _adjustEditDrawingPosition() {
        if (canvasView != null) {
            // textureView
            Util.Rect textureViewFrame = new Util.Rect(0, 0, textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
            Util.Rect textureViewFrameOnRootView = Util.convertRect(textureViewFrame, textureView, rootView);
            Util.Rect frame = textureViewFrameOnRootView;

            canvasView.setFrame(frame);
        }

        if (movableColorView != null) {
            movableColorView.changeOrientation(Util.isLandscape(this));
        }

        if (movableDrawingToolsView != null) {
            movableDrawingToolsView.changeOrientation(Util.isLandscape(this));
        }

        if (movableFontView != null) {
            movableFontView.changeOrientation(Util.isLandscape(this));
        }
    }
    void _cropOnSegment(Segment segment, Bitmap bitmap) {
        // do not crop while an image is being grabbed asynchronously
        if (cropView == null && !grabbingImageAsync) {
            Bitmap image = bitmap;

            if (image == null) {
                if (segment.type().equals("IMAGE") || segment.type().equals("DRAWING")) {
                    image = ((ImageSegment)segment).image();
                }
                else if (segment.type().equals("MOVIE")) {
                    float time = _currentPointerTime();
                    // Clamps the pointer into the segment's visible range so the grabbed frame
                    // always belongs to this segment, even when the pointer sits before or after
                    // it.
                    if (time < segment.rangeStart()) {
                        time = segment.rangeStart();
                    }
                    else if (time > segment.rangeStart() + segment.rangeDuration()) {
                        time = segment.rangeStart() + segment.rangeDuration();
                    }

                    MovieSegment movieSegment = (MovieSegment) segment;
                    if (movieSegment.isMediaCodecEnabled()) {
                        // Media-codec grabbing is asynchronous: this call returns at once with no
                        // image, and grabbingImageAsync blocks re-entry until the grabbed frame
                        // comes back (presumably through this method again with a non-null
                        // bitmap).
                        time -= segment.rangeStart();
                        // Maps timeline time to source-file time: offset into the segment, scaled
                        // by speed, plus the trim start. Example: rangeStart 10 s, pointer 12 s,
                        // speed 2, trim 3 s gives (12-10)*2+3 = 7 s.
                        time = (time * segment.speed()) + ((MovieSegment) segment).trimStartIgnoreSpeed();
                        // Keeps the source time from going below the trimmed start.
                        if (time < ((MovieSegment) segment).trimStartIgnoreSpeed()) {
                            time = ((MovieSegment) segment).trimStartIgnoreSpeed();
                        }

                        // The grab position is passed in milliseconds, so 7 s becomes 7000.
                        movieSegment.mediaCodecGrabImage((int)(time * 1000), 0.25f, GRAB_IMAGE_PURPOSE_CROP_SEGMENT_TAG);
                        grabbingImageAsync = true;

                        Util.Rect textureViewRect = new Util.Rect(0, 0, textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
                        Util.Rect textureViewRectOnRootView = Util.convertRect(textureViewRect, textureView, rootView);
                        Util.Point point = new Util.Point(textureViewRectOnRootView.left + textureViewRectOnRootView.width / 2.0f, textureViewRectOnRootView.top + textureViewRectOnRootView.height / 2.0f);
                        cropWaitView = PopupWaitView.popupWaitViewInLayout(this, rootView, point);
                    }
                    else {
                        int[] imageSize = new int[2];
                        byte[] imageBuffer = jniGrabVideoSegmentImage(segment.getAvId(), time, imageSize);
                        // A null buffer leaves image null, so no crop UI opens and nothing
                        // changes.
                        if (imageBuffer != null) {
                            Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
                            // The buffer is copied as RGB_565, so the native side must fill
                            // imageSize and return 2 bytes per pixel; a size mismatch makes
                            // copyPixelsFromBuffer throw.
                            image = Bitmap.createBitmap(imageSize[0], imageSize[1], bitmapConfig);
                            image.copyPixelsFromBuffer(ByteBuffer.wrap(imageBuffer));
                        }
                    }
                }
                else if (segment.type().equals("TEXT")) {
                    LayerProperties backLayerProperties = segment.defaultLayerPropertiesWithDestinationSize(videoSize);
                    LayerProperties layerProperties = segment.layerPropertiesWithDestinationSize(videoSize);
                    // The text is rendered at its on-video size: video size times the default
                    // layer scale times the segment's own scale on each axis.
                    Util.Size textureSize = new Util.Size(videoSize.width * backLayerProperties.xscale * layerProperties.xscale, videoSize.height * backLayerProperties.yscale * layerProperties.yscale);

                    TextSegment textSegment = (TextSegment) segment;

                    int color = textSegment.color();
                    int borderColor = textSegment.borderColor();
                    int[] imageSize = new int[2];
                    byte[] imageBuffer = nativeCreateTextBitmap((int) (textureSize.width), (int) (textureSize.height), textSegment.text(), (int)textSegment.fontSizeInVideoSize(videoSize), Color.red(color), Color.green(color), Color.blue(color), textSegment.fontName(), textSegment.alignment(), (int)textSegment.borderWidth(), Color.red(borderColor), Color.green(borderColor), Color.blue(borderColor), imageSize);
                    if (imageBuffer != null) {
                        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
                        // The text bitmap uses ARGB_8888 (4 bytes per pixel) so the transparency
                        // around the glyphs is kept.
                        image = Bitmap.createBitmap(imageSize[0], imageSize[1], bitmapConfig);
                        image.copyPixelsFromBuffer(ByteBuffer.wrap(imageBuffer));
                    }
                }
            }

            if (image != null) {
                // Only set on the asynchronous movie path; dismissed here once the grabbed frame
                // arrives.
                if (cropWaitView != null) {
                    cropWaitView.dismiss();
                    cropWaitView = null;
                }

                // Step 1
                // background view behind the crop view
                cropViewBackView = new FrameLayout(this);
                cropViewBackView.setBackgroundColor(projectManager.getBackgroundColor());
                Util.Rect layoutFrame = new Util.Rect(0, 0, textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
                Util.Rect layoutFrameOnTextureView = Util.convertRect(layoutFrame, textureView, rootView);
                cropViewBackView.setLayoutParams(Util.layoutParamsByFrame(layoutFrameOnTextureView));
                cropViewBackView.setAlpha(0.0f);
                rootView.addView(cropViewBackView);
                cropViewBackView.animate().alpha(1.0f).setDuration(200);

                // Step 2
                Util.Point cropTopLeft = segment.cropTopLeft();
                Util.Point cropBottomRight = segment.cropBottomRight();
                boolean cropForChangeVideoSize = true;

                int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
                // Editing the begin or end side of a transition crops that transition's own
                // rectangle instead of the segment crop; a positive editingTransitionBeginOrEnd
                // selects one side, zero the other, and a negative value means no transition side
                // is being edited.
                if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
                    cropTopLeft = segment.transitionCropTopLeft(transitionId, editingTransitionBeginOrEnd > 0);
                    cropBottomRight = segment.transitionCropBottomRight(transitionId, editingTransitionBeginOrEnd > 0);
                    cropForChangeVideoSize = false;
                }

                // Crop points become a rectangle: width and height are the bottom-right minus the
                // top-left.
                Util.Rect cropRect = new Util.Rect(cropTopLeft.x, cropTopLeft.y, cropBottomRight.x - cropTopLeft.x, cropBottomRight.y - cropTopLeft.y);
                Util.Rect videoRect = new Util.Rect(0, 0, textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
                // The image is letterboxed into the texture view so the crop overlay lines up with
                // the preview picture.
                Util.Rect rect = Util.fitSizeInRect(image.getWidth(), image.getHeight(), videoRect);
                Util.Rect frame = Util.convertRect(rect, textureView, rootView);

                CropView cropView = new CropView(this, frame, image, cropRect, cropForChangeVideoSize);
                cropView.setAlpha(0.0f);
                rootView.addView(cropView);
                this.cropView = cropView;
                cropView.animate().alpha(1.0f).setDuration(200);

                _hideResizableView();

                _hideScrollableToolBarTemporarily();
                _hideScrollableToolBar2Temporarily();

                _setNavigationRightBarButtonItemAsDone();

                editAreaScrollView.setUserInteractionEnabled(false);
            }
        }
    }

    void _endCrop() {
        if (cropView != null) {
            Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
            if (segment != null) {
                Util.Rect rect = cropView.getCropRect();
                Util.Point newCropTopLeft = new Util.Point(rect.left, rect.top);
                Util.Point newCropBottomRight = new Util.Point(rect.left + rect.width, rect.top + rect.height);

                Util.Point cropTopLeft = segment.cropTopLeft();
                Util.Point cropBottomRight = segment.cropBottomRight();

                int transitionId = editAreaScrollView.getEditingSegmentView().getTransitionId();
                if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
                    cropTopLeft = segment.transitionCropTopLeft(transitionId, editingTransitionBeginOrEnd > 0);
                    cropBottomRight = segment.transitionCropBottomRight(transitionId, editingTransitionBeginOrEnd > 0);
                }

                // Undo is recorded and the project marked modified only when the crop actually
                // changed.
                if (!(cropTopLeft.equalsToPoint(newCropTopLeft) &&
                      cropBottomRight.equalsToPoint(newCropBottomRight))) {
                    _addUndo();
                    projectManager.setModified(true);

                    if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
                        segment.setTransitionCropTopLeft(transitionId, editingTransitionBeginOrEnd > 0, newCropTopLeft);
                        segment.setTransitionCropBottomRight(transitionId, editingTransitionBeginOrEnd > 0, newCropBottomRight);
                        // Property id 8 carries the top-left crop point and 9 the bottom-right,
                        // both for transitions and, below, for the segment itself; the native side
                        // is handed the values stored back in the segment.
                        jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 8, segment.transitionCropTopLeft(transitionId, editingTransitionBeginOrEnd > 0).x, segment.transitionCropTopLeft(transitionId, editingTransitionBeginOrEnd > 0).y, 0, 0);
                        jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 9, segment.transitionCropBottomRight(transitionId, editingTransitionBeginOrEnd > 0).x, segment.transitionCropBottomRight(transitionId, editingTransitionBeginOrEnd > 0).y, 0, 0);
                    }
                    else {
                        segment.setCropTopLeft(newCropTopLeft);
                        segment.setCropBottomRight(newCropBottomRight);
                        jniSetSegmentProperty(segment.getAvId(), 8, segment.cropTopLeft().x, segment.cropTopLeft().y, 0, 0);
                        jniSetSegmentProperty(segment.getAvId(), 9, segment.cropBottomRight().x, segment.cropBottomRight().y, 0, 0);
                    }
                }

                _preparePlay(0);
            }

            // The crop UI is torn down even when no segment is being edited, so cropView is always
            // null afterwards.
            rootView.removeView(cropView);
            cropView = null;

            rootView.removeView(cropViewBackView);
            cropViewBackView = null;

            _setNavigationRightBarButtonItemAsNormal();

            Handler handler = new Handler();
            // Control states are refreshed after a delay, once the views and player have settled.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _adjustEditingControlStates(_currentPointerTime());
                }
            }, 500);

            _restoreTemporarilyHiddenScrollableToolBar();
            _restoreTemporarilyHiddenScrollableToolBar2();

            editAreaScrollView.setUserInteractionEnabled(true);

            _updateEditingMovieTransitionToolBarButtons();

            _seekToTime(true);
        }
    }


    /**
     * Aligns the crop backdrop with the texture view. It fits the image into that view with its
     * aspect ratio kept, converted into root-layout coordinates.
     */
    void _adjustCropPosition(){
        if(cropView != null){
            cropViewBackView.setLayoutParams(Util.layoutParamsByFrame(Util.convertRect(new Util.Rect(0, 0, textureView.getMeasuredWidth(), textureView.getMeasuredHeight()), textureView, rootView)));
            Bitmap image = cropView.getImage();
            Util.Rect frame = Util.fitSizeInRect(image.getWidth(), image.getHeight(), new Util.Rect(0, 0, textureView.getMeasuredWidth(), textureView.getMeasuredHeight()));
            frame = Util.convertRect(frame, textureView, rootView);
            cropView.changeFrame(frame);
        }
    }

    /**
     * Without RECORD_AUDIO this only requests the permission, and recording does not start. When
     * permission is granted, the message view is shown first, and recording starts 200 ms later.
     */
    void _issueVoiceRecording() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
        } else {
            _showRecordingMessage();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _startRecord2();
                }
            }, 200);
        }
    }

    void _startRecord(){
        if(!recording){
            String dir = ProjectManager.projectDirectoryFromName(this, projectName);
            int index = 1;
            File file;
            // Picks the first sound-N file name that does not exist yet, starting at N = 1, so
            // earlier recordings in the project are never overwritten.
            do{
                file = new File(dir, String.format("sound-%d.m4a", index));
                ++index;
            } while (file.exists());

            soundFilePath = file.getAbsolutePath();
            soundRecorder = new MediaRecorder();
            soundRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            soundRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            soundRecorder.setOutputFile(soundFilePath);
            // The AMR-NB encoder is used inside an MPEG-4 container. MediaRecorder requires this
            // setter to be called after setOutputFormat.
            soundRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            try {
                soundRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            soundRecorder.start();
            recording = true;
            recordTime = System.currentTimeMillis();
            pointerTimeOnRecord = _newVoiceStartTime();
            recordMeterValues = new ArrayList<>(64);
            updateMeterTick = 0;

            soundUpdateMeterHandler = new Handler();
            soundUpdateMeterRunnable = new Runnable() {
                @Override
                public void run() {
                    _updateMeter();
                }
            };
            soundUpdateMeterHandler.postDelayed(soundUpdateMeterRunnable, 50);
            Util.keepBacklightOn(this, true);
        }
    }

    void _stopRecord(){
        if(recording){
            soundRecorder.stop();
            soundRecorder.reset();
            soundRecorder.release();
            soundRecorder = null;
            recording = false;
            recordTime = 0;
            _hideRecordingMessage();
            if(editAreaScrollView.getEditingSegmentView() == null) {
                _newVoiceSegmentWithFile(soundFilePath, (float) pointerTimeOnRecord, recordMeterValues);
            }
            recordMeterValues = null;
            soundFilePath = null;
            pointerTimeOnRecord = 0;
            soundUpdateMeterRunnable = null;
            soundUpdateMeterHandler = null;
            Util.keepBacklightOn(this, false);
        }
    }

    void _startRecord2(){
        if(!recording){
            String dir = ProjectManager.projectDirectoryFromName(this, projectName);
            int index = 1;
            File file;
            do{
                file = new File(dir, String.format("sound-%d.wav", index));
                ++index;
            } while (file.exists());

            soundFilePath = file.getAbsolutePath();

            // The raw file shares the WAV file's index. index was already incremented past the
            // free slot, so index-1 is the number used for the .wav name.
            rawFilePath = dir+String.format("/sound-%d.pcm", index-1);

            recordSampleRate = 44100;

            // The buffer is the platform minimum for 44100 Hz mono 16-bit. The reader uses the
            // same value as its short-array length.
            soundBufferSize = AudioRecord.getMinBufferSize(recordSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, recordSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, soundBufferSize);
            audioRecord.startRecording();
            recording = true;
            recordThreadRunning = true;
            recordTime = System.currentTimeMillis();
            pointerTimeOnRecord = _newVoiceStartTime();
            recordMeterValues = new ArrayList<>(64);
            updateMeterTick = 0;

            // This thread writes the PCM data, converts it to WAV, and then deletes the temporary
            // .pcm file. It clears recordThreadRunning only after all of that is done, and
            // _stopRecord2 waits on that flag.
            Thread recordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    _writePCMDataToFile(rawFilePath);
                    _copyWaveFile(rawFilePath, soundFilePath);
                    File file = new File(rawFilePath);
                    if(file.exists()){
                        file.delete();
                    }
                    recordThreadRunning = false;
                }
            });


            recordThread.start();

            soundUpdateMeterHandler = new Handler();
            soundUpdateMeterRunnable = new Runnable() {
                @Override
                public void run() {
                    _updateRecordingProgress();
                }
            };
            soundUpdateMeterHandler.postDelayed(soundUpdateMeterRunnable, 50);
            Util.keepBacklightOn(this, true);
        }
    }

    /**
     * Stops capture and then blocks the calling thread until the writer thread has finished the
     * WAV file. The segment is built only after that, so it always points to a complete file.
     */
    void _stopRecord2(){
        if(recording){
            // recording is set false only after the AudioRecord is stopped and released. Until
            // then the writer loop may still be calling read on it.
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
            recording = false;
            recordTime = 0;

            // Polls every 50 ms. The meter values and the WAV file are complete only once this
            // loop exits.
            while(recordThreadRunning){
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            _hideRecordingMessage();
            // The recording becomes a segment only when no segment is being edited. Otherwise the
            // file stays on disk without a segment.
            if(editAreaScrollView.getEditingSegmentView() == null) {
                _newVoiceSegmentWithFile(soundFilePath, (float) pointerTimeOnRecord, recordMeterValues);
            }
            recordMeterValues = null;
            soundFilePath = null;
            rawFilePath = null;
            pointerTimeOnRecord = 0;
            soundUpdateMeterRunnable = null;
            soundUpdateMeterHandler = null;
            Util.keepBacklightOn(this, false);
        }
    }

    /**
     * Runs on the record thread and loops until recording turns false on the UI thread. Each read
     * produces one meter value, the peak amplitude of that buffer.
     */
    void _writePCMDataToFile(String fileName){
        short[] audiodata = new short[soundBufferSize];
        DataOutputStream dos = null;
        try {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
            dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        }catch(Exception e){
            e.printStackTrace();
        }
        long t = System.currentTimeMillis();
        int readsize = 0;
        double peakAmplitude = 0;
        int count = 0;
        while (recording){
            readsize = audioRecord.read(audiodata, 0, soundBufferSize);
            if (AudioRecord.ERROR_INVALID_OPERATION != readsize){
                for(int i = 0; i < readsize; ++i) {
                    try {
                        peakAmplitude = Math.max(peakAmplitude, Math.abs(audiodata[i]));
                        ++count;
                        // WAV samples are little-endian, but DataOutputStream writes big-endian,
                        // so each sample is byte-swapped first.
                        dos.writeShort(Short.reverseBytes(audiodata[i]));
                    }catch(IOException e){
                        e.printStackTrace();
                        break;
                    }
                }
            }
            t = System.currentTimeMillis();
            Log.d("CC-Main", "Sound amplitude2["+System.currentTimeMillis()+"]: "+peakAmplitude);
            {
                // The peak is scaled to 0..1 against the 16-bit range. A peak of 16384 gives 0.5.
                recordMeterValues.add((float)(peakAmplitude / 32768.0));
            }
            peakAmplitude = 0;
            count = 0;
        }

        try {
            dos.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Wraps the raw PCM file in a WAV container. The header is written first, sized from the file
     * length on disk, so the PCM file must be fully closed before this runs.
     */
    void _copyWaveFile(String inFilename, String outFilename) {
        FileInputStream in = null;
        FileOutputStream out = null;
        long totalAudioLen = 0;
        long totalDataLen = totalAudioLen + 36;
        long longSampleRate = recordSampleRate;
        int channels = 1;
        // For 16-bit mono at 44100 Hz the byte rate is 16 * 44100 * 1 / 8 = 88,200 bytes per
        // second.
        long byteRate = 16 * recordSampleRate * channels / 8;

        byte[] data = new byte[1024];
        int bytesRead;

        try {
            in = new FileInputStream(inFilename);
            out = new FileOutputStream(outFilename);

            // The length is taken after the writer has closed its stream. Reading it earlier would
            // leave buffered bytes out of the header sizes.
            totalAudioLen = in.getChannel().size();
            totalDataLen = totalAudioLen + 36;
            _writeWaveFileHeader(out, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);

            while ((bytesRead = in.read(data)) != -1) {
                out.write(data, 0, bytesRead);
            }
            out.flush();
            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the 44-byte canonical RIFF/WAVE header for PCM. Every multi-byte field is
     * little-endian, low byte first, which is why each value is split with successive 8-bit
     * shifts.
     */
    void _writeWaveFileHeader(FileOutputStream out, long totalAudioLen, long totalDataLen, long longSampleRate, int channels, long byteRate)throws IOException{
        byte[] header = new byte[44];
        header[0] = 'R';    // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';

        // RIFF chunk size counts everything after these 8 bytes: 36 header bytes plus the audio
        // data. For 10,000 data bytes this is 10,036.
        header[4] = (byte) (totalDataLen & 0xff);
        header[5] = (byte) ((totalDataLen >> 8) & 0xff);
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);
        header[7] = (byte) ((totalDataLen >> 24) & 0xff);

        header[8] = 'W';    // WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f';   // 'fmt '
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';

        header[16] = 16;    // fmt chunk size
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1;     // PCM
        header[21] = 0;
        header[22] = (byte)channels;
        header[23] = 0;
        header[24] = (byte) (longSampleRate & 0xff);
        header[25] = (byte) ((longSampleRate>>8) & 0xff);
        header[26] = (byte) ((longSampleRate>>16) & 0xff);
        header[27] = (byte) ((longSampleRate>>24) & 0xff);

        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate>>8) & 0xff);
        header[30] = (byte) ((byteRate>>16) & 0xff);
        header[31] = (byte) ((byteRate>>24) & 0xff);
        // Block align: bytes per frame, one 16-bit sample per channel (2 for the mono recording).
        header[32] = (byte) (channels * 16 / 8);
        header[33] = 0;
        header[34] = 16; // bitsPerSample
        header[35] = 0;

        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        // Data chunk size is the raw PCM byte count. A 2-second mono take at 44100 Hz is 2 * 44100
        // * 2 = 176,400 bytes.
        header[40] = (byte) (totalAudioLen & 0xff);
        header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
        header[43] = (byte) ((totalAudioLen >> 24) & 0xff);

        out.write(header, 0, 44);
    }

    /**
     * Polled about every 25 ms while recording. A meter value is stored on every second tick,
     * roughly every 50 ms, and the elapsed-time label is refreshed every 20th tick, about every
     * 0.5 s.
     */
    void _updateMeter(){
        if(recording){
            int v = soundRecorder.getMaxAmplitude();
            Log.d("CC-Main", "Sound amplitude["+System.currentTimeMillis()+"]: "+v);
            if(updateMeterTick % 2 == 0) {
                // getMaxAmplitude returns the peak since the last call, so dividing by
                // Short.MAX_VALUE maps it to about 0..1.
                recordMeterValues.add(v / (float)(Short.MAX_VALUE));
            }
            if(updateMeterTick % 20 == 0) {
                _showRecordingMessage();
            }
            ++updateMeterTick;
            // Reposts itself only while recording. The chain ends on the first tick after
            // recording turns false.
            soundUpdateMeterHandler.postDelayed(soundUpdateMeterRunnable, 25);
            long currentTime = System.currentTimeMillis();
            double duration = (currentTime - recordTime) / 1000.0;
            // Keeps the edit area scrolled to the point where recorded audio currently ends, which
            // is the start time plus the elapsed time.
            double t = duration + pointerTimeOnRecord;
            _scrollEditAreaToTime((float) t, false);
        }
    }

    void _updateRecordingProgress(){
        if(recording){
            if(updateMeterTick % 20 == 0) {
                _showRecordingMessage();
            }
            ++updateMeterTick;
            soundUpdateMeterHandler.postDelayed(soundUpdateMeterRunnable, 25);
            long currentTime = System.currentTimeMillis();
            double duration = (currentTime - recordTime) / 1000.0;
            double t = duration + pointerTimeOnRecord;
            _scrollEditAreaToTime((float) t, false);
        }
    }

    void _showRecordingMessage(){
        if(audioRecordingView == null){
            audioRecordingView = AudioRecordingView.showAudioRecordingViewInLayout(this, rootView, this);
            audioRecordingView.updateTime(0);
        }
        // recordTime is 0 when no recording is in progress. In that case the view keeps showing 0
        // instead of an elapsed time.
        if(recordTime > 0) {
            long currentTime = System.currentTimeMillis();
            float duration = (currentTime - recordTime) / 1000.0f;
            audioRecordingView.updateTime(duration);
        }
    }

    void _hideRecordingMessage(){
        if(audioRecordingView != null){
            audioRecordingView.dismiss();
            audioRecordingView = null;
        }
    }

    // Start time for a new voice segment: the pointer time, but not before the end of the current track's segments
    float _newVoiceStartTime(){
        // The start is moved past existing segments on an occupied track so the new voice segment
        // does not overlap them. It is then clamped to be no earlier than 0.
        float t = _currentPointerTime();
        if(currentTrackView != newEmptyTrackView){
            float endTime = currentTrackView.startTimeForAddSegment();
            if(t < endTime){
                t = endTime;
            }
            _scrollEditAreaToTime(t, true);
        }
        if(t < 0){
            t = 0;
        }

        return t;
    }

    /**
     * Adds the recorded file as a VOICE segment on the current track. An undo point is pushed
     * before any change.
     */
    void _newVoiceSegmentWithFile(String filePath, float startTime, List<Float> meterValues){
        if (newEmptyTrackView != null) {
            TrackView trackView = currentTrackView;
            _addUndo();
            {
                if(Util.compareTime(startTime, _currentPointerTime(), 0.01f) != 0) {
                    _scrollEditAreaToTime(startTime, true);
                }
                Segment segment = new VoiceSegment(filePath, startTime, meterValues, this);
                segment.setListener(this);
                SegmentView segmentView = trackView.addSegment(segment);
                segmentView.setSegment(segment);
                segment.setTrackId((int)(trackView.getTag()));
                segmentView.updateSegmentWithScale(scale, true);
                trackView.setType("VOICE");
                gutterAreaScrollView.setButtonType((int)(trackView.getTag()), "VOICE");
                if (segment != null) {
                    projectManager.addSegment(segment, segmentView);
                    editAreaScrollView.registerStateObserverForSegmentView(segmentView);
                    // Once a voice segment is placed on the empty track, that track is no longer
                    // empty, so a new empty segment is added to replace it.
                    if(trackView == newEmptyTrackView){
                        _addEmptySegment();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                _showTipForSegmentOperation();
                            }
                        }, 50);
                    }
                }
            }
        }
    }

    void _setNavigationRightBarButtonItemAsDone(){
        proButton.setVisibility(View.INVISIBLE);
        undoButton.setVisibility(View.INVISIBLE);
        settingsButton.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.INVISIBLE);
        playPauseButton.setVisibility(View.INVISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        Util.autoSizeTextInButton(doneButton.getText().toString(), doneButton, doneButton.getMeasuredWidth(), getResources().getDimensionPixelSize(R.dimen.titlebar_button_text_size));
    }

    void _setNavigationRightBarButtonItemAsNormal(){
        _showHideProButton();
        undoButton.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.INVISIBLE);
    }


    void _playShutterSound(){
        if(soundPool == null){
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC,0);
            shutterSoundId = soundPool.load(this, R.raw.shutter, 1);
        }
        // A load result of 0 means loading failed, so no sound is played. The sound may still be
        // loading on the first call.
        if(shutterSoundId != 0){
            soundPool.play(shutterSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    /**
     * Export size by orientation and resolution mode. Mode 2 is square 640 and mode 1 is 16:9 at
     * 1080p or 720p, depending on Segment.compatibleWith1080P. Any other mode is 4:3 at 640x480.
     */
    Util.Size _videoSizeForExport(){
        boolean big = Segment.compatibleWith1080P();
        Util.Size videoSize;
        if(projectManager.isLandscape()){
            if(projectManager.getResolution() == 2){
                videoSize = new Util.Size(640, 640);
            }else if(projectManager.getResolution() == 1){
                if(big){
                    videoSize = new Util.Size(1920, 1080);
                }else {
                    videoSize = new Util.Size(1280, 720);
                }
            }else{
                videoSize = new Util.Size(640, 480);
            }
        }else{
            if(projectManager.getResolution() == 2){
                videoSize = new Util.Size(640, 640);
            }else if(projectManager.getResolution() == 1){
                if(big) {
                    videoSize = new Util.Size(1080, 1920);
                }else {
                    videoSize = new Util.Size(720, 1280);
                }
            }else{
                videoSize = new Util.Size(480, 640);
            }
        }

        return videoSize;
    }

    /**
     * Gives the same aspect ratios as the export sizes. Portrait uses the inverse ratio, for
     * example 9/16 instead of 16/9.
     */
    float _videoSizeRatio(){
        float ratio;
        if(projectManager.isLandscape()){
            if(projectManager.getResolution() == 2){
                ratio = 1;
            }else if(projectManager.getResolution() == 1){
                ratio = 16.0f / 9.0f;
            }else{
                ratio = 4.0f / 3.0f;
            }
        }else{
            if(projectManager.getResolution() == 2){
                ratio = 1;
            }else if(projectManager.getResolution() == 1){
                ratio = 9.0f / 16.0f;
            }else{
                ratio = 3.0f / 4.0f;
            }
        }

        return ratio;
    }

    /**
     * Preview size, smaller than the export size. 16:9 uses 960x540 on screens at least 1080 px
     * wide, and 640x360 otherwise.
     */
    void _updateVideoSize(){
        if(projectManager.isLandscape()){
            if(projectManager.getResolution() == 2){
                videoSize = new Util.Size(640, 640);
            }else if(projectManager.getResolution() == 1){
                if(screenWidth < 1080) {
                    videoSize = new Util.Size(640, 360);
                }else{
                    videoSize = new Util.Size(960, 540);
                }
            }else{
                videoSize = new Util.Size(640, 480);
            }
        }else{
            if(projectManager.getResolution() == 2){
                videoSize = new Util.Size(640, 640);
            }else if(projectManager.getResolution() == 1){
                if(screenWidth < 1080) {
                    videoSize = new Util.Size(360, 640);
                }else{
                    videoSize = new Util.Size(540, 960);
                }
            }else{
                videoSize = new Util.Size(480, 640);
            }

        }
    }

    void _showHowToInstallUserFont(){
        Util.showAlertMessage(this, R.string.main_install_custom_fonts_help_title, R.string.main_install_custom_fonts_help_text);
    }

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
                File moviePicturesDir = new File(picDir, "Movie Maker Pictures");
                if (!moviePicturesDir.exists()) {
                    moviePicturesDir.mkdir();
                }

                if (moviePicturesDir.exists()) {
                    // The file name comes from the current time to the second, so two grabs in the
                    // same second map to the same name, and the second one is not written.
                    String picName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    picName = "IMG_" + picName + ".jpg";

                    File f = new File(moviePicturesDir, picName);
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
            Util.Rect textureViewFrame = new Util.Rect(0, 0, textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
            textureViewFrame = Util.convertRect(textureViewFrame, textureView, rootView);
            // The wait view is centred on the texture view, converted into root layout
            // coordinates.
            Util.Point pos = new Util.Point(textureViewFrame.left+textureViewFrame.width/2.0f, textureViewFrame.top+textureViewFrame.height/2.0f);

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
	
	@Override
	public int segmentGetDrawShadowColor(Segment segment) {
		return segment.type().equals("MUSIC") ? ContextCompat.getColor(this, R.color.main_segment_view_music_shadow_color) : segment.type().equals("TEXT") ? ContextCompat.getColor(this, R.color.main_segment_view_text_shadow_color) : 0;
	}

	@Override
	public float segmentGetDrawShadowOffset(Segment segment) {
		return Util.dip2px(this, 0.5f);
	}
	
	@Override
	public float segmentGetDrawTextSize(Segment segment) {
		return segment.type().equals("MUSIC") ? getResources().getDimensionPixelSize(R.dimen.main_segment_view_music_text_size) : segment.type().equals("TEXT") ? getResources().getDimensionPixelSize(R.dimen.main_segment_view_text_text_size) : 0;
	}
	
	@Override
	public float segmentGetDrawTextLeftMargin(Segment segment) {
		return Util.dip2px(this, 5.0f);
	}

	@Override
	public String segmentGetNoMusicName(Segment segment) {
		return getString(R.string.main_segment_view_no_music_name);
	}

	@Override
	public String segmentGetNoTextString(Segment segment) {
		return getString(R.string.main_segment_view_no_text_string);
	}
	
	@Override
	public int segmentGetVoiceMeterValuesColor(Segment segment) {
		return segment.type().equals("VOICE") ? ContextCompat.getColor(this, R.color.main_segment_view_voice_meter_value_color) : 0;
	}

	@Override
	public int segmentGetAVVideoThumbnailNumber(Segment segment) {
		return segment.type().equals("MOVIE") ? jniGetVideoSegmentThumbnailNumber(segment.getAvId()) : 0;
	}

	@Override
	public Bitmap segmentGetAVVideoThumbnailByIndex(Segment segment, int index) {
		if (!segment.type().equals("MOVIE")) {
			return null;
		}
		
		// The native call fills size with width and height. The bytes are copied as RGB_565
		// pixels, which is 2 bytes per pixel, so the buffer must hold at least width * height * 2
		// bytes.
		int [] size = new int [2];
		byte [] bytes = jniGetVideoSegmentThumbnailAtIndex(segment.getAvId(), index, size);
		if (bytes != null) {
			Bitmap bitmap = Bitmap.createBitmap(size [0], size [1], Bitmap.Config.RGB_565);
			bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
			return bitmap;
		}
		
		return null;
	}
	
	@Override
	public float segmentGetAVVideoAssetDuration(Segment segment) {
		return segment.type().equals("MOVIE") ? jniGetVideoSegmentOriginalDuration(segment.getAvId()) : 0;
	}

	@Override
	public float segmentGetAVAudioAssetDuration(Segment segment) {
		// A movie segment keeps its audio under the second id. Music and voice segments keep it
		// under the first.
		return segment.type().equals("MOVIE") ? jniGetAudioSegmentOriginalDuration(segment.getAvId2()) : (segment.type().equals("MUSIC") || segment.type().equals("VOICE")) ? jniGetAudioSegmentOriginalDuration(segment.getAvId()) : 0;
	}

	@Override
	public Util.Size segmentGetAVVideoAssetSize(Segment segment) {
		if (segment.type().equals("MOVIE")) {
			int [] size = new int [2];
			// A zero return from the native call means the size is unknown, and null is returned.
			if (jniGetVideoSegmentOriginalSize(segment.getAvId(), size) != 0) {
				return new Util.Size(size [0], size [1]);
			}
		}
		
		return null;
	}

	@Override
	public void segmentDeleteAVVideoThumbnails(Segment segment) {
		if (segment.type().equals("MOVIE")) {
			jniDeleteVideoSegmentThumbnails(segment.getAvId());
		}
	}
	
	@Override
	public void segmentCacheThumbnail(Segment segment, int index, Bitmap bitmap) {
		if (segment.type().equals("MOVIE")) {
			// The cache is keyed by the movie's file, so segments cut from the same file share
			// thumbnails.
			thumbnailsCache.putThumbnail(((MovieSegment) segment).file(), bitmap, index);
		}
	}

	@Override
	public Bitmap segmentGetThumbnailCache(Segment segment, int index) {
		return segment.type().equals("MOVIE") ? thumbnailsCache.getThumbnail(((MovieSegment) segment).file(), index): null;
	}

	@Override
	public VideoThumbnailsCache.VideoThumbnails segmentGetThumbnailsCache(Segment segment) {
		return segment.type().equals("MOVIE") ? thumbnailsCache.getThumbnails(((MovieSegment) segment).file()) : null;
	}

	@Override
	public int segmentGetThumbnailCacheNumber(Segment segment) {
		return segment.type().equals("MOVIE") ? thumbnailsCache.getThumbnailCount(((MovieSegment) segment).file()) : 0;
	}

	@Override
	public void segmentVideoStreamSeekCallback(Segment segment, int seekTime) {
		views.af();
		
		if (segment.type().equals("MOVIE")) {
			jniInvokeVideoSegmentSeekCallback(segment.getAvId(), seekTime);
		}
	}

	@Override
	public void segmentVideoStreamGrabImageCallback(final Segment segment, final Bitmap bitmap, final int size, int tag) {
		if (segment.type().equals("MOVIE")) {
			// The flag is cleared for any tag, including ones that fall to the default case. UI
			// work is posted to the UI thread because this callback may arrive on another thread.
			grabbingImageAsync = false;

			switch (tag) {
				// image grabbed for cropping
				case GRAB_IMAGE_PURPOSE_CROP_SEGMENT_TAG: {
					if (bitmap != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_cropOnSegment(segment, bitmap);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (cropWaitView != null) {
									cropWaitView.dismiss();
									cropWaitView = null;
								}
								Util.showTextMessage(MainActivity.this, R.string.main_cannot_complete_operation_error_text);
						}
						});
					}
				} break;
					
				// image grabbed for saving
				case GRAB_IMAGE_PURPOSE_TAKE_SCREENSHOT_TAG: {
					if (bitmap != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_saveGrabVideoImage(bitmap);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (cropWaitView != null) {
									cropWaitView.dismiss();
									cropWaitView = null;
								}
								Util.showTextMessage(MainActivity.this, R.string.main_cannot_complete_operation_error_text);
							}
						});
					}
				} break;
					
				default: {
				} break;
			}
		}
	}

	@Override
	public int segmentVideoStreamGetVideoRotation(Segment segment, String filename) {
		return segment.type().equals("MOVIE") ? jniGetVideoFileMetadataRotation(filename) : 0;
	}

	@Override
	public void segmentMakeSureEmojisLoaded(Segment segment) {
		// Emojis are loaded lazily, only on the first request when none are loaded yet.
		if (EmojiManager.getAll() == null) {
			EmojiManager.loadEmojis(this);
		}
	}
	
	@Override
	public void gutterAreaFunctionButtonPressed(int tag) {
		this.currentTrackId = tag;
		this.currentTrackView = editAreaScrollView.trackByTag(tag);		
		if (this.currentTrackView != null) {
	        _pauseIfPlaying();
	
			// The add-new button offers every media type. The dialog's item order must match the
			// switch indices below.
			if (gutterAreaScrollView.isAddNewButton(tag)) {
				TipManager.sharedTipManager().hideTipPermanently("AddNewMediaTip");
				String [] media = new String [] {getString(R.string.main_media_pick_type_video), getString(R.string.main_media_pick_type_photo), getString(R.string.main_media_pick_type_text), getString(R.string.main_media_pick_type_self_draw), getString(R.string.main_media_pick_type_music), getString(R.string.main_media_pick_type_voice), };
				final AlertDialogListAdapter adapter = new AlertDialogListAdapter(this, media);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle(getString(R.string.main_media_pick_select_media_type_title))
						.setAdapter(adapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case 0: {
										_pickVideo();
									} break;
									
									case 1: {
										_pickPhoto();
									} break;
									
									case 2: {
										_newTextSegment();
									} break;
									
									case 3: {
										_newDrawingSegment();
									} break;
									
									case 4: {
										_pickMusic();
									} break;

									case 5: {
										_issueVoiceRecording();
									} break;
									
									default: {
									} break;
								}
							}
						});
			    
			    builder.show();				
			} else {				
				// An existing track accepts only its own type, so the picker goes straight to that
				// type.
				if (currentTrackView.getType().equals("MOVIE")) {
					_pickVideo();
				} else if (currentTrackView.getType().equals("IMAGE")) {
					_pickPhoto();
				} else if (currentTrackView.getType().equals("TEXT")) {
					_newTextSegment();
				} else if (currentTrackView.getType().equals("MUSIC")) {
					_pickMusic();
				} else if (currentTrackView.getType().equals("DRAWING")) {
					_newDrawingSegment();
				} else if (currentTrackView.getType().equals("VOICE")) {
					_issueVoiceRecording();
				}
			}
		}
	}

	@Override
	public void editAreaScrollViewWillBeginDragging() {
        _pauseIfPlaying();
        
        TipManager.sharedTipManager().hideTip();
	}
	
	@Override
	public void editAreaScrollViewDidScroll(int offsetX, int offsetY) {
		// Both rulers follow the horizontal scroll, and the gutter follows the vertical scroll.
		rulerAreaScrollView.updateOffset(offsetX);
		rulerAreaScrollView2.updateOffset(offsetX);
		gutterAreaScrollView.updateOffset(offsetY);

		// Scrolling seeks the preview only while paused, and only when seeking has not been
		// suspended through temporarilyDisableSeekToTime.
		if (!playing && !temporarilyDisableSeekToTime) {
			_seekToTime(false);
		}
	}
	
	@Override
	public void editAreaScrollViewDragging() {
		if (playing) {
			_pauseIfPlaying();
		}
	}

	@Override
	public void editAreaScrollViewWillEndDragging() {
		// The seek is deferred by 50 ms after a drag ends, instead of running on the scroll
		// callback.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				_seekToTime(true);
			}
		}, 50);
	}
	
	@Override
	public void editAreaScrollViewScaleBegan() {
		// The scale is only captured when not playing, which matches the guard in
		// editAreaScrollViewScaleChanged. A pinch during playback changes nothing.
		if (!playing) {
			pinchScale = scale;
		}
	}
	
	@Override
	public float editAreaScrollViewScaleChanged(float targetScale) {
		if (!playing) {
			float oldScale = scale;
			// The pinch factor applies to the scale saved when the gesture began, not to the
			// current scale. Repeated callbacks therefore do not compound the factor.
			scale = pinchScale * targetScale;
			if (scale < MIN_SCALE_FACTOR_VALUE) {
				scale = MIN_SCALE_FACTOR_VALUE;
			} 
			
			if (scale > MAX_SCALE_FACTOR_VALUE) {
				scale = MAX_SCALE_FACTOR_VALUE;
			} 
			
			// Returns the factor actually applied after clamping to 0.2–4.0. For example,
			// pinchScale 1.0 and targetScale 5.0 give scale 4.0, so 4.0 is returned rather than
			// 5.0. While playing, the requested factor is returned unchanged and nothing is
			// rescaled.
			targetScale = scale / pinchScale;
			projectManager.setScale(scale);

			int curOffsetX = editAreaScrollView.getScrollX();

			rulerAreaScrollView.updateRulerByScale(scale, projectManager.getDuration());
			rulerAreaScrollView2.updateRulerByScale(scale, projectManager.getDuration());

			editAreaScrollView.updateTracksByScale(scale, projectManager.getDuration());

			// Keeps the same time under the left edge as the zoom changes: an offset of 300 px at
			// scale 1.0 becomes 600 px at scale 2.0, because pixel positions grow in proportion to
			// the scale.
			curOffsetX = (int) (curOffsetX * (scale / oldScale));
            editAreaScrollView.scrollTo(curOffsetX, editAreaScrollView.getScrollY());
		}

		return targetScale;
	}

	@Override
	public void editAreaScrollViewScaleEnd() {
	}

	@Override
	public View editAreaScrollViewGetRootView() {
		return findViewById(R.id.activity_main);
	}
		
	@Override
	public void editAreaScrollViewBeginDraggingSegment() {
		_pauseIfPlaying();
	}

	@Override
	public void editAreaScrollViewEndDraggingSegment() {
	}
	
	@Override
	public void editAreaScrollViewCopySegment(Segment segment) {
		if (segment != null) {
			final TrackView trackView = editAreaScrollView.trackByTag(segment.trackId());
			if (trackView != null) {
				this._addUndo();
				// The copy is placed directly after the original. A segment covering 2.0–5.0
				// produces a copy starting at 5.0, and later segments on the track are pushed
				// right by 3.0.
				final float startTime = segment.rangeStart() + segment.rangeDuration();

	            this._scrollEditAreaToTime(startTime, true);
	            
				Segment newSegment = this._duplicateSegment(segment, startTime);
				if (newSegment != null) {
					SegmentView newSegmentView = trackView.addSegment(newSegment);
					newSegmentView.setSegment(newSegment);
					newSegment.setTrackId((Integer) trackView.getTag());
					newSegmentView.updateSegmentWithScale(scale, true);
					// Shifts segments after the original's start by its duration, making room for
					// the copy on the same track.
					this._addTimeToSegmentsInTrack(segment.rangeDuration(), segment.rangeStart(), segment.trackId(), true);
							
					projectManager.addSegment(newSegment, newSegmentView);
					
					editAreaScrollView.registerStateObserverForSegmentView(newSegmentView);

					// wait until the native side has created the duplicated segment
					while (!jniSegmentExists(newSegment.getAvId())) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					if (editAreaScrollView.isEditing()) {
						newSegmentView.setActivatedWithAnimation(false, true);
					}
				}
			}
		}
	}

	@Override
	public void editAreaScrollViewRemoveSegment(Segment segment) {
		if (segment != null) {
			TrackView trackView = editAreaScrollView.trackByTag(segment.trackId());
			if (trackView != null) {
				this._addUndo();
				
				trackView.removeSegment(segment, false);
				
				editAreaScrollView.deregisterStateObserverForSegmentView(projectManager.segmentViewBySegment(segment));

				this._addTimeToSegmentsInTrack(-segment.rangeDuration(), segment.rangeStart(), segment.trackId(), true);
				
				projectManager.removeSegment(segment);
				
				// The ruler and tracks are only rebuilt when removal actually changed the project
				// duration.
				float curDuration = projectManager.getDuration();
				projectManager.updateDuration();
				if (curDuration != projectManager.getDuration()) {
					rulerAreaScrollView.updateRulerByScale(scale, projectManager.getDuration());
					rulerAreaScrollView2.updateRulerByScale(scale, projectManager.getDuration());

					editAreaScrollView.updateTracksByScale(scale, projectManager.getDuration());
				}
			
				if (projectManager.segmentNumberAtTrack((Integer) trackView.getTag()) <= 0) {
					gutterAreaScrollView.removeButton((Integer) trackView.getTag());
					editAreaScrollView.removeTrack(trackView);
				}
				
				// The segment is released before its native ids are removed. Both ids are removed
				// even for types that use only one.
				segment.release();
				
				jniRemoveSegment(segment.getAvId());
				jniRemoveSegment(segment.getAvId2());
				
				// Playback is prepared again, with a delay of 500, after the timeline changed.
				_preparePlay(500);
				
				projectManager.setModified(true);
			}
		}
	}
	
	@Override
	public void editAreaScrollViewMoveSegmentToTrack(Segment segment, TrackView trackView, float startTime) {
		if (segment != null) {
			TrackView sourceTrackView = editAreaScrollView.trackByTag(segment.trackId());
			if (sourceTrackView != null) {
				this._addUndo();
				
				sourceTrackView.removeSegment(segment, false);
				
				editAreaScrollView.deregisterStateObserverForSegmentView(projectManager.segmentViewBySegment(segment));

				// The track id is cleared while the segment is detached, and set to the target
				// track only after the target track has been shifted.
				segment.setTrackId(0);
				
				// Closes the gap left by the removed segment on the source track. The last
				// argument is false when the segment stays on the same track. The return value is
				// the number of segments that were after it.
				int numberAfterSegment = this._addTimeToSegmentsInTrack(-segment.rangeDuration(), segment.rangeStart(), (Integer) sourceTrackView.getTag(), sourceTrackView != trackView);

				// When moving within the same track, the drop time was measured before the gap
				// closed. A segment 2.0–5.0 dropped at 10.0, with segments after it, lands at 7.0.
				if (sourceTrackView == trackView && numberAfterSegment > 0 && startTime - segment.rangeDuration() > segment.rangeStart()) {
					startTime -= segment.rangeDuration();
				}
				
				SegmentView segmentView = projectManager.segmentViewContainsTime(startTime, (Integer) trackView.getTag());
				float timeAfter = startTime, timeAdded = segment.rangeDuration();
				if (segmentView != null) {
					// Dropping inside an existing segment pushes that segment and everything after
					// it. The threshold sits one 1/30 s frame before its start so that the segment
					// itself is included. The push amount also covers the part of the hit segment
					// that lay before the drop time.
					timeAfter = segmentView.getSegment().rangeStart() - 1.0f / 30;
					timeAdded = segment.rangeDuration() + (startTime - segmentView.getSegment().rangeStart());
				}
				
				this._addTimeToSegmentsInTrack(timeAdded, timeAfter, (Integer) trackView.getTag(), sourceTrackView != trackView);
				
				segment.setTrackId((Integer) trackView.getTag());
				
				segment.setRangeStart(startTime);
				
				// The native side holds two ids per segment (video and audio for a movie), so both
				// receive the new start.
				jniSetSegmentRangeStart(segment.getAvId(), segment.rangeStart());
				jniSetSegmentRangeStart(segment.getAvId2(), segment.rangeStart());
				
				SegmentView newSegmentView = trackView.addSegment(segment);
				newSegmentView.setSegment(segment);
				newSegmentView.updateSegmentWithScale(scale, false);
							
				// Re-registers the segment so the project manager maps it to the new view instead
				// of the one on the old track.
				projectManager.removeSegment(segment);
				projectManager.addSegment(segment, newSegmentView);

				editAreaScrollView.registerStateObserverForSegmentView(newSegmentView);
				
				// After a move, the native side needs the new stacking order of every visual
				// segment. The array is sized to the total count, and n is how many entries were
				// filled.
				int [] array = new int [projectManager.count()];
				int n = projectManager.getAllVisualSegmentsAVIndex(array);
				jniRearrangeVisualSegments(array, n);
									
				float curDuration = projectManager.getDuration();
				projectManager.updateDuration();
				if (curDuration != projectManager.getDuration()) {
					rulerAreaScrollView.updateRulerByScale(scale, projectManager.getDuration());
					rulerAreaScrollView2.updateRulerByScale(scale, projectManager.getDuration());

					editAreaScrollView.updateTracksByScale(scale, projectManager.getDuration());
				}
							
				// A track left with no segments loses both its gutter button and its track view.
				if (projectManager.segmentNumberAtTrack((Integer) sourceTrackView.getTag()) <= 0) {
					gutterAreaScrollView.removeButton((Integer) sourceTrackView.getTag());
					editAreaScrollView.removeTrack(sourceTrackView);
				}

				_seekToTime(true);
				
				projectManager.setModified(true);
				
				// Dropping onto the trailing empty track turns it into a typed track. A fresh
				// empty track is then added, so one always stays available.
				if (trackView == newEmptyTrackView) {
					trackView.setType(segment.type());
					gutterAreaScrollView.setButtonType((Integer) trackView.getTag(), segment.type());				
					_addEmptySegment();
				}
			}
		}
	}
	
	@Override
	public void editAreaScrollViewDidEnterEditingSegment(Segment segment) {
		if (segment != null) {
			segmentStartTimeBeforeEditing = segment.rangeStart();
			segmentEndTimeBeforeEditing = segment.rangeStart() + segment.rangeDuration();

			float pointerTime = this._currentPointerTime();
			// The bounds are exclusive: a pointer exactly on the segment's start or end counts as
			// outside. In that case it jumps to the start, unless stickPointerTimeOnEnterEditing
			// is set.
			boolean pointerInRange = !(pointerTime <= segmentStartTimeBeforeEditing || pointerTime >= segmentEndTimeBeforeEditing);
			
			pointerTimeOnEditingSegment = segment.rangeStart();
			if (!stickPointerTimeOnEnterEditing && !pointerInRange) {
				pointerTime = pointerTimeOnEditingSegment;

				this._scrollEditAreaToTime(pointerTimeOnEditingSegment, true);
				this._seekToTime(pointerTimeOnEditingSegment, true);
			}
			
			projectManager.enableDisableSegmentViews(false, segment, true);

			// The resize handles appear only when the pointer time falls in the segment's editable
			// area, as judged by the segment.
			if (segment.inSegmentEditableArea(pointerTime)) {
				this._showResizableViewAroundSegment(segment);
			}

			this._showEditingSegmentToolBarForSegment(segment, pointerTime);

			pointerLineImageView.setImageResource(R.drawable.pointer_dashed_line);
						
			if (Util.isAnimationEnabled()) {
				gutterAreaScrollView.animate().alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animator) {
						gutterAreaScrollView.setVisibility(View.INVISIBLE);
						// The listener is cleared after firing so later animations on the gutter
						// view do not hide it again.
						gutterAreaScrollView.animate().setListener(null);
					}
				});
			} else {
				gutterAreaScrollView.setAlpha(0.0f);
				gutterAreaScrollView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public void editAreaScrollViewDidFinishEditingSegment(final Segment segment) {
		if (segment != null) {
			projectManager.enableDisableSegmentViews(true, segment, true);

			this._hideResizableView();
			
			this._hideScrollableToolBar();
			
			pointerLineImageView.setImageResource(R.drawable.pointer_line);
			
			if (Util.isAnimationEnabled()) {
				gutterAreaScrollView.setVisibility(View.VISIBLE);
				gutterAreaScrollView.animate().alpha(1.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animator) {
						// With animations on, the track is adjusted only after the gutter has
						// faded back in. Without animations it happens immediately.
						_adjustTrackForEditingSegment(segment);

						gutterAreaScrollView.animate().setListener(null);
					}
				});
			} else {
				gutterAreaScrollView.setVisibility(View.VISIBLE);
				gutterAreaScrollView.setAlpha(1.0f);
				
				_adjustTrackForEditingSegment(segment);
			}
		}
	}

	@Override
	public void editAreaScrollViewDidFinishEditingSegmentImmediately(Segment segment) {
		if (segment != null) {
			projectManager.enableDisableSegmentViews(true, segment, false);
			_hideResizableView();
			_hideScrollableToolBar();
			gutterAreaScrollView.setVisibility(View.VISIBLE);
			gutterAreaScrollView.setAlpha(1.0f);
			pointerLineImageView.setImageResource(R.drawable.pointer_line);
			
			_adjustTrackForEditingSegment(segment);
		}
	}

	@Override
	public void editAreaScrollViewBeginTrimSegment(Segment segment) {
		_addUndo();
	}

	@Override
	public void editAreaScrollViewSeekToTime(float time) {
		_seekToTime(time, false);		// seek but do not prepare playing
	}

	@Override
	public void editAreaScrollViewReloadPreviewForSegment(Segment segment, boolean atTimeForRangeStart) {
		// If the track cannot be adjusted for the trimmed segment, the undo step recorded when
		// trimming began is reverted.
		if (!_adjustTrackForEditingSegment(segment)) {
			projectManager.undo();
			// and does not change time pointer
		}
		
		// show actual trim values of editing segment
		editAreaScrollView.updateTrimBarsOnEditingSegment();

		final float seekTime;

		float currentTime = segment.rangeStart();	// rangeStart
		if (!atTimeForRangeStart) {		// rangeEnd
			currentTime += segment.rangeDuration();
		}
		// move red pointer
		_movePointerToTime(currentTime, true);

		seekTime = currentTime;

		// The seek runs 50 ms later, after the red pointer has moved.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 0.05 secs later after red pointer moves
				_seekToTime(seekTime, true);
			}
		}, 50);
	}

	@Override
	public void editAreaScrollViewSplitSegment(Segment segment) {
		if (segment == null) {
			return; // cannot split if not selected
		}
		if (scrollableToolBar2 != null) {
			return; // cannot split while the second tool bar is shown
		}

		// the time pointer must lie inside the segment, not within 0.05 secs of either edge
		float time = _currentPointerTime();
		// The end edge is exclusive: a pointer exactly at rangeStart + rangeDuration cannot split,
		// unlike the grab check, which accepts both edges.
		if (time < segment.rangeStart() || time >= segment.rangeStart() + segment.rangeDuration()) {
			// not in the segment
			Util.showTextMessage(MainActivity.this, R.string.main_cannot_split_segment_error_text);
			return;
		}
		float leftDuration = time - segment.rangeStart();
		// Both halves must be longer than 0.05 secs. For a segment from 10.0 to 12.0, a pointer at
		// 10.03 or 11.97 is refused, while 10.5 gives halves of 0.5 and 1.5 secs.
		if (leftDuration <= 0.05 || segment.rangeStart() + segment.rangeDuration() - time <= 0.05) {
			// too short
			Util.showTextMessage(MainActivity.this, R.string.main_cannot_split_segment_error_text);
			return;
		}
		// The view is captured before editing ends, because it is needed later to redraw the
		// shortened old segment.
		SegmentView segView = editAreaScrollView.getEditingSegmentView();
		editAreaScrollView.getEditingSegmentView().setEditing(false);	// exit edit mode
		TrackView trv = editAreaScrollView.trackByTag(segment.trackId());
		if (trv == null) {
			return;
		}
		// The undo step is recorded before any segment changes, so one undo reverts the whole
		// split.
		_addUndo(); // begin split undo steps

		// create new segment right after the old one
		float startTime = segment.rangeStart() + segment.rangeDuration() - leftDuration;
		Segment newSegment = _duplicateSegment(segment, startTime);
		if (newSegment == null) {
			return;
		}
		// The trim methods take a one-element array so the segment can write back the time it
		// actually accepted.
		float[] timeArr = new float[1];
		timeArr[0] = startTime + leftDuration; // goes to right
		// The duplicate starts at the pointer with the full old duration, so this left trim cuts
		// its front by leftDuration. In the 10.0 to 12.0 example it ends up covering 11.0 to 12.0.
		newSegment.acceptLeftTrimToTime(timeArr); // slide to right

		// 1. create new segment and view
		SegmentView newSegView = trv.addSegment(newSegment);
		newSegView.setSegment(newSegment);
		newSegment.setTrackId((Integer) trv.getTag());
		newSegView.updateSegmentWithScale(scale, false);


		// 2. add time to all segments after (and overlapping) the old segment right edge
		_addTimeToSegmentsInTrack(segment.rangeDuration() - leftDuration, segment.rangeStart(), segment.trackId(), true);

		// 3. add new segment always after old one
		projectManager.addSegment(newSegment, newSegView);
		editAreaScrollView.registerStateObserverForSegmentView(newSegView);
		if (editAreaScrollView.isEditing()) {
			newSegView.setActivatedWithAnimation(false, true);
		}

		// 1. set trim left correctly to new segment A-side and B-side avobject
		if (newSegment.type().equals("MOVIE")) {
			MovieSegment movieSegment = (MovieSegment) newSegment;
			// Movie trims are passed without speed applied, so the native side works in raw media
			// time.
			jniSetSegmentTrimStart(newSegment.getAvId(), movieSegment.trimStartIgnoreSpeed());
			jniSetSegmentTrimStart(newSegment.getAvId2(), movieSegment.trimStartIgnoreSpeed());
			jniSetSegmentTrimDuration(newSegment.getAvId(), movieSegment.trimDurationIgnoreSpeed());
			jniSetSegmentTrimDuration(newSegment.getAvId2(), movieSegment.trimDurationIgnoreSpeed());
		} else if (newSegment.type().equals("MUSIC")) {
			MusicSegment musicSegment = (MusicSegment) newSegment;
			jniSetSegmentTrimStart(newSegment.getAvId(), musicSegment.trimStart());
			jniSetSegmentTrimDuration(newSegment.getAvId(), musicSegment.trimDuration());
		} else if (newSegment.type().equals("VOICE")) {
			VoiceSegment voiceSegment = (VoiceSegment) newSegment;
			jniSetSegmentTrimStart(newSegment.getAvId(), voiceSegment.trimStart());
			jniSetSegmentTrimDuration(newSegment.getAvId(), voiceSegment.trimDuration());
		}
		// The range duration is set on both ids for every type, even though only movies set trims
		// on getAvId2.
		jniSetSegmentRangeDuration(newSegment.getAvId(), newSegment.rangeDuration());
		jniSetSegmentRangeDuration(newSegment.getAvId2(), newSegment.rangeDuration());

		//=== old segment A-side ===
		timeArr = new float[1];
		timeArr[0] = time; // goes to left
		segment.acceptRightTrimToTime(timeArr); // slide to left
		segView.updateSegmentWithScale(scale, false);

		// 1. set trim right correctly to old segment A-side and B-side avobject
		if (segment.type().equals("MOVIE")) {
			MovieSegment movieSegment = (MovieSegment) segment;
			jniSetSegmentTrimStart(segment.getAvId(), movieSegment.trimStartIgnoreSpeed());
			jniSetSegmentTrimStart(segment.getAvId2(), movieSegment.trimStartIgnoreSpeed());
			jniSetSegmentTrimDuration(segment.getAvId(), movieSegment.trimDurationIgnoreSpeed());
			jniSetSegmentTrimDuration(segment.getAvId2(), movieSegment.trimDurationIgnoreSpeed());
		} else if (segment.type().equals("MUSIC")) {
			MusicSegment musicSegment = (MusicSegment) segment;
			jniSetSegmentTrimStart(segment.getAvId(), musicSegment.trimStart());
			jniSetSegmentTrimDuration(segment.getAvId(), musicSegment.trimDuration());
		} else if (segment.type().equals("VOICE")) {
			VoiceSegment voiceSegment = (VoiceSegment) segment;
			jniSetSegmentTrimStart(segment.getAvId(), voiceSegment.trimStart());
			jniSetSegmentTrimDuration(segment.getAvId(), voiceSegment.trimDuration());
		}
		jniSetSegmentRangeDuration(segment.getAvId(), segment.rangeDuration());
		jniSetSegmentRangeDuration(segment.getAvId2(), segment.rangeDuration());

	}

	@Override
	public void editAreaScrollViewGrabSegmentScreen(Segment segment) {
		if (segment == null) {
			return; // cannot grab if not selected
		}
		if (grabbingImageAsync) {
			return;
		}
		// the time pointer must lie inside the segment
		float time = _currentPointerTime();
		if (time < segment.rangeStart() || time > segment.rangeStart() + segment.rangeDuration()) {
			// not in the segment
			Util.showTextMessage(MainActivity.this, R.string.main_cannot_grab_segment_image_error_text);
			return;
		}
		
		if (segment.type().equals("MOVIE")) {
			MovieSegment movieSegment = (MovieSegment) segment;
			if (movieSegment.isMediaCodecEnabled()) {
				// media codec grab
				// 1. determine the media time
				float mediaTime = time - segment.rangeStart();	// time is between segT.s and segT.e, this is time from segment start plus trimStart to be the media time
				mediaTime *= segment.speed();
				mediaTime += ((MovieSegment) segment).trimStartIgnoreSpeed();
				// This keeps the media time from falling before the trimmed start.
				if (mediaTime < ((MovieSegment) segment).trimStartIgnoreSpeed()) {
					mediaTime = ((MovieSegment) segment).trimStartIgnoreSpeed();
				}
				int milliSeconds = (int) (mediaTime * 1000);

				// 2. grab rgb bytes
				movieSegment.mediaCodecGrabImage(milliSeconds, 1.0f, GRAB_IMAGE_PURPOSE_TAKE_SCREENSHOT_TAG);

				// async operation, global boolean grabbingImageAsync
				grabbingImageAsync = true;

				// show blank wait float view popup, in form of alert view
				Util.Rect rect = new Util.Rect(0.0f, 0.0f, textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
				rect = Util.convertRect(rect, textureView, rootView);
				Util.Point pt = new Util.Point(rect.left + rect.width / 2.0f, rect.top + rect.height / 2.0f);
				cropWaitView = PopupWaitView.popupWaitViewInLayout(this, rootView, pt);
			} else {
				// native grab
				int[] retSizeArr = new int[2];
				byte[] rgb = jniGrabVideoSegmentImage(movieSegment.getAvId(), time, retSizeArr);
				if (rgb != null) {
					// The grabbed buffer is read as RGB_565, so its length must match width ×
					// height × 2 bytes taken from retSizeArr.
					Bitmap bm = Bitmap.createBitmap(retSizeArr[0], retSizeArr[1], Bitmap.Config.RGB_565);
					bm.copyPixelsFromBuffer(ByteBuffer.wrap(rgb));
					_saveGrabVideoImage(bm);
				}
			}
		}

	}

	@Override
	public void editAreaScrollViewDidEnterEditingTransition(Segment segment, int tId) {
		if (!scrollableToolBar.isObscured()) {
			scrollableToolBarOnCommand(scrollableToolBar, R.integer.commandid_editsegment_edit_transition);
		}
		editAreaScrollViewSeekToTransitoin(tId, false);

		// show tooltips
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				_showTipForCustomTransition();
			}
		}, 500);
	}

	@Override
	public void editAreaScrollViewDidFinishEditingTransition(Segment segment) {
		editingTransitionBeginOrEnd = -1;
	}

	@Override
	public void editAreaScrollViewSeekToTransitoin(int tId, boolean editingBegin) {
		// seek
		Segment segT = editAreaScrollView.getEditingSegmentView().getSegment();
		float time = segT.transitionStart(tId);
		if (!editingBegin) { // edit end
			time += segT.transitionDuration(tId); // right at the transition end
		} else {	// edit begin
			// A begin edit seeks 1/600 sec past the transition start so the frame shown is inside
			// the transition rather than before it.
			time += 1.0/(60*10); // 1/10 frame time to the right
		}
		// Transition times are relative to the segment, so the segment start is added to get
		// project time.
		time += segT.rangeStart();
		// red pointer
		_movePointerToTime(time, true);
		// seek
		_seekToTime(time, true);
		// remember editing transition edit begin/end
		editingTransitionBeginOrEnd = editingBegin ? 1 : 0; // for showing toolbar button properly

		// update edit transition toolbar button
		_updateEditingMovieTransitionToolBarButtons();
		// resizable view around this segment
		_showResizableViewAroundSegment(editAreaScrollView.getEditingSegmentView().getSegment());
	}

	@Override
	public void editAreaScrollViewReloadPreviewForTransition(int tId, boolean editingBegin) {
		// seek
		Segment segT = editAreaScrollView.getEditingSegmentView().getSegment();
		float time = segT.transitionStart(tId);
		if (!editingBegin) { // edit end
			time += segT.transitionDuration(tId); // right at the transition end
		} else {	// edit begin
			time += 1.0/(60*10); // 1/10 frame time to the right
		}
		time += segT.rangeStart();
		// red pointer
		_movePointerToTime(time, true);
		// seek
		_seekToTime(time, true);
		// remember editing transition edit begin/end
		editingTransitionBeginOrEnd = editingBegin ? 1 : 0; // for showing toolbar button properly

		// update edit transition toolbar button
		_updateEditingMovieTransitionToolBarButtons();
		// resizable view around this segment
		_showResizableViewAroundSegment(segT);
		
		
		// update transition layer video index
		jniSetSegmentTransitionStart(segT.getAvId(), tId, segT.transitionStart(tId)/segT.rangeDuration());
		jniSetSegmentTransitionDuration(segT.getAvId(), tId, segT.transitionDuration(tId)/segT.rangeDuration());
		jniSetSegmentTransitionStart(segT.getAvId2(), tId, segT.transitionStart(tId)/segT.rangeDuration());
		jniSetSegmentTransitionDuration(segT.getAvId2(), tId, segT.transitionDuration(tId)/segT.rangeDuration());
		
		// update playback, as the resizable view hides playing, we must update preview view
		_preparePlay(500);
	}
 
	@Override
	public void editAreaScrollViewDidTransitionRangeChange(int tId) {
		projectManager.setModified(true);
	}

	@Override
	public void editAreaScrollViewBeginMoveTransition(int tId, boolean beginOrEnd) {
		_addUndo();
	}

	/**
	 * Begin-move always records an undo step. If nothing moved, that step is undone here so no
	 * empty step is left behind.
	 */
	@Override
	public void editAreaScrollViewEndMoveTransition(int tId, boolean beginOrEnd, boolean moved) {
		if (!moved) {
			projectManager.undo();
		} else {
			projectManager.setModified(true);
		}
	}

	@Override
	public void editAreaScrollViewBeginTrimTransition(int tId, boolean beginOrEnd) {
		_addUndo();
		TipManager.sharedTipManager().hideTipPermanently("CustomTransitionTip");
	}

	/**
	 * As with moving, an untrimmed transition drops the undo step pushed when trimming began.
	 */
	@Override
	public void editAreaScrollViewEndTrimTransition(int tId, boolean beginOrEnd, boolean trimmed) {
		if (!trimmed) {
			projectManager.undo();
		}
	}
	
	@Override
	public void editAreaScrollViewTappedOnTransitionBar(int tId, boolean beginOrEnd) {
		TipManager.sharedTipManager().hideTipPermanently("CustomTransitionTip");
	}

	@Override
	public void editAreaScrollViewBeginDraggingTrackView(TrackView trv) {
		// pause playing if playing
		_pauseIfPlaying();
		// hide gutter
		gutterAreaScrollView.setAlpha(0.0f);
		gutterAreaScrollView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void editAreaScrollViewEndDraggingTrackView(TrackView trv, boolean tagChanged) {
		// Track order changed, so every segment is removed and then re-added with the track id of
		// its new position. This keeps the manager's sort order and ids consistent with the views.
		if (tagChanged) {
			_addUndo();
			// 1. rebuild assigned track id
			projectManager.removeAllSegments();
			ArrayList<Integer> trackIds = new ArrayList<Integer>();
			ArrayList<String> trackTypes = new ArrayList<String>();
			for (int i = 0; i < editAreaScrollView.numberOfTrack(); i++) {
				TrackView trv2 = editAreaScrollView.trackByIndex(i);
				int newTid = (Integer) trv2.getTag();
				for (int j = 0; j < trv2.segmentCount(); j++) {
					SegmentView segV2 = trv2.segmentViewAtIndex(j);
					segV2.getSegment().setTrackId(newTid);
					// add to manager again
					projectManager.addSegmentInSort(segV2.getSegment(), segV2);
				}
				// Empty tracks are left out of the gutter's tag and type lists.
				if (trv2.segmentCount() > 0) {
					// track tag and type
					Segment seg = trv2.segmentViewAtIndex(0).getSegment();
					trackIds.add(newTid);
					trackTypes.add(seg.type());
				}
			}
			gutterAreaScrollView.updateTagsAndTypes(trackIds, trackTypes);
			
			// 2. call jni rearrange index of visual segments
			int[] visualOrder = new int[projectManager.count()];
			int num = projectManager.getAllVisualSegmentsAVIndex(visualOrder);
			jniRearrangeVisualSegments(visualOrder, num);
			
			_preparePlay(500);
			
			projectManager.setModified(true);
			
		}
		// show gutter
		gutterAreaScrollView.setVisibility(View.VISIBLE);
		gutterAreaScrollView.animate().alpha(1.0f).setDuration(200);
	}

	@Override
	public void resizableViewContentFrameDidChange(ResizableView resizableView, Util.Rect newFrame) {
	}

	@Override
	public void resizableViewContentLayerGeometryDidChange(ResizableView resizableView) {
		// check the type of the editing segment
		final Segment segment = (Segment) resizableView.getTag();
		if (segment.type().equals("IMAGE") || segment.type().equals("TEXT") || segment.type().equals("DRAWING") || segment.type().equals("MOVIE")) {
            _addUndo();

			// position
			Util.Point curPos = new Util.Point();
			Util.Size curSize = new Util.Size();
			float[] contentRotation = new float[3];
			Util.Point anchorPoint = new Util.Point();
			resizableView.currentContentPosition(curPos, curSize, contentRotation, anchorPoint);
			int transitionId = 0;
			SegmentView editingSV = editAreaScrollView.getEditingSegmentView();
			if (editingSV != null) {
				transitionId = editingSV.getTransitionId();
			}
			// default position and size
			Util.Point defaultPos = defaultResizableViewLayerPosition;
			Util.Size defaultSize = defaultResizableViewLayerSize;
			
			// A transition layer is edited only while a transition is selected, that is, while
			// editingTransitionBeginOrEnd is 0 or 1. Otherwise the segment's own user transform is
			// changed.
			if (transitionId > 0 && editingTransitionBeginOrEnd >= 0) {
				// transiton layer
				final Util.Size viewSize = new Util.Size(textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
				// Translation is stored as a fraction of the preview size. A move of 54 px in a
				// 1080 px wide view is 0.054. Scale is stored relative to the default layer size.
				segment.setTransitionTranslation(transitionId, editingTransitionBeginOrEnd > 0, new Util.Point((curPos.x - defaultPos.x) / viewSize.width, (curPos.y - defaultPos.y) / viewSize.height));
				segment.setTransitionScale(transitionId, editingTransitionBeginOrEnd > 0, new Util.Point(curSize.width / defaultSize.width, curSize.height / defaultSize.height));
				segment.setTransitionRotation(transitionId, editingTransitionBeginOrEnd > 0, contentRotation[2]);
				segment.setTransitionAnchorPoint(transitionId, editingTransitionBeginOrEnd > 0, anchorPoint);
				// update transition layer
				jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 2, segment.transitionTranslation(transitionId, editingTransitionBeginOrEnd > 0).x, segment.transitionTranslation(transitionId, editingTransitionBeginOrEnd > 0).y, 0.0f, 0.0f);
				jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 3, segment.transitionScale(transitionId, editingTransitionBeginOrEnd > 0).x, segment.transitionScale(transitionId, editingTransitionBeginOrEnd > 0).y, 0.0f, 0.0f);
				jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 4, segment.transitionRotation(transitionId, editingTransitionBeginOrEnd > 0), 0.0f, 0.0f, 0.0f);
				jniSetSegmentTransitionProperty(segment.getAvId(), transitionId, editingTransitionBeginOrEnd > 0, 7, segment.transitionAnchorPoint(transitionId, editingTransitionBeginOrEnd > 0).x, segment.transitionAnchorPoint(transitionId, editingTransitionBeginOrEnd > 0).y, 0.0f, 0.0f);
				
			} else {
				// user transform layer
				final Util.Size viewSize = new Util.Size(textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
				segment.setUserTransformTranslation(new Util.Point((curPos.x - defaultPos.x) / viewSize.width, (curPos.y - defaultPos.y) / viewSize.height));
				segment.setUserTransformScale(new Util.Point(curSize.width / defaultSize.width, curSize.height / defaultSize.height));
				segment.setUserTransformRotation(contentRotation[2]);
				segment.setUserTransformAnchorPoint(anchorPoint);
				// update user transform layer
				jniSetSegmentProperty(segment.getAvId(), 2, segment.userTransformTranslation().x, segment.userTransformTranslation().y, 0.0f, 0.0f);
				jniSetSegmentProperty(segment.getAvId(), 3, segment.userTransformScale().x, segment.userTransformScale().y, 0.0f, 0.0f);
				jniSetSegmentProperty(segment.getAvId(), 4, segment.userTransformRotation(), 0.0f, 0.0f, 0.0f);
				jniSetSegmentProperty(segment.getAvId(), 7, segment.userTransformAnchorPoint().x, segment.userTransformAnchorPoint().y, 0.0f, 0.0f);
			}
			// update playback, as the resizable view hides playing, we must update preview view
			_preparePlay(0);
			projectManager.setModified(true);
		}
	}

	@Override
	public void resizableViewDoubleTappedAt(ResizableView resizableView, Util.Point pt) {
		// popup movable view right at pt
		Segment segment = (Segment) resizableView.getTag();
		_popupResizableViewOptionsMenu(segment, pt);
	}

	@Override
	public boolean resizableViewTouchDownAt(ResizableView resizableView, Util.Point pt) {
		// 1. hit test playbackAreaLayout
		int[] location = new int[2];
		playbackAreaLayout.getLocationOnScreen(location);
		// In landscape, touches right of the playback area or within 5 dp below the back button
		// are not taken. In portrait, only touches above or below the area are rejected.
		if (Util.isLandscape(this)) {
			if (pt.x > location[0] + playbackAreaLayout.getMeasuredWidth()) {
				// hit outside the playback area
				return false;
			}
			// 2. hit test backbutton, if above the layer
			int[] location2 = new int[2];
			backButton.getLocationOnScreen(location2);
			if (pt.y < location2[1]+backButton.getMeasuredHeight()+Util.dip2px(this, 5)) {
				return false;
			}
		} else {
			if (pt.y > location[1] + playbackAreaLayout.getMeasuredHeight() || pt.y < location[1]) {
				// hit outside the playback area
				return false;
			}
		}
		return true;
	}

    @Override
    public void scrollableToolBarOnCommand(ScrollableToolBar toolBar, int cmdId) {
        // Any tool button press retires the tool button help tip for good.
        TipManager.sharedTipManager().hideTipPermanently("ToolButtonHelpTip");

        if ((Integer) toolBar.getTag() == EDITING_SEGMENT_TOOLBAR_TAG) {  // Segment Editing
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
                    sliderView.setTag(EDITING_SEGMENT_VOLUME_POPUP_SLIDER_VIEW_TAG);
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
                        _editDrawingOnSegment((DrawingSegment) segment);
                    }
                }
                break;

            case R.integer.commandid_editsegment_edit_text: {
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    if (segment.type().equals("TEXT")) {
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
                    sliderView.setTag(EDITING_SEGMENT_POPUP_SLIDER_VIEW_TAG);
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
                            value = segment.borderWidth() / 1280.0f * videoSize.width;
                        }
                    }

                    PopupSliderView sliderView = PopupSliderView.popupSliderColorViewInLayout(this,
                            rootView,
                            getString(R.string.main_popup_slider_view_border_title_text),
                            pt, value, segment.borderColor(), this,0, max, 0.5f);
                    sliderView.setTag(EDITING_IMAGE_SEGMENT_BORDER_POPUP_SLIDER_VIEW_TAG);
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
                        value.width = value.width / 1280.0f * videoSize.width;
                        value.height = value.height / 1280.0f * videoSize.width;
                    }

                    PopupSliderView sliderView = PopupSliderView.popupSliderShadowViewInLayout(this,
                            rootView,
                            getString(R.string.main_popup_slider_view_shadow_title_text),
                            pt, segment.shadowOpacity(), value, this,0, 1.0f, 0.05f);
                    sliderView.setTag(EDITING_IMAGE_SEGMENT_SHADOW_POPUP_SLIDER_VIEW_TAG);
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
                        availableValue = segment.cornerRadius() / 1280.0f * videoSize.width;
                    }
                    PopupSliderView sliderView = PopupSliderView.popupSliderViewInLayout(this,
                            rootView,
                            getString(R.string.main_popup_slider_view_round_corner_title_text),
                            pt, availableValue, this,0, (float) screenWidth, false, 1.0f);
                    sliderView.setTag(EDITING_IMAGE_SEGMENT_CORNER_RADIUS_POPUP_SLIDER_VIEW_TAG);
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
                    sliderView.setTag(EDITING_MOVIE_SEGMENT_CHANGE_SPEED_POPUP_SLIDER_VIEW_TAG);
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
                        _fitResizableViewToContentAspectRatio(segment);
                        break;

                    case R.integer.commandid_editsegment_restore_default:
                        _restoreResizableViewDefaults(segment);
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
                    sliderView.setTag(EDITING_TEXT_SEGMENT_FONT_SIZE_POPUP_SLIDER_VIEW_TAG);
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
                    fontListView.setTag(EDITING_TEXT_SEGMENT_FONT_NAME_POPUP_FONT_LIST_VIEW_TAG);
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
        } else if ((Integer) toolBar.getTag() == EDITING_MOVIE_TRANSITION_TOOLBAR_TAG) {  // Transition Editing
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
                    float headTransitionStart = segment.findNextStartForTransitionAfterTime(1, 0);
                    float endTransitionStart = segment.findNextStartForTransitionAfterTime(1, segment.rangeDuration() - 1);
                    boolean headTransitionTaken = Util.compareTime(headTransitionStart, 0, 0.01f) != 0;
                    boolean endTransitionTaken = Util.compareTime(endTransitionStart, segment.rangeDuration() - 1, 0.01f) != 0; //- 1 second is for 1 second transition
                    if (headTransitionStart < 0) {
                        headTransitionStart = segment.findNextStartForTransitionAfterTime(0.5f, 0);
                        headTransitionTaken = Util.compareTime(headTransitionStart, 0, 0.01f) != 0;
                    }

                    if (endTransitionStart < 0) {
                        endTransitionStart = segment.findNextStartForTransitionAfterTime(0.5f, segment.rangeDuration() - 0.5f);
                        endTransitionTaken = Util.compareTime(endTransitionStart, segment.rangeDuration() - 0.5f, 0.01f) != 0; //- 0.5 second is for 0.5 second transition
                    }

                    // If either end is still free, the user is offered a list to choose from.
                    // Otherwise a transition is added directly at the pointer.
                    if (!endTransitionTaken || !headTransitionTaken)
                    {
                        TooltipButton button = toolBar.buttonByCommandId(cmdId);
                        Util.Point pt = button.getPositionInView(rootView);
                        List<int[]> transitionSelectionList = _buildTransitionSelectionList(segment, headTransitionTaken, endTransitionTaken);
                        PopupTransitionListView transitionListView = PopupTransitionListView.popupTransitionListViewInLayout
                                (this, rootView, pt, transitionSelectionList, this);
                        transitionListView.setTag(EDITING_TRANSITION_TYPE_POPUP_SELECTION_LIST_VIEW_TAG);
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
                        sliderView.setTag(EDITING_MOVIE_TRANSITION_VOLUME_POPUP_SLIDER_VIEW_TAG);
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
                        sliderView.setTag(EDITING_MOVIE_TRANSITION_POPUP_SLIDER_VIEW_TAG);
                        popupButton = button;
                        button.setHighlighted(true);
                        popupSliderView = sliderView;
                    }
                }
                break;

            case R.integer.commandid_movietransition_maintain_ratio: {
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    _fitResizableViewToContentAspectRatio(segment);
                }
                break;

            case R.integer.commandid_movietransition_restore_default: {
                    Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
                    _restoreResizableViewDefaults(segment);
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
	
	/**
	 * Removes the segment only once the track view has stopped animating and the renderer is idle,
	 * re-posting itself every 50 ms or 100 ms until both hold. The same segmentView is captured
	 * each time, so a view already detached by then is still acted on.
	 */
	void _continueRemoveSegment(final SegmentView segmentView) {
		if (editAreaScrollView.isAnimatingTrackView()) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){

				@Override
				public void run() {
					_continueRemoveSegment(segmentView);
				}}, 50);
		} else if (!jniIsRenderIdle()){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){

				@Override
				public void run() {
					_continueRemoveSegment(segmentView);
				}}, 100);
		} else {
			// The animation point is taken before the segment is removed, while the view is still
			// laid out, converted into rootView coordinates and moved 40 dp in from the left edge
			// and down to half the segment height.
			Util.Point segmentViewPt = Util.convertPoint(new Util.Point(0,0), segmentView, rootView);
			segmentViewPt.x += Util.dip2px(this, 40);
			segmentViewPt.y += Segment.segmentHeight()/2.0f;
			this.editAreaScrollViewRemoveSegment(segmentView.getSegment());
			editAreaScrollView.showEliminateAnimationAtPoint(segmentViewPt);
		}
	}

	@Override
	public void popupSliderViewValueChanging(PopupSliderView sliderView,
			float value) {
		// The tag on the popup slider picks the property being edited. This method only previews
		// the value on the renderer and keeps nothing in the segment, so no undo step is recorded
		// here; popupSliderViewValueChanged stores the value.
		if ((Integer)sliderView.getTag() == EDITING_SEGMENT_POPUP_SLIDER_VIEW_TAG) { // transparency
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			jniSetSegmentProperty(segment.getAvId(), 1, value, 0, 0, 0);			
			_preparePlay(0);
		} else if ((Integer)sliderView.getTag() == EDITING_MOVIE_TRANSITION_POPUP_SLIDER_VIEW_TAG) { // transition transparency
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			int tId = editAreaScrollView.getEditingSegmentView().getTransitionId();
			// A transition is edited only when a transition id exists and a side is chosen;
			// editingTransitionBeginOrEnd greater than 0 selects one side, 0 the other, and a
			// negative value means none.
			if (tId > 0 && editingTransitionBeginOrEnd >= 0) {
				jniSetSegmentTransitionProperty(segment.getAvId(), tId, editingTransitionBeginOrEnd > 0, 1, value, 0, 0, 0);
				_preparePlay(0);
			}
		} else if ((Integer)sliderView.getTag() == EDITING_IMAGE_SEGMENT_BORDER_POPUP_SLIDER_VIEW_TAG) { // border
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			// Text border width goes to the renderer in pixels as is; every other segment type
			// sends it as a fraction of video width, so 8 px on a 1280-wide video is 0.00625.
			if (segment.type().equals("TEXT")) {
				jniSetSegmentProperty(segment.getAvId(), 10, value, 0, 0, 0);
			} else {
				float fraction = value / videoSize.width;
				jniSetSegmentProperty(segment.getAvId(), 10, fraction, 0, 0, 0);
			}
			// A zero border needs no color, so the color is pushed only for a visible border, as
			// RGB scaled to 0..1 with alpha fixed at 1.
			if (value > 0) {
				int clr = sliderView.color();
				jniSetSegmentProperty(segment.getAvId(), 11, Color.red(clr)/255.0f, Color.green(clr)/255.0f, 
						Color.blue(clr)/255.0f, 1.0f);
			}
			_preparePlay(0);
		} else if ((Integer)sliderView.getTag() == EDITING_IMAGE_SEGMENT_CORNER_RADIUS_POPUP_SLIDER_VIEW_TAG) { // corner radius
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			float fraction = value / videoSize.width;
			jniSetSegmentProperty(segment.getAvId(), 12, fraction, 0, 0, 0);
			_preparePlay(0);
		} else if ((Integer)sliderView.getTag() == EDITING_IMAGE_SEGMENT_SHADOW_POPUP_SLIDER_VIEW_TAG) { // shadow
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			jniSetSegmentProperty(segment.getAvId(), 13, value, 0, 0, 0);
			_preparePlay(0);
		} else if ((Integer)sliderView.getTag() == EDITING_TEXT_SEGMENT_FONT_SIZE_POPUP_SLIDER_VIEW_TAG) { // text size
			TextSegment segment = (TextSegment)editAreaScrollView.getEditingSegmentView().getSegment();
			// Font size is sent as a fraction of video width, the same as other length properties.
			jniSetSegmentProperty(segment.getAvId(), 16, value / videoSize.width, 0, 0, 0);
			_preparePlay(0);
		}
	}

	@Override
	public void popupSliderViewValueChanged(PopupSliderView sliderView,
			float value) {
		// The undo snapshot is taken before any segment field changes, so undo brings back the
		// value from before the drag.
		_addUndo();
		projectManager.setModified(true);

		if ((Integer)sliderView.getTag() == EDITING_SEGMENT_POPUP_SLIDER_VIEW_TAG) { // transparency
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			segment.setUserTransparency(value);
			jniSetSegmentProperty(segment.getAvId(), 1, segment.userTransparency(), 0, 0, 0);			
			_preparePlay(0);
		} else if ((Integer)sliderView.getTag() == EDITING_MOVIE_TRANSITION_POPUP_SLIDER_VIEW_TAG) { // transition transparency
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			int tId = editAreaScrollView.getEditingSegmentView().getTransitionId();
			if (tId > 0 && editingTransitionBeginOrEnd >= 0) {
				segment.setTransitionTransparency(tId, editingTransitionBeginOrEnd > 0, value);
				jniSetSegmentTransitionProperty(segment.getAvId(), tId, editingTransitionBeginOrEnd > 0, 1, segment.transitionTransparency(tId, editingTransitionBeginOrEnd > 0), 0, 0, 0);
				_preparePlay(0);
			}
		} else if ((Integer)sliderView.getTag() == EDITING_MOVIE_SEGMENT_CHANGE_SPEED_POPUP_SLIDER_VIEW_TAG) { // speed
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			float oldSpeed = segment.speed();
			// The speed slider moves in steps from 0 to 6, and each step maps to a playback rate.
			// Any value outside those steps stays as the raw slider value.
			switch ((int)value) {
				case 0: value = 0.25f; break;
				case 1: value = 0.5f; break;
				case 2: value = 0.75f; break;
				case 3: value = 1.0f; break;
				case 4: value = 2.0f; break;
				case 5: value = 3.0f; break;
				case 6: value = 4.0f; break;
			}
			segment.setSpeed(value);
			if (oldSpeed != segment.speed()) {
				this.editAreaScrollView.getEditingSegmentView().updateSegmentWithScale(scale, false);
				// Changing the speed changes how long the segment lasts on the timeline. If the
				// track cannot take the new length, the whole change is rolled back by undoing to
				// the snapshot taken above.
				if (!_adjustTrackForEditingSegment(segment)) {
					projectManager.undo();
				}
				this.editAreaScrollView.updateTrimBarsOnEditingSegment();
				// This keeps the pointer on the same source frame. The offset from rangeStart is
				// scaled by oldSpeed over newSpeed; for example, 4 s into a 1x segment becomes 2 s
				// at 2x.
				float oldOffset = _currentPointerTime() - segment.rangeStart();
				float newOffset = oldOffset * oldSpeed / segment.speed();
				float currentTime = segment.rangeStart() + newOffset;
				_scrollEditAreaToTime(currentTime, true);
				_seekToTime(currentTime, true);
			}
		} else if ((Integer)sliderView.getTag() == EDITING_IMAGE_SEGMENT_BORDER_POPUP_SLIDER_VIEW_TAG) { // border
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			// For non-text segments the width is stored as a fraction of video width and the pixel
			// width is set to 0, so only the fraction takes effect. Text keeps the pixel value.
			float fraction = value / videoSize.width;
			if (segment.type().equals("TEXT")) {
				segment.setBorderWidth(value);
				jniSetSegmentProperty(segment.getAvId(), 10, value, 0, 0, 0);
			} else {
				segment.setBorderWidthFraction(fraction);
				segment.setBorderWidth(0);
				jniSetSegmentProperty(segment.getAvId(), 10, fraction, 0, 0, 0);
			}
			// The border color is saved even when the width is 0, so it comes back if a border is
			// added later.
			segment.setBorderColor(sliderView.color());
			if (value > 0) {
				int clr = segment.borderColor();
				jniSetSegmentProperty(segment.getAvId(), 11, Color.red(clr)/255.0f, Color.green(clr)/255.0f, 
						Color.blue(clr)/255.0f, 1.0f);
			}
			// Each segment type remembers its own last value in UserHabits, keyed by type name.
			// Types that are not listed are not remembered.
			if (segment.type().equals("TEXT")) {
				UserHabits.getInstance(this).putTextBorderSize(value);
			} else if (segment.type().equals("IMAGE")) {
				UserHabits.getInstance(this).putImageBorderSizeFraction(fraction);
			} else if (segment.type().equals("DRAWING")) {
				UserHabits.getInstance(this).putDrawingBorderSizeFraction(fraction);
			} else if (segment.type().equals("MOVIE")) {
				UserHabits.getInstance(this).putMovieBorderSizeFraction(fraction);
			}
			_preparePlay(0);
		} else if ((Integer)sliderView.getTag() == EDITING_IMAGE_SEGMENT_CORNER_RADIUS_POPUP_SLIDER_VIEW_TAG) { // corner radius
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			float fraction = value / videoSize.width;
			segment.setCornerRadiusFraction(fraction);
			// The pixel radius is set to 0 so that only the width-relative fraction applies.
			segment.setCornerRadius(0);
			jniSetSegmentProperty(segment.getAvId(), 12, fraction, 0, 0, 0);
			if (segment.type().equals("IMAGE")) {
				UserHabits.getInstance(this).putImageCornerRadiusFraction(fraction);
			} else if (segment.type().equals("DRAWING")) {
				UserHabits.getInstance(this).putDrawingCornerRadiusFraction(fraction);
			} else if (segment.type().equals("MOVIE")) {
				UserHabits.getInstance(this).putMovieCornerRadiusFraction(fraction);
			}
			_preparePlay(0);
		} else if ((Integer)sliderView.getTag() == EDITING_IMAGE_SEGMENT_SHADOW_POPUP_SLIDER_VIEW_TAG) { // shadow
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			segment.setShadowOpacity(value);
			jniSetSegmentProperty(segment.getAvId(), 13, value, 0, 0, 0);
			if (segment.type().equals("TEXT")) {
				UserHabits.getInstance(this).putTextShadowOpacity(value);
			} else if (segment.type().equals("IMAGE")) {
				UserHabits.getInstance(this).putImageShadowOpacity(value);
			} else if (segment.type().equals("DRAWING")) {
				UserHabits.getInstance(this).putDrawingShadowOpacity(value);
			} else if (segment.type().equals("MOVIE")) {
				UserHabits.getInstance(this).putMovieShadowOpacity(value);
			}
			_preparePlay(0);
		} else if ((Integer)sliderView.getTag() == EDITING_SEGMENT_VOLUME_POPUP_SLIDER_VIEW_TAG) { // volume
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			segment.setUserMixVolume(value);
			// Movie audio lives on a second renderer object, so its volume goes to getAvId2 and
			// not to getAvId.
			if (segment.type().equals("MOVIE")) {
				jniSetSegmentProperty(segment.getAvId2(), 15, segment.userMixVolume(), 0, 0, 0);
			} else {
				jniSetSegmentProperty(segment.getAvId(), 15, segment.userMixVolume(), 0, 0, 0);
			}
			// Volume is audio only, so the change is applied by seeking again instead of preparing
			// a frame.
			_seekToTime(true);
		} else if ((Integer)sliderView.getTag() == EDITING_MOVIE_TRANSITION_VOLUME_POPUP_SLIDER_VIEW_TAG) { // transition volume
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			int tId = editAreaScrollView.getEditingSegmentView().getTransitionId();
			if (tId > 0 && editingTransitionBeginOrEnd >= 0) {
				segment.setTransitionMixVolume(tId, editingTransitionBeginOrEnd > 0, value);
				if (segment.type().equals("MOVIE")) {
					jniSetSegmentTransitionProperty(segment.getAvId2(), tId, editingTransitionBeginOrEnd > 0, 15, segment.transitionMixVolume(tId, editingTransitionBeginOrEnd > 0), 0, 0, 0);
				} else {
					jniSetSegmentTransitionProperty(segment.getAvId(), tId, editingTransitionBeginOrEnd > 0, 15, segment.transitionMixVolume(tId, editingTransitionBeginOrEnd > 0), 0, 0, 0);
				}
				_seekToTime(true);
			}
		} else if ((Integer)sliderView.getTag() == EDITING_TEXT_SEGMENT_FONT_SIZE_POPUP_SLIDER_VIEW_TAG) { // text size
			TextSegment segment = (TextSegment)editAreaScrollView.getEditingSegmentView().getSegment();
			segment.setFontSize(value, videoSize);
			// The stored size is converted back to video pixels before being sent as a fraction of
			// width, keeping the renderer in line with what the segment holds.
			jniSetSegmentProperty(segment.getAvId(), 16, segment.fontSizeInVideoSize(videoSize) / videoSize.width, 0, 0, 0);
			UserHabits.getInstance(this).putTextSize(value, videoSize);
			_preparePlay(0);
		}
	}

	@Override
	public void popupSliderViewColorChanged(PopupSliderView sliderView,
			int color) {
		_addUndo();
		projectManager.setModified(true);

		if ((Integer)sliderView.getTag() == EDITING_IMAGE_SEGMENT_BORDER_POPUP_SLIDER_VIEW_TAG) { // border
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			segment.setBorderColor(color);
			int clr = segment.borderColor();
			jniSetSegmentProperty(segment.getAvId(), 11, Color.red(clr)/255.0f, Color.green(clr)/255.0f, 
					Color.blue(clr)/255.0f, 1.0f);
			if (segment.type().equals("TEXT")) {
				UserHabits.getInstance(this).putTextBorderColor(color);
			} else if (segment.type().equals("IMAGE")) {
				UserHabits.getInstance(this).putImageBorderColor(color);
			} else if (segment.type().equals("DRAWING")) {
				UserHabits.getInstance(this).putDrawingBorderColor(color);
			} else if (segment.type().equals("MOVIE")) {
				UserHabits.getInstance(this).putMovieBorderColor(color);
			}
			_preparePlay(0);
		} else if ((Integer)sliderView.getTag() == EDITING_TEXT_SEGMENT_FONT_SIZE_POPUP_SLIDER_VIEW_TAG) { // text size
			TextSegment segment = (TextSegment)editAreaScrollView.getEditingSegmentView().getSegment();
			segment.setColor(color);
			int clr = segment.color();
			jniSetSegmentProperty(segment.getAvId(), 17, Color.red(clr)/255.0f, Color.green(clr) / 255.0f,
					Color.blue(clr) / 255.0f, 1.0f);
			UserHabits.getInstance(this).putTextColor(color);
			_preparePlay(0);
		}
	}
	
	@Override
	public void popupSliderViewShadowOffsetChanged(
			PopupSliderView sliderView, Util.Size pixelOffset) {
		_addUndo();
		projectManager.setModified(true);

		if ((Integer)sliderView.getTag() == EDITING_IMAGE_SEGMENT_SHADOW_POPUP_SLIDER_VIEW_TAG) { // shadow
			Segment segment = editAreaScrollView.getEditingSegmentView().getSegment();
			// Both offset parts are divided by the video width, not by the height, so x and y use
			// the same scale; the renderer is expected to read them that way.
			Util.Size fraction = new Util.Size(pixelOffset.width / videoSize.width, 
					pixelOffset.height / videoSize.width);
			segment.setShadowOffsetFraction(fraction);
			segment.setShadowPixelOffset(new Util.Size());
			jniSetSegmentProperty(segment.getAvId(), 14, fraction.width, fraction.height, 0, 0);
			if (segment.type().equals("TEXT")) {
				UserHabits.getInstance(this).putTextShadowOffsetFraction(fraction);
			} else if (segment.type().equals("IMAGE")) {
				UserHabits.getInstance(this).putImageShadowOffsetFraction(fraction);
			} else if (segment.type().equals("DRAWING")) {
				UserHabits.getInstance(this).putDrawingShadowOffsetFraction(fraction);
			} else if (segment.type().equals("MOVIE")) {
				UserHabits.getInstance(this).putMovieShadowOffsetFraction(fraction);
			}
			_preparePlay(0);
		}
	}

	@Override
	public void popupSliderViewDidDismissed(PopupSliderView sliderView) {
		// Only these slider tags come from a highlighted toolbar button. Both references are
		// cleared afterward, so a later popup starts from nothing.
		if ((Integer)sliderView.getTag() == EDITING_SEGMENT_POPUP_SLIDER_VIEW_TAG
				|| (Integer)sliderView.getTag() == EDITING_MOVIE_TRANSITION_POPUP_SLIDER_VIEW_TAG
				|| (Integer)sliderView.getTag() == EDITING_IMAGE_SEGMENT_BORDER_POPUP_SLIDER_VIEW_TAG
				|| (Integer)sliderView.getTag() == EDITING_IMAGE_SEGMENT_CORNER_RADIUS_POPUP_SLIDER_VIEW_TAG
				|| (Integer)sliderView.getTag() == EDITING_IMAGE_SEGMENT_SHADOW_POPUP_SLIDER_VIEW_TAG
				|| (Integer)sliderView.getTag() == EDITING_TEXT_SEGMENT_FONT_SIZE_POPUP_SLIDER_VIEW_TAG
				|| (Integer)sliderView.getTag() == EDITING_SEGMENT_VOLUME_POPUP_SLIDER_VIEW_TAG
				|| (Integer)sliderView.getTag() == EDITING_MOVIE_TRANSITION_VOLUME_POPUP_SLIDER_VIEW_TAG
				|| (Integer)sliderView.getTag() == EDITING_MOVIE_SEGMENT_CHANGE_SPEED_POPUP_SLIDER_VIEW_TAG) {
			this.popupButton.setHighlighted(false);
		}
		this.popupButton = null;
		this.popupSliderView = null;
	}

	@Override
	public FragmentManager popupSliderViewGetFragmentManager(
			PopupSliderView sliderView) {
		return getFragmentManager();
	}

	@Override
	public void popupFontListViewFontDidSelected(
			PopupFontListView fontListView, String font) {
		_addUndo();
		projectManager.setModified(true);

		if ((Integer)fontListView.getTag() == EDITING_TEXT_SEGMENT_FONT_NAME_POPUP_FONT_LIST_VIEW_TAG) { // text font
			TextSegment segment = (TextSegment)editAreaScrollView.getEditingSegmentView().getSegment();
			segment.setFontName(font);
			jniSetTextSegmentFontName(segment.getAvId(), segment.fontName());
			UserHabits.getInstance(this).putTextFont(font);
			projectManager.segmentViewBySegment(segment).updateSegmentWithScale(scale, false);
			_preparePlay(0);
		}
	}

	@Override
	public void popupFontListViewDidDismissed(PopupFontListView fontListView) {
		// popupButton must be non-null while a font list is showing, since it is used here without
		// a check.
		this.popupButton.setHighlighted(false);
		this.popupButton = null;
		this.popupFontListView = null;		
	}

	@Override
	public void popupFontListViewHowToInstallUserFonts(
			PopupFontListView fontListView) {
		_showHowToInstallUserFont();
	}

	@Override
	public void movableViewMoveBegan(MovableView movableView) {
		if (movableView == movableDrawingToolsView) {
			TipManager.sharedTipManager().hideTip();
		}
	}

	@Override
	public void movableDrawingToolsViewOnCommand(
			MovableDrawingToolsView toolsView, int cmdId, float para) {
		// The tip is hidden for good only once the tools have loaded their properties, so the
		// commands that restore state at startup do not dismiss it.
		if (toolsView.isPropertiesLoaded()) {
			TipManager.sharedTipManager().hideTipPermanently("PatternDrawButtonTip");
		}
		// The font panel follows the text tool's highlight state on every command, including
		// commands that have nothing to do with text.
		movableFontView.setVisibility(movableDrawingToolsView.buttonByCommandId(R.integer.commandid_drawingtool_text).isHighlighted() ?
				View.VISIBLE : View.INVISIBLE);
		if (cmdId == R.integer.commandid_drawingtool_linewidth) {
			canvasView.setLineWidth(para);
		} else if (cmdId == R.integer.commandid_drawingtool_savetoalbum) {
			Bitmap image = canvasView.canvasImage();
			// The image is saved under a subfolder of the shared Pictures directory, created when
			// it is missing. If either folder cannot be created, nothing is saved and no message
			// is shown.
			File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (!picDir.exists()) {
				picDir.mkdir();
			}
			if (picDir.exists()) {
				picDir = new File(picDir, "Movie Maker Pictures");
				if (!picDir.exists()) {
					picDir.mkdir();
				}
				if (picDir.exists()) {
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());				
					String picName = "IMG_" + timeStamp + ".png";
					File picFile = new File(picDir, picName);
					// The name has a resolution of one second, so a second save within the same
					// second is skipped and no error is shown.
					if (!picFile.exists()) {
						try {
							FileOutputStream out = new FileOutputStream(picFile);
							// PNG is lossless, so the quality value of 85 has no effect.
							image.compress(Bitmap.CompressFormat.PNG, 85, out);
							out.flush();
							out.close();
							// add file to media library
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(picFile)));
							Util.showTextMessage(this, R.string.main_drawingtool_save_image_ok_text);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else if (cmdId == R.integer.commandid_drawingtool_clear) {
			canvasView.clearCanvas();
		} else if (cmdId == R.integer.commandid_drawingtool_undo) {
			canvasView.undo();
		} else {
			// Tool and mode commands switch the color panel's mode and the canvas pattern, then
			// pass the command id on as the current shape. Commands that no branch handles still
			// reach setCurrentShapeById.
			if (cmdId == R.integer.commandid_drawingtool_pencil) {
				this.movableColorView.setColorMode();
				this.canvasView.setPatternImage(null);
				this.canvasView.setColor(this.movableColorView.color());
			} else if (cmdId == R.integer.commandid_drawingtool_pattern) {
				this.movableColorView.setPatternMode();
				this.canvasView.setPatternImage(this.movableColorView.pattern());
			} else if (cmdId == R.integer.commandid_drawingtool_rubber) {
				this.movableColorView.setHolldowMode();
				this.canvasView.setPatternImage(null);
			} else if (cmdId == R.integer.commandid_drawingtool_lineargradient) {
				this.movableColorView.setLinearGradientMode();
				this.canvasView.setPatternImage(this.movableColorView.pattern());
			} else if (cmdId == R.integer.commandid_drawingtool_radialgradient) {
				this.movableColorView.setRadialGradientMode();
				this.canvasView.setPatternImage(this.movableColorView.pattern());
			} else if (cmdId == R.integer.commandid_drawingtool_hardness) {
				this.movableColorView.setHardness(para);
				this.canvasView.setHardness(para);
			}
			this.canvasView.setCurrentShapeById(cmdId);
		}		
	}

	@Override
	public void movableColorViewColorChanged(MovableColorView colorView,
			int color) {
		if (this.canvasView != null) {
			this.canvasView.setColor(color);
		}
	}

	@Override
	public void movableColorViewPatternChanged(MovableColorView colorView,
			Bitmap image) {
		if (this.canvasView != null) {
			this.canvasView.setPatternImage(image);
		}
	}

	@Override
	public FragmentManager movableColorViewGetFragmentManager(
			MovableColorView colorView) {
		return this.getFragmentManager();
	}

    @Override
    public void canvasViewRequestAPicture(CanvasView canvasView, int width, int height) {
        requestPictureFromCanvasViewWidth = width;
        requestPictureFromCanvasViewHeight = height;

        // 4 is the request code the picker result comes back with, so it must stay distinct from
        // other activity requests made by this screen.
        MediaOptions options = MediaOptions.createDefault();
        MediaPickerActivity.open(MainActivity.this, MEDIA_PICKER_REQUEST_CANVAS_VIEW_PHOTO, options);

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

    /*
     * Handles the transition commands chosen from the transition list popup, adding
     * transitions to the selected segment and updating its audio and video properties.
     */
    @Override
    public void popupTransitionListViewCommandIdDidSelect(PopupTransitionListView popupTransitionListView, int cmdId) {
        popupTransitionListView.dismiss();
        Segment segment = this.editAreaScrollView.getEditingSegmentView().getSegment();
        Util.Point defaultLayerPosition = null;
        Util.Size defaultLayerSize = null;
        Util.Size playbackSize = new Util.Size(this.textureView.getMeasuredWidth(), this.textureView.getMeasuredHeight());
        // Layer position and size are computed only for these visual types. For any other type
        // they stay null, and the slide presets below read them.
        if (segment.type().equals("IMAGE") ||
                segment.type().equals("TEXT") ||
                segment.type().equals("DRAWING") ||
                segment.type().equals("MOVIE")) {
            LayerProperties prop = segment.layerPropertiesWithDestinationSize(playbackSize);
            defaultLayerPosition = new Util.Point(prop.position);
            // The position is moved into root view coordinates so it matches playbackFrame, which
            // the slide presets also convert into root view coordinates.
            defaultLayerPosition = Util.convertPoint(defaultLayerPosition, this.textureView, this.rootView);
            // The base size is scaled by the layer's own scale. For example, a 200x100 base with
            // xscale 1.5 gives a width of 300.
            defaultLayerSize = new Util.Size(this.defaultResizableViewLayerSize);
            if (prop.xscale != 1) {
                defaultLayerSize.width *= prop.xscale;
            }
            if (prop.yscale != 1) {
                defaultLayerSize.height *= prop.yscale;
            }
        }
        switch (cmdId) {
            case R.integer.commandid_transitiontype_closeout:
            case R.integer.commandid_transitiontype_openin:
            case R.integer.commandid_transitiontype_openincloseout: {
                _addUndo();
                int tId1 = 0;
                int tId2 = 0;

                if (cmdId == R.integer.commandid_transitiontype_openincloseout ||
                        cmdId == R.integer.commandid_transitiontype_openin) {
                    // Tries a 1 second opening transition at time 0 first. A result of 0 or less
                    // means it was not added, so it retries at 0.5 seconds.
                    tId1 = segment.addTransitionAfterTime(1, 0);
                    if (tId1 <= 0) {
                        tId1 = segment.addTransitionAfterTime(0.5f, 0);
                    }
                }
                if (cmdId == R.integer.commandid_transitiontype_openincloseout ||
                        cmdId == R.integer.commandid_transitiontype_closeout) {
                    // The start is set 1 second before the segment's end so the transition
                    // finishes exactly at the end. For example, rangeStart 2 and rangeDuration 6
                    // give a start of 7 that runs to 8.
                    tId2 = segment.addTransitionAfterTime(1, segment.rangeStart() + segment.rangeDuration() - 1);
                    if (tId2 <= 0) {
                        tId2 = segment.addTransitionAfterTime(0.5f, segment.rangeStart() + segment.rangeDuration() - 0.5f);
                    }
                }
                if (tId1 > 0) {
                    // Later transition ids are shifted before the native call so the native ids
                    // stay aligned with the segment's ids after the insertion.
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId1);
                    // Start and duration are passed as fractions of the segment's range. For
                    // example, a 1 second transition in a 4 second range has a duration of 0.25.
                    jniAddSegmentTransition(segment.getAvId(), tId1, segment.transitionStart(tId1) / segment.rangeDuration(),
                            segment.transitionDuration(tId1) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId1));
                    // An x crop of 0.5 on both corners narrows the layer to a vertical centre
                    // line. The opening transition (true) and the closing transition (false) each
                    // get this centre-line crop.
                    segment.setTransitionCropTopLeft(tId1, true, new Util.Point(0.5f, 0));
                    segment.setTransitionCropBottomRight(tId1, true, new Util.Point(0.5f, 1));
                    this._setSegmentTransitionAVProperties(segment, tId1);
                }
                if (tId2 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId2);
                    jniAddSegmentTransition(segment.getAvId(), tId2,
                            segment.transitionStart(tId2) / segment.rangeDuration(),
                            segment.transitionDuration(tId2) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId2));
                    segment.setTransitionCropTopLeft(tId2, false, new Util.Point(0.5f, 0));
                    segment.setTransitionCropBottomRight(tId2, false, new Util.Point(0.5f, 1));
                    this._setSegmentTransitionAVProperties(segment, tId2);
                }
                // The segment view is refreshed only after all transitions are registered, so it
                // draws both of them.
                this.editAreaScrollView.getEditingSegmentView().updateSegmentWithScale(this.scale, true);
                // When both transitions exist, the closing one becomes the selected transition.
                if (tId2 > 0) {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId2);
                } else {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId1);
                }
                this.projectManager.setModified(true);
                this._preparePlay(200);
                break;
            }
            case R.integer.commandid_transitiontype_upin:
            case R.integer.commandid_transitiontype_upindownout:
            case R.integer.commandid_transitiontype_downinupout:
            case R.integer.commandid_transitiontype_downin:
            case R.integer.commandid_transitiontype_downout:
            case R.integer.commandid_transitiontype_upout: {
                _addUndo();
                int tId1 = 0;
                int tId2 = 0;

                if (cmdId == R.integer.commandid_transitiontype_upindownout ||
                        cmdId == R.integer.commandid_transitiontype_downinupout ||
                        cmdId == R.integer.commandid_transitiontype_upin ||
                        cmdId == R.integer.commandid_transitiontype_downin) {
                    tId1 = segment.addTransitionAfterTime(1, 0);
                    if (tId1 <= 0) {
                        tId1 = segment.addTransitionAfterTime(0.5f, 0);
                    }
                }
                if (cmdId == R.integer.commandid_transitiontype_upindownout ||
                        cmdId == R.integer.commandid_transitiontype_downinupout ||
                        cmdId == R.integer.commandid_transitiontype_upout ||
                        cmdId == R.integer.commandid_transitiontype_downout) {
                    tId2 = segment.addTransitionAfterTime(1, segment.rangeStart() + segment.rangeDuration() - 1);
                    if (tId2 <= 0) {
                        tId2 = segment.addTransitionAfterTime(0.5f, segment.rangeStart() + segment.rangeDuration() - 0.5f);
                    }
                }
                Util.Rect playbackFrame = new Util.Rect(0, 0, this.textureView.getMeasuredWidth(), this.textureView.getMeasuredHeight());
                playbackFrame = Util.convertRect(playbackFrame, this.textureView, this.rootView);
                // The user's own x translation is kept, so the layer moves only vertically.
                float x = segment.userTransformTranslation().x;
                // This gives the vertical offset, as a fraction of the playback height, that
                // pushes the layer fully past the top edge. For example, with top 100, layer
                // height 200, position y 400 and frame height 800, the offset is
                // -(100-100-400)/800 = 0.5.
                float y = -(playbackFrame.top - defaultLayerSize.height / 2 - defaultLayerPosition.y) / playbackFrame.height;

                if (tId1 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId1);

                    jniAddSegmentTransition(segment.getAvId(), tId1,
                            segment.transitionStart(tId1) / segment.rangeDuration(),
                            segment.transitionDuration(tId1) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId1));
                    // For up-in motions the offset is negated, and the other opening motions use
                    // it unchanged. The closing motions below mirror this.
                    if (cmdId == R.integer.commandid_transitiontype_upindownout ||
                            cmdId == R.integer.commandid_transitiontype_upin) {
                        segment.setTransitionTranslation(tId1, true, new Util.Point(x, -y));
                    } else {
                        segment.setTransitionTranslation(tId1, true, new Util.Point(x, y));
                    }
                    this._setSegmentTransitionAVProperties(segment, tId1);
                }
                if (tId2 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId2);

                    jniAddSegmentTransition(segment.getAvId(), tId2,
                            segment.transitionStart(tId2) / segment.rangeDuration(),
                            segment.transitionDuration(tId2) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId2));
                    if (cmdId == R.integer.commandid_transitiontype_downinupout ||
                            cmdId == R.integer.commandid_transitiontype_upout) {
                        segment.setTransitionTranslation(tId2, false, new Util.Point(x, -y));
                    } else {
                        segment.setTransitionTranslation(tId2, false, new Util.Point(x, y));
                    }
                    this._setSegmentTransitionAVProperties(segment, tId2);
                }
                this.editAreaScrollView.getEditingSegmentView().updateSegmentWithScale(this.scale, true);
                if (tId2 > 0) {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId2);
                } else {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId1);
                }
                this.projectManager.setModified(true);
                this._preparePlay(200);
                break;
            }
            case R.integer.commandid_transitiontype_leftin:
            case R.integer.commandid_transitiontype_leftinrightout:
            case R.integer.commandid_transitiontype_rightinleftout:
            case R.integer.commandid_transitiontype_rightin:
            case R.integer.commandid_transitiontype_leftout:
            case R.integer.commandid_transitiontype_rightout: {
                _addUndo();
                int tId1 = 0;
                int tId2 = 0;

                if (cmdId == R.integer.commandid_transitiontype_leftinrightout ||
                        cmdId == R.integer.commandid_transitiontype_rightinleftout ||
                        cmdId == R.integer.commandid_transitiontype_leftin ||
                        cmdId == R.integer.commandid_transitiontype_rightin) {
                    tId1 = segment.addTransitionAfterTime(1, 0);
                    if (tId1 <= 0) {
                        tId1 = segment.addTransitionAfterTime(0.5f, 0);
                    }
                }
                if (cmdId == R.integer.commandid_transitiontype_leftinrightout ||
                        cmdId == R.integer.commandid_transitiontype_rightinleftout ||
                        cmdId == R.integer.commandid_transitiontype_leftout ||
                        cmdId == R.integer.commandid_transitiontype_rightout) {
                    tId2 = segment.addTransitionAfterTime(1, segment.rangeStart() + segment.rangeDuration() - 1);
                    if (tId2 <= 0) {
                        tId2 = segment.addTransitionAfterTime(0.5f, segment.rangeStart() + segment.rangeDuration() - 0.5f);
                    }
                }
                Util.Rect playbackFrame = new Util.Rect(0, 0, this.textureView.getMeasuredWidth(), this.textureView.getMeasuredHeight());
                playbackFrame = Util.convertRect(playbackFrame, this.textureView, this.rootView);
                // The user's y translation is kept, so the layer moves only horizontally.
                float y = segment.userTransformTranslation().y;
                // This is the horizontal version of the vertical offset above. It is measured from
                // the playback frame's left edge and divided by the frame width, and left-side
                // motions negate it.
                float x = -(playbackFrame.left - defaultLayerSize.width / 2 - defaultLayerPosition.x) / playbackFrame.width;
                if (tId1 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId1);

                    jniAddSegmentTransition(segment.getAvId(), tId1,
                            segment.transitionStart(tId1) / segment.rangeDuration(),
                            segment.transitionDuration(tId1) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId1));
                    if (cmdId == R.integer.commandid_transitiontype_leftinrightout ||
                            cmdId == R.integer.commandid_transitiontype_leftin) {
                        segment.setTransitionTranslation(tId1, true, new Util.Point(-x, y));
                    } else {
                        segment.setTransitionTranslation(tId1, true, new Util.Point(x, y));
                    }
                    this._setSegmentTransitionAVProperties(segment, tId1);
                }
                if (tId2 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId2);

                    jniAddSegmentTransition(segment.getAvId(), tId2,
                            segment.transitionStart(tId2) / segment.rangeDuration(),
                            segment.transitionDuration(tId2) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId2));
                    if (cmdId == R.integer.commandid_transitiontype_rightinleftout ||
                            cmdId == R.integer.commandid_transitiontype_leftout) {
                        segment.setTransitionTranslation(tId2, false, new Util.Point(-x, y));
                    } else {
                        segment.setTransitionTranslation(tId2, false, new Util.Point(x, y));
                    }
                    this._setSegmentTransitionAVProperties(segment, tId2);
                }
                this.editAreaScrollView.getEditingSegmentView().updateSegmentWithScale(this.scale, true);
                if (tId2 > 0) {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId2);
                } else {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId1);
                }
                this.projectManager.setModified(true);
                this._preparePlay(200);
                break;
            }
            case R.integer.commandid_transitiontype_shrinkinshrinkout:
            case R.integer.commandid_transitiontype_growingrowout:
            case R.integer.commandid_transitiontype_shrinkin:
            case R.integer.commandid_transitiontype_growin:
            case R.integer.commandid_transitiontype_shrinkout:
            case R.integer.commandid_transitiontype_growout: {
                _addUndo();
                int tId1 = 0;
                int tId2 = 0;

                if (cmdId == R.integer.commandid_transitiontype_shrinkinshrinkout ||
                        cmdId == R.integer.commandid_transitiontype_growingrowout ||
                        cmdId == R.integer.commandid_transitiontype_shrinkin ||
                        cmdId == R.integer.commandid_transitiontype_growin) {
                    tId1 = segment.addTransitionAfterTime(1, 0);
                    if (tId1 <= 0) {
                        tId1 = segment.addTransitionAfterTime(0.5f, 0);
                    }
                }
                if (cmdId == R.integer.commandid_transitiontype_shrinkinshrinkout ||
                        cmdId == R.integer.commandid_transitiontype_growingrowout ||
                        cmdId == R.integer.commandid_transitiontype_shrinkout ||
                        cmdId == R.integer.commandid_transitiontype_growout) {
                    tId2 = segment.addTransitionAfterTime(1, segment.rangeStart() + segment.rangeDuration() - 1);
                    if (tId2 <= 0) {
                        tId2 = segment.addTransitionAfterTime(0.5f, segment.rangeStart() + segment.rangeDuration() - 0.5f);
                    }
                }
                Util.Rect playbackFrame = new Util.Rect(0, 0, this.textureView.getMeasuredWidth(), this.textureView.getMeasuredHeight());
                playbackFrame = Util.convertRect(playbackFrame, this.textureView, this.rootView);
                // The factors 0.2 and 5 are reciprocals. They multiply the scale the transition
                // already has, so shrinking takes the layer to a fifth of that scale and enlarging
                // takes it to five times.
                float shrink = 0.2f;
                float enlarge = 5;
                if (tId1 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId1);

                    jniAddSegmentTransition(segment.getAvId(), tId1,
                            segment.transitionStart(tId1) / segment.rangeDuration(),
                            segment.transitionDuration(tId1) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId1));
                    Util.Point scale = segment.transitionScale(tId1, true);
                    if (cmdId == R.integer.commandid_transitiontype_shrinkinshrinkout ||
                            cmdId == R.integer.commandid_transitiontype_shrinkin) {
                        // Shrink-in starts enlarged and grow-in starts shrunk, so the layer
                        // reaches its normal size when the transition ends.
                        segment.setTransitionScale(tId1, true, new Util.Point(scale.x * enlarge, scale.y * enlarge));
                    } else {
                        segment.setTransitionScale(tId1, true, new Util.Point(scale.x * shrink, scale.y * shrink));
                    }
                    this._setSegmentTransitionAVProperties(segment, tId1);
                }
                if (tId2 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId2);

                    jniAddSegmentTransition(segment.getAvId(), tId2,
                            segment.transitionStart(tId2) / segment.rangeDuration(),
                            segment.transitionDuration(tId2) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId2));
                    Util.Point scale = segment.transitionScale(tId2, true);
                    if (cmdId == R.integer.commandid_transitiontype_shrinkinshrinkout ||
                            cmdId == R.integer.commandid_transitiontype_shrinkout) {
                        segment.setTransitionScale(tId2, false, new Util.Point(scale.x * shrink, scale.y * shrink));
                    } else {
                        segment.setTransitionScale(tId2, false, new Util.Point(scale.x * enlarge, scale.y * enlarge));
                    }
                    this._setSegmentTransitionAVProperties(segment, tId2);
                }
                this.editAreaScrollView.getEditingSegmentView().updateSegmentWithScale(this.scale, true);
                if (tId2 > 0) {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId2);
                } else {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId1);
                }
                this.projectManager.setModified(true);
                this._preparePlay(200);
                break;
            }
            case R.integer.commandid_transitiontype_wipein:
            case R.integer.commandid_transitiontype_wipeinwipeout:
            case R.integer.commandid_transitiontype_wipeout: {
                _addUndo();
                int tId1 = 0;
                int tId2 = 0;

                if (cmdId == R.integer.commandid_transitiontype_wipeinwipeout ||
                        cmdId == R.integer.commandid_transitiontype_wipein) {
                    tId1 = segment.addTransitionAfterTime(1, 0);
                    if (tId1 <= 0) {
                        tId1 = segment.addTransitionAfterTime(0.5f, 0);
                    }
                }
                if (cmdId == R.integer.commandid_transitiontype_wipeinwipeout ||
                        cmdId == R.integer.commandid_transitiontype_wipeout) {
                    tId2 = segment.addTransitionAfterTime(1, segment.rangeStart() + segment.rangeDuration() - 1);
                    if (tId2 <= 0) {
                        tId2 = segment.addTransitionAfterTime(0.5f, segment.rangeStart() + segment.rangeDuration() - 0.5f);
                    }
                }
                if (tId1 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId1);

                    jniAddSegmentTransition(segment.getAvId(), tId1,
                            segment.transitionStart(tId1) / segment.rangeDuration(),
                            segment.transitionDuration(tId1) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId1));
                    // For a wipe, the opening transition starts as a zero-width strip at the left
                    // edge, and the closing transition ends as a zero-width strip at the right
                    // edge.
                    segment.setTransitionCropTopLeft(tId1, true, new Util.Point(0, 0));
                    segment.setTransitionCropBottomRight(tId1, true, new Util.Point(0, 1));
                    this._setSegmentTransitionAVProperties(segment, tId1);
                }
                if (tId2 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId2);

                    jniAddSegmentTransition(segment.getAvId(), tId2,
                            segment.transitionStart(tId2) / segment.rangeDuration(),
                            segment.transitionDuration(tId2) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId2));
                    segment.setTransitionCropTopLeft(tId2, false, new Util.Point(1, 0));
                    segment.setTransitionCropBottomRight(tId2, false, new Util.Point(1, 1));
                    this._setSegmentTransitionAVProperties(segment, tId2);
                }
                this.editAreaScrollView.getEditingSegmentView().updateSegmentWithScale(this.scale, true);
                if (tId2 > 0) {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId2);
                } else {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId1);
                }
                this.projectManager.setModified(true);
                this._preparePlay(200);
                break;
            }
            case R.integer.commandid_transitiontype_fadein:
            case R.integer.commandid_transitiontype_fadeinfadeout:
            case R.integer.commandid_transitiontype_fadeout: {
                _addUndo();
                int tId1 = 0;
                int tId2 = 0;
                if (cmdId == R.integer.commandid_transitiontype_fadeinfadeout ||
                        cmdId == R.integer.commandid_transitiontype_fadein) {
                    tId1 = segment.addTransitionAfterTime(1, 0);
                    if (tId1 <= 0) {
                        tId1 = segment.addTransitionAfterTime(0.5f, 0);
                    }
                }
                if (cmdId == R.integer.commandid_transitiontype_fadeinfadeout ||
                        cmdId == R.integer.commandid_transitiontype_fadeout) {
                    tId2 = segment.addTransitionAfterTime(1, segment.rangeStart() + segment.rangeDuration() - 1);
                    if (tId2 <= 0) {
                        tId2 = segment.addTransitionAfterTime(0.5f, segment.rangeStart() + segment.rangeDuration() - 0.5f);
                    }
                }
                if (tId1 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId1);

                    jniAddSegmentTransition(segment.getAvId(), tId1,
                            segment.transitionStart(tId1) / segment.rangeDuration(),
                            segment.transitionDuration(tId1) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId1));
                    // Fades are also registered on the second AV id, unlike the motion presets,
                    // which register only the first.
                    jniAddSegmentTransition(segment.getAvId2(), tId1,
                            segment.transitionStart(tId1) / segment.rangeDuration(),
                            segment.transitionDuration(tId1) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId1));
                    segment.setTransitionTransparency(tId1, true, 1.0f);
                    // Mix volume is set only for segments with audio, so the fade affects sound as
                    // well as opacity.
                    if (segment.hasAudio()) {
                        segment.setTransitionMixVolume(tId1, true, 0);
                    }
                    this._setSegmentTransitionAVProperties(segment, tId1);
                }
                if (tId2 > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId2);

                    jniAddSegmentTransition(segment.getAvId(), tId2,
                            segment.transitionStart(tId2) / segment.rangeDuration(),
                            segment.transitionDuration(tId2) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId2));
                    jniAddSegmentTransition(segment.getAvId2(), tId2,
                            segment.transitionStart(tId2) / segment.rangeDuration(),
                            segment.transitionDuration(tId2) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId2));
                    segment.setTransitionTransparency(tId2, false, 1);
                    if (segment.hasAudio()) {
                        segment.setTransitionMixVolume(tId2, false, 0);
                    }
                    this._setSegmentTransitionAVProperties(segment, tId2);
                }
                this.editAreaScrollView.getEditingSegmentView().updateSegmentWithScale(this.scale, true);
                if (tId2 > 0) {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId2);
                } else {
                    this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId1);
                }
                this.projectManager.setModified(true);
                this._preparePlay(200);
                break;
            }
            case R.integer.commandid_transitiontype_custom: {
                this._addUndo();
                float pointerTime = this._currentPointerTime();
                // A pointer within 0.05 seconds of the segment start is snapped to the start, so a
                // custom transition placed near the beginning begins exactly at it.
                if (Util.compareTime(pointerTime, this.editAreaScrollView.getEditingSegmentView().getSegment().rangeStart(),
                        0.05f) == 0) {
                    pointerTime = this.editAreaScrollView.getEditingSegmentView().getSegment().rangeStart();
                }
                int tId = this.editAreaScrollView.getEditingSegmentView().getSegment().addTransitionAfterTime(1, pointerTime);
                if (tId <= 0) {
                    tId = this.editAreaScrollView.getEditingSegmentView().getSegment().addTransitionAfterTime(0.5f, pointerTime);
                }
                // Unlike the presets, the view is refreshed and tId is selected before the outcome
                // is checked, so tId is selected even when it is 0 or less.
                this.editAreaScrollView.getEditingSegmentView().updateSegmentWithScale(this.scale, true);
                this.editAreaScrollView.getEditingSegmentView().setTransitionId(tId);
                // The project is marked modified only when a transition was actually added.
                if (tId > 0) {
                    this._increaseSegmentAVTransitionIdsAfterId(segment, tId);
                    jniAddSegmentTransition(segment.getAvId(), tId,
                            segment.transitionStart(tId) / segment.rangeDuration(),
                            segment.transitionDuration(tId) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId));
                    jniAddSegmentTransition(segment.getAvId2(), tId,
                            segment.transitionStart(tId) / segment.rangeDuration(),
                            segment.transitionDuration(tId) / segment.rangeDuration(),
                            segment.transitionEasingFunction(tId));
                    this._setSegmentTransitionAVProperties(segment, tId);
                    this.projectManager.setModified(true);
                } else {
                    // When there was no room for a transition, the toolbar is refreshed and an
                    // error message is shown.
                    this._updateEditingMovieTransitionToolBarButtons();
                    Util.showTextMessage(this, R.string.main_no_space_for_a_transition_error_text);
                }
                break;
            }
        }
    }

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
                            File movieVideoEditorDir = new File(Environment.getExternalStorageDirectory(), "MovieVideoEditor");
                            if (movieVideoEditorDir.exists()) {
                                videoFile = new File(movieVideoEditorDir, videoFileName);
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
                        if (savedOK) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                            alertDialog.setTitle(getString(R.string.main_export_saved_to_album_success_title));
                            String format = getString(R.string.main_export_saved_to_album_success_format_text);
                            String message = String.format(format, exportedOutputFiles[exportLevel-1]);
                            alertDialog.setMessage(message);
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

    // The int returned by the jniAdd*Segment calls is the segment id that later jniSet*,
    // jniRemove* and callback calls take as segId.
    private native int jniAddAudioSegment(int avId, String path, float rangeStart, float trimStart, float trimDuration);

    private native int jniAddImageSegment(int avId, String path, boolean animatable, float rangeStart, float rangeDuration);

    private native int jniAddLogoSegment(String path);

    private native void jniAddSegmentTransition(int segId, int transitionId, float start, float duration, int easingType);

    private native int jniAddTextSegment(int avId, String text, float rangeStart, float rangeDuration);

    private native int jniAddVideoSegment(int avId, String path, float rangeStart, float trimStart, float trimDuration, int thumbnailHeight, boolean useSoftwareDecoder);

    private native void jniCancelExportingSession(int sessionId);

    private native void jniChangeBackgroundColor(float[] color);

    private native void jniChangeCompositionSize(int width, int height);

    private native void jniChangeGLContextSize(int width, int height);

    private native void jniChangeSegmentTransitionId(int segId, int oldTransitionId, int newTransitionId);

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

    private native int jniInitGLContext(int width, int height, float currentTime);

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

    private native void jniRemoveSegmentTransition(int segId, int transitionId);

    private native void jniSeekToTime(float time, boolean pauseIfPlaying);

    private native boolean jniSegmentExists(int segId);

    private native void jniSetSegmentEnabled(int segId, boolean enabled);

    private native void jniSetSegmentProperty(int segId, int property, float value1, float value2, float value3, float value4);

    private native void jniSetSegmentRangeDuration(int segId, float duration);

    private native void jniSetSegmentRangeStart(int segId, float start);

    private native void jniSetSegmentTransitionDuration(int segId, int transitionId, float duration);

    private native void jniSetSegmentTransitionEasingType(int segId, int transitionId, int easingType);

    // The four float values are handed over together; what each one means depends on property.
    private native void jniSetSegmentTransitionProperty(int segId, int transitionId, boolean isBegin, int property, float value1, float value2,
            float value3, float value4);

    private native void jniSetSegmentTransitionStart(int segId, int transitionId, float start);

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
