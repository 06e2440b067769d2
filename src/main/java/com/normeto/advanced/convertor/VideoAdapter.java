/*
 * Fills each list row from the cursor's current row. newView inflates a row layout once for each
 * view the list creates, and bindView fills it again whenever that view is reused for another row,
 * so a row never keeps text from an earlier video.
 */
package com.normeto.advanced.convertor;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.normeto.advanced.converter.R;

/**
 * One row a video of the MediaStore cursor that FileChooserActivity queries: its display name and
 * its size.
 */
public class VideoAdapter extends CursorAdapter {

    public VideoAdapter(Context context, Cursor cursor) {
        // Flags 0 turn off both automatic requery and the content observer, so new videos appear
        // only when a new cursor is handed in.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.video_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView name = (TextView) view.findViewById(R.id.video_name);
        TextView size = (TextView) view.findViewById(R.id.video_size);
        // getColumnIndexOrThrow throws when the cursor was queried without DISPLAY_NAME or SIZE,
        // so the query that feeds this adapter must ask for both columns.
        name.setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DISPLAY_NAME)));
        size.setText(Formatter.formatShortFileSize(context,
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.SIZE))));
    }
}
