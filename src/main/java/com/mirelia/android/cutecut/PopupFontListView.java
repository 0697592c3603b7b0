/*
 * Shows a fading-in popup with two tabbed lists of font names, the built-in list and the
 * user-installed list, lets the user pick one, and reports picks, dismissal and a request for
 * install help through PopupFontListViewListener. The static factory inflates the layout, which
 * lets onFinishInflate wire up the tabs. It then fills the shared fields fontNames, myFontNames,
 * font and userFont, and calls showInLayout to attach the view and build both adapters. Next,
 * reposition places the panel near a point, and the scroll helpers choose the starting tab. Both
 * item click handlers write the shared font field and refresh both adapters, so the checkmark
 * follows the choice across tabs. A press outside the panel dismisses it.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.fontmanager.FontManager;

import java.util.List;

public class PopupFontListView extends FrameLayout {
    private FrameLayout mainLayout;
    private TextView fontsTextView;
    private TextView myfontsTextView;
    private boolean userFont; //false: built-in fonts list, true: user fonts list
    private ListView fontsListView;
    private ListView myfontsListView;
    private PopupFontListAdapter fontsListAdapter;
    private PopupUserFontListAdapter myfontsListAdapter;
    private ViewGroup nofontsLayout;
    private List<String> fontNames;
    private List<String> myFontNames;
    /**
     * Currently chosen font name; both adapters receive it as the checkmarked entry, and clicks in
     * either list update it.
     */
    private String font;
    private PopupFontListViewListener listener;

    public PopupFontListView(Context context) {
        super(context);
        init(context);
    }

    public PopupFontListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupFontListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Empty hook run by every constructor; child views are looked up later in onFinishInflate,
     * once they exist.
     */
    void init(Context context) {
    }

    public void setListener(PopupFontListViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // All these ids must exist in the inflated layout, since the listeners below are set
        // without null checks.
        mainLayout = (FrameLayout)findViewById(R.id.main_layout_id);
        fontsTextView = (TextView)findViewById(R.id.font_textview_id);
        myfontsTextView = (TextView)findViewById(R.id.myfont_textview_id);
        fontsListView = (ListView)findViewById(R.id.listview_id);
        myfontsListView = (ListView)findViewById(R.id.myfonts_listview_id);
        nofontsLayout = (ViewGroup)findViewById(R.id.nofonts_layout_id);
        fontsTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is switched only when the tab actually changes, so a repeat tap on the
                // current tab does nothing.
                if (userFont == true) {
                    userFont = false;
                    _switchFontsList(userFont);
                }
            }
        });
        myfontsTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userFont == false) {
                    userFont = true;
                    _switchFontsList(userFont);
                }
            }
        });

        View installFontsTextView = findViewById(R.id.howtoinstall_textview_id);
        installFontsTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.popupFontListViewHowToInstallUserFonts(PopupFontListView.this);
                }
            }
        });
    }

    /**
     * Must run after fontNames, myFontNames and font are set, because both adapters take them at
     * construction; the factory keeps that order. Adds itself to parentLayout, then builds one
     * adapter per list.
     */
    void showInLayout(ViewGroup parentLayout) {
        parentLayout.addView(this);
        fontsListAdapter = new PopupFontListAdapter(getContext(), fontNames, font);
        fontsListView.setAdapter(fontsListAdapter);
        fontsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A built-in pick refreshes both adapters, so a checkmark left on the user list is
                // cleared too.
                font = fontNames.get(position);
                fontsListAdapter.refresh(font);
                myfontsListAdapter.refresh(font);
                if (listener != null) {
                    listener.popupFontListViewFontDidSelected(PopupFontListView.this, font);
                }
            }
        });
        myfontsListAdapter = new PopupUserFontListAdapter(getContext(), myFontNames, font);
        myfontsListView.setAdapter(myfontsListAdapter);
        myfontsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The user adapter reports one extra row after the fonts, or a single row when the
                // list is null, so a position past the end is that trailing reload row.
                if (myFontNames != null && position < myFontNames.size()) {
                    font = myFontNames.get(position);
                    myfontsListAdapter.refresh(font);
                    fontsListAdapter.refresh(font);
                    if (listener != null) {
                        listener.popupFontListViewFontDidSelected(PopupFontListView.this, font);
                    }
                } else {
                    // the last row reloads the user fonts
                    _reloadUserFonts();
                }
            }
        });
        // Starts the panel fully transparent and fades it to opaque over 100 ms.
        mainLayout.setAlpha(0.0f);
        mainLayout.animate().alpha(1.0f).setDuration(100);
    }

    /**
     * Hides, tells the listener, then detaches from its parent, so it expects showInLayout to have
     * added the view already.
     */
    public void dismiss() {
        this.setVisibility(View.INVISIBLE);
        if (listener != null) {
            listener.popupFontListViewDidDismissed(this);
        }
        ((ViewGroup)this.getParent()).removeView(this);
    }

    /**
     * Centres the panel horizontally on position and puts it 10dp above, then clamps it into the
     * parent with a 2dp inset. Example: parent 1000x800 px, panel 300x400, point (900, 300): left
     * = 750, and top = 300-400-10dp is negative; since 750+300 > 1000, left becomes 1000-300-2dp,
     * and top becomes 2dp.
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
            // Under a right-to-left parent the start margin counts from the right edge, so left is
            // mirrored; for example, parent 1000, panel 300 and left 100 give a start margin of
            // 600.
            if (parentLayout.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                left = parentLayout.getMeasuredWidth() - (left + lp.width);
            }
            lp.setMarginStart((int) left);
        }
        mainLayout.setLayoutParams(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press outside mainLayout dismisses the popup; returning true for every event keeps
        // touches from reaching views behind this one.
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

    /**
     * The userFont argument is stored here but replaced below by the scroll result.
     */
    public static PopupFontListView popupFontListViewInLayout(Context context, ViewGroup parentLayout, Util.Point position, String font, boolean userFont, PopupFontListViewListener listener) {
        PopupFontListView popupView = (PopupFontListView)LayoutInflater.from(context).inflate(R.layout.popup_font_list_layout, null);
        popupView.listener = listener;
        popupView.fontNames = FontManager.fontNames();
        popupView.myFontNames = FontManager.userFontNames();
        popupView.font = font;
        popupView.userFont = userFont;
        popupView.showInLayout(parentLayout);
        popupView.reposition(context, parentLayout, position);
        // The opening tab follows where font is found: the user list wins if it holds font
        // exactly; otherwise the built-in list is searched without regard to case and is shown
        // even when font is in neither list.
        boolean scrollSuccess = popupView._scrollToUserFont(font);
        if (scrollSuccess) {
            popupView.userFont = true;
        } else {
            popupView.userFont = false;
            popupView._scrollToFont(font);
        }
        popupView._switchFontsList(popupView.userFont);
        return popupView;
    }

    /**
     * Returns true only when font equals an entry of myFontNames; a null font never matches, since
     * equals(null) is false.
     */
    private boolean _scrollToUserFont(String font) {
        if (myFontNames != null) {
            int pos = -1;
            for (int i = 0; i < myFontNames.size(); i++) {
                if (myFontNames.get(i).equals(font)) {
                    pos = i;
                    break;
                }
            }
            if (pos >= 0) {
                // Scrolls so the match sits up to three rows below the top: index 5 gives
                // setSelection(2), and index 1 clamps to 0.
                pos -= 3;
                if (pos < 0) pos = 0;
                myfontsListView.setSelection(pos);
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Works like _scrollToUserFont but compares upper-cased names, so "abc" matches "ABC"; a null
     * font or null list returns false.
     */
    private boolean _scrollToFont(String font) {
        if (fontNames != null) {
            if (font != null) {
                int pos = -1;
                String upperFont = font.toUpperCase();
                for (int i = 0; i < fontNames.size(); i++) {
                    if (fontNames.get(i).toUpperCase().equals(upperFont)) {
                        pos = i;
                        break;
                    }
                }
                if (pos >= 0) {
                    pos -= 3;
                    if (pos < 0) pos = 0;
                    fontsListView.setSelection(pos);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Recolours the two tab titles and shows exactly one list. On the user tab it shows the
     * empty-state layout when the user fonts are null or empty; the built-in tab always hides it.
     */
    private void _switchFontsList(boolean userFont) {
        if (userFont) {
            myfontsTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.main_popup_slider_view_title_text_color));
            fontsTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.main_popup_font_list_view_title_unselected_text_color));
            fontsListView.setVisibility(View.INVISIBLE);
            myfontsListView.setVisibility(View.VISIBLE);
            if (myFontNames != null && myFontNames.size() > 0) {
                nofontsLayout.setVisibility(View.INVISIBLE);
            } else {
                nofontsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            fontsTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.main_popup_slider_view_title_text_color));
            myfontsTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.main_popup_font_list_view_title_unselected_text_color));
            fontsListView.setVisibility(View.VISIBLE);
            myfontsListView.setVisibility(View.INVISIBLE);
            nofontsLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Run from the reload row. Rescans user fonts under the project product directory and swaps
     * the new names into myFontNames and the adapter. Updates the empty-state layout, and if the
     * current font is now among the user fonts, scrolls to it and sends it to the listener again
     * as the selection.
     */
    private void _reloadUserFonts() {
        FontManager.enumerateUserFonts(ProjectManager.productDirectory(getContext()));
        myFontNames = FontManager.userFontNames();
        _switchFontsList(userFont);
        myfontsListAdapter.refresh(myFontNames);
        boolean scrollSuccess = _scrollToUserFont(font);
        if (scrollSuccess) {
            if (listener != null) {
                listener.popupFontListViewFontDidSelected(PopupFontListView.this, font);
            }
        }
    }

    /**
     * Callbacks fired by dismiss, by an item click in either list, and by the how-to-install text
     * view.
     */
    public interface PopupFontListViewListener
    {
        void popupFontListViewDidDismissed(PopupFontListView popupFontListView);
        void popupFontListViewFontDidSelected(PopupFontListView popupFontListView, String fontName);
        void popupFontListViewHowToInstallUserFonts(PopupFontListView popupFontListView);
    }
}
