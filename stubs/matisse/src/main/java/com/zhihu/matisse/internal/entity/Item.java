// Stand-in for Matisse's Item (the fork's fields): one picked medium: its content uri, its file path, its duration (read
// from the file with Android's MediaMetadataRetriever), and the size and orientation the caller fills in.
package com.zhihu.matisse.internal.entity;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

public class Item {
    public final Uri uri;
    public final String path;
    public int width;
    public int height;
    public int orientation;
    public long duration;

    private Item(Uri uri, String path) {
        this.uri = uri;
        this.path = path;
    }

    public static Item valueOf(Uri uri, String path) {
        Item item = new Item(uri, path);
        if (item.path != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(item.path);
                String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (ms != null) item.duration = Long.parseLong(ms);
            } catch (RuntimeException e) {
                // not a medium with a duration
            } finally {
                try { retriever.release(); } catch (Exception ignored) { }
            }
        }
        return item;
    }

    public Uri getContentUri() {
        return uri;
    }

    /** The file behind the uri: its path when known, else the provider's DATA column (null when it has none). */
    public String getPath(Context context) {
        if (path != null) return path;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // a provider without a DATA column
        }
        return null;
    }
}
