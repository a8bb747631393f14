/*
 * Shows the text area for the current CreatePart as a vertical RecyclerView whose rows are
 * replaced as a whole between placeholder, editable input, translated sentences, progress and
 * failure states. setCurrentCreatePart picks the rows from the part's subtitleSource and
 * recordVoiceStatus. Tapping the placeholder opens an input row, and tapping the failure row asks
 * the listener to retranslate. Typed text flows through one shared TextWatcherAdapter back into
 * the current part's originalText. The current part must be set before typing, or edits are
 * ignored.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.util.KeyboardUtils
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.util.KeyBoardUtils
import com.cytelix.piaoquanvideoplus.util.TextWatcherAdapter
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.adapter.CreateTextAdapter
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import kotlinx.android.synthetic.main.layout_video_create_input_view.view.*

class VideoCreateInputView : RelativeLayout, CreateTextAdapter.CreateTextAdapterListener {

    private val TAG = VideoCreateInputView::class.java.simpleName

    private lateinit var mInputTextWatcherAdapter: TextWatcherAdapter
    private lateinit var mCreateTextAdapter: CreateTextAdapter

    // Part being edited; null until setCurrentCreatePart runs, and the text watcher ignores edits
    // while it is null.
    private var mCurrentCreatePart: CreatePart? = null
    private var mVideoCreateInputListener: VideoCreateInputListener? = null

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_video_create_input_view, this)

        // Starts with a single placeholder row, so the first tap on it opens input through
        // onText2ImageAction.
        mCreateTextAdapter = CreateTextAdapter(mutableListOf(CreateTextAdapter.EmptyEntity()), this)
        create_input_recycler_view.adapter = mCreateTextAdapter
        create_input_recycler_view.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        // One watcher instance is given to every InputEntity row, so each edit writes into
        // whichever part is current when the edit happens.
        mInputTextWatcherAdapter = object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)

                if (mCurrentCreatePart == null) {
                    return
                }

                mCurrentCreatePart!!.originalText = s.toString()

                // Emptying the box also clears the part's sentenceTexts, and only then notifies
                // the listener; non-empty edits update originalText without any callback.
                if (s.isEmpty()) {
                    mCurrentCreatePart!!.sentenceTexts.clear()
                    mVideoCreateInputListener?.onInputTextChanged(mCurrentCreatePart!!)
                }


                // Cancels any earlier toast and shows a new one on each edit that leaves 1500 or
                // more characters, e.g. on both the 1500th and 1501st character.
                userInputText?.let {
                    if (it.length() >= 1500) { //一个段落最大1500字
                        ToastUtil.cancleToast()
                        ToastUtil.showXMToast("一个段落内最多输入1500字，请在新段落内继续输入。")
                    }
                }


            }
        }

        mCreateTextAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Clicks on any other row type do nothing here.
                when (mCreateTextAdapter.data[position]) {
                    is CreateTextAdapter.EmptyEntity -> onText2ImageAction()
                    is CreateTextAdapter.FailEntity -> mVideoCreateInputListener?.reTranslate()
                }
            }
        })
    }

    // Replaces the list with one input row holding the current part's text (null if no part is
    // set) and the true flag, then tells the listener the input was tapped.
    fun onText2ImageAction() {
        mCreateTextAdapter.setNewInstance(mutableListOf(CreateTextAdapter.InputEntity(mCurrentCreatePart?.originalText, mInputTextWatcherAdapter, true)))
        mVideoCreateInputListener?.onInputTaped()
    }

    // Finds the first row whose itemType is 2 and returns its EditText; returns null when there is
    // no such row or its view holder is not currently bound, since
    // findViewHolderForAdapterPosition only finds laid-out views.
    val userInputText: EditText?
        get() {
            var userInputPosition = -1
            for (i in mCreateTextAdapter.data.indices) {
                val item = mCreateTextAdapter.data[i]
                if (item.itemType == 2) {
                    userInputPosition = i
                    break
                }
            }

            if (userInputPosition != -1) {
                val holder = create_input_recycler_view.findViewHolderForAdapterPosition(userInputPosition)
                if (holder is BaseViewHolder) {
                    return holder.getView(R.id.video_create_text_edit)
                }
            }
            return null
        }

    // Makes the view focusable and enabled before requesting focus, because requestFocus returns
    // false on a view that cannot take focus; the result is only logged and the keyboard is shown
    // either way.
    private fun showEditKeyboard(et: View) {

        et.isFocusable = true
        et.isFocusableInTouchMode = true
        et.isEnabled = true
        val focusResult = et.requestFocus()
        Log.e(TAG, "focusResult = $focusResult")
        KeyboardUtils.showSoftInput(et)
    }

    fun setVideoCreateInputListener(videoCreateInputListener: VideoCreateInputListener) {
        mVideoCreateInputListener = videoCreateInputListener
    }

    // Source 0 shows typed subtitles; source 1 shows the recorded-voice translation when
    // recordVoiceAvailable() is true, else falls back to input with isNewAdd forced to false. Any
    // other source leaves the rows unchanged but still sets the current part.
    fun setCurrentCreatePart(createPart: CreatePart, isNewAdd: Boolean = false) {
        Log.e("createPartIns", createPart.toString())
        mCurrentCreatePart = createPart
        when (createPart.subtitleSource) {
            0 -> {
                setInputSubtitle(createPart, isNewAdd)
            }
            1 -> {
                if (createPart.recordVoiceAvailable()) {
                    setTranslateSubtitle(createPart)
                } else {
                    // 切换为输入字幕
                    setInputSubtitle(createPart, false)
                }
            }
        }
    }

    // A blank part that was not just added shows the placeholder and hides the keyboard; a newly
    // added blank part, or any part with text, opens an input row with the false flag. For
    // example, a new part with empty text goes straight to input.
    private fun setInputSubtitle(createPart: CreatePart, isNewAdd: Boolean) {

        if (createPart.originalText.isBlank() && !isNewAdd) {
            KeyBoardUtils.hideIme(CommonUtil.scanForActivity(context))
            mCreateTextAdapter.setNewInstance(mutableListOf(CreateTextAdapter.EmptyEntity()))
        } else {
            mCreateTextAdapter.setNewInstance(mutableListOf(CreateTextAdapter.InputEntity(mCurrentCreatePart?.originalText, mInputTextWatcherAdapter, false)))
        }
    }

    // Status 3 shows the part's translated texts as rows, status 4 shows the failure row that can
    // be tapped to retranslate, and any other status shows a progress row; the keyboard is hidden
    // in the last two cases.
    private fun setTranslateSubtitle(createPart: CreatePart) {


        if (createPart.recordVoiceStatus == 3) {
            mCreateTextAdapter.setList(createPart.recordVoiceTranslateTexts)
        } else if (createPart.recordVoiceStatus == 4) {
            KeyBoardUtils.hideIme(CommonUtil.scanForActivity(context))
            mCreateTextAdapter.setNewInstance(mutableListOf(CreateTextAdapter.FailEntity()))
        } else {
            KeyBoardUtils.hideIme(CommonUtil.scanForActivity(context))
            mCreateTextAdapter.setNewInstance(mutableListOf(CreateTextAdapter.ProgressEntity()))
        }
    }

    // Called by the adapter when a row's EditText is touched; shows the keyboard on it and reports
    // the tap.
    override fun onEditTextTouched(editText: EditText, position: Int) {
        Log.e(TAG, "onTranslateEditTouched position = $position")
        showEditKeyboard(editText)
        mVideoCreateInputListener?.onInputTaped()
    }


    // Implemented by the host: onInputTaped after input opens or is touched, onInputTextChanged
    // when the text is cleared, reTranslate when the failure row is tapped.
    interface VideoCreateInputListener {
        fun onInputTaped()
        fun onInputTextChanged(createPart: CreatePart)
        fun reTranslate()
    }
}
