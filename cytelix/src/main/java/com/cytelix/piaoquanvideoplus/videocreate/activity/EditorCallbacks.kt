package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.content.DialogInterface
import android.view.View
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.uploadDraftInfo
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaPreViewPlayer
import com.cytelix.piaoquanvideoplus.videocreate.view.PreViewAllWindow
import com.cytelix.piaoquanvideoplus.videocreate.view.VideoCreatePartView
import kotlinx.android.synthetic.main.activity_part_input.*

/** The editor's small callbacks (dialogs and windows it opens). */

/** The tips window's button: it only closes the window. */
internal class ShowToastClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}

/** "Stay on the page" of the leave warning: nothing more to do. */
internal class EditTipsDialogCallback : () -> Unit {
    override fun invoke() {}
}

/** Switching a recorded part to text-to-speech: the recording goes, then the switch goes on. */
internal class UseVoiceAvailableCallback(private val createPart: CreatePart, private val success: () -> Unit) : () -> Unit {
    override fun invoke() {
        createPart.clearAllRecordData()
        success()
    }
}

/** The confirm button of the editor's confirm dialog (titled [title], saying [content]). */
internal class ConfirmDialogCallback(val title: String, val content: String, private val confirmCallBack: () -> Unit) : () -> Unit {
    override fun invoke() = confirmCallBack()
}

/** The cancel button of the editor's confirm dialog: the dialog just closes. */
internal class CancelDialogCallback : () -> Unit {
    override fun invoke() {}
}

/** A finished sentence voice of the part given to [VideoCreateActivity.useSpeakerVoice] updates the editor on its main thread. */
internal class UseSpeakerVoiceCallback(private val activity: VideoCreateActivity, private val usedText: String) : (CreatePart, Boolean) -> Unit {
    override fun invoke(part: CreatePart, isSuccess: Boolean) {
        activity.runOnUiThread(SpeakerVoiceCompletedRunnable(activity, activity.mCreateMediaSelectedAdapter, usedText, part, isSuccess))
    }
}

/** What the preview of all parts asks of the editor: compose, edit a part, or give the editor's player back on close. */
internal class PreviewAllWindowListener(private val previewAllAction: PreviewAllAction) : PreViewAllWindow.PreViewAllListener {
    private val activity get() = previewAllAction.activity

    override fun goNext() {
        activity.goVideoMuxer()
    }

    override fun editPart(createPart: CreatePart) {
        activity.video_create_part_view.setCurrentPart(createPart, false)
        activity.onInputTaped()
    }

    override fun close() {
        activity.isShowWindow = false
        activity.media_preview_player.setMediaPreViewPlayerListener(activity)
    }
}

/** "Cancel" of the delete-part question. */
internal object PartDeleteCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}

/** "Delete" of the delete-part question: the part goes, as an empty one does at once. */
internal class PartDeleteConfirmListener(private val partOperationListener: PartOperationListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val activity = partOperationListener.activity
        activity.findViewById<MediaPreViewPlayer>(R.id.media_preview_player).stop()
        activity.findViewById<VideoCreatePartView>(R.id.video_create_part_view).deleteCreatePart(partOperationListener.part)
        uploadDraftInfo()
    }
}
