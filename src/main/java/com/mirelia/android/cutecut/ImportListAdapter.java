/*
 * Feeds a list of ProjectItem entries to a list view, one row per item showing its name and a time
 * string. Rows are inflated once and then reused through a holder kept in each row's tag. refresh
 * swaps in a new list and makes the view redraw.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ImportListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private List<ProjectItem> projects;

    public ImportListAdapter(Context context, List<ProjectItem> projects) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.projects = projects;
    }

    /**
     * Replaces the list reference and notifies observers, so the list view asks getCount and
     * getView again for the new data.
     */
    void refresh(List<ProjectItem> projects) {
        this.projects = projects;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return projects.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup viewGroup) {
        ViewHolder vh;
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // two text views are cached in a holder set as the tag. Recycled rows reuse that holder
        // and skip the findViewById lookups.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.import_list_item, null);
            vh.titleTextView = (TextView)convertView.findViewById(R.id.title_textview_id);
            vh.detailTextView = (TextView)convertView.findViewById(R.id.detail_textview_id);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder)convertView.getTag();
        }

        ProjectItem item = projects.get(pos);
        if (vh.titleTextView != null) {
            vh.titleTextView.setText(item.getName());
        }
        if (vh.detailTextView != null) {
            String timeStr = item.getTimeStr();
            // Only the exact marker TODAY is replaced by the localized string. Any other time
            // string is shown unchanged.
            if (timeStr.equals("TODAY")) {
                timeStr = context.getString(R.string.project_today_text);
            }
            vh.detailTextView.setText(timeStr);
        }

        return convertView;
    }

    private class ViewHolder {
        TextView titleTextView;
        TextView detailTextView;
    }
}
