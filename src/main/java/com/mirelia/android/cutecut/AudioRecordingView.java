package com.mirelia.android.cutecut;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Panel shown over the editor while a voice-over is recorded: the elapsed time and a stop button.
 * It eats every touch, so the editor underneath cannot be used until recording stops.
 */
public class AudioRecordingView extends FrameLayout {

    /**
     * Both callbacks run on the UI thread. The button callback can fire many times, but the
     * dismissed callback fires at most once for each time the view is added.
     */
    interface AudioRecordingViewListener {
        void audioRecordingViewButtonPressed(AudioRecordingView view);

        void audioRecordingViewDidDismissed(AudioRecordingView view);
    }

    private AudioRecordingViewListener listener;

    private TextView timeTextView;

    public AudioRecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        timeTextView = (TextView) findViewById(R.id.time_textview_id);
        Button stopButton = (Button) findViewById(R.id.stop_button_id);
        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.audioRecordingViewButtonPressed(AudioRecordingView.this);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    void updateTime(float seconds) {
        // Fractions are cut off, so 59.9 s shows as "0:59".
        timeTextView.setText(Util.stringOfTime((int) seconds));
    }

    /**
     * Removes the view from its parent and tells the listener. A second call does nothing.
     */
    void dismiss() {
        // Parent is null once the view is removed or if it was never added. That is what turns a
        // repeated dismiss into a no-op and notifies the listener only once.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        parent.removeView(this);
        if (listener != null) {
            listener.audioRecordingViewDidDismissed(this);
        }
    }

    static AudioRecordingView showAudioRecordingViewInLayout(Context context, ViewGroup parentLayout, AudioRecordingViewListener listener) {
        // Inflated without a root, so the layout's own root params are dropped and addView gives
        // the view parentLayout's default params.
        AudioRecordingView view = (AudioRecordingView) LayoutInflater.from(context).inflate(R.layout.audio_recording_layout, null);
        // The listener is set before the view is attached, so the stop button cannot be shown
        // without one.
        view.listener = listener;
        parentLayout.addView(view);
        return view;
    }
}
