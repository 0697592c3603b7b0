/*
 * A TextureView that feeds every touch into a GestureDetector and reports only double taps. The
 * report goes to the listener given to setCustomListener. All other gestures are consumed and
 * ignored.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;

/**
 * Playback preview. A double tap on it is reported to the listener.
 */
public class CustomTextureView extends TextureView {

    interface CustomTextureViewListener {
        void customTextureViewDoubleTapped(CustomTextureView textureView);
    }

    private CustomTextureViewListener listener;

    private GestureDetector doubleTapDetector;

    public CustomTextureView(Context context) {
        super(context);
        init(context);
    }

    public CustomTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors call this, so the detector exists before any touch can reach onTouchEvent.
     */
    void init(Context context) {
        doubleTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) {
                    listener.customTextureViewDoubleTapped(CustomTextureView.this);
                }
                // Returning true marks the double tap as handled whether or not a listener is set.
                return true;
            }
        });
    }

    public void setCustomListener(CustomTextureViewListener listener) {
        this.listener = listener;
    }

    /**
     * Always returns true so the rest of the gesture arrives here, which the double-tap detector
     * needs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        doubleTapDetector.onTouchEvent(event);
        return true;
    }
}
