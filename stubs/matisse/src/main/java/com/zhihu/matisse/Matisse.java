// Stand-in for Matisse (com.zhihu.matisse, the fork melrevo uses): from(activity).choose(types).maxSelectable(n).forResult(code)
// opens the stand-in's picker screen (ui.MatisseActivity), which lists the device's media of those types from the
// MediaStore; obtainMediaResult reads the picked media from its result as Items.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.ui.MatisseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {
    public static final String EXTRA_MIME_TYPES = "extra_mime_types";
    public static final String EXTRA_RESULT_SELECTION = "extra_result_selection";
    public static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";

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

    /** The picked media (their content uris and file paths), in order; empty without a result. */
    public static List<Item> obtainMediaResult(Intent data) {
        List<Item> items = new ArrayList<>();
        ArrayList<Uri> uris = data == null ? null : data.<Uri>getParcelableArrayListExtra(EXTRA_RESULT_SELECTION);
        ArrayList<String> paths = data == null ? null : data.getStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH);
        for (int i = 0; uris != null && i < uris.size(); i++) {
            items.add(Item.valueOf(uris.get(i), paths.get(i)));
        }
        return items;
    }

    public static final class SelectionCreator {
        private final Activity activity;
        private final Set<MimeType> mimeTypes;

        SelectionCreator(Activity activity, Set<MimeType> mimeTypes) {
            this.activity = activity;
            this.mimeTypes = mimeTypes;
        }

        /** The code asks for one medium only: the picker hands back the one tapped. */
        public SelectionCreator maxSelectable(int maxSelectable) {
            return this;
        }

        public void forResult(int requestCode) {
            String[] types = new String[mimeTypes.size()];
            int i = 0;
            for (MimeType type : mimeTypes) types[i++] = type.toString();
            activity.startActivityForResult(new Intent(activity, MatisseActivity.class).putExtra(EXTRA_MIME_TYPES, types), requestCode);
        }
    }
}
