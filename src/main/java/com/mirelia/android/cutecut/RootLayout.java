package com.mirelia.android.cutecut;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root of the editor screen; popups and overlays are added to it. Every measure pass reports the
 * measured size to the listener, and the children are measured again afterwards so layout params
 * changed by the listener take effect in the same pass.
 */
public class RootLayout extends FrameLayout {

    interface OnMeasureListener {
        void onMeasureRootLayout(int width, int height);
    }

    private OnMeasureListener onMeasureListener;

    public RootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMeasureListener(OnMeasureListener listener) {
        onMeasureListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (onMeasureListener != null) {
            // Runs on every measure pass, possibly several times with the same size.
            onMeasureListener.onMeasureRootLayout(getMeasuredWidth(), getMeasuredHeight());
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
