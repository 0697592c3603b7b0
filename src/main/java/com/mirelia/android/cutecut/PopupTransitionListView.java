/*
 * Shows a fading-in popup listing transition commands, places it near a point inside a parent
 * layout, and reports the chosen command id or the dismissal to PopupTransitionListViewListener.
 * The static factory inflates the layout, and onFinishInflate grabs the panel and the list. The
 * factory then stores the listener and data, and calls showInLayout to attach the view and build
 * the adapter. It shrinks the panel for short lists and only then calls reposition, so placement
 * uses the final height. A press outside the panel dismisses it.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.List;

public class PopupTransitionListView extends FrameLayout {
    private FrameLayout mainLayout;
    private ListView listView;
    /**
     * Entries shaped {text resource id, command id, bold flag}; both the adapter and the click
     * handler read them.
     */
    private List<int[]> listData;
    private PopupTransitionListViewListener listener;
    private PopupTransitionListAdapter listAdapter;

    public PopupTransitionListView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PopupTransitionListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupTransitionListView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Empty hook run by each constructor; child views are looked up in onFinishInflate.
     */
    void init(Context context) {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mainLayout = (FrameLayout)findViewById(R.id.main_layout_id);
        listView = (ListView)findViewById(R.id.listview_id);
    }

    void showInLayout(ViewGroup parentLayout) {
        parentLayout.addView(this);
        // The width passed to the adapter is the panel's layout-param width minus the list's
        // horizontal padding, so auto-sized text fits inside the list.
        ViewGroup.LayoutParams lp = mainLayout.getLayoutParams();
        // Arabic uses right-to-left rows
        String languageCode = Util.getLanguageCode();
        // The RTL choice depends on the app language code starting with "ar" and on API 17 or
        // newer, not on the parent's layout direction.
        if (languageCode.length() >= 2 && (languageCode.indexOf("ar") == 0 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            listAdapter = new PopupTransitionListAdapter(getContext(), listData, lp.width-listView.getPaddingLeft()-listView.getPaddingRight(), View.LAYOUT_DIRECTION_RTL);
        } else {
            listAdapter = new PopupTransitionListAdapter(getContext(), listData, lp.width-listView.getPaddingLeft()-listView.getPaddingRight(), View.LAYOUT_DIRECTION_LTR);
        }
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // Index 1 of the entry is the command id sent to the listener; position maps
                    // straight into listData because the adapter has one row per entry.
                    int[] transition = listData.get(position);
                    listener.popupTransitionListViewCommandIdDidSelect(PopupTransitionListView.this, transition[1]);
                }
            }
        });
        // Fades the panel from transparent to opaque over 100 ms.
        mainLayout.setAlpha(0.0f);
        mainLayout.animate().alpha(1.0f).setDuration(100);
    }

    /**
     * Hides, notifies the listener, then removes itself, so it expects a parent to be attached.
     */
    void dismiss() {
        this.setVisibility(View.INVISIBLE);
        if (listener != null) {
            listener.popupTransitionListViewDidDismissed(this);
        }
        ((ViewGroup)this.getParent()).removeView(this);
    }

    /**
     * Centres the panel on position.x and puts it 10dp above position.y, then clamps it inside the
     * parent with a 2dp inset. For right-to-left parents it mirrors left into the start margin;
     * for example, parent 1000, panel 300 and left 100 give a start margin of 600.
     */
    public void reposition(Context context, ViewGroup parentLayout, Util.Point position) {
        float left = 0;
        float top = 0;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mainLayout.getLayoutParams();
        left = position.x - lp.width/2;
        top = position.y - lp.height - Util.dip2px(context, 10);
        //if landscape, align to right. not for pad
        if (Util.isLandscape(context) && !Util.isPad(context)) {
            left = parentLayout.getMeasuredWidth();
        }

        if ((left + lp.width) > parentLayout.getMeasuredWidth()) {
            left = parentLayout.getMeasuredWidth() - lp.width - Util.dip2px(context, 2);
        }
        if (left < 0) {
            left = Util.dip2px(context, 2);
        }
        if ((top + lp.height) > parentLayout.getMeasuredHeight()) {
            top = parentLayout.getMeasuredHeight() - lp.height - Util.dip2px(context, 2);
        }
        if (top < 0) {
            top = Util.dip2px(context, 2);
        }
        lp.leftMargin = (int)left;
        lp.topMargin = (int)top;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (parentLayout.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                left = parentLayout.getMeasuredWidth() - (left + lp.width);
            }
            lp.setMarginStart((int) left);
        }
        mainLayout.setLayoutParams(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press outside the panel dismisses it; every event returns true, so touches stop here
        // rather than reaching views behind.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!Util.isTouchPointInView(mainLayout, event.getRawX(), event.getRawY(), 0, 0, 0, 0)) {
                    dismiss();
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return true;
    }

    public void setListener(PopupTransitionListViewListener listener) {
        this.listener = listener;
    }

    /**
     * Order matters: showInLayout builds the adapter from listData, and the resize must come
     * before reposition because reposition reads lp.height.
     */
    public static PopupTransitionListView popupTransitionListViewInLayout(Context context, ViewGroup parentLayout, Util.Point position, List<int[]> data, PopupTransitionListViewListener listener) {
        PopupTransitionListView popupView = (PopupTransitionListView)LayoutInflater.from(context).inflate(R.layout.popup_transition_list_layout, null);
        popupView.listener = listener;
        popupView.listData = data;
        popupView.showInLayout(parentLayout);
        //if list is too small, resize view size
        float itemRowHeight = context.getResources().getDimensionPixelSize(R.dimen.main_popup_transition_list_item_row_height);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)popupView.mainLayout.getLayoutParams();
        // Shrinks only when the rows plus one fit under the declared height; the new height is the
        // rows plus two. Example: 3 entries with 40px rows and a declared 400px: 160 < 400, so the
        // height becomes 200.
        if ((data.size() + 1) * itemRowHeight < lp.height) {
            float height = (data.size() + 1) * itemRowHeight + itemRowHeight;
            lp.height = Float.valueOf(height).intValue();
            popupView.mainLayout.setLayoutParams(lp);
        }
        popupView.reposition(context, parentLayout, position);
        return popupView;
    }

    /**
     * Callbacks for an item click, carrying the entry's command id, and for dismiss.
     */
    interface PopupTransitionListViewListener {
        void popupTransitionListViewCommandIdDidSelect(PopupTransitionListView popupTransitionListView, int commandId);
        void popupTransitionListViewDidDismissed(PopupTransitionListView popupTransitionListView);
    }
}
