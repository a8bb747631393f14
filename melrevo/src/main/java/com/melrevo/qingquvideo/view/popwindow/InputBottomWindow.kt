/*
 * Bottom sheet for entering a short name of at most 7 characters, prefilled with defaultInput and
 * returned through onInputFinish when saved. A text watcher keeps the save button and the length
 * counter in step with the field. The keyboard opens 100 ms after the enter animation ends and is
 * closed on every way out.
 */
package com.melrevo.qingquvideo.view.popwindow

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.melrevo.base.util.KeyBoardUtils
import com.melrevo.base.view.BaseBottomView
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.util.TextWatcherAdapter

/**
 *
 * 自动弹出和关闭键盘
 */
class InputBottomWindow(ctx: Context,
                        defaultInput: String = "",
                        onInputFinish: (String) -> Unit) : BaseBottomView(ctx) {


    private lateinit var inputEdit: EditText
    private lateinit var inputLengthText: TextView
    private lateinit var saveButton: Button


    init {
        inputEdit = contentView.findViewById(R.id.video_group_choose_input_edit)
        inputLengthText = contentView.findViewById(R.id.video_group_choose_input_length_text)
        saveButton = contentView.findViewById(R.id.video_group_choose_input_save_button)
        inputEdit.text = Editable.Factory.getInstance().newEditable(defaultInput)
        inputEdit.setSelection(defaultInput.length)

        inputEdit.filters = arrayOf(InputFilter.LengthFilter(7))

        // Called once here so the button and counter reflect the default text before any edit.
        setInputStatusView()
        inputEdit.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                setInputStatusView()
            }
        })

        saveButton.setOnClickListener {
            // The callback receives the raw text, which may keep leading or trailing spaces, since
            // only an all-blank value disables saving.
            onInputFinish(inputEdit.text.toString())
            KeyBoardUtils.closeKeybord(inputEdit,ctx)
            dismiss()
        }

        setOnDismissListener {
            KeyBoardUtils.closeKeybord(inputEdit,ctx)
        }

    }


    fun setInputStatusView() {
        // Blank means empty or whitespace only. The counter shows the current length against the
        // limit of 7, e.g. "3/7".
        saveButton.isEnabled = !inputEdit.text.isNullOrBlank()
        inputLengthText.text = inputEdit.text.length.toString() + "/" + 7
    }

    override fun dismiss() {
        KeyBoardUtils.closeKeybord(inputEdit,ctx)
        super.dismiss()
    }

    override fun onEnterAnimationEnd() {
        super.onEnterAnimationEnd()
        inputEdit.postDelayed({
            KeyBoardUtils.openKeybord(inputEdit, ctx)
        }, 100)
    }

    override fun enableClippingEnabled(): Boolean {
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_bottom_input_window
    }
}
