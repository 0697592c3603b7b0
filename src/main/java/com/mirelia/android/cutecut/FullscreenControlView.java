/*
 * Shows an overlay of playback controls over a player layout: top and bottom bars, a seek bar with
 * elapsed and remaining time labels, a play/pause button, and done and exit buttons. It is meant
 * to be inflated through showFullscreenControlViewInLayout, which sets the listener and adds it to
 * a parent. Child views are found in onFinishInflate, so the update methods work only after
 * inflation. Each user action is passed on to the listener. The playing flag, set by
 * updatePlaying, decides whether the bars fade out two seconds after playback starts or after a
 * touch.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class FullscreenControlView extends FrameLayout {

    /**
     * Each callback receives the overlay itself. Seek positions are the seek bar's integer
     * progress divided by 100: updateProgress writes values from 0 to 100, so progress 50 is
     * reported as 0.5.
     */
    interface FullscreenControlViewListener {
        void fullscreenControlViewBeginSeek(FullscreenControlView view);

        void fullscreenControlViewOnSeek(FullscreenControlView view, float progress);

        void fullscreenControlViewEndSeek(FullscreenControlView view, float progress);

        void fullscreenControlViewOnDone(FullscreenControlView view);

        void fullscreenControlViewOnPlayPause(FullscreenControlView view);

        void fullscreenControlViewOnExitFullscreen(FullscreenControlView view);
    }

    /**
     * Stays null until setListener is called; every callback site checks it, so events before then
     * are dropped.
     */
    private FullscreenControlViewListener listener;

    private LinearLayout topLayout;
    private LinearLayout bottomLayout;
    private TextView leftTextView;
    private TextView rightTextView;
    private SeekBar seekBar;
    private ImageButton playPauseButton;

    /**
     * Holds the last value passed to updatePlaying. The delayed hide tasks read it when they run,
     * not when they are posted, so pausing within the two seconds keeps the bars visible.
     */
    private boolean playing;
    /**
     * A double tap anywhere on the overlay asks to leave fullscreen, the same as the exit button
     * does.
     */
    private GestureDetector doubleTapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (listener != null) {
                listener.fullscreenControlViewOnExitFullscreen(FullscreenControlView.this);
            }
            return false;
        }
    });

    public FullscreenControlView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public FullscreenControlView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FullscreenControlView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called from every constructor, before any children exist, which is why the child lookups and
     * wiring live in onFinishInflate.
     */
    void init(Context context) {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        topLayout = (LinearLayout)findViewById(R.id.top_layout_id);
        bottomLayout = (LinearLayout)findViewById(R.id.bottom_layout_id);
        leftTextView = (TextView)findViewById(R.id.left_textview_id);
        rightTextView = (TextView)findViewById(R.id.right_textview_id);
        seekBar = (SeekBar)findViewById(R.id.seekbar_id);

        playPauseButton = (ImageButton)findViewById(R.id.playpause_button_id);
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.fullscreenControlViewOnPlayPause(FullscreenControlView.this);
            }
        });
        View doneView = findViewById(R.id.done_textview_id);
        doneView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.fullscreenControlViewOnDone(FullscreenControlView.this);
            }
        });
        View exitFullscreenButton = findViewById(R.id.exit_fullscreen_button_id);
        exitFullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.fullscreenControlViewOnExitFullscreen(FullscreenControlView.this);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check matters because setProgress in updateProgress also triggers
                // this callback. Without it, every playback update would be echoed back to the
                // listener as a seek.
                if (fromUser && listener != null)
                    listener.fullscreenControlViewOnSeek(FullscreenControlView.this, progress / 100.0f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null)
                    listener.fullscreenControlViewBeginSeek(FullscreenControlView.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null)
                    listener.fullscreenControlViewEndSeek(FullscreenControlView.this, seekBar.getProgress() / 100.0f);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        doubleTapDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                showBars();
                if (playing) {
                    // A Handler built this way uses the calling thread's looper, here the UI
                    // thread, so hideBars runs there too.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (playing)
                                hideBars();
                        }
                    }, 2000);
                }
                break;
            }
        }
        return true;
    }

    void showInLayout(ViewGroup parentLayout) {
        parentLayout.addView(this);
    }

    /**
     * Requires the view to be attached: getParent is cast and used directly, so calling this
     * before showInLayout, or twice, throws.
     */
    void dismiss() {
        setVisibility(View.INVISIBLE);
        ((ViewGroup)getParent()).removeView(this);
    }

    void hideBars() {
        // Only alpha is animated over 200 ms; the bars keep their visibility and layout.
        topLayout.animate().alpha(0.0f).setDuration(200);
        bottomLayout.animate().alpha(0.0f).setDuration(200);
    }

    void showBars() {
        // Restores full opacity at once, with no animation.
        topLayout.setAlpha(1.0f);
        bottomLayout.setAlpha(1.0f);
    }

    void reposition(Context context, ViewGroup playerLayout) {
    }

    void updateProgress(double time, double timeline_duration) {
        // Time and duration must share one unit. For example, time 30 and duration 120 give
        // progress 25, a left label of stringOfTime(30) and a right label of "-" plus
        // stringOfTime(90). A zero duration makes the double division infinite, or NaN when time
        // is also 0, and the int cast turns that into Integer.MAX_VALUE or 0.
        seekBar.setProgress((int)(100.0 * time / timeline_duration));
        leftTextView.setText(Util.stringOfTime((int)time));
        rightTextView.setText("-" + Util.stringOfTime((int)(timeline_duration - time)));
    }

    /**
     * Starting playback swaps in the pause icon and schedules the bars to hide in 2000 ms, checked
     * again when the task runs. Pausing swaps in the play icon and shows the bars, which then stay
     * visible.
     */
    void updatePlaying(boolean playing) {
        this.playing = playing;
        if (playing) {
            playPauseButton.setImageResource(R.drawable.video_preview_pause);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (FullscreenControlView.this.playing)
                        hideBars();
                }
            }, 2000);
        } else {
            playPauseButton.setImageResource(R.drawable.video_preview_play);
            showBars();
        }
    }

    public void setListener(FullscreenControlViewListener listener) {
        this.listener = listener;
    }

    static public FullscreenControlView showFullscreenControlViewInLayout(Context context, ViewGroup parentLayout,
                                                                          FullscreenControlViewListener listener) {

        // Inflating with a null root means the layout's root element must be a
        // FullscreenControlView for the cast to work, and its XML layout parameters are not kept.
        // addView then gives it the parent's default layout parameters.
        FullscreenControlView fullscreenControlView = (FullscreenControlView)LayoutInflater.from(context).
                inflate(R.layout.fullscreen_control_layout, null);
        fullscreenControlView.setListener(listener);
        fullscreenControlView.showInLayout(parentLayout);
        fullscreenControlView.reposition(context, parentLayout);
        return fullscreenControlView;
    }
}
