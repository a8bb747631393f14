/*
 * Confirmation dialog with an optional title, a content message, and confirm and cancel buttons.
 * Its builder-style setters only record text, visibility and callbacks in fields. onCreate runs on
 * the first show(), inflates the layout and copies those fields into the views, so the setters
 * must be called before the dialog is first shown. Each button dismisses the dialog and then calls
 * both its listener interface and its lambda, so either or both may be set. setCancelTextColor and
 * setContentSpannableString write straight to the views instead.
 */
package com.melrevo.base.view

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.melrevo.base.R

/**
 * 公共提示Dialog
 */
class CommonTipsDialog : Dialog {
    private var onDialogCancel: OnDialogCancel? = null
    private var onDialogConfirm: OnDialogConfirm? = null

    private var mTitleText = ""
    private var mContentText = ""
    private var mConfirmText = ""
    private var mCancelText = ""
    private var mShowTitle = true
    private var mShowCancel = true
    private var mCanceledOnTouchOutside = true

    /**
     * These lambdas run in addition to the interface listeners; they default to no-ops, so the
     * click handlers need no null check.
     */
    private var mCancelCallBack: () -> Unit = {}
    private var mConfirmCallBack: () -> Unit = {}

    /**
     * The one-argument constructor applies the MyDialog style; the others pass their theme or
     * cancel settings through unchanged.
     */
    constructor(context: Context) : super(context, R.style.MyDialog)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)
    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener) : super(context, cancelable, cancelListener)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_common_tips_dialog)
        findViewById<Button>(R.id.dialog_confirm_button).setOnClickListener {
            dismiss()
            onDialogConfirm?.confirm()
            mConfirmCallBack()
        }
        findViewById<Button>(R.id.dialog_cancel_button).setOnClickListener {
            dismiss()
            onDialogCancel?.onCancel()
            mCancelCallBack()
        }
        // An empty title, confirm or cancel text leaves the layout's own text in place; the
        // content is always set, so a dialog without setContent shows an empty message.
        if (!TextUtils.isEmpty(mTitleText)) {
            findViewById<TextView>(R.id.dialog_title_text).text = mTitleText
        }
        findViewById<TextView>(R.id.dialog_content_text).text = mContentText
        if (!TextUtils.isEmpty(mConfirmText)) {
            findViewById<Button>(R.id.dialog_confirm_button).text = mConfirmText
        }

        if (!TextUtils.isEmpty(mCancelText)) {
            findViewById<Button>(R.id.dialog_cancel_button).text = mCancelText
        }

        // The title is hidden only by showTitle(false); the cancel button's visibility changes
        // only when it is hidden, so otherwise it keeps the layout's setting.
        findViewById<TextView>(R.id.dialog_title_text).visibility = if (mShowTitle) View.VISIBLE else View.GONE
        if (!mShowCancel) {
            findViewById<Button>(R.id.dialog_cancel_button).visibility = View.GONE
        }
        setCanceledOnTouchOutside(mCanceledOnTouchOutside)
    }


    /**
     * 设置点击外部是否可以取消
     */
    fun setDialogCanceledOnTouchOutside(enable: Boolean) {
        mCanceledOnTouchOutside = enable
    }

    fun showTitle(show: Boolean) {
        mShowTitle = show
    }

    fun setTitle(title: String) = apply {
        mTitleText = title
    }

    /**
     * 设置取消文字的颜色
     */
    fun setCancelTextColor(color: String) {
        // Writes to the view directly, so it takes effect only once onCreate has set the content
        // view; the color must be a string that Color.parseColor accepts, such as "#FF0000".
        findViewById<Button>(R.id.dialog_cancel_button).setTextColor(Color.parseColor(color))
    }

    fun setContent(content: String) = apply {
        mContentText = content
    }

    /**
     * 设置富文本内容
     */
    fun setContentSpannableString(spannableString: SpannableString) {
        findViewById<TextView>(R.id.dialog_content_text).apply {
            text = spannableString
            // LinkMovementMethod makes clickable spans in the text respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    fun setConfirm(
        text: String,
        onDialogConfirm: OnDialogConfirm? = null
    ) = apply {
        // Sets only the interface listener; a lambda set through the other overload stays in place
        // and still runs.
        this.onDialogConfirm = onDialogConfirm
        mConfirmText = text
    }

    fun setConfirm(
        text: String,
        onConfirm: () -> Unit = {}
    )=apply {
        // Replaces only the lambda; an interface listener set through the other overload also
        // still runs.
        mConfirmText = text
        mConfirmCallBack=onConfirm
    }

    fun hideCancelText() {
        mShowCancel = false
    }

    fun setCancel(
        text: String,
        onDialogCancel: OnDialogCancel? = null
    ) = apply {
        mCancelText = text
        this.onDialogCancel = onDialogCancel
    }

    fun setCancel(
        text: String,
        onCancel: () -> Unit = {}
    )=apply {
        mCancelText = text
        mCancelCallBack=onCancel
    }

    interface OnDialogCancel {
        fun onCancel()
    }

    interface OnDialogConfirm {
        fun confirm()
    }
}
