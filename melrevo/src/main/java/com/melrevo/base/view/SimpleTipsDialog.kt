/*
 * Single-button notice dialog. setContent and setConfirm store the message, button label and
 * listener in fields, and onCreate, which runs on the first show(), applies them to the inflated
 * layout. Tapping the button dismisses the dialog before calling the listener, and there is no
 * cancel button.
 */
package com.melrevo.base.view

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.TextView

import com.melrevo.base.R

/**
 * 简单提示Dialog
 */
class SimpleTipsDialog : Dialog {
    private var onDialogConfirm: OnDialogConfirm? = null

    private var mContentText = ""
    private var mConfirmText = ""
    private var mCanceledOnTouchOutside = true

    constructor(context: Context) : super(context, R.style.MyDialog)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)
    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener) : super(context, cancelable, cancelListener)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_simple_tips_dialog)
        findViewById<Button>(R.id.dialog_confirm_button).setOnClickListener {
            dismiss()
            onDialogConfirm?.confirm()
        }
        findViewById<TextView>(R.id.dialog_content_text).apply {
            // Content is always written, so a dialog shown without setContent has an empty
            // message; an empty confirm label keeps the layout's own text.
            text = mContentText
        }
        if (!TextUtils.isEmpty(mConfirmText)) {
            findViewById<Button>(R.id.dialog_confirm_button).text = mConfirmText
        }
        // Touch-outside cancel stays enabled, since nothing in this class changes the field from
        // true.
        setCanceledOnTouchOutside(mCanceledOnTouchOutside)
    }

    fun setContent(content: String) = apply {
        mContentText = content
    }

    fun setConfirm(
        text: String,
        onDialogConfirm: OnDialogConfirm? = null
    ) = apply {
        this.onDialogConfirm = onDialogConfirm
        mConfirmText = text
    }

    interface OnDialogConfirm {
        fun confirm()
    }
}
