/*
 * Collects the title, button labels, colours and actions through chained setters and applies them
 * only in onCreate, so they must be set before the first show. onCreate fills the shared tips
 * layout, hides its content line, and wires each button through bind.
 */
package com.cytelix.piaoquanvideoplus.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.cytelix.piaoquanvideoplus.R

/** A message with two buttons whose colours the caller picks (the common tips layout, no content line). */
class MessageTipsDialog(context: Context) : Dialog(context, R.style.MyDialog) {
    private var mTitle = ""
    private var mConfirmText = ""
    private var mCancelText = ""
    private var mConfirmColor: String? = null
    private var mCancelColor: String? = null
    private var mConfirm: () -> Unit = {}
    private var mCancel: () -> Unit = {}

    fun setTitle(title: String) = apply { mTitle = title }
    fun setConfirmTextColor(color: String) = apply { mConfirmColor = color }
    fun setCancelTextColor(color: String) = apply { mCancelColor = color }
    fun setConfirm(text: String, onConfirm: () -> Unit) = apply { mConfirmText = text; mConfirm = onConfirm }
    fun setCancel(text: String, onCancel: () -> Unit) = apply { mCancelText = text; mCancel = onCancel }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_common_tips_dialog)
        findViewById<TextView>(R.id.dialog_title_text)!!.text = mTitle
        findViewById<TextView>(R.id.dialog_content_text)!!.visibility = View.GONE
        bind(R.id.dialog_confirm_button, mConfirmText, mConfirmColor, mConfirm)
        bind(R.id.dialog_cancel_button, mCancelText, mCancelColor, mCancel)
    }

    private fun bind(id: Int, text: String, color: String?, action: () -> Unit) {
        findViewById<Button>(id)!!.apply {
            // An empty label keeps the layout's default text.
            if (text.isNotEmpty()) this.text = text
            // Colours are parsed only here, so a string Color.parseColor can't read makes it throw
            // IllegalArgumentException during onCreate.
            color?.let { setTextColor(Color.parseColor(it)) }
            // The dialog is dismissed before the action runs; the default action does nothing.
            setOnClickListener {
                dismiss()
                action()
            }
        }
    }
}
