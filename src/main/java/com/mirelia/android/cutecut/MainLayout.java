package com.mirelia.android.cutecut;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Holds the playback area and the edit area: stacked when taller than wide, side by side
 * otherwise. Every measure pass reports the measured size to the listener, which resizes the
 * playback area for that orientation; the children are then measured again with those sizes.
 */
public class MainLayout extends LinearLayout {

    interface OnMeasureListener {
        void onMeasureMainLayout(int width, int height);
    }

    private OnMeasureListener onMeasureListener;

    public MainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMeasureListener(OnMeasureListener listener) {
        onMeasureListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED spec carries no usable size, so the orientation is then left as it was.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // A square area counts as landscape and goes side by side.
            setOrientation(MeasureSpec.getSize(widthMeasureSpec) < MeasureSpec.getSize(heightMeasureSpec) ? VERTICAL : HORIZONTAL);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (onMeasureListener != null) {
            onMeasureListener.onMeasureMainLayout(getMeasuredWidth(), getMeasuredHeight());
            // A second pass makes the children use the playback size the listener just set.
            // Without it they would keep the old size until the next layout.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
