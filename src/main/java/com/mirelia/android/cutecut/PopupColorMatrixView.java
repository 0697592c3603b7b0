/*
 * Color picker popup laid over a parent layout, with five rows of color swatches, seven
 * recent-color buttons and a more-colors button. popupColorMatrixViewInLayout inflates it, which
 * runs onFinishInflate to wire the buttons, then sets the listener, adds the view, paints the
 * recent buttons and positions the panel near a point. Recent colors are read from shared
 * preferences on construction and updated whenever a fully opaque swatch is clicked. They are
 * written back when the view leaves the window, which dismiss causes by removing it. A touch that
 * starts outside the panel dismisses the popup.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class PopupColorMatrixView extends FrameLayout {
    /**
     * Callbacks to the owner; each one is skipped when no listener is set.
     */
    public interface PopupColorMatrixViewListener {
        // user clicked a color
        void colorMatrixViewDidColorSelected(PopupColorMatrixView sender, int color);

        void colorMatrixViewMoreColorNeeded(PopupColorMatrixView sender);

        void colorMatrixViewDidDismissed(PopupColorMatrixView sender);
    }

    /**
     * The panel that reposition moves and that outside touches are tested against.
     */
    private FrameLayout mainLayout;
    private Button recentButton1;
    private Button recentButton2;
    private Button recentButton3;
    private Button recentButton4;
    private Button recentButton5;
    private Button recentButton6;
    private Button recentButton7;

    /**
     * Most recent color first; _addRecentColor trims it to seven entries, matching the seven
     * recent buttons.
     */
    private ArrayList<Integer> recentColors;

    private PopupColorMatrixViewListener listener;

    public PopupColorMatrixView(Context context) {
        super(context);
        init();
    }

    public PopupColorMatrixView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PopupColorMatrixView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        recentColors = new ArrayList<Integer>(8); // | > 7, at most 8 color are processed (added, removed then insert to beginning)
        _loadRecentColors();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mainLayout = (FrameLayout) findViewById(R.id.main_layout_id);

        recentButton1 = (Button) findViewById(R.id.recent_button_1);
        recentButton1.setOnClickListener(buttonClickListener);

        recentButton2 = (Button) findViewById(R.id.recent_button_2);
        recentButton2.setOnClickListener(buttonClickListener);

        recentButton3 = (Button) findViewById(R.id.recent_button_3);
        recentButton3.setOnClickListener(buttonClickListener);

        recentButton4 = (Button) findViewById(R.id.recent_button_4);
        recentButton4.setOnClickListener(buttonClickListener);

        recentButton5 = (Button) findViewById(R.id.recent_button_5);
        recentButton5.setOnClickListener(buttonClickListener);

        recentButton6 = (Button) findViewById(R.id.recent_button_6);
        recentButton6.setOnClickListener(buttonClickListener);

        recentButton7 = (Button) findViewById(R.id.recent_button_7);
        recentButton7.setOnClickListener(buttonClickListener);

        // Every Button child of the five swatch rows shares one click listener; other children are
        // skipped.
        _initColorButtons(R.id.colors_row1_layout_id);
        _initColorButtons(R.id.colors_row2_layout_id);
        _initColorButtons(R.id.colors_row3_layout_id);
        _initColorButtons(R.id.colors_row4_layout_id);
        _initColorButtons(R.id.colors_row5_layout_id);

        Button moreColorButton = (Button) findViewById(R.id.more_color_button_id);
        moreColorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.colorMatrixViewMoreColorNeeded(PopupColorMatrixView.this);
                }
            }
        });
    }

    public void setListener(PopupColorMatrixViewListener listener) {
        this.listener = listener;
    }

    /**
     * Needs onFinishInflate to have run, since it uses mainLayout and the recent buttons. Recent
     * buttons are only repainted here, so clicks made while the popup is open change the order
     * shown the next time.
     */
    void showInLayout(ViewGroup layout) {
        layout.addView(this);

        // Slots beyond the stored colors get a transparent background, which the click listener
        // then ignores.
        _initRecentColorButton(recentButton1, 0);
        _initRecentColorButton(recentButton2, 1);
        _initRecentColorButton(recentButton3, 2);
        _initRecentColorButton(recentButton4, 3);
        _initRecentColorButton(recentButton5, 4);
        _initRecentColorButton(recentButton6, 5);
        _initRecentColorButton(recentButton7, 6);

        // The panel fades in from fully transparent over 100 ms.
        mainLayout.setAlpha(0);
        mainLayout.animate().alpha(1.0f).setDuration(100);
    }

    /**
     * Expects the view to have a parent; removing it triggers onDetachedFromWindow, which saves
     * the recent colors.
     */
    public void dismiss() {
        // don't animate
        setVisibility(INVISIBLE);
        if (listener != null) {
            listener.colorMatrixViewDidDismissed(PopupColorMatrixView.this);
        }
        ((ViewGroup) getParent()).removeView(PopupColorMatrixView.this);
    }

    public void addRecentColor(int color) {
        _addRecentColor(color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // dismiss if touched outside
                if (!Util.isTouchPointInView(mainLayout,
                        e.getRawX(), e.getRawY(),
                        0, 0, 0, 0)) {
                    // Raw screen coordinates are tested against the panel with no extra margins.
                    dismiss();
                }
                break;
        }

        // Returns true for every event, so touches never reach the views under the popup.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        _saveRecentColors();
    }

    // fit into parent layout by adjusting position and size
    public void reposition(Context context, ViewGroup layout, Util.Point pos, boolean landscape) {
        // Works in pixels on the panel's layout params, so their width and height must be explicit
        // sizes set in the layout.
        FrameLayout.LayoutParams lp = (LayoutParams) mainLayout.getLayoutParams();

        // Centres the panel on pos. For example, with a 300 px panel and pos.x 1000 in a 1080 px
        // parent, x is 850; since 850 + 300 exceeds 1080, x becomes 780 minus 2 dp.
        float x = pos.x - lp.width / 2;
        float y = pos.y - lp.height / 2;

        if (lp.width + x > layout.getMeasuredWidth()) {
            x = layout.getMeasuredWidth() - lp.width - Util.dip2px(context, 2);
        }
        // Runs after the right-edge check, so a panel wider than the parent ends up pinned 2 dp
        // from the left.
        if (x < 0) {
            x = Util.dip2px(context, 2);
        }

        if (lp.height + y > layout.getMeasuredHeight()) {
            y = layout.getMeasuredHeight() - lp.height - Util.dip2px(context, 2);
        }
        if (y < 0) {
            // On a landscape phone, a panel above the top edge is moved down by 10 dp instead of
            // being pinned; elsewhere it is pinned 2 dp from the top.
            if (!Util.isPad(context) && landscape) {
                y += Util.dip2px(context, 10);
            } else {
                y = Util.dip2px(context, 2);
            }
        }

        lp.leftMargin = (int) x;
        lp.topMargin = (int) y;
        if (Build.VERSION.SDK_INT >= 17) {
            // In right-to-left layouts the start margin is measured from the right edge, so x is
            // mirrored to the parent width minus the panel's right edge.
            if (layout.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                x = layout.getMeasuredWidth() - (lp.width + x);
            }
            lp.setMarginStart((int) x);
        }
        mainLayout.setLayoutParams(lp);
    }


    static public PopupColorMatrixView popupColorMatrixViewInLayout(Context context, ViewGroup layout,
                                                                    Util.Point pos, boolean landscape, // landscape in main phone
                                                                    PopupColorMatrixViewListener listener) {
        // Inflated without a root; showInLayout then adds it to the given layout.
        PopupColorMatrixView popupView = (PopupColorMatrixView) LayoutInflater
                .from(context)
                .inflate(R.layout.popup_color_matrix_layout, null);

        popupView.setListener(listener);
        popupView.showInLayout(layout);
        // Reads the parent's measured size, so the parent must already have been measured.
        popupView.reposition(context, layout, pos, landscape);

        return popupView;
    }

    //
    // helpers
    //
    void _loadRecentColors() {
        // read user prefs
        SharedPreferences sharedPref = getContext().getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);

        // Keys are 1-based, RecentColor1 upward, and reading stops at the first missing key, so
        // only an unbroken run of keys is loaded.
        int index = 1;
        String indexString;
        int color;
        while (true) {
            indexString = "RecentColor" + index;
            if (sharedPref.contains(indexString)) {
                color = sharedPref.getInt(indexString, 0);
                recentColors.add(color);
                index++;
            } else {
                break;
            }
        }
    }

    void _saveRecentColors() {
        // write user prefs
        SharedPreferences sharedPref = getContext().getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        String indexString;
        // Writes at most RecentColor1 to RecentColor7, overwriting existing keys and removing
        // none.
        for (int i = 0; i < 7 && i < recentColors.size(); i++) {
            indexString = "RecentColor" + (i+1);
            editor.putInt(indexString, recentColors.get(i));
        }
        // apply writes asynchronously, so detaching does not wait for the disk.
        editor.apply();
    }

    // add color to beginning of recent colors queue
    void _addRecentColor(int color) {
        // find duplicate and remove
        for (int i = 0; i < recentColors.size(); i++) {
            // The stored Integer is unboxed because color is an int, so this compares values, not
            // references.
            if (recentColors.get(i) == color) {
                // Only the first match is removed. For example, [red, blue, green] plus blue
                // becomes [red, green], then [blue, red, green] after the insert.
                recentColors.remove(i);
                break;
            }
        }

        // insert
        recentColors.add(0, color);

        // adjust size
        if (recentColors.size() > 7) {
            // With seven colors and a new one, the insert makes eight and the oldest, now last, is
            // dropped.
            recentColors.remove(recentColors.size() - 1);
        }
    }

    void _initRecentColorButton(Button button, int index) {
        if (index < recentColors.size()) {
            button.setBackgroundColor(recentColors.get(index));
        } else {
            button.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    void _initColorButtons(int resourceId) {
        ViewGroup layout = (ViewGroup) findViewById(resourceId);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof Button) {
                view.setOnClickListener(buttonClickListener);
            }
        }
    }

    private OnClickListener buttonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Defaults to transparent, so a button whose background is not a ColorDrawable is
            // ignored.
            int color = Color.TRANSPARENT;

            Drawable background = v.getBackground();
            if (background instanceof  ColorDrawable) {
                color = ((ColorDrawable)background).getColor();
            }

            // Only fully opaque colors count; empty recent slots and translucent backgrounds
            // neither enter the recent list nor reach the listener.
            if (Color.alpha(color) == 255) {
                // Clicking a recent button also moves its color to the front of the list.
                _addRecentColor(color);

                if (listener != null) {
                    listener.colorMatrixViewDidColorSelected(PopupColorMatrixView.this, color);
                }
            }
        }
    };
}
