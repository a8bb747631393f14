/*
 * Stops the voice and media preview players and releases the media player's listener. It then
 * opens the full preview window with every part and the background music, attaching a
 * PreviewAllWindowListener that holds this action. Finally it flags the activity as showing a
 * window.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaPreViewPlayer
import com.cytelix.piaoquanvideoplus.videocreate.view.PreViewAllWindow
import com.cytelix.piaoquanvideoplus.videocreate.view.VideoCreatePartView
import com.cytelix.piaoquanvideoplus.videocreate.view.VoicePlayerView

internal class PreviewAllAction(val activity: VideoCreateActivity) : () -> Unit {
    override fun invoke() {
        val voicePlayerView = activity.findViewById<VoicePlayerView>(R.id.voice_player_view)
        voicePlayerView.stopPlay()
        val mediaPlayer = activity.findViewById<MediaPreViewPlayer>(R.id.media_preview_player)
        // Both players are stopped first so nothing keeps playing behind the preview window.
        mediaPlayer.stop()
        mediaPlayer.releasePlayerListener()
        val videoCreatePartView = activity.findViewById<VideoCreatePartView>(R.id.video_create_part_view)
        PreViewAllWindow.show(activity, videoCreatePartView.getAllParts(), activity.mBgMusicBean)
            .setPreViewAllListener(PreviewAllWindowListener(this))
        activity.isShowWindow = true
    }

}
