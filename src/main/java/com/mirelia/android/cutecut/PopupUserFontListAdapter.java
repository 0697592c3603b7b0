/*
 * Backs the user font list: one row per font name, drawn in that font's file with the file name as
 * detail and a checkmark on the active font, plus a trailing row that shows a reload layout. Font
 * rows carry a ViewHolder tag and the reload row has none, and getView uses this to tell recycled
 * views apart. Each refresh overload replaces either the active font or the whole list and
 * redraws.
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

public class PopupUserFontListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private List<String> fontNames;
    /**
     * Name that gets the checkmark; it is compared with equals, so matching is case-sensitive.
     */
    private String activeFont;

    public PopupUserFontListAdapter(Context context, List<String> fontNames, String activeFont) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.fontNames = fontNames;
        this.activeFont = activeFont;
    }

    void refresh(String font) {
        this.activeFont = font;
        notifyDataSetChanged();
    }

    void refresh(List<String> fontNames) {
        this.fontNames = fontNames;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (this.fontNames == null) {
            return 1;//only the reload item
        }
        // Example: 4 fonts give 5 rows, with positions 0-3 as fonts and 4 as the reload row.
        return this.fontNames.size() + 1;//fonts plus the reload item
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder = null;

        boolean isReloadUserFontsItem = false;
        // A null list makes every position, including 0, the reload row.
        if (this.fontNames == null || position >= this.fontNames.size()) {
            isReloadUserFontsItem = true;
        }
        // Inflates a new view when nothing is recycled, or when a reload row is needed but the
        // recycled view is a font row (it has a tag). A tagless recycled view is reused unchanged
        // as a reload row.
        if (view == null || (isReloadUserFontsItem && view.getTag() != null)) {
            if (isReloadUserFontsItem) {
                view = layoutInflater.inflate(R.layout.popup_font_list_reload_user_fonts_item, null);
            } else {
                viewHolder = new ViewHolder();
                view = layoutInflater.inflate(R.layout.popup_font_list_user_font_item, null);
                viewHolder.textView = (TextView) view.findViewById(R.id.textview_id);
                viewHolder.detailTextView = (TextView) view.findViewById(R.id.detail_textview_id);
                viewHolder.checkmarkImageView = (ImageView) view.findViewById(R.id.checkmark_imageview_id);
                view.setTag(viewHolder);
            }
        } else if (!isReloadUserFontsItem) {
            viewHolder = (ViewHolder) view.getTag();
            if (viewHolder == null) {
                // recycled view was a reload item, inflate a font row instead
                viewHolder = new ViewHolder();
                view = layoutInflater.inflate(R.layout.popup_font_list_user_font_item, null);
                viewHolder.textView = (TextView) view.findViewById(R.id.textview_id);
                viewHolder.detailTextView = (TextView) view.findViewById(R.id.detail_textview_id);
                viewHolder.checkmarkImageView = (ImageView)view.findViewById(R.id.checkmark_imageview_id);
                view.setTag(viewHolder);
            }
        }
        // viewHolder stays null only for reload rows, which need no binding.
        if (viewHolder != null) {
            String fontName = fontNames.get(position);
            viewHolder.textView.setText(fontName);
            String fontPath = FontManager.findUserFont(fontName);
            if (fontPath != null) {
                // The typeface is loaded from the font file each time the row is bound.
                viewHolder.textView.setTypeface(Typeface.createFromFile(fontPath));
                // The detail text is the file name after the last '/', so a path ending in
                // /fonts/Abc.ttf shows Abc.ttf; a path with no '/' shows nothing.
                int posSep = fontPath.lastIndexOf('/');
                if (posSep >= 0) {
                    viewHolder.detailTextView.setText(fontPath.substring(posSep+1));
                } else {
                    viewHolder.detailTextView.setText("");
                }
            } else {
                // Names FontManager cannot resolve fall back to normal sans-serif with no detail,
                // which also replaces any typeface left by a recycled row.
                viewHolder.textView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                viewHolder.detailTextView.setText("");
            }
            if (fontName.equals(this.activeFont)) {
                viewHolder.checkmarkImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkmarkImageView.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }

    private class ViewHolder {
        TextView textView;
        TextView detailTextView;
        ImageView checkmarkImageView;
    }
}
