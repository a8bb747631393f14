/*
 * Provides a voice-synthesis picker panel for video creation, with two horizontal lists of speaker
 * voices: all server voices and the user's saved favorites. Selecting an item clears any selection
 * in the other list, updates the bottom bar and starts a spoken preview of the activity's current
 * subtitle text through VoicePreviewManager. The preview callbacks set the item's loading and
 * playing flags. The "use" button splits the text into sentences and writes the chosen voice and
 * config into the activity's current part. The favorite actions add or remove server-side
 * favorites and mirror each result in the favorites adapter. setPageInstance must be called before
 * any click, preview or use action, because those read the lateinit activity reference.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.gson.Gson
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.api.CreateService
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.RxManager
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader
import com.cytelix.piaoquanvideoplus.util.NetworkUtil
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.videocreate.FavoriteVoice
import com.cytelix.piaoquanvideoplus.videocreate.TextSpeech
import com.cytelix.piaoquanvideoplus.videocreate.VoiceConfig
import com.cytelix.piaoquanvideoplus.videocreate.VoiceData
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoCreateActivity
import com.cytelix.piaoquanvideoplus.videocreate.adapter.TextSpeechListAdapter
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.uploadDraftInfo
import com.cytelix.piaoquanvideoplus.videocreate.voice.Voice
import com.cytelix.piaoquanvideoplus.videocreate.voice.VoiceGenerator
import com.cytelix.piaoquanvideoplus.videocreate.voice.VoicePreviewManager

import kotlinx.android.synthetic.main.layout_video_create_voice_synthesizer_view.view.*

import org.jetbrains.anko.runOnUiThread

class VideoCreateVoiceSynthesizerView : RelativeLayout,
    SeekBar.OnSeekBarChangeListener,
    View.OnClickListener,
    OnItemClickListener,
    OnItemChildClickListener {

    /**
     * Log tag string; nothing in this class reads it.
     */
    private val TAG = "VideoCreateVoiceView"

    /**
     * Upper bound on favorites, checked against the size of the local favorites list before a new
     * favorite request is sent.
     */
    private var MAX_FAVORITE_COUNT = 50

    /**
     * Owning activity that supplies the current part and subtitle text and runs UI-thread work. It
     * is set only through setPageInstance, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mPageInstance: VideoCreateActivity

    /**
     * Runs one preview at a time. stop() is called on deselect and when the view is hidden, and
     * release() is called on detach.
     */
    private val mVoicePreviewManager = VoicePreviewManager()

    /**
     * Collects the subscriptions from every server request made here.
     */
    private val mRxManager = RxManager()

    /**
     * Saved voices. Each item carries its own stored speed and pitch, so the seek bars do not
     * apply to these items.
     */
    private lateinit var mFavoriteTextSpeechListAdapter: TextSpeechListAdapter

    /**
     * Server voices, filtered to a single channel. Previews of these items use the live speed and
     * pitch seek bar values.
     */
    private lateinit var mAllTextSpeechListAdapter: TextSpeechListAdapter

    /**
     * All three constructors repeat the same setup, so any change to wiring or initial loading
     * must be made in each of them. Inflating into this comes first because the synthetic view
     * references below resolve against the inflated children.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_video_create_voice_synthesizer_view, this)

        mFavoriteTextSpeechListAdapter = TextSpeechListAdapter(
            R.layout.layout_item_speech_voice,
            ArrayList()
        )
        mFavoriteTextSpeechListAdapter.setOnItemClickListener(this)
        mFavoriteTextSpeechListAdapter.setOnItemChildClickListener(this)
        // Only the favorites list registers the favorite image as a child click target, which is
        // what routes taps on it to onItemChildClick.
        mFavoriteTextSpeechListAdapter.addChildClickViewIds(
            R.id.voice_favorite_image
        )
        voice_favorite_recycler_view.adapter = mFavoriteTextSpeechListAdapter
        voice_favorite_recycler_view.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)


        mAllTextSpeechListAdapter = TextSpeechListAdapter(
            R.layout.layout_item_speech_voice,
            ArrayList()
        )
        mAllTextSpeechListAdapter.setOnItemClickListener(this)
        voice_all_recycler_view.adapter = mAllTextSpeechListAdapter
        voice_all_recycler_view.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)


        // Fills the value labels from the layout's initial progress before the listeners are
        // attached, so they show correct values before any drag.
        setSeekBarProgressText(speed_value_text, speed_seek_bar.progress)
        setSeekBarProgressText(pitch_value_text, pitch_seek_bar.progress)


        speed_seek_bar.setOnSeekBarChangeListener(this)
        pitch_seek_bar.setOnSeekBarChangeListener(this)


        voice_bottom_favorite_icon.setOnClickListener(this)
        voice_bottom_play_icon.setOnClickListener(this)
        voice_bottom_voice_use.setOnClickListener(this)


        // Both lists are fetched as soon as the view is constructed. Each request replaces its
        // adapter's data when it returns, in whichever order the two responses arrive.
        getAllVoices()
        getFavoriteVoices()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_video_create_voice_synthesizer_view, this)

        mFavoriteTextSpeechListAdapter = TextSpeechListAdapter(
            R.layout.layout_item_speech_voice,
            ArrayList()
        )
        mFavoriteTextSpeechListAdapter.setOnItemClickListener(this)
        mFavoriteTextSpeechListAdapter.setOnItemChildClickListener(this)
        mFavoriteTextSpeechListAdapter.addChildClickViewIds(
            R.id.voice_favorite_image
        )
        voice_favorite_recycler_view.adapter = mFavoriteTextSpeechListAdapter
        voice_favorite_recycler_view.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)


        mAllTextSpeechListAdapter = TextSpeechListAdapter(
            R.layout.layout_item_speech_voice,
            ArrayList()
        )
        mAllTextSpeechListAdapter.setOnItemClickListener(this)
        voice_all_recycler_view.adapter = mAllTextSpeechListAdapter
        voice_all_recycler_view.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)


        setSeekBarProgressText(speed_value_text, speed_seek_bar.progress)
        setSeekBarProgressText(pitch_value_text, pitch_seek_bar.progress)


        speed_seek_bar.setOnSeekBarChangeListener(this)
        pitch_seek_bar.setOnSeekBarChangeListener(this)


        voice_bottom_favorite_icon.setOnClickListener(this)
        voice_bottom_play_icon.setOnClickListener(this)
        voice_bottom_voice_use.setOnClickListener(this)


        getAllVoices()
        getFavoriteVoices()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_video_create_voice_synthesizer_view, this)

        mFavoriteTextSpeechListAdapter = TextSpeechListAdapter(
            R.layout.layout_item_speech_voice,
            ArrayList()
        )
        mFavoriteTextSpeechListAdapter.setOnItemClickListener(this)
        mFavoriteTextSpeechListAdapter.setOnItemChildClickListener(this)
        mFavoriteTextSpeechListAdapter.addChildClickViewIds(
            R.id.voice_favorite_image
        )
        voice_favorite_recycler_view.adapter = mFavoriteTextSpeechListAdapter
        voice_favorite_recycler_view.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)


        mAllTextSpeechListAdapter = TextSpeechListAdapter(
            R.layout.layout_item_speech_voice,
            ArrayList()
        )
        mAllTextSpeechListAdapter.setOnItemClickListener(this)
        voice_all_recycler_view.adapter = mAllTextSpeechListAdapter
        voice_all_recycler_view.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)


        setSeekBarProgressText(speed_value_text, speed_seek_bar.progress)
        setSeekBarProgressText(pitch_value_text, pitch_seek_bar.progress)


        speed_seek_bar.setOnSeekBarChangeListener(this)
        pitch_seek_bar.setOnSeekBarChangeListener(this)


        voice_bottom_favorite_icon.setOnClickListener(this)
        voice_bottom_play_icon.setOnClickListener(this)
        voice_bottom_voice_use.setOnClickListener(this)


        getAllVoices()
        getFavoriteVoices()
    }


    /**
     * voice list item click
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {

        // Both adapters route item clicks here, and the adapter argument tells which list was
        // tapped.
        val selectTextSpeechAdapter = adapter as TextSpeechListAdapter

        // Blank subtitle text stops the click before any selection state changes, so the lists
        // stay as they were.
        if (mPageInstance.currentSubTitleText.isBlank()) {
            ToastUtil.showToast("请输入文字")
            return
        }

        val textSpeech = selectTextSpeechAdapter.data[position]


        // currentSelectedAdapter returns the list holding the existing selection, or the
        // all-voices list when nothing is selected.
        val currentAdapter = currentSelectedAdapter()

        // When the other list holds the selection, all of its flags are cleared so that at most
        // one list ever has a selected item.
        if (currentAdapter != adapter) {
            currentAdapter.data.forEach { item: TextSpeech ->
                item.loading = false
                item.playing = false
                item.selected = false
            }
            currentAdapter.notifyDataSetChanged()
        }


        // Tapping the item that is already selected deselects it. This hides the seek bars, stops
        // audio and resets the bottom bar to its hint.
        if (textSpeech.selected) {
            textSpeech.selected = false
            updateTextSpeechItemStatus(selectTextSpeechAdapter, textSpeech, false, false)
            voice_seek_bar_container.visibility = View.GONE
            // stop player
            mVoicePreviewManager.stop()
            setBottomUI(null)
        } else {
            // Speed and pitch sliders are shown only for the all-voices list, because favorite
            // items preview with their stored config.
            voice_seek_bar_container.visibility =
                if (adapter == mAllTextSpeechListAdapter) View.VISIBLE else View.GONE

            // select me
            selectTextSpeechAdapter.data.forEachIndexed { index, item ->
                item.selected = index == position
                item.playing = false
                // The new selection starts in the loading state while the preview is synthesized.
                // Every other item in the list is cleared.
                item.loading = index == position
            }
            adapter.notifyDataSetChanged()


            val currentSelectedSpeech = selectTextSpeechAdapter.data[position]
            setBottomUI(currentSelectedSpeech)

            // The position argument is passed through to the preview call.
            startText2Voice(selectTextSpeechAdapter, currentSelectedSpeech, position)
        }

    }

    /**
     * favorite item image click
     */
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // The only registered child view removes the favorite immediately, with no confirmation.
        // The removal happens only after the server answers.
        if (view.id == R.id.voice_favorite_image) {
            mFavoriteTextSpeechListAdapter.data[position].apply {
                unFavoriteVoice(this)
            }
        }
    }

    /**
     * bottom click
     */
    override fun onClick(v: View) {
        when (v.id) {
            com.melrevo.qingquvideo.R.id.voice_bottom_favorite_icon -> {
                favoriteLogic()
            }
            com.melrevo.qingquvideo.R.id.voice_bottom_play_icon -> {
                // Play requires a ping-based network check, while "use" below only checks whether
                // a connection exists.
                if (!NetworkUtil.isAvailableByPing(context)) {
                    ToastUtil.showToast("请检查网络是否可用")
                    return
                }

                val currentSelectedAdapter = currentSelectedAdapter()
                val currentSelectedSpeech = getCurrentSelectedSpeech()
                currentSelectedSpeech?.let { textSpeech ->
                    val selectedIndex = currentSelectedAdapter.data.indexOf(textSpeech)

                    // Taps are ignored while the selected item is loading. Otherwise the button
                    // toggles: a playing item is stopped, and an idle one is synthesized and
                    // played again.
                    if (!textSpeech.loading) {
                        if (textSpeech.playing) {
                            stopVoicePreView()
                        } else {
                            startText2Voice(
                                currentSelectedAdapter,
                                currentSelectedSpeech,
                                selectedIndex
                            )
                        }
                    }
                }
            }
            com.melrevo.qingquvideo.R.id.voice_bottom_voice_use -> {
                if (!NetworkUtil.isConnected(context)) {
                    ToastUtil.showToast("没有网络连接")
                    return
                }

                val currentCreatePart = mPageInstance.currentPart
                val currentUseVoiceSubTitleText = mPageInstance.currentSubTitleText

                // Empty or whitespace-only text is refused before any network work.
                if (currentUseVoiceSubTitleText.isBlank()) {
                    ToastUtil.showToast("请输入文字")
                    return
                }


                val currentSelectedSpeech = getCurrentSelectedSpeech()

                // The block runs only if the activity allows a voice for this part;
                // return@useVoiceAvailable leaves only this block.
                mPageInstance.useVoiceAvailable(currentCreatePart, 1) {
                    // 判断原有的人声生成信息是否一致
                    if (currentCreatePart.voiceSource == 1) {
                        // The action is skipped when the part already uses synthesized voice
                        // (source 1) with the same text, the same voice name and an equal config.
                        // Config equality is decided by VoiceConfig's equals.
                        if (currentCreatePart.originalText == currentUseVoiceSubTitleText) {
                            if (
                                currentCreatePart.voiceName == currentSelectedSpeech?.voiceData?.voice &&
                                currentCreatePart.voiceConfig == getCurrentSelectedSpeechVoiceConfig()
                            ) {
                                ToastUtil.showToast("您已经使用该声音～")
                                return@useVoiceAvailable
                            }
                        }
                    }
                    // 开始使用发音人逻辑
                    currentCreatePart.originalText = currentUseVoiceSubTitleText
                    // originalText is assigned before sentence splitting finishes, so the part
                    // keeps the new text even if splitting fails.
                    VoiceGenerator.phraseSentence(currentUseVoiceSubTitleText) { isSuccess, sentenceTexts, errorMessage ->
                        if (isSuccess) {
                            currentCreatePart.sentenceTexts = sentenceTexts
                            // The voice fields are written and the voice applied only when a
                            // speech is selected. The split sentences and the draft upload happen
                            // on success either way.
                            if (currentSelectedSpeech != null) {
                                currentCreatePart.voiceName = currentSelectedSpeech.voiceData.voice
                                currentCreatePart.voiceConfig = getCurrentSelectedSpeechVoiceConfig()
                                currentCreatePart.voiceAvatar =
                                    currentSelectedSpeech.voiceData.avatarUrl
                                currentCreatePart.voiceSpeakerGender =
                                    currentSelectedSpeech.voiceData.gender

                                mPageInstance.useSpeakerVoice(
                                    currentCreatePart,
                                    currentUseVoiceSubTitleText
                                )
                            }
                            uploadDraftInfo()
                        } else {
                            // The server message is shown when present. Otherwise a fallback
                            // string resource is used.
                            if (TextUtils.isEmpty(errorMessage)) {
                                ToastUtil.showToast(context.getString(R.string.text_sentence_fail))
                            } else {
                                ToastUtil.showToast(errorMessage)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * get all voices from server
     */
    private fun getAllVoices() {
        mRxManager.add(
            CreateService.getInstance()
                .listAllVoices()
                .subscribe(object : BaseResponseSubscriber<List<VoiceData>>() {
                    // A null response leaves the current list untouched. Otherwise only entries
                    // whose channel equals "aliyun" are kept, and setNewInstance replaces the
                    // whole list.
                    override fun responseOnNext(t: List<VoiceData>?) {
                        t?.apply {
                            val list = ArrayList<TextSpeech>()
                            this.forEach {
                                if (it.channel == "aliyun") {
                                    list.add(TextSpeech(it))
                                }
                            }
                            mAllTextSpeechListAdapter.setNewInstance(list)
                        }
                    }
                })
        )
    }

    /**
     * get all favorite voices from server
     */
    private fun getFavoriteVoices() {
        mRxManager.add(
            CreateService.getInstance()
                .listFavoriteVoices()
                .subscribe(object : BaseResponseSubscriber<List<FavoriteVoice>>() {
                    override fun responseOnNext(t: List<FavoriteVoice>?) {
                        t?.apply {
                            val resultList = ArrayList<TextSpeech>()
                            this.forEach {

                                // An empty stored config string falls back to a default
                                // VoiceConfig. Otherwise the JSON written by favoriteVoice is
                                // parsed back with Gson.
                                val voiceConfig =
                                    if (it.voiceConfig.isEmpty()) {
                                        VoiceConfig()
                                    } else {
                                        Gson().fromJson(it.voiceConfig, VoiceConfig::class.java)
                                    }


                                // Favorite items are built with the favorite flag set to true,
                                // which later makes previews and "use" read their own config
                                // instead of the seek bars.
                                resultList.add(
                                    TextSpeech(
                                        it.voiceData,
                                        it.name,
                                        it.favoriteId,
                                        true,
                                        voiceConfig
                                    )
                                )
                            }
                            mFavoriteTextSpeechListAdapter.setNewInstance(resultList)
                        }
                    }
                })
        )
    }

    /**
     * text to voice preview
     */
    private fun startText2Voice(
        adapter: TextSpeechListAdapter,
        currentTextSpeech: TextSpeech,
        position: Int
    ) {

        // The text is checked again here because the play button and the seek bar release also
        // start previews.
        val currentUseVoiceSubTitleText = mPageInstance.currentSubTitleText
        if (currentUseVoiceSubTitleText.isBlank()) {
            ToastUtil.showToast("请输入文字")
            return
        }


        // Speed and pitch come from the item's stored config for favorites and from the sliders
        // otherwise. Both are seek bar style progress values that Voice.getRateBySeekBarProgress
        // converts into rates.
        val currentSpeed =
            if (currentTextSpeech.isFavoriteVoice) {
                currentTextSpeech.voiceConfig.speedRatePercent
            } else {
                speed_seek_bar.progress
            }
        val currentPitch =
            if (currentTextSpeech.isFavoriteVoice) {
                currentTextSpeech.voiceConfig.pitchRatePercent
            } else {
                pitch_seek_bar.progress
            }

        // Stops the activity's own player first, so the preview does not overlap it.
        mPageInstance.stopVoicePlayerViewPlay()
        mVoicePreviewManager.start(
            currentUseVoiceSubTitleText,
            currentTextSpeech.voiceData.voice,
            Voice.getRateBySeekBarProgress(currentSpeed),
            Voice.getRateBySeekBarProgress(currentPitch),
            object : VoicePreviewManager.VoicePreviewListener {

                // The listener callbacks may arrive off the main thread. Each one hops to the UI
                // thread and then records loading, playing or idle on the item that started this
                // preview.
                override fun onLoading() {
                    context.runOnUiThread {
                        updateTextSpeechItemStatus(adapter, currentTextSpeech, loading = true, playing = false)
                    }
                }

                override fun onPlaying() {
                    context.runOnUiThread {
                        updateTextSpeechItemStatus(adapter, currentTextSpeech, loading = false, playing = true)
                    }
                }

                override fun onRelease() {
                    context.runOnUiThread {
                        updateTextSpeechItemStatus(adapter, currentTextSpeech, loading = false, playing = false)
                    }
                }
            })
    }

    /**
     * update Item status to loading,playing,normal
     */
    private fun updateTextSpeechItemStatus(
        adapter: TextSpeechListAdapter,
        currentTextSpeech: TextSpeech,
        loading: Boolean,
        playing: Boolean
    ) {
        // Inside this class the unqualified call resolves to the private member below, which posts
        // through the activity rather than the Context extension.
        runOnUiThread {
            // The index is looked up again at update time. If the item has since left the list (it
            // was unfavorited or the list was replaced), indexOf returns -1 and nothing is
            // updated. The selected flag is never changed here.
            val position = adapter.data.indexOf(currentTextSpeech)
            val isAllVoiceListPlayingItem = adapter == mAllTextSpeechListAdapter
            if (position >= 0) {
                currentTextSpeech.apply {
                    this.loading = loading
                    this.playing = playing
                    adapter.notifyItemChanged(position)
                }
            }
        }
    }

    /**
     * seek bar progress change
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only the label updates while dragging; synthesis waits until the touch is released.
        when (seekBar.id) {
            com.melrevo.qingquvideo.R.id.speed_seek_bar -> setSeekBarProgressText(speed_value_text, seekBar.progress)
            com.melrevo.qingquvideo.R.id.pitch_seek_bar -> setSeekBarProgressText(pitch_value_text, seekBar.progress)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    /**
     * On release, the selected item's preview is re-synthesized so the new slider values can be
     * heard. Nothing happens if no item is selected.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val currentSelectedSpeech = getCurrentSelectedSpeech()
        currentSelectedSpeech?.let {
            val currentSelectedAdapter= currentSelectedAdapter()
            val selectedIndex = currentSelectedAdapter.data.indexOf(currentSelectedSpeech)
            if (selectedIndex>=0){
                // The return leaves onStopTrackingTouch itself, not just the let block.
                if (!NetworkUtil.isAvailableByPing(context)) {
                    ToastUtil.showToast("请检查网络是否可用")
                    return
                }

                startText2Voice(currentSelectedAdapter,it,selectedIndex)
            }
        }
    }


    private fun setSeekBarProgressText(textView: TextView, progress: Int) {
        // Maps progress to a signed label centered on 50: progress 50 shows 0, 75 shows 50 and 0
        // shows -100.
        textView.text = "${progress * 2 - 100}"
    }

    /**
     * Must be called before the user can interact, since the click, preview and "use" paths
     * dereference the activity.
     */
    fun setPageInstance(videoCreateActivity: VideoCreateActivity) {
        this.mPageInstance = videoCreateActivity
    }

    /**
     * get current selected adapter
     */
    private fun currentSelectedAdapter(): TextSpeechListAdapter {
        // The favorites list wins whenever any of its items is selected. Otherwise the all-voices
        // list is returned even when none of its items is selected, so callers still have to check
        // for a selection.
        return if (mFavoriteTextSpeechListAdapter.data.firstOrNull { item -> item.selected } != null) {
            mFavoriteTextSpeechListAdapter
        } else {
            mAllTextSpeechListAdapter
        }
    }

    /**
     * Returns null when neither list has a selected item.
     */
    private fun getCurrentSelectedSpeech(): TextSpeech? {
        return currentSelectedAdapter().data.firstOrNull { textSpeech: TextSpeech ->
            textSpeech.selected
        }
    }

    /**
     * Reads the config the same way the preview does. When nothing is selected, a fresh default
     * VoiceConfig is returned unchanged.
     */
    fun getCurrentSelectedSpeechVoiceConfig(): VoiceConfig {
        val currentSelectedSpeech = getCurrentSelectedSpeech()
        val voiceConfig = VoiceConfig()
        currentSelectedSpeech?.apply {
            voiceConfig.speedRatePercent =
                if (currentSelectedSpeech.isFavoriteVoice) {
                    currentSelectedSpeech.voiceConfig.speedRatePercent
                } else {
                    speed_seek_bar.progress
                }
            voiceConfig.pitchRatePercent =
                if (currentSelectedSpeech.isFavoriteVoice) {
                    currentSelectedSpeech.voiceConfig.pitchRatePercent
                } else {
                    pitch_seek_bar.progress
                }
        }
        return voiceConfig
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Any state other than VISIBLE, whether INVISIBLE or GONE, stops the running preview.
        if (visibility != View.VISIBLE) {
            stopVoicePreView()
        }
    }

    private fun setBottomUI(textSpeech: TextSpeech?) {
        // A selection shows the avatar, the name and a favorite icon that reflects whether this
        // item is a favorite, and sets the play icon to the pause image. Null reverts to the
        // default avatar and the hint text.
        if (textSpeech != null) {
            ImageLoader.getInstance()
                .displayImage(
                    textSpeech.voiceData.avatarUrl,
                    voice_bottom_selected_avatar_image
                )
            voice_bottom_selected_container.visibility = View.VISIBLE
            voice_bottom_hint_text.visibility = View.GONE

            voice_bottom_voice_name_text.text = textSpeech.voiceData.name
            voice_bottom_favorite_icon.setImageResource(if (textSpeech.isFavoriteVoice) R.mipmap.create_voice_favorite_yes else R.mipmap.create_voice_favorite_no)
            voice_bottom_play_icon.setImageResource(R.mipmap.create_voice_pause)
        } else {
            voice_bottom_selected_avatar_image.setImageResource(R.mipmap.speech_default_avatar)
            voice_bottom_hint_text.visibility = View.VISIBLE
            voice_bottom_selected_container.visibility = View.GONE
        }
    }

    fun stopVoicePreView() {
        // Guarded so it can run before setPageInstance without touching the preview manager.
        if (this::mPageInstance.isInitialized) {
            mVoicePreviewManager.stop()
        }
    }

    private fun runOnUiThread(action: () -> Unit) {
        // Posts through the activity's runOnUiThread, so it needs mPageInstance to be set.
        mPageInstance.runOnUiThread { action() }
    }

    /**
     * favorite or un favorite current speech
     */
    private fun favoriteLogic() {
        val currentSelectedSpeech = getCurrentSelectedSpeech()

        // Toggles based on the selected item: favorites are removed, and other voices are saved
        // with the current slider values.
        currentSelectedSpeech?.apply {
            if (isFavoriteVoice) {
                //cancel collection
                unFavoriteVoice(this)

            } else {
                //collection
                favoriteVoice(this)
            }
        }
    }

    /**
     * favorite current speech by server
     */
    private fun favoriteVoice(textSpeech: TextSpeech) {

        // The limit counts the favorites currently loaded in the adapter. At 50 or more, the
        // request is refused with a toast.
        if (mFavoriteTextSpeechListAdapter.data.size >= MAX_FAVORITE_COUNT) {
            ToastUtil.showToast("最多只能收藏${MAX_FAVORITE_COUNT}个声音")
            return
        }

        val speedValue = speed_seek_bar.progress
        val pitchValue = pitch_seek_bar.progress

        // The saved config is the live slider state. This path only runs for non-favorite items,
        // which are the ones that use the sliders.
        val voiceConfig: VoiceConfig = VoiceConfig(
            speedRatePercent = speedValue,
            pitchRatePercent = pitchValue
        )
        val favoriteName = "${textSpeech.voiceData.name}-"

        // create new favorite name
        val favoriteVoices =
            mFavoriteTextSpeechListAdapter.data.filter { item ->
                item.favoriteName.contains(
                    textSpeech.voiceData.name
                )
            }

        val indexList = ArrayList<Int>()
        favoriteVoices.forEach {
            // Stripping the "name-" prefix must leave a pure integer, and any other name is
            // skipped. Example for voice "A": favorites "A-1", "A-3", "A-x" and "AB-2" give
            // indexes [1, 3], because "A-x" and "AB-2" fail toInt.
            kotlin.runCatching {
                it.favoriteName.replace(favoriteName, "").toInt()
            }.onSuccess {
                indexList.add(it)
            }
        }

        // The new name uses the highest index plus one, or 1 when there are none. With indexes [1,
        // 3] the result is "A-4", and gaps are never reused.
        val newFavoriteName =
            "${favoriteName}${if (indexList.isEmpty()) 1 else indexList.sortedDescending()[0] + 1}"

        mRxManager.add(
            CreateService.getInstance()
                .favoriteVoice(
                    newFavoriteName,
                    textSpeech.voiceData.voice,
                    Gson().toJson(voiceConfig)
                )
                .subscribe(object : BaseResponseSubscriber<Long>() {
                    // The returned Long becomes the favoriteId used later for removal. The new
                    // item is inserted at the head and scrolled into view, and the selection stays
                    // on the original item.
                    override fun responseOnNext(t: Long) {
                        ToastUtil.showToast("收藏成功")
                        val newTextSpeech = TextSpeech(
                            textSpeech.voiceData,
                            newFavoriteName,
                            t,
                            true,
                            voiceConfig
                        )
                        mFavoriteTextSpeechListAdapter.addData(0, newTextSpeech)
                        voice_favorite_recycler_view.scrollToPosition(0)
                    }

                    override fun responseOnError(message: String?) {
                        super.responseOnError(message)
                        ToastUtil.showToast("收藏失败，请重试")
                    }
                })
        )
    }

    /**
     * cancel current speech favorite by server
     */
    private fun unFavoriteVoice(textSpeech: TextSpeech) {
        // The server call is fired, and the entry is removed locally once the server confirms it.
        mRxManager.add(
            CreateService.getInstance()
                .unFavoriteVoice(textSpeech.favoriteId)
                .subscribe(object : BaseResponseSubscriber<String>() {
                    override fun responseOnNext(t: String?) {
                        // Removing the selected favorite also clears the bottom bar and stops its
                        // preview. After removal no list holds a selection, so
                        // currentSelectedAdapter falls back to the all-voices list.
                        if (textSpeech.selected) {
                            setBottomUI(null)
                            stopVoicePreView()
                        }
                        ToastUtil.showToast("取消收藏成功")
                        // remove takes the object itself, so the entry is found by equality rather
                        // than by a stored position.
                        mFavoriteTextSpeechListAdapter.remove(textSpeech)
                    }

                    override fun responseOnError(message: String?) {
                        super.responseOnError(message)
                        ToastUtil.showToast("取消收藏失败，请重试")
                    }

                })
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Frees the preview resources when the view leaves the window; the pending requests in
        // mRxManager are not touched here.
        mVoicePreviewManager.release()
    }

    /**
     * Applies a stored config to the sliders and labels. If anything in that block throws, both
     * sliders reset to 50, which the labels show as 0.
     */
    fun setDefaultConfig(config: VoiceConfig) {
        kotlin.runCatching {
            speed_seek_bar.progress = config.speedRatePercent
            pitch_seek_bar.progress = config.pitchRatePercent

            setSeekBarProgressText(speed_value_text, speed_seek_bar.progress)
            setSeekBarProgressText(pitch_value_text, pitch_seek_bar.progress)
        }.onFailure {
            speed_seek_bar.progress = 50
            pitch_seek_bar.progress = 50

            setSeekBarProgressText(speed_value_text, speed_seek_bar.progress)
            setSeekBarProgressText(pitch_value_text, pitch_seek_bar.progress)
        }
    }

}
