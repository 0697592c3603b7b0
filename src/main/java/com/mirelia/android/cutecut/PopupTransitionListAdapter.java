/*
 * Renders each int[] transition entry as a single white TextView row built in code. The row is
 * bold when flagged, aligned right for right-to-left, and its text is auto-sized to fit the list
 * width.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class PopupTransitionListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private List<int[]> transitions;
    /**
     * Inner list width in pixels; row text is auto-sized to this minus 35dp.
     */
    private int listWidth;
    private int layoutDirection;

    PopupTransitionListAdapter(Context context, List<int[]> transitions, int listWidth, int layoutDirection) {
        this.context = context;
        this.transitions = transitions;
        this.listWidth = listWidth;
        this.layoutDirection = layoutDirection;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // transitions must be non-null; each entry becomes one row.
        return this.transitions.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null, so callers read entries from their own list by position, as
        // PopupTransitionListView does.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Rows are built only when nothing is recycled; a recycled TextView keeps its size,
        // colour, gravity and padding, so only text, bold and text size are set on every call.
        if (view == null) {
            TextView textView = new TextView(context);
            //set view properties
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    context.getResources().getDimensionPixelSize(R.dimen.main_popup_transition_list_item_row_height));
            textView.setLayoutParams(lp);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.main_popup_transition_list_item_font_size));
            textView.setTextColor(Color.WHITE);
            if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            } else {
                textView.setGravity(Gravity.CENTER_VERTICAL);
            }
            textView.setPadding(Util.dip2px(context, 10), 0, Util.dip2px(context, 10), 0);
            view = textView;
        }
        // each entry: {text resource id, command id, bold flag}
        final int[] transition = transitions.get(position);
        final int resId = transition[0];
        final int boldFont = transition[2];
        TextView textView = (TextView)view;
        textView.setText(resId);
        TextPaint paint = textView.getPaint();
        // Any positive flag turns on fake bold, and 0 or less clears it, which resets recycled
        // rows that were bold.
        paint.setFakeBoldText(boldFont > 0);
        Util.autoSizeTextInTextView(context.getString(resId), textView, listWidth - Util.dip2px(context, 35), context.getResources().getDimensionPixelSize(R.dimen.main_popup_transition_list_item_font_size));
        view.setTag(position);

        return view;
    }
}
