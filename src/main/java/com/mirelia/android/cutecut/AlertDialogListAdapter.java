package com.mirelia.android.cutecut;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Rows of plain strings for AlertDialog.Builder.setAdapter (export quality, media type).
 */
public class AlertDialogListAdapter extends ArrayAdapter<String> {

    public AlertDialogListAdapter(Context context, String[] items) {
        // ArrayAdapter fills each row by casting the root of alert_dialog_list_item to a TextView,
        // so that layout has to be one.
        super(context, R.layout.alert_dialog_list_item, items);
    }
}
