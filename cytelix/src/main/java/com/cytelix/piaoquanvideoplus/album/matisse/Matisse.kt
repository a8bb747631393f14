/*
 * Builds the album picker's settings in a chain and starts its screen. from() wraps the activity
 * and choose() starts a SelectionCreator, whose setters each change one field of a fresh
 * SelectionSpec and return the creator; forResult() must come last. The spec reaches
 * MatisseActivity through the static SelectionSpec.current, so a second forResult replaces the
 * first picker's settings. obtainResult reads the picked uris back from the result intent and
 * gives an empty list when the intent or its extra is null.
 */
package com.cytelix.piaoquanvideoplus.album.matisse

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.cytelix.piaoquanvideoplus.album.matisse.filter.Filter
import com.cytelix.piaoquanvideoplus.album.matisse.ui.MatisseActivity

/** The album picker: from(activity).choose(types)...forResult(code) opens it; obtainResult reads what was picked. */
class Matisse private constructor(val activity: Activity) {

    fun choose(mimeTypes: Set<MimeType>) = SelectionCreator(this, mimeTypes)

    companion object {
        const val EXTRA_RESULT_SELECTION = "extra_result_selection"

        @JvmStatic
        fun from(activity: Activity) = Matisse(activity)

        /** The uris picked (cropped images are files), empty without a result. */
        @JvmStatic
        fun obtainResult(data: Intent?): List<Uri> = data?.getParcelableArrayListExtra<Uri>(EXTRA_RESULT_SELECTION) ?: emptyList()
    }
}

/** The picker's settings, handed to its screen as one object. */
class SelectionSpec(val mimeTypes: Set<MimeType>) {
    /**
     * These defaults hold unless a creator setter changes them: one item, half-scale thumbnails,
     * no filters, and 0 for the orientation, theme and crop ratios.
     */
    var countable = false
    var maxSelectable = 1
    var orientation = 0
    val filters = mutableListOf<Filter>()
    var thumbnailScale = 0.5f
    var showSingleMediaType = false
    var themeId = 0
    var cropXAspectRatio = 0
    var cropYAspectRatio = 0

    companion object {
        /** The spec of the picker being shown (one picker at a time). */
        var current: SelectionSpec? = null
    }
}

class SelectionCreator(private val matisse: Matisse, mimeTypes: Set<MimeType>) {
    private val spec = SelectionSpec(mimeTypes)

    fun countable(countable: Boolean) = apply { spec.countable = countable }
    fun maxSelectable(max: Int) = apply { spec.maxSelectable = max }
    fun restrictOrientation(orientation: Int) = apply { spec.orientation = orientation }
    fun addFilter(filter: Filter) = apply { spec.filters.add(filter) }
    fun thumbnailScale(scale: Float) = apply { spec.thumbnailScale = scale }
    fun showSingleMediaType(single: Boolean) = apply { spec.showSingleMediaType = single }
    fun theme(themeId: Int) = apply { spec.themeId = themeId }
    fun cropXAspectRatio(x: Int) = apply { spec.cropXAspectRatio = x }
    fun cropYAspectRatio(y: Int) = apply { spec.cropYAspectRatio = y }

    fun forResult(requestCode: Int) {
        // Stored before the start so the screen finds the spec when it opens.
        SelectionSpec.current = spec
        matisse.activity.startActivityForResult(Intent(matisse.activity, MatisseActivity::class.java), requestCode)
    }
}
