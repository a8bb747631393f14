package com.cytelix.piaoquanvideoplus.videocreate.voice

import com.alibaba.idst.util.SpeechSynthesizerCallback

/** A synthesizer callback that ignores every stage; subclasses take the ones they need. */
open class SpeechSynthesizerCallbackAdapter : SpeechSynthesizerCallback {
    override fun onSynthesisStarted(msg: String?, code: Int) {}

    override fun onBinaryReceived(data: ByteArray?, code: Int) {}

    override fun onSynthesisCompleted(msg: String?, code: Int) {}

    override fun onTaskFailed(msg: String?, code: Int) {}

    override fun onChannelClosed(msg: String?, code: Int) {}
}
