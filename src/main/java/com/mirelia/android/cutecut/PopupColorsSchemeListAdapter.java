/*
 * Backs a list of color scheme names. Row 0 is a command row showing only its back button. It is
 * followed by the fixed default schemes and then the caller-supplied saved schemes. refresh swaps
 * in a new saved list and redraws. Back presses go to the listener, and save and load presses are
 * ignored.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class PopupColorsSchemeListAdapter extends BaseAdapter implements PopupColorsViewCommandsItemView.PopupColorsViewCommandsItemViewListener {

    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * May be null, in which case only the default schemes are listed.
     */
    private List<String> schemes;
    private String[] defaultSchemes;
    private PopupColorsSchemeListAdapterListener listener;
    private int layoutDirection;

    PopupColorsSchemeListAdapter(Context context, String[] defaultSchemes, List<String> schemes, int layoutDirection) {
        this.context = context;
        this.schemes = schemes;
        this.defaultSchemes = defaultSchemes;
        this.layoutDirection = layoutDirection;
        layoutInflater = LayoutInflater.from(context);
    }

    void refresh(List<String> schemes) {
        this.schemes = schemes;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One command row plus both name lists, e.g. 3 defaults and 2 saved schemes give 6 rows;
        // with schemes null, 3 defaults give 4.
        return (schemes != null) ? (defaultSchemes.length + schemes.size() + 1) : (defaultSchemes.length + 1);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Keeping the command row as its own view type means ListView only hands back a
        // convertView of the same kind, so the casts in getView hold.
        return (position == 0) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Reuses convertView when given and creates a new command row or TextView only when it is
     * null. Text is set on every call, so a recycled TextView always shows the current name.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View view = convertView;
        if (view == null) {
            if (type == 0) {
                PopupColorsViewCommandsItemView commandsView = (PopupColorsViewCommandsItemView)layoutInflater.inflate(R.layout.popup_colors_list_commands_item, null);
                commandsView.setListener(this);
                commandsView.showHideButtons(true);
                view = commandsView;
            } else {
                TextView textView = new TextView(context);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        context.getResources().getDimensionPixelSize(R.dimen.main_popup_colors_one_slider_item_height));
                textView.setLayoutParams(lp);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.main_popup_colors_one_slider_item_title_text_size));
                textView.setTextColor(Color.WHITE);
                // Right-aligns names when the caller's layout direction is right-to-left;
                // otherwise they keep the default horizontal alignment.
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }
                else {
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                }
                textView.setPadding(Util.dip2px(context, 10.0F), 0, Util.dip2px(context, 10.0F), 0);
                view = textView;
            }
        }
        // Row 1 maps to defaultSchemes[0]; past the defaults the index moves into schemes. For
        // example, with 3 defaults, position 5 gives 4, then 4 - 3 = 1, which is schemes.get(1).
        if (position > 0) {
            TextView textView = (TextView)view;
            int pos = position - 1;
            if (pos < defaultSchemes.length) {
                textView.setText(defaultSchemes[pos]);
            }
            else {
                pos -= defaultSchemes.length;
                textView.setText(schemes.get(pos));
            }
        }
        view.setTag(position);
        return view;
    }

    /**
     * Save and load are hidden in this adapter's command row by showHideButtons(true).
     */
    @Override
    public void popupColorsViewCommandsItemViewSavePressed(PopupColorsViewCommandsItemView view) {

    }

    @Override
    public void popupColorsViewCommandsItemViewLoadPressed(PopupColorsViewCommandsItemView view) {

    }

    @Override
    public void popupColorsViewCommandsItemViewBackPressed(PopupColorsViewCommandsItemView view) {
        if (listener != null) {
            listener.popupColorsSchemeListAdapterBackPressed(this);
        }
    }

    public void setListener(PopupColorsSchemeListAdapterListener listener) {
        this.listener = listener;
    }

    interface PopupColorsSchemeListAdapterListener {
        void popupColorsSchemeListAdapterBackPressed(PopupColorsSchemeListAdapter view);
    }
}
