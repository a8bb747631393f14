// Stand-in for Matisse's picker screen: lists the device's media of the asked types (the MediaStore's files, newest
// first, by name); tapping one hands it back (its content uri and file path) and closes. Back hands back nothing.
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zhihu.matisse.Matisse;

import java.util.ArrayList;
import java.util.Collections;

public class MatisseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] types = getIntent().getStringArrayExtra(Matisse.EXTRA_MIME_TYPES);
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        StringBuilder where = new StringBuilder();
        for (String ignored : types) where.append(where.length() == 0 ? "" : " OR ").append(MediaStore.MediaColumns.MIME_TYPE).append("=?");
        try (Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), null, where.toString(), types,
                MediaStore.MediaColumns._ID + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                boolean video = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)).startsWith("video/");
                Uri uri = ContentUris.withAppendedId(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                rows.addView(row(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)), uri, path));
            }
        }
        if (rows.getChildCount() == 0) rows.addView(row(types[0].startsWith("video/") ? "没有视频" : "没有图片", null, null));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(rows);
        setContentView(scroll);
    }

    private TextView row(String name, Uri uri, String path) {
        TextView row = new TextView(this);
        row.setText(name);
        row.setTextSize(16);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        if (uri != null) {
            // A single tap hands back just that one item and closes the screen at once, unlike
            // Matisse, whose picker lets the user mark items and then confirm them with an apply
            // button.
            row.setOnClickListener(v -> {
                setResult(RESULT_OK, new Intent()
                        .putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, new ArrayList<>(Collections.singletonList(uri)))
                        .putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, new ArrayList<>(Collections.singletonList(path))));
                finish();
            });
        }
        return row;
    }
}
