/*
 * Feeds a list with font names, drawing each name in its own typeface and marking the active font
 * with a checkmark. Rows are inflated once and reused through a ViewHolder kept in the row's tag,
 * and refresh swaps the active name and asks the list to rebind its rows.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirelia.android.cutecut.fontmanager.FontManager;

import java.util.List;

public class PopupFontListAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    /**
     * May be null, in which case getCount reports no rows.
     */
    private List<String> fontNames;
    private String activeFont;
    private Context context;

    private class ViewHolder {
        TextView textView;
        ImageView checkmarkImageView;
    }

    public PopupFontListAdapter(Context context, List<String> fontNames, String activeFont) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.fontNames = fontNames;
        this.activeFont = activeFont;
    }

    /**
     * A rebind is needed because the checkmark is set only in getView.
     */
    void refresh(String activeFont) {
        this.activeFont = activeFont;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (fontNames != null) ? fontNames.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // No item objects are exposed; callers work from the position, which getItemId returns
        // unchanged.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;
        if (convertView == null) {

            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.popup_font_list_item, null);
            viewHolder.textView = (TextView)convertView.findViewById(R.id.textview_id);
            viewHolder.checkmarkImageView = (ImageView)convertView.findViewById(R.id.checkmark_imageview_id);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        String s = fontNames.get(position);
        viewHolder.textView.setText(s);

        // FontManager.findFont gives a file path for the name, and a Typeface is created from that
        // file on each bind; when it returns null the row falls back to plain sans serif.
        String fontPath = FontManager.findFont(s);
        if (fontPath != null) {
            viewHolder.textView.setTypeface(Typeface.createFromFile(fontPath));
        } else {
            viewHolder.textView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        }

        // Checkmark
        if (s.equals(activeFont)) {
            // Matching is exact string equality, so a null activeFont marks no row; INVISIBLE
            // rather than GONE keeps the checkmark's space in every row.
            viewHolder.checkmarkImageView.setVisibility(View.VISIBLE);
        }
        else
            viewHolder.checkmarkImageView.setVisibility(View.INVISIBLE);

        return convertView;
    }
}
