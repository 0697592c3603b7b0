/*
 * A full-screen wait overlay that swallows every touch and shows a progress bar centred on a given
 * point. popupWaitViewInLayout inflates it from XML, attaches it to a parent and then moves the
 * progress bar. dismiss hides it and detaches it from its parent. The progress bar reference only
 * exists after inflation from XML, so reposition needs an inflated instance.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class PopupWaitView extends FrameLayout {

    ProgressBar progressBar;

    public PopupWaitView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PopupWaitView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupWaitView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context) {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        progressBar = (ProgressBar) findViewById(R.id.progressbar_id);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming every touch stops views underneath from reacting while the overlay is shown.
        return true;//touch is eaten off by this
    }

    void showInLayout(ViewGroup parentLayout) {
        parentLayout.addView(this);
    }

    /**
     * The view must be attached; otherwise getParent returns null and the cast call throws a
     * NullPointerException.
     */
    void dismiss() {
        setVisibility(INVISIBLE);
        ((ViewGroup) getParent()).removeView(this);
    }

    void reposition(Context context, Util.Point pos) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
        // Centres the bar on pos: for pos.x 200 and width 80, leftMargin is 160. This needs the
        // layout to give the bar a fixed pixel size.
        lp.leftMargin = (int) (pos.x - lp.width / 2);
        lp.topMargin = (int) (pos.y - lp.height / 2);

        // Start margins exist from API 17; setting the same value keeps it consistent with the
        // left margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.setMarginStart((int) (pos.x - lp.width / 2));
        }
        progressBar.setLayoutParams(lp);
    }

    static PopupWaitView popupWaitViewInLayout(Context context, ViewGroup parentLayout, Util.Point pos) {
        // The layout's root must be a PopupWaitView or this cast fails. Passing a null root means
        // the XML root's layout params are not applied.
        PopupWaitView popupView = (PopupWaitView) ((LayoutInflater.from(context)).inflate(R.layout.popup_wait_layout, null));

        popupView.showInLayout(parentLayout);
        popupView.reposition(context, pos);

        return popupView;
    }
}
