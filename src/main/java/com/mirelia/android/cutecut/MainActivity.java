package com.mirelia.android.cutecut;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.SoundPool;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.TextureView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.TrackView;
import com.mirelia.android.cutecut.aveditor.VideoThumbnailsCache;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;
import com.mirelia.android.cutecut.iabutil.IabHelper;
import com.mirelia.android.cutecut.iabutil.IabResult;
import com.mirelia.android.cutecut.iabutil.Inventory;
import com.mirelia.android.cutecut.iabutil.Purchase;
import com.utils.ModUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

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
public static boolean HARDWARE_CODEC_ERROR_OCCURS = false;
private int textureViewContainerLandscapeMinWidth, textureViewContainerLandscapeMaxWidth;
private int textureViewContainerPortraitMinHeight, textureViewContainerPortraitMaxHeight;

/////////////////////////////////////////////////////////////////////

// graphic data
private LinearLayout appLayout;
private FrameLayout editAreaLayout;
ScrollableToolBar scrollableToolBar;
ScrollableToolBar scrollableToolBar2;
private Button backButton;
private ImageButton settingsButton;
private Button proButton;
private ImageButton playPauseButton;
private ImageButton undoButton;
private ImageButton shareButton;
FrameLayout cropViewBackView;
private FrameLayout playbackAreaLayout;
private Toolbar titleBar;
private Button doneButton;

FullscreenControlView fullscreenControlView;
private MainLayout mainLayout;
private RootLayout rootView;

private FrameLayout textureViewContainerLayout;
private CustomTextureView textureView;
private FrameLayout pointerViewLayout;

PopupSliderView popupSliderView;
PopupWaitView cropWaitView;
private PopupWaitView reloadWaitView;

EditText textView;

MovableColorView movableColorView;
MovableDrawingToolsView movableDrawingToolsView;
CanvasView canvasView;
MovableFontView movableFontView;
AudioRecordingView audioRecordingView;


private int screenWidth;
private int screenHeight;
private Util.Size videoSize;

private boolean isActive;

// logic data
private ProjectManager projectManager;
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
boolean stickPointerTimeOnEnterEditing;
private boolean temporarilyDisableSeekToTime;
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
private boolean playing;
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
private SVProgressHUD exportingProgressHUD;
private SVProgressHUD savingProgressHUD;
int requestPictureFromCanvasViewWidth;
int requestPictureFromCanvasViewHeight;
private VideoThumbnailsCache thumbnailsCache;

private GLRenderer glRenderer;

Util.Point defaultResizableViewLayerPosition;
Util.Size defaultResizableViewLayerSize;

boolean grabbingImageAsync;
boolean fullscreenPreview;

ResizableView resizableView;

int currentTrackId;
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
private EditAreaScrollView editAreaScrollView;
private ImageView pointerLineImageView;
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
private int editingTransitionBeginOrEnd;

boolean sharing;
int exportLevel;
int exportMoviePurpose;
private boolean exporting;
private long exportingStartTime;
private long exportingLastUpdateTime;
private String exportingOutputFile;
String[] exportedOutputFiles;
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
    public void pro(){
        try{
            jniDeleteComposition();

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

}
