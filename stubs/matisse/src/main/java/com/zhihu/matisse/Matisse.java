// Stand-in for Matisse: from(activity).choose(types).maxSelectable(n).forResult(code) opens Android's content picker
// (ACTION_GET_CONTENT) for those types; obtainMediaResult reads the picked uris from the result as Items.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.zhihu.matisse.internal.entity.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {
    private final Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(activity, mimeTypes);
    }

    /** The picked media, in order; empty without a result. */
    public static List<Item> obtainMediaResult(Intent data) {
        List<Item> items = new ArrayList<>();
        if (data == null) return items;
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) items.add(Item.valueOf(uri));
            }
        } else if (data.getData() != null) {
            items.add(Item.valueOf(data.getData()));
        }
        return items;
    }

    public static final class SelectionCreator {
        private final Activity activity;
        private final Set<MimeType> mimeTypes;
        private int maxSelectable = 1;

        SelectionCreator(Activity activity, Set<MimeType> mimeTypes) {
            this.activity = activity;
            this.mimeTypes = mimeTypes;
        }

        public SelectionCreator maxSelectable(int maxSelectable) {
            this.maxSelectable = maxSelectable;
            return this;
        }

        public void forResult(int requestCode) {
            String[] types = new String[mimeTypes.size()];
            int i = 0;
            boolean allVideo = true;
            boolean allImage = true;
            for (MimeType type : mimeTypes) {
                types[i++] = type.toString();
                allVideo &= type.toString().startsWith("video/");
                allImage &= type.toString().startsWith("image/");
            }
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(allVideo ? "video/*" : allImage ? "image/*" : "*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, types)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
