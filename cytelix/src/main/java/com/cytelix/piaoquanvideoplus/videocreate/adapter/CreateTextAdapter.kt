/*
 * Shows a mixed list for writing video text. Each entity reports an item type, init maps that type
 * to a layout, and convert binds the row by the same type. Edits go back into the data through
 * watchers: an input row uses the TextWatcher carried by its InputEntity, and a recognized-text
 * row writes each change into the item's text. Touches on either editor are passed, with the row's
 * adapter position, to the listener given at construction, and the attach and recycle hooks reset
 * each editor's enabled and focus state.
 */
package com.cytelix.piaoquanvideoplus.videocreate.adapter

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.util.KeyBoardUtils
import com.cytelix.piaoquanvideoplus.util.TextWatcherAdapter
import com.cytelix.piaoquanvideoplus.videocreate.RecordVoiceTranslateText
import com.cytelix.piaoquanvideoplus.videocreate.voice.Voice
import com.cytelix.piaoquanvideoplus.view.textview.LoadingTextView

class CreateTextAdapter constructor(
    data: MutableList<MultiItemEntity>?,
    createTextAdapterListener: CreateTextAdapterListener
) : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(data) {

    private var mCreateTextAdapterListener: CreateTextAdapterListener

    init {
        addItemType(TEXT_ITEM_TYPE_EMPTY, R.layout.layout_item_input_empty)
        addItemType(TEXT_ITEM_TYPE_INPUT, R.layout.layout_item_input_in)
        addItemType(TEXT_ITEM_TYPE_TRANSLATE_RESULT, R.layout.layout_item_input_translate)
        addItemType(
            TEXT_ITEM_TYPE_TRANSLATE_PROGRESS,
            R.layout.layout_item_input_translate_progress
        )
        addItemType(
            TEXT_ITEM_TYPE_TRANSLATE_FAIL,
            R.layout.layout_item_input_translate_fail
        )
        mCreateTextAdapterListener = createTextAdapterListener
    }

    /**
     * The ids only need to be distinct, because they are matched against itemType and against the
     * keys registered in init; their numeric order means nothing here.
     */
    companion object {
        /**
         * 空状态
         */
        public const val TEXT_ITEM_TYPE_EMPTY = 1

        /**
         * 输入中
         */
        const val TEXT_ITEM_TYPE_INPUT = 2

        /**
         * 翻译结果
         */
        const val TEXT_ITEM_TYPE_TRANSLATE_RESULT = 3

        /**
         * 翻译进度中
         */
        const val TEXT_ITEM_TYPE_TRANSLATE_PROGRESS = 5

        /**
         * 翻译失败
         */
        const val TEXT_ITEM_TYPE_TRANSLATE_FAIL = 4
    }

    //数据为空时
    data class EmptyEntity(
        val desc: String = "写故事，可智能配音，自动生成字幕"
    ) : MultiItemEntity {
        override val itemType: Int get() = TEXT_ITEM_TYPE_EMPTY
    }

    //输入状态
    data class InputEntity(
        val text: String? = "",
        val textWatcher: TextWatcher,
        var showKeyboard: Boolean = false
    ) : MultiItemEntity {
        override val itemType: Int get() = TEXT_ITEM_TYPE_INPUT
    }

    //识别进度
    data class ProgressEntity(
        val desc: String = "语音识别成文字中"
    ) : MultiItemEntity {
        override val itemType: Int get() = TEXT_ITEM_TYPE_TRANSLATE_PROGRESS
    }

    //识别失败
    data class FailEntity(
        val desc: String = "重新获取录音文字"
    ) : MultiItemEntity {
        override val itemType: Int get() = TEXT_ITEM_TYPE_TRANSLATE_FAIL
    }

    /**
     * Called on every touch of an input or recognized-text editor, before the editor handles the
     * touch, with the holder's adapter position at that moment.
     */
    interface CreateTextAdapterListener {
        fun onEditTextTouched(editText: EditText, position: Int)
    }

    override fun convert(holder: BaseViewHolder, item: MultiItemEntity) {

        when (item.itemType) {
            TEXT_ITEM_TYPE_INPUT -> {
                val entity = item as InputEntity
                val editText = holder.getView<EditText>(R.id.video_create_text_edit)
                editText.setText(entity.text)

                // Puts the cursor after the restored text, for example at index 12 for a
                // 12-character draft; a null text skips this step.
                entity.text?.let {
                    editText.setSelection(it.length)
                }

                // Caps typed text at 1500 characters; the filter is set after setText, so it only
                // limits input from here on.
                editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(1500))
                // Removing before adding keeps a single copy of this entity's watcher when the
                // same holder is bound to the same entity again, so an edit is not reported twice.
                editText.removeTextChangedListener(entity.textWatcher)
                editText.addTextChangedListener(entity.textWatcher)

                // showKeyboard is a one-shot request: clearing it stops later rebinds of this row
                // from opening the keyboard again.
                if (entity.showKeyboard) {
                    KeyBoardUtils.openKeybord(editText, context)
                    entity.showKeyboard = false
                }
                // While a finger is down, the parent is told not to intercept, so the gesture
                // stays in the text instead of scrolling the list; ACTION_UP gives interception
                // back. Returning false lets the EditText still place the cursor and take focus.
                editText.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        mCreateTextAdapterListener.onEditTextTouched(editText, holder.adapterPosition)
                        v.parent.requestDisallowInterceptTouchEvent(true)
                        if (event.action == MotionEvent.ACTION_UP) {
                            v.parent.requestDisallowInterceptTouchEvent(false)
                        }
                        return false
                    }
                })
            }

            TEXT_ITEM_TYPE_TRANSLATE_RESULT -> {
                val entity = item as RecordVoiceTranslateText

                val editText = holder.getView<EditText>(R.id.video_translate_text_edit)

                editText.hint = entity.editHint

                // Both ends of the segment are divided by 1000 and truncated before formatting, so
                // a beginTime of 65400 is passed as 65.
                holder.setText(
                    R.id.video_translate_duration_text,
                    Voice.formatVoiceDuration((entity.beginTime / 1000).toInt()) + " - " + Voice.formatVoiceDuration(
                        (entity.endTime / 1000).toInt()
                    )
                )

                editText.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        mCreateTextAdapterListener.onEditTextTouched(editText, holder.adapterPosition)
                        return false
                    }
                })

                // Clear the text watchers left over from a previous bind before adding a new one
                kotlin.runCatching {
                    // Nulling TextView's private mListeners field through reflection drops every
                    // TextWatcher on this editor at once, including ones this adapter did not add.
                    val mListenerField =
                        TextView::class.java.getDeclaredField("mListeners")
                    mListenerField.isAccessible = true
                    mListenerField.set(editText, null)
                }.onFailure {
                    // If the field cannot be reached, the text is still shown but no watcher is
                    // attached, so edits in this row are not copied into the item.
                    it.printStackTrace()
                    editText.setText(entity.text)
                }.onSuccess {
                    // The text is set before the watcher is attached, so this bind does not write
                    // the item's own text back into it.
                    editText.setText(entity.text)

                    editText.addTextChangedListener(object : TextWatcherAdapter() {
                        override fun afterTextChanged(s: Editable?) {
                            super.afterTextChanged(s)
                            Log.e("textChange", "position " + holder.adapterPosition + " , " + s)
                            // Each change replaces item.text with the whole current content; a
                            // null Editable stores an empty string.
                            item.text = s?.toString() ?: ""
                        }
                    })
                }
            }

            TEXT_ITEM_TYPE_TRANSLATE_PROGRESS -> {
                val progress = item as ProgressEntity
                var textProgress =
                    holder.getView<LoadingTextView>(R.id.video_create_translate_progress_text)
                textProgress.plainText = progress.desc
            }
        }
    }

    /**
     * When an input or recognized-text row comes back on screen, its editor is disabled and then
     * re-enabled; ending on true leaves it editable.
     */
    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
        when (holder.itemViewType) {
            TEXT_ITEM_TYPE_INPUT -> {
                val editText = holder.getView<EditText>(R.id.video_create_text_edit)
                //顺序很重要 不可以颠倒
                editText.isEnabled = false
                editText.isEnabled = true
            }

            TEXT_ITEM_TYPE_TRANSLATE_RESULT -> {
                val editText = holder.getView<EditText>(R.id.video_translate_text_edit)
                //顺序很重要 不可以颠倒
                editText.isEnabled = false
                editText.isEnabled = true
            }
        }
    }

    /**
     * A recognized-text editor that goes to the recycle pool loses both focus flags.
     */
    override fun onViewRecycled(holder: BaseViewHolder) {
        super.onViewRecycled(holder)
        when (holder.itemViewType) {
            TEXT_ITEM_TYPE_TRANSLATE_RESULT -> {
                val editText = holder.getView<EditText>(R.id.video_translate_text_edit)
                editText.isFocusable = false
                editText.isFocusableInTouchMode = false
            }
        }
    }
}
