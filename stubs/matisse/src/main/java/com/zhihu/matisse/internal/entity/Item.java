// Stand-in for Matisse's Item: one picked medium: its uri, its file path, and the size and orientation the caller
// fills in.
package com.zhihu.matisse.internal.entity;

import android.content.Context;
import android.database.Cursor;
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

    public static Item valueOf(Uri uri) {
        return new Item(uri, "file".equals(uri.getScheme()) ? uri.getPath() : null);
    }

    public Uri getContentUri() {
        return uri;
    }

    /** The file behind the uri: its path for a file uri, else the provider's DATA column (null when it has none). */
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
