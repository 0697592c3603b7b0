package com.mirelia.android.cutecut;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.SegmentView;
import com.mirelia.android.cutecut.aveditor.TrackView;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;

public class MainActivity extends CommonActicity implements
    MainLayout.OnMeasureListener, TextureView.SurfaceTextureListener,
    Segment.SegmentListener, GutterAreaScrollView.GutterAreaScrollViewListener,
    EditAreaScrollView.EditAreaScrollViewListener, ResizableView.ResizableViewListener,
    ScrollableToolBar.ScrollableToolBarObserver, PopupSliderView.PopupSliderViewListener,
    PopupFontListView.PopupFontListViewListener, MovableView.MovableViewListener,
    MovableDrawingToolsView.MovableDrawingToolsViewListener, MovableColorView.MovableColorViewListener,
    CanvasView.CanvasViewListener, MovableFontView.MovableFontViewListener,
    AudioRecordingView.AudioRecordingViewListener, PopupColorsView.PopupColorsViewListener,
    PopupTransitionListView.PopupTransitionListViewListener,
    PopupEasingFunctionsView.PopupEasingFunctionsViewListener, CustomTextureView.CustomTextureViewListener,
    RootLayout.OnMeasureListener, FullscreenControlView.FullscreenControlViewListener {

    private RootLayout rootView;
    EditText textView;
    CropView cropView;
    CanvasView canvasView;

    private int textureViewPadding;

    private ProjectManager projectManager;
    private boolean screenConfigurationChanged;

    private double currentTime;
    private Util.Size videoSize;

    private FrameLayout textureViewContainerLayout;
    private int textureViewContainerPortraitHeight;
    private int textureViewContainerPortraitMinHeight;
    private int textureViewContainerPortraitMaxHeight;
    private int textureViewContainerLandscapeWidth;
    private int textureViewContainerLandscapeMinWidth;
    private int textureViewContainerLandscapeMaxWidth;

    private boolean draggingStickBar;
    private boolean draggingStickBar2;
    private float draggingStartX;
    private float draggingStartY;
    private int draggingStartTextureViewContainerHeight;
    private int draggingStartTextureViewContainerWidth;

    private FrameLayout pointerViewLayout;
    private ImageView pointerStickBar;

    private boolean draggingPointer;
    private float draggingStartPointerViewLayoutX;
    private float draggintPointerAcceleration;
    private boolean pointerStickOnLeft;
    private boolean pointerStickOnRight;

    private FrameLayout playbackAreaLayout;

    private EditAreaScrollView editAreaScrollView;

    private FrameLayout editAreaLayout;
    private ImageView stickBar;
    private ImageView stickBar2;

    private boolean playing;
    private boolean reachEnd;

    TooltipButton popupButton;
    PopupSliderView popupSliderView;
    PopupFontListView popupFontListView;
    PopupColorsView popupColorsView;
    PopupTransitionListView popupTransitionListView;
    PopupEasingFunctionsView popupEasingFunctionsView;

    boolean fullscreenPreview;

    private CustomTextureView textureView;

    private GLRenderer glRenderer;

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
        this.startActivityForResult(intent, 5);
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
}
