/*
 * Turns article text into one speech file per sentence. phraseSentence asks a remote service to
 * split the text into lines and wraps each line in a SentenceText. text2Mp3 fetches a token
 * through Voice.getToken and submits one Sentence2Mp3Task per sentence to a two-thread pool. It
 * then waits on the futures in order and writes each path and duration back into the part.
 * text2Mp3ExecutorMap is the shared state, locked on itself, that lets cancelText2Mp3,
 * text2Mp3TaskRunning, release and a newer text2Mp3 call for the same part find and shut down a
 * running pool.
 */
package com.cytelix.piaoquanvideoplus.videocreate.voice

import android.media.MediaMetadataRetriever
import android.util.Log
import com.alibaba.idst.util.NlsClient
import com.cytelix.piaoquanvideoplus.api.CreateService
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.RxManager
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.TraceLog
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.SentenceText
import com.cytelix.piaoquanvideoplus.videocreate.VoiceConfig
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object VoiceGenerator {

    private val rxManager by lazy { RxManager() }

    internal var TAG = VoiceGenerator::class.java.simpleName

    private val nlsClient by lazy { NlsClient() }

    /**
     * Holds at most one pool per part. Every access locks on this map, and an entry is removed
     * only by the text2Mp3 call that registered it, or by release.
     */
    internal val text2Mp3ExecutorMap = HashMap<CreatePart, ExecutorService>()

    /**
     * Used only in the log line; pools here always have 2 threads. On a 4-core device it is 4 * 2
     * + 1 = 9.
     */
    private val MAX_THREAD_COUNT = Runtime.getRuntime().availableProcessors() * 2 + 1


    /**
     * 分句合成文章
     *
     * sentences: 合成后文本
     */
    fun phraseSentence(
        text: String,
        result: (
            result: Boolean,
            sentences: CopyOnWriteArrayList<SentenceText>,
            message: String?
        ) -> Unit
    ) {
        // The text is URL-encoded as UTF-8 before it is sent, and the subscription is tracked by
        // rxManager.
        rxManager.add(
            CreateService
                .getInstance()
                .phraseSentence(
                    URLEncoder.encode(
                        text,
                        "UTF-8"
                    )
                )
                .subscribe(object : BaseResponseSubscriber<String>() {

                    override fun responseOnNext(t: String) {
                        // Every line becomes one SentenceText, blank ones included: "a\nb\n"
                        // splits into "a", "b" and "".
                        val sentences = t.split("\n")
                        val sentenceTexts = CopyOnWriteArrayList<SentenceText>()
                        sentences.forEach {
                            sentenceTexts.add(SentenceText(it))
                        }
                        result(true, sentenceTexts, "")
                    }

                    override fun responseOnError(message: String?) {
                        super.responseOnError(message)

                        LogUtils.d(TAG, "responseOnError:$message")
                        // On failure the callback gets an empty list and the server message.
                        result(false, CopyOnWriteArrayList(), message)

                    }

                })
        )
    }

    /**
     * 取消配音
     */
    fun cancelText2Mp3(createPart: CreatePart) {
        // Only shuts the pool down; the entry stays until the waiting text2Mp3 call removes it in
        // its finally block.
        synchronized(text2Mp3ExecutorMap) {
            text2Mp3ExecutorMap.get(createPart)?.let { shutdownText2Mp3(it) }
        }
    }

    /**
     * shutdownNow interrupts running tasks, which makes their latch await throw
     * InterruptedException. Cancelling the queued futures makes the waiting get in text2Mp3 throw
     * CancellationException instead of blocking.
     */
    private fun shutdownText2Mp3(executorService: ExecutorService) {
        // Queued tasks that never started are cancelled so that nothing waits on their results.
        executorService.shutdownNow().forEach { (it as? Future<*>)?.cancel(false) }
    }

    /**
     * part 配音任务执行中
     */

    fun text2Mp3TaskRunning(createPart: CreatePart): Boolean {
        val executorService = synchronized(text2Mp3ExecutorMap) { text2Mp3ExecutorMap.get(createPart) }
        // After cancelText2Mp3 the entry may still be in the map, but isShutdown makes this false.
        // It is also false once text2Mp3 has shut its pool down normally.
        return executorService != null && !executorService.isShutdown
    }

    /**
     * 根据文本生成配音文件
     */

    fun text2Mp3(
        createPart: CreatePart,
        tag: String,
        successCallBack: (createPart: CreatePart, success: Boolean) -> Unit
    ) {

        TraceLog.e("textInputChangeCheck", "part ${createPart.partId} $tag start text to mp3 , threadCount = 2 , cpuMaxThreadCount = ${MAX_THREAD_COUNT}")

        // A pool left by an earlier call for this part is stopped before the token is fetched, so
        // that call fails out of its get loop.
        synchronized(text2Mp3ExecutorMap) { text2Mp3ExecutorMap.get(createPart) }?.apply {
            shutdownText2Mp3(this)

            TraceLog.e("textInputChangeCheck", "part ${createPart.partId} $tag  has covert task , cancel it")
        }


        // Everything below runs in the token callback and blocks its thread until every sentence
        // is done.
        Voice.getToken { token ->

            var executorService = Executors.newFixedThreadPool(2)
            try {

                synchronized(text2Mp3ExecutorMap) {
                    // put returns any pool another call registered for this part meanwhile; that
                    // older pool is shut down so only the newest runs.
                    text2Mp3ExecutorMap.put(createPart, executorService)?.let { shutdownText2Mp3(it) }
                }
                val result = mutableListOf<Future<Sentence2Mp3Result>>()
                var index = 0
                // index follows list position, so each result's textIndex points back to its own
                // SentenceText.
                createPart.sentenceTexts.forEach {

                    LogUtils.e(TAG,"threadName:${Thread.currentThread().name} index:${index}")
                    val future = executorService.submit(
                        Sentence2Mp3Task(
                            it.text,
                            index,
                            token,
                            createPart.voiceName,
                            createPart.voiceConfig
                        )
                    )
                    result.add(future)
                    index ++
                }

                // Futures are read in submission order, and each get blocks until that sentence
                // finishes. A task exception arrives wrapped in ExecutionException.
                result.forEach {
                    val result = it.get()
                    // A failed sentence still comes back with an empty path and 1000 ms, and the
                    // part is still reported as a success.
                    val sentenceText = createPart.sentenceTexts[result.textIndex]
                    sentenceText.voicePath = result.voicePath
                    sentenceText.voiceDuration = result.voiceDuration

                    Log.e(
                        TAG,
                        ", voicePath = ${Thread.currentThread().name} ",
                    )


                }
                // Shutting down here makes text2Mp3TaskRunning return false once all results are
                // stored.
                executorService.shutdown()

                successCallBack(createPart, true)

                TraceLog.e("textInputChangeCheck", "part ${createPart.partId} $tag  complete ... ${createPart.originalText}")


            } catch (e: Exception) {
                e.printStackTrace()
                TraceLog.e("textInputChangeCheck", "${e.toString()}")
                // An ExecutionException wrapping a bare InterruptedException carries the message
                // "java.lang.InterruptedException". So interrupted tasks and cancelled futures
                // give no callback, and any other error reports false.
                if (e.message != "java.lang.InterruptedException" && e !is CancellationException){
                    successCallBack(createPart, false)
                }

                TraceLog.e("textInputChangeCheck", "part ${createPart.partId} $tag  fail , message = ${e.message}")
            } finally {
                synchronized(text2Mp3ExecutorMap) {
                    // The identity check keeps a newer call's pool registered when this older call
                    // ends.
                    if (text2Mp3ExecutorMap[createPart] === executorService) {
                        text2Mp3ExecutorMap.remove(createPart)
                    }
                }
            }
        }

    }

    /**
     * Result of one sentence: voicePath is empty if synthesis failed, and voiceDuration is in
     * milliseconds.
     */
    data class Sentence2Mp3Result(
        val textIndex: Int,
        val voicePath: String,
        val voiceDuration: Int
    ) {
        override fun toString(): String {
            return "Sentence2Mp3Result(textIndex=$textIndex, voicePath='$voicePath', voiceDuration=$voiceDuration)"
        }
    }


    /**
     * Synthesizes one sentence into an mp3 file, blocking its pool thread until the SDK reports
     * completion or failure.
     */
    class Sentence2Mp3Task (
        val text: String, val index: Int, val token: String, val voice: String, val voiceConfig: VoiceConfig
    ) : Callable<Sentence2Mp3Result> {


        /**
         * Released exactly once per run, by completion, failure or a failed start; call waits on
         * it.
         */
        private val waitCountDownLatch = CountDownLatch(1)

        override fun call(): Sentence2Mp3Result {
            // The SSML adds a 500 ms pause after each sentence.
            val ssml =
                "<speak>${text}<break time=\"500ms\"/></speak>"


            // The name joins index and current millis, for example s_3_<millis>.mp3, so repeated
            // runs write separate files.
            var voicePath =
                "${FileUtils.getTempSpeechDir()}${File.separator}s_${index}_${System.currentTimeMillis()}.mp3"
            val file = File(voicePath)
            if (!file.exists()) {
                file.createNewFile()
            }
            val fileOutputStream = FileOutputStream(file)

            var success = false

            val textSynthesizerRequest = nlsClient.createSynthesizerRequest(object :
                SpeechSynthesizerCallbackAdapter() {

                // Audio arrives in chunks that are appended to the file in arrival order.
                override fun onBinaryReceived(message: ByteArray?, arg1: Int) {
                    super.onBinaryReceived(message, arg1)
                    fileOutputStream.write(message)
                }

                override fun onSynthesisCompleted(arg0: String?, arg1: Int) {
                    super.onSynthesisCompleted(arg0, arg1)

                    fileOutputStream.close()
                    // success is set before countDown, so the thread returning from await sees
                    // true.
                    success = true

                    waitCountDownLatch.countDown()

                }

                // success stays false, so the path is cleared after the wait.
                override fun onTaskFailed(arg0: String?, arg1: Int) {
                    super.onTaskFailed(arg0, arg1)

                    waitCountDownLatch.countDown()
                }
            })

            textSynthesizerRequest.setToken(token)
            textSynthesizerRequest.setText(ssml)
            textSynthesizerRequest.setAppkey("YOUR_APP_KEY")
            textSynthesizerRequest.setFormat("mp3")
            textSynthesizerRequest.setSampleRate("16000")
            textSynthesizerRequest.setVoice(voice)
            textSynthesizerRequest.setMethod(0)
            textSynthesizerRequest.setSpeechRate(voiceConfig.getSpeechRate())
            textSynthesizerRequest.setPitchRate(voiceConfig.getPitchRate())
            textSynthesizerRequest.setEnableSubtitle(false)
            textSynthesizerRequest.setVolume(100)
            // A negative code means the request did not start; releasing the latch keeps call from
            // waiting forever.
            val code = textSynthesizerRequest.start()
            if (code < 0) {
                textSynthesizerRequest.stop()

                waitCountDownLatch.countDown()
            }

            try {
                // An interrupt from shutdownNow stops the request and is rethrown to fail the
                // future; the stream is closed on every path.
                waitCountDownLatch.await()
            } catch (e: InterruptedException) {
                textSynthesizerRequest.stop()
                throw e
            } finally {
                fileOutputStream.close()
            }
            if (!success) {
                voicePath = ""
            }
            Log.e(
                TAG,
                "voicePath = ${voicePath}"
            )

            // 1000 ms is the fallback when no file was produced; otherwise the duration metadata
            // in milliseconds is parsed as an Int.
            var voiceDuration = 1000
            if (voicePath.isNotBlank()) {
                val mmr = MediaMetadataRetriever()
                try {
                    mmr.setDataSource(voicePath)
                    voiceDuration =
                        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toInt()
                } finally {
                    mmr.release()
                }
            }

            return Sentence2Mp3Result(index, voicePath, voiceDuration)
        }

    }

    /**
     * 释放资源
     */

    fun release() {
        synchronized(text2Mp3ExecutorMap) {
            text2Mp3ExecutorMap.forEach {
                shutdownText2Mp3(it.value)
            }
            text2Mp3ExecutorMap.clear()
        }
    }


}
