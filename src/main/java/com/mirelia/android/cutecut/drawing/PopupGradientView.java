/*
 * Shows a floating gradient editor inside a given ViewGroup and passes its edits on to a listener.
 * The static factory inflates the popup layout, and onFinishInflate looks up the title, panel and
 * EditableGradientView children. The factory then attaches the popup, fades the panel in, loads
 * the gradient settings into the editor and places the panel near a point. The popup is the
 * editor's listener and forwards color and location changes and fragment manager requests to its
 * own listener. A touch down outside the panel dismisses the popup, which notifies the listener
 * and detaches itself.
 */
package com.mirelia.android.cutecut.drawing;

import android.app.FragmentManager;
import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.Util;

public class PopupGradientView extends FrameLayout
        implements EditableGradientView.EditableGradientViewListener {
    private FrameLayout mainLayout;
    private TextView titleTextView;
    private PopupGradientViewListener listener;
    private EditableGradientView gradientView;

    /**
     * Callbacks to the popup's owner. The fragment manager is requested on behalf of the editor,
     * and when no listener is set the editor receives null.
     */
    interface PopupGradientViewListener {
        void popupGradientViewDidDismissed(PopupGradientView popupGradientView);
        void popupGradientViewColorDidChange(PopupGradientView popupGradientView, int startColor, int endColor, Util.Point startLocation, Util.Point endLocation);
        FragmentManager popupGradientViewGetFragmentManager(PopupGradientView popupGradientView);
    }

    public PopupGradientView(@NonNull Context context) {
        super(context);
        this.init(context);
    }

    public PopupGradientView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public PopupGradientView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    /**
     * Does nothing, although every constructor calls it. Child views are looked up later in
     * onFinishInflate, so they stay null until inflation finishes.
     */
    void init(Context context) {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mainLayout = (FrameLayout) findViewById(R.id.main_layout_id);
        titleTextView = (TextView) findViewById(R.id.title_textview_id);
        gradientView = (EditableGradientView) findViewById(R.id.gradientview_id);
    }

    /**
     * Needs onFinishInflate to have run, because it uses titleTextView and mainLayout. The popup
     * is visible at once, while the panel starts fully transparent and animates to opaque over 100
     * ms.
     */
    void showInLayout(ViewGroup inLayout, String title) {
        inLayout.addView(this);
        titleTextView.setText(title);
        mainLayout.setAlpha(0.0f);
        mainLayout.animate().alpha(1.0f).setDuration(100);
    }

    /**
     * The popup must still have a parent here, because after the listener callback it removes
     * itself from that parent.
     */
    void dismiss() {
        this.setVisibility(INVISIBLE);
        if (listener != null) {
            listener.popupGradientViewDidDismissed(this);
        }
        ((ViewGroup)this.getParent()).removeView(this);
    }

    /**
     * Places the panel centered above the point and 10 dp higher, then clamps it inside the host's
     * measured size with small dp insets. Example at density 1 with a 200×150 panel, a 1080-wide
     * host and point (50, 300): x = 50 - 100 = -50 and y = 300 - 150 - 10 = 140. x is negative, so
     * it becomes 2, giving a left margin of 2 and a top margin of 140.
     */
    void reposition(Context context, ViewGroup inLayout, Util.Point point) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
        // lp.width/2 is integer division, so for an odd width the half rounds down.
        float x = point.x - lp.width/2;
        float y = point.y - lp.height - Util.dip2px(context, 10);
        if (x + lp.width > inLayout.getMeasuredWidth()) {
            x = inLayout.getMeasuredWidth() - lp.width - Util.dip2px(context, 2);
        }
        if (x < 0) {
            x = Util.dip2px(context, 2);
        }
        if (y + lp.height > inLayout.getMeasuredHeight()) {
            y = inLayout.getMeasuredHeight() - lp.height - Util.dip2px(context, 2);
        }
        if (y < 0) {
            y = Util.dip2px(context, 10);
        }
        lp.leftMargin = (int) x;
        lp.topMargin = (int) y;
        // From API 17 the start margin is also set. In a right-to-left host it is measured from
        // the right edge, so in the example above it becomes 1080 - (2 + 200) = 878.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (inLayout.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                x = inLayout.getMeasuredWidth() - (x + lp.width);
            }
            lp.setMarginStart((int) x);
        }
        mainLayout.setLayoutParams(lp);
        // The editor is told to reposition only after the panel's new layout params are applied.
        gradientView.reposition();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returns true for every event, so the popup consumes all touches and views beneath it get
        // none while it is shown. Only an ACTION_DOWN outside the panel's raw screen bounds
        // dismisses it.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!(Util.isTouchPointInView(mainLayout, ev.getRawX(), ev.getRawY(), 0, 0, 0, 0))) {
                    dismiss();
                }
                break;
        }

        return true;
    }

    public void setListener(PopupGradientViewListener listener) {
        this.listener = listener;
    }

    /**
     * The popup is attached and faded in before the editor is configured. Positioning comes last
     * and reads the host's measured size and the panel's layout params. The listener field is set
     * directly, and setRootView gives the editor the host layout.
     */
    static PopupGradientView popupGradientViewInLayout(Context context,
                                                       ViewGroup inLayout,
                                                       String title,
                                                       Util.Point point,
                                                       boolean isRadialOrLinear,
                                                       int startColor,
                                                       int endColor,
                                                       Util.Point startLocation,
                                                       Util.Point endLocation,
                                                       PopupGradientViewListener listener) {
        PopupGradientView ret = (PopupGradientView) LayoutInflater.from(context).inflate(R.layout.popup_gradient_layout, null);
        ret.listener = listener;
        ret.showInLayout(inLayout, title);
        ret.gradientView.setListener(ret);
        ret.gradientView.setRootView(inLayout);
        ret.gradientView.setStartColor(startColor);
        ret.gradientView.setEndColor(endColor);
        ret.gradientView.setStartLocation(startLocation);
        ret.gradientView.setEndLocation(endLocation);
        ret.gradientView.setRadialOrLinearGradient(isRadialOrLinear);
        ret.reposition(context, inLayout, point);

        return ret;
    }

    @Override
    public void editableGradientViewColorDidChange(EditableGradientView editableGradientView, int startColor, int endColor, Util.Point startLocation, Util.Point endLocation) {
        if (listener != null) {
            listener.popupGradientViewColorDidChange(this, startColor, endColor, startLocation, endLocation);
        }
    }

    @Override
    public FragmentManager editableGradientViewGetFragmentManager(EditableGradientView editableGradientView) {
        return this.listener != null ? this.listener.popupGradientViewGetFragmentManager(this) : null;
    }

}
