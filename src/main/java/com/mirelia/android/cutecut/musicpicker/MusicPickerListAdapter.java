/*
 * Adapts an ArrayList of MusicItem to list rows, reusing recycled rows and binding name, artist
 * and a play button per position; play/pause is left to the OnOperationListener, which gets the
 * item, its button and its position.
 */
package com.mirelia.android.cutecut.musicpicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mirelia.android.cutecut.R;

import java.util.ArrayList;

/**
 * Rows of the music picker: title, artist and a play/stop button that reports to the listener.
 */
public class MusicPickerListAdapter extends BaseAdapter {
    public interface OnOperationListener {
        void onPlayPause(MusicItem musicItem, ImageButton imageButton, int index);
    }

    private LayoutInflater layoutInflater;
    /**
     * Held by reference, so the caller must call notifyDataSetChanged after changing the list.
     */
    private ArrayList<MusicItem> musicList;
    private OnOperationListener operationListener;

    public MusicPickerListAdapter(Context context, ArrayList<MusicItem> list) {
        layoutInflater = LayoutInflater.from(context);
        musicList = list;
    }

    public void setOnOperationListener(OnOperationListener listener) {
        operationListener = listener;
    }

    @Override
    public int getCount() {
        return musicList.size();
    }

    @Override
    public Object getItem(int i) {
        return musicList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row ID is the position itself.
        return i;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Inflates only when no recycled row is offered.
            view = layoutInflater.inflate(R.layout.music_picker_list_item, viewGroup, false);
        }
        final MusicItem item = musicList.get(pos);
        ((TextView) view.findViewById(R.id.title_textview_id)).setText(item.getName());
        ((TextView) view.findViewById(R.id.detail_textview_id)).setText(item.getArtist());
        final ImageButton playButton = (ImageButton) view.findViewById(R.id.play_button_id);
        // Replaced on every bind, so a recycled row's button reports the item it now shows, not
        // the one it first showed.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so a listener set after binding still gets the click.
                if (operationListener != null) {
                    operationListener.onPlayPause(item, playButton, pos);
                }
            }
        });
        return view;
    }
}
