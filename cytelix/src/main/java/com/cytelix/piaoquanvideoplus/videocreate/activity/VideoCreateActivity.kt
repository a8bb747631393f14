/*
 * Runs the part-based video editor: the user builds a list of CreatePart segments, each with text,
 * a voice track and media, previews them, and hands them to VideoMuxerActivity. The screen has two
 * states in mPageState, preview (0) and edit (1). startPageAnimation switches between them, and
 * updatePageStatus plus doAnimation rearrange the views. Media selection arrives through
 * MediaSelectionSpec callbacks and EventBus events, which refresh the selected-media adapter and
 * the part cover. Changed text is split into sentences by onSentence through VoiceGenerator, and
 * most edits end by calling uploadDraftInfo. A draft is requested from DraftHandleService in
 * recoverDraftData and arrives back as a DraftPreviewData event. EventBus registration in onCreate
 * is paired with unregistering and release() of the static helpers in onDestroy.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.ChangeBounds
import androidx.transition.ChangeTransform
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.lxj.xpopup.XPopup
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.manage.OnResultListener
import com.cytelix.piaoquanvideoplus.activity.manage.StartActivityForResultManager
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.common.BizTypeAndObjectType
import com.cytelix.piaoquanvideoplus.common.CreateVideoMuxerCancelEvent
import com.cytelix.piaoquanvideoplus.common.MediaSearchInputVisibleEvent
import com.cytelix.piaoquanvideoplus.common.NetDispatchModule
import com.cytelix.piaoquanvideoplus.common.SelectedMediaUpdateEvent
import com.cytelix.piaoquanvideoplus.common.bizTypeAndObjectTypeReport
import com.cytelix.piaoquanvideoplus.imageloader.GlideCircleTransform
import com.cytelix.piaoquanvideoplus.util.KeyBoardUtils
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.NetworkUtil
import com.cytelix.piaoquanvideoplus.util.SPUtils
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.TraceLog
import com.cytelix.piaoquanvideoplus.util.getDp
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.adapter.CreateMediaSelectedAdapter
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean
import com.cytelix.piaoquanvideoplus.videocreate.bean.MaterialMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.bean.ReProduceParams
import com.cytelix.piaoquanvideoplus.videocreate.bean.ReportExtParams
import com.cytelix.piaoquanvideoplus.videocreate.bean.VideoPublishParams
import com.cytelix.piaoquanvideoplus.videocreate.draft.DownloadType
import com.cytelix.piaoquanvideoplus.videocreate.draft.DraftPreviewData
import com.cytelix.piaoquanvideoplus.videocreate.draft.ExDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.sendDraftToService
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.sendExDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.uploadDraftInfo
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaMaterialDownloader
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaPreViewPlayer
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaSelectionSpec
import com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg.FFmpegMergeAudio
import com.cytelix.piaoquanvideoplus.videocreate.record.AudioComponentManager
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService
import com.cytelix.piaoquanvideoplus.videocreate.service.UploadEvent
import com.cytelix.piaoquanvideoplus.videocreate.util.CreateUtil
import com.cytelix.piaoquanvideoplus.videocreate.view.PartSettingWindow
import com.cytelix.piaoquanvideoplus.videocreate.view.PreViewAllWindow
import com.cytelix.piaoquanvideoplus.videocreate.view.VideoCreateInputView
import com.cytelix.piaoquanvideoplus.videocreate.view.VideoCreatePartView
import com.cytelix.piaoquanvideoplus.videocreate.view.VideoCreateTipsView
import com.cytelix.piaoquanvideoplus.videocreate.view.VoicePlayerView
import com.cytelix.piaoquanvideoplus.videocreate.view.progress.HorizontalProgressBarWindow
import com.cytelix.piaoquanvideoplus.videocreate.voice.VoiceGenerator
import com.cytelix.piaoquanvideoplus.view.CommonTipsDialog
import com.cytelix.piaoquanvideoplus.view.MessageTipsDialog
import com.cytelix.piaoquanvideoplus.view.popwindow.CenterTipsWindow
import java.io.File
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.activity_part_input.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the listener for media selection, part selection, material downloads, the preview
 * player, network changes, the text input and voice recording, so most of those components report
 * back into the methods below.
 */
class VideoCreateActivity : BaseActivity(), MediaSelectionSpec.MediaSelectChangeListener,
    VideoCreatePartView.VideoCreatePartListener, MediaMaterialDownloader.DownloadTaskListener,
    MediaPreViewPlayer.MediaPreViewPlayerListener, NetDispatchModule.OnNetListener,
    VideoCreateInputView.VideoCreateInputListener, AudioComponentManager.RecordVoiceProcessListener {
    /**
     * Gates preview playback, the role of button_next, back handling and which panels are visible.
     */
    private var mPageState: Int = 0//0-预览 1-编辑
    /**
     * Assigned only in initSelectMediaList, and only when the part view already has a current
     * part; every later use assumes that happened.
     */
    lateinit var mCreateMediaSelectedAdapter: CreateMediaSelectedAdapter
    /**
     * Stays empty for a new creation; it is set from the DRAFT_ID extra or from a
     * LOAD_DEFAULT_DRAFT event. An empty id decides whether onBackPressed warns about losing work
     * offline.
     */
    private var mDraftId: String = ""//草稿ID

    /**
     * When the part view has no current part, each read returns a new CreatePart(-1, true), so
     * changes made to that fallback are not kept anywhere.
     */
    val currentPart: CreatePart
        get() {
            val currentPart = video_create_part_view.getCurrentPart()
            return currentPart ?: CreatePart(-1, true)
        }

    private var mReProduceParams: ReProduceParams? = null
    private var mVideoPublishParams: VideoPublishParams? = null

    /**
     * When true, onNotFirstResume skips the automatic preview and onRestart forwards the restart
     * to PreViewAllWindow.
     */
    var isShowWindow = false
    var mVideoCreateTipsView: VideoCreateTipsView? = null
    var isDebug: Boolean = false

    /**
     * On re-creation from saved state, the static media selection is cleared before super.onCreate
     * so that stale selections from the old instance are not reused. Listeners are wired before
     * recoverDraftData because the draft load later drives these views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            MediaSelectionSpec.release()
        }
        super.onCreate(savedInstanceState)
        // Must stay balanced with the unregister in onDestroy; the @Subscribe methods below depend
        // on it.
        EventBus.getDefault().register(this)

        mReProduceParams = intent.getParcelableExtra("reProduceParams")
        mVideoPublishParams = intent.getParcelableExtra("videoPublishParams")
        // Registers for download events, handled in onDownloadEvent and isRemove(path).
        MediaMaterialDownloader.registerObserver(this)
        initSelectMediaList()
        video_create_voice_view.setPageInstance(this)
        video_create_media_view.setPageInstance(this)
        video_create_part_view.setVideoCreatePartListener(this)
        media_preview_player.setMediaPreViewPlayerListener(this)
        media_preview_player.setZOrderOnTop(false)
        video_create_input_view.setVideoCreateInputListener(this)
        video_create_input_view.setCurrentCreatePart(currentPart)
        voice_player_view.setVoicePlayerListener(object : VoicePlayerView.VoicePlayerListener {
            // Resets the current part to have no voice. For a recorded voice (voiceSource 2) it
            // also drops the merged recording and returns subtitles to plain text. With
            // recordVoiceStatus 4 the text is cleared; otherwise the text becomes the plain form
            // of the recognized subtitles.
            override fun onVoiceDeleted() {
                val part = currentPart
                part.sentenceVoiceCompleted = false
                if (part.voiceSource == 2) {
                    part.recordMergedVoice = null
                    part.subtitleSource = 0
                    when (part.recordVoiceStatus) {
                        4 -> {
                            part.lastSentenceText = ""
                            part.originalText = ""
                        }
                        else -> part.originalText = CreateUtil.translateText2PlainText(part)
                    }
                    video_create_voice_view.voiceRecordView.cancel(part)
                    video_create_input_view.setCurrentCreatePart(part)
                }
                part.resetSynthesizerConfig()
                part.voiceSource = 0
                video_create_part_view.updatePartCover(part)
                mCreateMediaSelectedAdapter.notifyDataSetChanged()
                updatePartDisplay(part)
                uploadDraftInfo()
                if (mPageState == 0) {
                    previewCurrentPart()
                }
                // Forced, because the text may equal lastSentenceText and would otherwise be
                // skipped; the part must be split into sentences again now that it has no voice.
                onSentence(part, true, VoiceDeletedCallback)
            }

            override fun onVoicePlay() {
                media_preview_player.stop()
                video_create_voice_view.voiceSynthesizerView.stopVoicePreView()
            }
        })

        // Runs only after all view listeners are set, since the draft reply updates those views.
        recoverDraftData()

        // The tips overlay is shown only when the UI_TIPS flag is still false and OPEN_TYPE is
        // above 0. A draft launch puts 0 and a missing extra reads as -1, so both go straight to
        // initUIHandle.
        if (SPUtils.getInstance(Constants.SPTAG).getBoolean(Constants.UI_TIPS, false) || intent.getIntExtra(OPEN_TYPE,-1) <= 0) {
            initUIHandle()
        } else {
            onUITips(function = {
                initUIHandle()
            })
        }
    }

    /**
     * Adds VideoCreateTipsView over the decor view and points it at the main controls. The given
     * function is handed to bindTipsView as its callback, so initUIHandle runs when the tips view
     * calls back instead of at once.
     */
    private fun onUITips(function: () -> Unit) {
        if (window.decorView is ViewGroup) {
            val view = VideoCreateTipsView(this)
            (window.decorView as ViewGroup).addView(view)

            // Uses the first part's selection mask when that item view exists, and otherwise the
            // whole part view as the target.
            val view8: View = video_create_part_view.getCreatePartAdapter()?.getViewByPosition(0, R.id.part_selected_mask_view)
                ?: video_create_part_view
            view.bindTipsView(video_create_input_view, video_create_add_voice_icon, video_create_add_media_icon, view8, iv_cover, tv_bgm, button_next) {
                function()
            }

            // Posted so the tips start after the pending layout pass rather than inside onCreate.
            window.decorView?.post(StartTipsRunnable(view))
            mVideoCreateTipsView = view
        }
    }

    private fun initUIHandle() {
        // OPEN_TYPE 1 opens text-to-image after a 500 ms delay. OPEN_TYPE 2 taps the add-media
        // control, which through onClick moves to edit mode with the media panel. Any other value
        // does nothing.
        val intExtra = intent.getIntExtra(OPEN_TYPE, -1)

        when (intExtra) {
            IMAGE_TXT_2VIDEO -> {
                video_create_input_view.postDelayed({ video_create_input_view.onText2ImageAction() }, 500)
            }
            E_ALBUMS -> {
                video_create_add_media.callOnClick()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun receiverDraftPreviewData(data: DraftPreviewData) {
        if (getDraftId() != data.draftId) {
            return
        }
        if(!isAutoPush()){
            HorizontalProgressBarWindow.dismiss()
        }
        // A bgm from the draft is shown without downloading (initBgmData(false)) and reported to
        // the service as the loaded default.
        data.bgmInfo?.let {
            mBgMusicBean = it
            initBgmData(false)
            sendExDraftData(ExDraftData(DraftHandleService.HandleType.LOAD_DEFAULT_BGM, mBgMusicBean))
        }

        val createParts = data.createParts
        if (createParts.isNullOrEmpty()) return
        video_create_part_view.setDraftParts(createParts)
        var part: CreatePart = createParts[0]
        video_create_input_view.setCurrentCreatePart(part)
        // Renumbers partId to list positions and clears every selected flag before the first part
        // is made current, so only that part ends up selected.
        createParts.forEachIndexed { index, createPart ->
            createPart.partId = index
            createPart.selected = false
        }
        video_create_part_view.setCurrentPart(part, false)
        onItemSelected(part)
        // Starts the sentence-recovery chain at the first part and passes on the download result.
        recoverSentence(createParts, 0, data.type)
    }

    /**
     * Walks the parts from index to the end. A part with plain subtitles whose sentences are not
     * complete gets a forced onSentence, and the chain continues from RecoverSentenceAction, which
     * is given the shared IntRef holding the index. Parts that need nothing are skipped by
     * recursing at once. At the end the draft is uploaded only after a successful download, and
     * auto-push mode goes on to muxing.
     */
    fun recoverSentence(createParts: List<CreatePart>, index: Int, type: DownloadType?) {
        if (index == createParts.size) {
            LogUtils.d(TAG, "退出断句 type = $type")
            if (type == DownloadType.DOWNLOAD_SUCCEED) {
                uploadDraftInfo()
            }
            if(isAutoPush()){
                HorizontalProgressBarWindow.dismiss()
                goVideoMuxer()
            }
            return
        }

        val ref = Ref.IntRef()
        ref.element = index
        val part = createParts[ref.element]
        // Example: parts [done, pending]. Index 0 is skipped, index becomes 1, and part 1 is split
        // through the callback.
        if (part.subtitleSource == 0 && !part.sentenceVoiceCompleted) {
            onSentence(part, true, RecoverSentenceAction(part, this, type, createParts, ref))
        } else {
            ref.element++
            recoverSentence(createParts, ref.element, type)
        }
    }

    fun getDraftId() = mDraftId

    /**
     * Does nothing without a DRAFT_ID extra. Otherwise it takes the id, tells the service which
     * draft is the default (mBgMusicBean is still null here), asks it to DOWNLOAD the draft with
     * its version code and title, and shows a progress window keyed by the id. The result comes
     * back in receiverDraftPreviewData.
     */
    private fun recoverDraftData() {
        val stringExtra: String? = intent.getStringExtra(DRAFT_ID)
        stringExtra?.let {
            LogUtils.d(TAG, "草稿 data:" + stringExtra)
            mDraftId = stringExtra
            sendExDraftData(ExDraftData(DraftHandleService.HandleType.LOAD_DEFAULT_DRAFT, mBgMusicBean,
                    intent.getIntExtra(VERSION_CODE, 0), intent.getStringExtra(DRAFT_TITLE), stringExtra))
            sendDraftToService(DispatchDraftHandleMessage(DraftHandleService.HandleType.DOWNLOAD, null,
                    ExDraftData(null, null, intent.getIntExtra(VERSION_CODE, 0), intent.getStringExtra(DRAFT_TITLE), stringExtra)))
            HorizontalProgressBarWindow.show(this, stringExtra)

        }
    }

    fun substring(txt: String, startIndex: Int, stopIndex: Int): String {
        return txt.substring(startIndex, stopIndex)
    }

    override
    fun onResume() {
        super.onResume()
        checkNet()
    }

    /**
     * Only shows a toast; it does not block editing.
     */
    private fun checkNet() {
        if (!NetworkUtil.isConnected(this)) {
            ToastUtil.showToast("没有网络连接")
        }
    }

    var mBgMusicBean: BgMusicBean? = null
    /**
     * Clears the bgm locally, restores the default icon and tells the draft service the bgm is
     * gone.
     */
    fun deleteBgMusic() {
        mBgMusicBean = null
        iv_cover.setImageResource(R.mipmap.create_background_music_icon)
        sendExDraftData(ExDraftData(DraftHandleService.HandleType.UPDATE_BGM, null))
    }

    private fun findBgMusic(): Boolean {
        if (mBgMusicBean != null) {
            return true
        }
        return false
    }

    /**
     * Click handler for the top bar and the add buttons. In edit mode button_next behaves like
     * back, which returns to preview.
     */
    fun onClick(view: View) {
        when (view.id) {
            //顶部
            R.id.button_close -> onBackPressed()
            R.id.button_next -> if (mPageState == 0) {
                goVideoMuxer()
                bizTypeAndObjectTypeReport(BizTypeAndObjectType("speedApp_videoCompose_videoCompositeButton",
                        "buttonClick"), mReProduceParams ?: emptyMap<String, Any>(), "speedApp-videoCompose_edit")
            } else {
                onBackPressed()
            }
            R.id.button_preview_all -> {
                bizTypeAndObjectTypeReport(BizTypeAndObjectType("speedApp_videoCompose_overviewButton", "buttonClick"),
                        ReportExtParams(mDraftId))
                previewAll()
            }
            R.id.part_bar_view -> startPageAnimation(0)
            R.id.video_create_add_media -> {
                // Edit mode with the media panel (collapsedBy 2); any voice recording is paused
                // first.
                startPageAnimation(1, 2)
                video_create_voice_view?.let {
                    it.voiceRecordView?.onPuase()

                }
            }
            R.id.video_create_add_music -> {
                openChooseMusicUI()
            }
            R.id.video_create_add_voice -> {
                // Edit mode with the voice panel (collapsedBy 1); the recorder is loaded with the
                // current part.
                startPageAnimation(1, 1)
                video_create_voice_view?.let { it.voiceRecordView?.initRecordData(currentPart) }
            }
        }
    }

    /**
     * Opens the music chooser with the current bgm, if any. A result is accepted only with
     * RESULT_BG_MUSIC_UI and a non-null bean, which is then downloaded and saved. Any other result
     * resets the icon but leaves mBgMusicBean as it was.
     */
    fun openChooseMusicUI() {
        val intent = Intent(this, VideoChooseMusicActivity::class.java)
        if (mBgMusicBean != null) {
            intent.putExtra(Constants.BG_MUSIC_BEAN, mBgMusicBean)
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        StartActivityForResultManager(this).startActivityForResult(intent, object : OnResultListener<Intent?> {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                if (resultCode == Constants.RESULT_BG_MUSIC_UI && data != null && data.getParcelableExtra<Parcelable>(Constants.BG_MUSIC_BEAN) != null) {
                    mBgMusicBean = data.getParcelableExtra(Constants.BG_MUSIC_BEAN)
                    initBgmData(true)
                    LogUtils.d(TAG, "选择的背景音乐 info:" + mBgMusicBean)
                } else {
                    iv_cover.setImageResource(R.mipmap.create_background_music_icon)
                }
            }
        })
        overridePendingTransition(R.anim.push_bottom_in, R.anim.stay)
    }

    /**
     * Event payload; the del flag is not read by the handler.
     */
    data class RemoveBgMusic(var del: Boolean)

    @Subscribe
    fun removeBgMusic(removeBg: RemoveBgMusic) {
        deleteBgMusic()
    }

    /**
     * Shows the bgm cover as a circle, or the default icon when there is no cover URL. With
     * isDownloaderBgm true (a fresh choice) the track is downloaded, but only when a cover URL
     * exists, and UPDATE_BGM is sent. With false (loaded from a draft) neither happens.
     */
    private fun initBgmData(isDownloaderBgm: Boolean) {
        mBgMusicBean?.let {
            if (!it.coverUrl.isNullOrEmpty()) {
                if (isDownloaderBgm) {
                    it.downloadbgm(it)
                }
                Glide.with(this)
                    .load(it.coverUrl)
                    .centerCrop()
                    .placeholder(R.mipmap.create_background_music_icon)
                    .bitmapTransform(GlideCircleTransform(this))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(iv_cover)
            } else {
                iv_cover.setImageResource(R.mipmap.create_background_music_icon)
            }
            if (isDownloaderBgm) {
                sendExDraftData(ExDraftData(DraftHandleService.HandleType.UPDATE_BGM, it))
            }
        }
    }

    /**
     * Outside debug mode the parts must have content, pass checkAvailable and checkAllPart, and
     * the draft is saved before launching VideoMuxerActivity with all parts, the bgm and the
     * publish params.
     */
    fun goVideoMuxer() {
        if (isDebug) {
            thread {
                val fFmpegMergeAudio = FFmpegMergeAudio(video_create_part_view.getAllParts())
                fFmpegMergeAudio.inputPath = video_create_part_view.getAllParts().get(0).mediaItemEntities.get(0).path + ".mp4"
                fFmpegMergeAudio.doCmd()
            }
        } else {
            if (hasContents()) {
                if (!checkAvailable() || !checkAllPart()) {
                    return
                }
                //通知保存草稿
                uploadDraftInfo()
                mVideoPublishParams?.draftId = mDraftId
                // Copies bgm details into the publish params. musicType is "accompaniment" only
                // when isAccompaniment is exactly true, so null counts as original. isMusicClip is
                // "false" only when both times are at or below 0; e.g. start 0 and end 30000 gives
                // "true".
                mBgMusicBean?.also {
                    mVideoPublishParams?.musicName = it.musicName ?: ""
                    mVideoPublishParams?.musicUrl = it.path
                    mVideoPublishParams?.musicType = if (it.isAccompaniment == true) {
                        "accompaniment"
                    } else {
                        "original"
                    }
                    mVideoPublishParams?.isMusicClip = if (it.startTime <= 0 && it.endTime <= 0) {
                        "false"
                    } else {
                        "true"
                    }
                }
                VideoMuxerActivity.launchActivity(
                        this,
                        video_create_part_view.getAllParts(),
                        mBgMusicBean,
                        getDraftId(),
                        mReProduceParams,
                        mVideoPublishParams
                )
            } else {
                // Shown when every part is empty.
                XPopup.Builder(this)
                        .moveUpToKeyboard(false)
                        .hasShadowBg(true)
                        .asCustom(CenterTipsWindow(this, "确认", "请您先编辑内容～", "", GoVideoMuxerClickListener))
                        .show()
            }
        }
    }

    /**
     * True when at least one part is not empty; an empty list gives false.
     */
    private fun hasContents(): Boolean {
        return video_create_part_view.getAllParts().any { !it.isEmpty() }
    }

    /**
     * With a single part, only emptiness is checked here and a toast is shown. With several parts
     * the full media check in checkAllPart decides.
     */
    private fun checkAvailable(): Boolean {
        val allParts = video_create_part_view.getAllParts()
        if (allParts.size == 1) {
            if (allParts[0].isEmpty()) {
                ToastUtil.showToast(getString(R.string.no_material))
                return false
            }
        } else {
            return checkAllPart()
        }
        return true
    }

    /**
     * CreateUtil returns an error message; a blank string means all media passed.
     */
    private fun checkAllPart(): Boolean {
        val checkResult = CreateUtil.checkAllMediasAvailable(video_create_part_view.getAllParts())
        if (!checkResult.isBlank()) {
            showToast(checkResult)
            return false
        }
        return true
    }

    /**
     * Shows the message in a centered popup, not a system toast.
     */
    private fun showToast(checkResult: String) {
        XPopup.Builder(this)
                .moveUpToKeyboard(false)
                .hasShadowBg(true)
                .asCustom(CenterTipsWindow(this, "确认", checkResult, "", ShowToastClickListener()))
                .show()
    }

    /**
     * Acts only while the activity is resumed (isResume). Playback stops first, then the text is
     * re-split if it changed, the voice preview stops, the part plays and recording pauses.
     */
    fun previewCurrentPart() {
        if (isResume) {
            media_preview_player.stop()
            val part = currentPart
            //检测输入框文本
            checkPartTextChanged(part)
            voice_player_view.stopPlay()
            media_preview_player.start(part)
            video_create_voice_view?.let {
                it.voiceRecordView?.onPuase()
            }
        }
    }

    /**
     * Needs content and passing checks. Missing media files are then offered for deletion before
     * PreviewAllAction runs.
     */
    private fun previewAll() {
        if (hasContents()) {
            if (!checkAvailable()) {
                return
            }
            if (checkAllPart()) {
                checkFileAvailable(PreviewAllAction(this))
            }
        } else {
            ToastUtil.cancleToast()
            ToastUtil.showXMToast("请先输入内容")
        }
    }

    /**
     * When any media file is missing on disk, asks for confirmation and passes the parts and the
     * next action to CheckFileAvailableCallback. Otherwise runs the action at once.
     */
    private fun checkFileAvailable(function: () -> Unit) {
        val allParts = video_create_part_view.getAllParts()
        if (isRemove(allParts)) {
            showConfirmOrCancelDialog(
                "部分素材已失效",
                "失效素材不删除，视频将无法预览。\n是否确定删除失效素材？",
                CheckFileAvailableCallback(allParts, function)
            )
        } else {
            function()
        }
    }

    /**
     * 是否有素材删除
     */
    private fun isRemove(allParts: List<CreatePart>): Boolean {
        // Returns true at the first part with any media path that does not exist as a file.
        allParts.forEach { part ->
            val anyResult = part.mediaItemEntities.any { !File(it.path).exists() }
            if (anyResult) {
                return true
            }
        }
        return false
    }

    /**
     * 页面动画，切换 输入 选择素材页面
     */
    private fun startPageAnimation(state: Int, collapsedBy: Int = -1, isOpenKeybord: Boolean? = true) {//0预览 1编辑
        Log.e(TAG, "isShowKeyboard = ${KeyBoardUtils.isSysKeyboardVisible(this)} ")
        if (state != mPageState) {
            mPageState = state
            var delayNecessary = false
            //软键盘未关闭 需要延迟动画执行时机
            if (mPageState == 0 && KeyBoardUtils.isSysKeyboardVisible(this)) {
                delayNecessary = true
            }
            Log.e(TAG, "startPageAnimation delayNecessary = $delayNecessary")
            updatePageStatus(collapsedBy, isOpenKeybord)
            val delay = 100L
            video_create_input_view.postDelayed({
                LogUtils.d(TAG, "延迟动画执行")
                doAnimation(state)
            }, if (delayNecessary) delay else 0)
        } else if (state == 1) {//编辑
            when (collapsedBy) {
                1 -> {//语音
                    checkPartTextChanged(currentPart)
                    KeyBoardUtils.hideIme(this)
                    video_create_operation_container.visibility = View.VISIBLE
                    video_create_media_view.visibility = View.GONE
                    video_create_voice_view.visibility = View.VISIBLE
                }
                2 -> {//素材
                    checkPartTextChanged(currentPart)
                    KeyBoardUtils.hideIme(this)
                    video_create_operation_container.visibility = View.VISIBLE
                    video_create_media_view.visibility = View.VISIBLE
                    video_create_voice_view.visibility = View.GONE
                }
                0 -> {//键盘
                    video_create_operation_container.visibility = View.GONE
                    video_create_voice_view.visibility = View.GONE
                }
            }
        }
    }

    //执行动画
    private fun doAnimation(state: Int) {
        // Animates the part strip between its layouts over 500 ms. beginDelayedTransition must
        // come before the layout-param changes so the transition records both the start and the
        // end bounds.
        val transition = TransitionSet()
                .addTransition(ChangeBounds())
                .addTransition(ChangeTransform())
                .setInterpolator(FastOutSlowInInterpolator())
                .setDuration(500)
        //状态切换执行动画
        transition.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                super.onTransitionEnd(transition)
                // The part bar is shown only if the page is still in edit mode when the animation
                // ends.
                if (mPageState == 1) {
                    part_bar_view.visibility = View.VISIBLE
                }
                video_create_input_view.userInputText?.requestLayout()
            }
        })
        TransitionManager.beginDelayedTransition(transition_container, transition)
        //执行布局更新
        val params = video_create_part_view.getLayoutParams() as RelativeLayout.LayoutParams
        // Edit: top 0, left 40dp, right 64dp, height 60dp. Preview: top 278dp, left 12dp, right
        // 12dp, height 75dp.
        params.topMargin = if (state == 1) 0 else 278.getDp()
        params.leftMargin = if (state == 1) 40.getDp() else 12.getDp()
        params.rightMargin = (if (state == 1) 64 else 12).getDp()
        params.height = (if (state == 1) 60 else 75).getDp()
        video_create_part_view.setLayoutParams(params)
        //编辑时操作栏在播放器下面，不盖住播放器
        (video_create_button_bar.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.BELOW, if (state == 1) R.id.voice_player_view else R.id.video_create_part_view)
    }

    /**
     * 切换状态页面
     */
    private fun updatePageStatus(collapsedBy: Int, isOpenKeybord: Boolean?) {
        // Preview mode: flushes text changes of the current part, hides the keyboard and all
        // bottom panels. Edit mode: stops the preview player and opens the voice (1) or media (2)
        // panel; other collapsedBy values leave the panels as they are.
        if (mPageState == 0) {
            button_next.text = "去合成"
            button_preview_all.visibility = View.VISIBLE
            button_close.setImageResource(R.mipmap.icon_close_white)
            video_create_operation_container.visibility = View.GONE
            part_bar_view.visibility = View.GONE

            checkPartTextChanged(currentPart)
            KeyBoardUtils.hideIme(this)

            //最底部操作栏关闭
            video_create_operation_container.visibility = View.GONE
            video_create_voice_view.visibility = View.GONE
        } else {
            media_preview_player.stop()
            button_next.text = "预览"
            button_preview_all.visibility = View.GONE
            button_close.setImageResource(R.mipmap.icon_detail_back)

            when (collapsedBy) {
                1 -> {
                    video_create_operation_container.visibility = View.VISIBLE
                    video_create_media_view.visibility = View.GONE
                    video_create_voice_view.visibility = View.VISIBLE
                }
                2 -> {
                    video_create_operation_container.visibility = View.VISIBLE
                    video_create_media_view.visibility = View.VISIBLE
                    video_create_voice_view.visibility = View.GONE
                }
            }
        }
        // Tells the part strip whether it sits in the top (edit) position.
        video_create_part_view.setTopStatus(mPageState == 1)
    }

    /**
     * Builds the horizontal selected-media list from the current part's mediaItemEntities and
     * registers this activity for selection changes.
     */
    private fun initSelectMediaList() {
        var createPart = video_create_part_view.getCurrentPart()
        if (createPart != null) {
            mCreateMediaSelectedAdapter = CreateMediaSelectedAdapter(createPart.mediaItemEntities)
            mCreateMediaSelectedAdapter.setCurrentCreatePart(createPart)
        }
        select_media_recycler_view.setAdapter(mCreateMediaSelectedAdapter)
        select_media_recycler_view.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false))
        MediaSelectionSpec.setMediaSelectChangeListener(this)
        /**
         * 素材点击处理
         */
        mCreateMediaSelectedAdapter.addChildClickViewIds(R.id.voice_delete_icon)
        mCreateMediaSelectedAdapter.setOnItemChildClickListener(OnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                // Removal goes through MediaSelectionSpec rather than straight to the adapter. In
                // preview mode the part then replays without the item.
                R.id.voice_delete_icon -> {
                    val entity = adapter.data[position] as MediaItemEntity
                    MediaSelectionSpec.unSelectMedia(entity)
                    if (mPageState == 0) {
                        previewCurrentPart()
                    }
                }
            }
        })
        mCreateMediaSelectedAdapter.setOnItemClickListener(InitSelectMediaItemClickListener(this))
    }

    /**
     * Keeps the interface's default handling and then refreshes the current part's cover.
     */
    override fun onUpdate(downloadPayload: MediaMaterialDownloader.DownloadPayload) {
        super<MediaSelectionSpec.MediaSelectChangeListener>.onUpdate(downloadPayload)
        val part = currentPart
        video_create_part_view.updatePartCover(part)
        LogUtils.d(TAG, "update:$part")
    }

    /**
     * Adds a selected item and scrolls to the new last position, or removes an unselected one. The
     * full refresh and the duration update happen only when the item has a non-blank path. The
     * cover refresh and the draft save always happen.
     */
    override fun onChanged(item: MediaItemEntity, selected: Boolean) {
        if (selected) {
            mCreateMediaSelectedAdapter.addData(item)
            select_media_recycler_view.scrollToPosition(mCreateMediaSelectedAdapter.data.lastIndex)
        } else {
            mCreateMediaSelectedAdapter.remove(item)
        }
        if (!item.path.isNullOrBlank()) {
            mCreateMediaSelectedAdapter.notifyDataSetChanged()
            updatePartDuration(currentPart)
        }
        video_create_part_view.updatePartCover(currentPart)
        LogUtils.d(TAG, "onChanged->" + item.path)
        uploadDraftInfo()
    }

    /**
     * Flushes pending text changes of the part being left and stops both players, so audio from
     * the old part does not continue.
     */
    override fun onCreatePartItemUnSelected(createPart: CreatePart?) {
        createPart?.apply {
            checkPartTextChanged(this)
        }
        voice_player_view.stopPlay()
        media_preview_player.stop()
    }

    /**
     * After syncing every view to the new part, it restarts preview playback only in preview mode.
     */
    override fun onCreatePartItemSelected(createPart: CreatePart, isNewAdd: Boolean) {
        onItemSelected(createPart, isNewAdd)
        if (mPageState == 0) {
            media_preview_player.notifyPlay()
            media_preview_player.start(createPart)
        }
    }

    /**
     * Points the shared selection, the adapter, the voice player, the input, the synthesizer
     * defaults and the recorder at the given part. The adapter's current part comes from the part
     * view rather than from createPart.
     */
    private fun onItemSelected(createPart: CreatePart, isNewAdd: Boolean = false) {
        video_create_media_view.resetSearch()
        MediaSelectionSpec.setSelectedMedias(createPart.mediaItemEntities)
        val currentPart = video_create_part_view.getCurrentPart()
        if (currentPart != null) {
            mCreateMediaSelectedAdapter.setCurrentCreatePart(currentPart)
        }
        mCreateMediaSelectedAdapter.setNewInstance(createPart.mediaItemEntities)
        voice_player_view.setVoiceData(createPart)
        video_create_input_view.setCurrentCreatePart(createPart, isNewAdd)
        video_create_voice_view.voiceSynthesizerView.setDefaultConfig(createPart.voiceConfig)
        initRecordData()
    }

    fun initRecordData() {
        video_create_voice_view.voiceRecordView.initRecordData(currentPart)
    }

    /**
     * In preview it opens the part settings window. In edit it returns to preview and plays the
     * current part.
     */
    override fun onCreatePartOperation(createPart: CreatePart) {
        if (mPageState == 0) {
            PartSettingWindow(this, true, PartOperationListener(this, createPart)).show()
        } else {
            startPageAnimation(0)
            previewCurrentPart()
        }
    }

    /**
     * Switches the part to synthesized voice (voiceSource 1) with plain subtitles, refreshes the
     * views, then generates audio asynchronously. UseSpeakerVoiceCallback receives the text that
     * was used.
     */
    fun useSpeakerVoice(createPart: CreatePart, usedText: String) {
        createPart.sentenceVoiceCompleted = false
        createPart.voiceSource = 1
        createPart.subtitleSource = 0
        video_create_input_view.setCurrentCreatePart(createPart)
        voice_player_view.setVoiceData(createPart)
        video_create_part_view.updatePartCover(currentPart)
        VoiceGenerator.text2Mp3(createPart, "useSpeakerVoice", UseSpeakerVoiceCallback(this, usedText))
    }

    /**
     * Parts with subtitleSource 1 are left alone. Otherwise it runs a non-forced onSentence, which
     * works only when the text differs from the last text that was split.
     */
    private fun checkPartTextChanged(createPart: CreatePart) {
        if (createPart.subtitleSource == 1) {
            return
        }
        onSentence(createPart, false, CheckPartTextChangedCallback)
    }

    /**
     * Only parts with subtitleSource 0 are handled, and in the skip cases below the callback is
     * never run. Unforced calls with unchanged text are skipped. Otherwise the part is marked
     * incomplete and the text is recorded as last split. Offline, the duration is refreshed and
     * lastSentenceText is set to "need retry", so the next unforced check sees a difference; the
     * callback is not run. Online, phraseSentence splits the text and SentenceTextsCallback gets
     * the part and the callback.
     */
    private fun onSentence(createPart: CreatePart, isForcedSentence: Boolean, callback: () -> Unit) {
        if (createPart.subtitleSource != 0) {
            return
        }
        val sentenceVoiceCompleted = createPart.sentenceVoiceCompleted
        val text2Mp3TaskRunning = VoiceGenerator.text2Mp3TaskRunning(createPart)
        val lastSentenceText = createPart.lastSentenceText
        val originalText = createPart.originalText
        TraceLog.e("textInputChangeCheck", "check part " + createPart.partId + " \n " +
                "sentenceVoiceCompleted = " + sentenceVoiceCompleted + "\n" +
                "text2Mp3TaskRunning = " + text2Mp3TaskRunning + "\n" +
                "currentText = " + originalText + "\n" +
                "lastSentence2VoiceText = " + lastSentenceText)

        // Example: originalText "abc" and lastSentenceText "abc" with isForcedSentence false gives
        // a skip; with true the text is split again.
        if (originalText == lastSentenceText && !isForcedSentence) {
            TraceLog.e(
                "textInputChangeCheck",
                "part " + createPart.partId + " unnecessary to text2mp3 ," +
                        " sentenceVoiceCompleted = " + sentenceVoiceCompleted + " ," +
                        " text2Mp3TaskRunning = " + text2Mp3TaskRunning + " ," +
                        " lastSentence2VoiceText = " + createPart.originalText + "\n" +
                        "currentText = " + originalText
            )
        } else {
            TraceLog.e("textInputChangeCheck", "part " + createPart.partId + " change text")
            createPart.sentenceVoiceCompleted = false
            createPart.lastSentenceText = originalText
            if (!NetworkUtil.isConnected(App.get())) {
                updatePartDuration(currentPart)
                createPart.lastSentenceText = "need retry"
                ToastUtil.showToast("网络没有连接")
                return
            }
            VoiceGenerator.phraseSentence(originalText, SentenceTextsCallback(this, createPart, callback))
        }
    }

    /**
     * Compares by partId, so a fallback part (-1) matches only another -1.
     */
    fun isCurrentEditPart(currentPart: CreatePart): Boolean {
        return currentPart.partId == this.currentPart.partId
    }

    /**
     * runOnUiThread lets the three helpers below be called from background callbacks; on the main
     * thread they run at once.
     */
    private fun updatePartDisplay(createPart: CreatePart) {
        runOnUiThread {
            video_create_part_view.updatePart(createPart)
        }
    }

    fun updatePartDuration(createPart: CreatePart) {
        runOnUiThread {
            video_create_part_view.updatePartDuration(createPart)
        }
    }

    private fun updatePartCover(createPart: CreatePart) {
        runOnUiThread {
            video_create_part_view.updatePartCover(createPart)
        }
    }

    /**
     * The downloader's check: a path counts as removed when no material item in any part still
     * uses it as downloadPath.
     */
    override fun isRemove(path: String): Boolean {
        return !isExists(path)
    }

    private fun isExists(path: String): Boolean {
        video_create_part_view.getAllParts().forEach { part ->
            part.mediaItemEntities.forEach {
                if (it is MaterialMediaItem && it.downloadPath == path) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Type 3 (finished) stores the downloaded path on every material item with a matching key in
     * all parts, and refreshes the adapter and the player for the current part. Type 2 (failed)
     * unselects the first matching item of the current part through MediaSelectionSpec and shows
     * the error. In other parts every matching item is removed directly. Other types are ignored.
     */
    override fun onDownloadEvent(downloadPayload: MediaMaterialDownloader.DownloadPayload) {
        runOnUiThread {
            //下载完成
            if (downloadPayload.type == 3) {
                video_create_part_view.getAllParts().forEach {
                    // Parts are compared with the currentPart getter using ==.
                    val isCurrentPart = it == currentPart
                    it.mediaItemEntities.forEachIndexed { index, mediaItemEntity ->
                        if (mediaItemEntity is MaterialMediaItem && downloadPayload.downloadKey == mediaItemEntity.materialKey) {
                            mediaItemEntity.downloadPath = downloadPayload.path
                            if (isCurrentPart) {
                                mCreateMediaSelectedAdapter.notifyDataSetChanged()
                                media_preview_player.notifyStartIfNecessary(it)
                            }
                        }
                    }

                }
            //下载失败
            } else if (downloadPayload.type == 2) {
                video_create_part_view.getAllParts().forEach {
                    if (it == currentPart) {
                        val indexOfFirst = mCreateMediaSelectedAdapter.data.indexOfFirst {
                            return@indexOfFirst it is MaterialMediaItem && it.materialKey == downloadPayload.downloadKey
                        }
                        if (indexOfFirst >= 0) {
                            val mediaItemEntity = mCreateMediaSelectedAdapter.data.get(indexOfFirst)
                            MediaSelectionSpec.unSelectMedia(mediaItemEntity)
                            ToastUtil.showToast("素材无法下载\n" + downloadPayload.errorMsg)
                            media_preview_player.notifyStartIfNecessary(it)
                        }
                    } else {
                        // An iterator is used so items can be removed from the list during the
                        // loop.
                        val iterator = it.mediaItemEntities.iterator()
                        while (iterator.hasNext()) {
                            val mediaItemEntity = iterator.next()
                            if (mediaItemEntity is MaterialMediaItem && mediaItemEntity.materialKey == downloadPayload.downloadKey) {
                                iterator.remove()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onPlayIconClicked() {
        previewCurrentPart()
    }

    /**
     * In edit mode back returns to preview and saves the draft. In preview, an offline exit with
     * content and no draft id yet asks before leaving, because nothing could be saved. Each exit
     * path calls super before release().
     */
    override fun onBackPressed() {
        if (mPageState == 1) {
            previewCurrentPart()
            startPageAnimation(0)
            uploadDraftInfo()
        } else {
            if (hasContents() && !NetworkUtil.isConnected(this) && mDraftId.length == 0) {
                val dialog = MessageTipsDialog(this)
                dialog.setTitle("无网络连接，退出将不\n保存创作内容")
                dialog.setConfirmTextColor("#EE0051")
                dialog.setCancelTextColor("#333333")
                dialog.setConfirm("留在页面", EditTipsDialogCallback())
                dialog.setCancel("退出", {
                    super.onBackPressed()
                    release()
                })
                dialog.show()
            } else {
                super.onBackPressed()
                release()
            }
        }
    }

    /**
     * Skips the automatic replay while the all-parts preview window is showing.
     */
    override fun onNotFirstResume() {
        super.onNotFirstResume()
        if (isShowWindow) {
            return
        }
        if (mPageState == 0) {
            previewCurrentPart()
        }
    }

    /**
     * Restarts the tips if they were never completed and resumes the recorder view.
     */
    override fun onRestart() {
        super.onRestart()
        if (isShowWindow) {
            PreViewAllWindow.onReStart()
        }

        if (!SPUtils.getInstance(Constants.SPTAG).getBoolean(Constants.UI_TIPS, false)) {
            mVideoCreateTipsView?.reStartTips()
        }
        video_create_voice_view?.apply {
            voiceRecordView?.onResume()
        }
    }

    /**
     * Stops every kind of playback and pauses recording when the page leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        _onPause()
        video_create_voice_view?.apply {
            voiceRecordView?.onPuase()
        }
    }

    /**
     * Public so it can also be called from outside to stop all preview audio.
     */
    fun _onPause() {
        LogUtils.d("播放背景音乐---", "pause")
        PreViewAllWindow.onPause()
        media_preview_player.stop()
        voice_player_view.stopPlay()
        video_create_voice_view.voiceSynthesizerView.stopVoicePreView()
    }

    fun stopVoicePlayerViewPlay() {
        if (voice_player_view != null) {
            voice_player_view.stopPlay()
        }
    }

    /**
     * The back-press exits and onDestroy call this.
     */
    private fun release() {
        // MediaSelectionSpec.release is also called in onCreate when the activity is restored.
        MediaSelectionSpec.release()
        MediaMaterialDownloader.release()
        media_preview_player.release()
    }

    @Subscribe
    fun onSelectedMediaUpdateEvent(selectedMediaUpdateEvent: SelectedMediaUpdateEvent) {
        mCreateMediaSelectedAdapter.notifyDataSetChanged()
        updatePartDuration(currentPart)
        updatePartCover(currentPart)
        uploadDraftInfo()
    }

    @Subscribe
    fun onMediaSearchInputVisibleEvent(mediaSearchInputVisibleEvent: MediaSearchInputVisibleEvent) {
        // Uses INVISIBLE, not GONE, so the media panel keeps its space while hidden.
        video_create_media_view.visibility = if (mediaSearchInputVisibleEvent.visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Unregisters from EventBus, releases the static helpers and detaches the part adapter's
     * observer.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.e("onDestroy", "onDestroy")
        EventBus.getDefault().unregister(this)
        release()
        video_create_part_view.getCreatePartAdapter()?.unregisterAdapterDataObserver()
    }

    /**
     * Read from the intent each time; set by the draft launchActivity.
     */
    private fun isAutoPush(): Boolean {
        return intent.getBooleanExtra(IS_AUTO_PUSH, false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadEvent(event: UploadEvent) {
        LogUtils.d(TAG, "剩余未完成的:" + event + "  " + getDraftId())
        //生产环境不提示上传错误
        if ("生产环境" == "生产环境" && event.type == DraftHandleService.UploadType.ERROR) {
            return
        }
        if (event.draftId == mDraftId || event.type == DraftHandleService.UploadType.NOT_NET_SAVE_ERROR) {
            tv_upload_tips.onTips(event)
        }
    }

    @Subscribe
    fun onLoadEvent(event: ExDraftData) {
        when (event.type) {
            DraftHandleService.HandleType.LOAD_DEFAULT_DRAFT -> {
                event.draftId?.let {
                    mDraftId = it
                }
            }
            else -> {

            }
        }
    }

    @Subscribe
    fun onCreateVideoMuxerCancelEvent(createVideoMuxerCancelEvent: CreateVideoMuxerCancelEvent) {
        mVideoPublishParams?.editStartTime = System.currentTimeMillis()
    }

    /**
     * Any connected network type (2G, 3G, 4G or Wi-Fi) asks the draft service to upload with the
     * current bgm; other statuses do nothing.
     */
    override fun onChange(isNet: NetDispatchModule.NetStatus) {
        when (isNet) {
            NetDispatchModule.NetStatus.NETWORK_4G,
            NetDispatchModule.NetStatus.NETWORK_3G,
            NetDispatchModule.NetStatus.NETWORK_2G,
            NetDispatchModule.NetStatus.NETWORK_WIFI -> {
                sendExDraftData(ExDraftData(DraftHandleService.HandleType.UPLOAD, mBgMusicBean))
            }
            else -> {

            }
        }
    }

    /**
     * Enters edit mode for keyboard input. If already editing, collapsedBy 0 hides the operation
     * and voice panels.
     */
    override fun onInputTaped() {
        startPageAnimation(1, collapsedBy = 0)
    }

    override fun onInputTextChanged(createPart: CreatePart) {
        video_create_part_view.updatePartCover(createPart)
    }

    override fun reTranslate() {
        video_create_voice_view.voiceRecordView.reTranslate()
    }


    /**
     * voiceSource: 0 none, 1 synthesized, 2 recorded. newVoiceType 1 asks for synthesis and 2 for
     * recording. Moving from a recording to synthesis, or from synthesis to recording, asks first.
     * With no voice, plain subtitles and non-blank text, asking for a recording also asks first.
     * Other handled pairs call success at once. Values outside 0/1/2 for voiceSource or 1/2 for
     * newVoiceType call nothing.
     */
    fun useVoiceAvailable(createPart: CreatePart, newVoiceType: Int, success: () -> Unit) {
        when (createPart.voiceSource) {
            2 -> {
                when (newVoiceType) {
                    1 -> {
                        showConfirmOrCancelDialog("确定使用文字转语音替换现有音频?", "", UseVoiceAvailableCallback(createPart, success))
                    }
                    2 -> {
                        success()
                    }
                }
            }
            1 -> {
                when (newVoiceType) {
                    1 -> {
                        success()
                    }
                    2 -> {
                        showConfirmOrCancelDialog("确定使用录音？", "录音会自动识别成文字，现有文字和音频将会被替换", success)
                    }
                }
            }
            0 -> {
                if (createPart.subtitleSource == 0) {
                    if (newVoiceType == 2 && currentSubTitleText.isNotBlank()) {
                        showConfirmOrCancelDialog("确定使用录音？", "录音会自动识别成文字，现有文字将会被替换", success)
                    } else {
                        success()
                    }
                } else {
                    success()
                }
            }
        }
    }

    /**
     * A blank title or content is left out of the dialog. Confirm runs confirmCallBack through
     * ConfirmDialogCallback.
     */
    fun showConfirmOrCancelDialog(title: String = "", content: String = "", confirmCallBack: () -> Unit) {
        val dialog = CommonTipsDialog(this)
        if (title.isNotBlank()) {
            dialog.setTitle(title)
        }
        if (content.isNotBlank()) {
            dialog.setContent(content)
        }
        dialog.setConfirm("确认", ConfirmDialogCallback(title, content, confirmCallBack))
        dialog.setCancel("取消", CancelDialogCallback())
        dialog.show()
    }

    /**
     * Plain subtitles return the raw text; other sources are converted by CreateUtil to plain
     * text.
     */
    val currentSubTitleText: String
        get() {
            val part = currentPart
            return when (part.subtitleSource) {
                0 -> part.originalText
                else -> CreateUtil.translateText2PlainText(part)
            }
        }

    /**
     * Recording callbacks save the draft at once, then post the view update. That update is
     * applied only if the part is still the current one, because the user may have switched parts
     * in between.
     */
    override fun onRecordVoiceMergeBegin(createPart: CreatePart) {
        uploadDraftInfo()
        window.decorView.post {
            if (createPart == currentPart) {
                voice_player_view.setVoiceData(createPart)
            }
        }
    }

    override fun onRecordVoiceTranslateBegin(createPart: CreatePart) {
        uploadDraftInfo()
        window.decorView.post {
            if (createPart == currentPart) {
                voice_player_view.setVoiceData(createPart)
                updatePartDisplay(createPart)
                video_create_input_view.setCurrentCreatePart(createPart)
            }
        }
    }

    override fun onRecordVoiceTranslateComplete(createPart: CreatePart) {
        uploadDraftInfo()
        window.decorView.post {
            if (createPart == currentPart) {
                video_create_input_view.setCurrentCreatePart(createPart)
                if (mPageState == 0) {
                    previewCurrentPart()
                }
            }
        }
    }

    override fun onRecordVoiceClear(createPart: CreatePart) {
        uploadDraftInfo()
        window.decorView.post {
            if (createPart == currentPart) {
                voice_player_view.setVoiceData(createPart)
                updatePartDisplay(createPart)
                video_create_input_view.setCurrentCreatePart(createPart)
            }
        }
    }

    /**
     * Stops playback of the existing voice when a new recording starts on the current part.
     */
    override fun onRecordVoiceStart(createPart: CreatePart) {
        window.decorView.post {
            if (createPart == currentPart) {
                voice_player_view.stopPlay()
            }
        }
    }




    override fun getLayoutId(): Int {
        return R.layout.activity_part_input
    }

    /**
     * Recomputed from the recorder state on every touch, so a value given through
     * setDisableAllClick lasts only until the next event.
     */
    private var disableAllClick = false
    fun setDisableAllClick(disableAllClick: Boolean): BaseActivity {
        this.disableAllClick = disableAllClick
        return this
    }

    /**
     * While recording, ACTION_DOWN and other starting events are consumed (true is returned)
     * without dispatch, but UP, MOVE and CANCEL clear the flag and are dispatched. Example:
     * recording on, ACTION_DOWN is swallowed and the following ACTION_UP reaches the views.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        disableAllClick = video_create_voice_view.voiceRecordView.isRecordStatus()
        if (disableAllClick) {
            if (ev != null && (ev.getAction() == MotionEvent.ACTION_UP
                            || ev.getAction() == MotionEvent.ACTION_MOVE
                            || ev.getAction() == MotionEvent.ACTION_CANCEL)) {
                disableAllClick = false

            }
            LogUtils.d(TAG, "MotionEvent=" + ev?.getAction())
        }
        return if (!disableAllClick) super.dispatchTouchEvent(ev) else disableAllClick
    }

    /**
     * Keeps the screen on for the whole editing session.
     */
    override fun keepScreenOn(): Boolean {
        return true
    }

    /**
     * OPEN_TYPE values 1 and 2 are the ones initUIHandle acts on. The other keys name the intent
     * extras read in onCreate, recoverDraftData and isAutoPush.
     */
    companion object {
        const val DRAFT_ID = "DRAFT_ID"
        const val DRAFT_TITLE = "DRAFT_TITLE"
        const val E_ALBUMS = 2
        const val IMAGE_TXT_2VIDEO = 1
        const val IS_AUTO_PUSH = "AUTO_PUSH"
        const val MUXER = 3
        const val OPEN_TYPE = "OPEN_TYPE"
        const val PART_MAX_TEXT_LENGTH = 1500
        const val TAG = "VideoCreateActivity"
        const val VERSION_CODE = "VERSION_CODE"

        /**
         * Opens an existing draft. OPEN_TYPE 0 skips the tips and makes initUIHandle do nothing. A
         * null context starts nothing.
         */
        fun launchActivity(
            context: Context?,
            draftId: String,
            dataVersionCode: Int,
            autoPuah: Boolean,
            title: String,
            reProduceParams: ReProduceParams? = null,
            videoPublishParams: VideoPublishParams? = null
        ) {
            val intent = Intent(context, VideoCreateActivity::class.java)
            intent.putExtra(DRAFT_ID, draftId)
            intent.putExtra(VERSION_CODE, dataVersionCode)
            intent.putExtra(IS_AUTO_PUSH, autoPuah)
            intent.putExtra(DRAFT_TITLE, title)
            intent.putExtra(OPEN_TYPE,0)
            if (reProduceParams != null) {
                intent.putExtra("reProduceParams", reProduceParams)
            }
            if (videoPublishParams != null) {
                intent.putExtra("videoPublishParams", videoPublishParams)
            }
            context?.let {
                it.startActivity(intent)
            }

        }

        /**
         * Opens a new creation without a draft id, so recoverDraftData does nothing and type picks
         * the initUIHandle action.
         */
        fun launchActivity(
            context: Context?, type: Int, videoPublishParams: VideoPublishParams? = null
        ) {
            val intent = Intent(context, VideoCreateActivity::class.java)
            intent.putExtra(OPEN_TYPE, type)
            if (videoPublishParams != null) {
                intent.putExtra("videoPublishParams", videoPublishParams)
            }
            context?.let {
                it.startActivity(intent)
            }

        }
    }
}
