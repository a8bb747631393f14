/*
 * Provides a bottom-sheet search box that opens with the soft keyboard and closes once the
 * keyboard hides. The text field starts with the given text and the cursor at its end; the clear
 * button shows only while the text is not blank. On the keyboard's search action, the trimmed text
 * goes to the InputActionListener, or a toast is shown if it is empty, and the popup closes in
 * both cases. show() registers a keyboard-height listener keyed on a placeholder popup, and
 * dismiss() removes it with the same key. The companion show() adds EventBus visibility events and
 * closes the popup on back press.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopup.interfaces.SimpleCallback
import com.lxj.xpopup.util.KeyboardUtils
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.common.MediaSearchInputVisibleEvent
import com.cytelix.piaoquanvideoplus.util.TextWatcherAdapter
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import org.greenrobot.eventbus.EventBus

class MediaSearchInputWindow(context: Context, private val searchText: String) :
    BottomPopupView(context) {

    /**
     * Receives the search text already trimmed and never empty.
     */
    interface InputActionListener {
        fun doSearch(text:String)
    }

    /**
     * Another instance of this popup that is never shown here; it serves only as the identity
     * object handed to KeyboardUtils when registering and removing the keyboard listener.
     */
    private var placeHolderView: BasePopupView? = null
    private var inputActionListener: InputActionListener? = null

    fun setInputActionListener(inputActionListener: InputActionListener) {
        this.inputActionListener = inputActionListener
    }

    override fun onCreate() {
        // The placeholder is created here, so it stays null until the popup's onCreate has run.
        placeHolderView = MediaSearchInputWindow(context, "")
        findViewById<EditText>(R.id.media_edit_search).text = SpannableStringBuilder(searchText)
        // Puts the cursor after the prefilled text, e.g. "cat" gives selection 3.
        findViewById<EditText>(R.id.media_edit_search).setSelection(searchText.length)
        findViewById<EditText>(R.id.media_edit_search).addTextChangedListener(object : TextWatcherAdapter(){
            override fun afterTextChanged(s: Editable) {
                val str = findViewById<EditText>(R.id.media_edit_search).text.toString()
                // isNotBlank treats whitespace-only text as empty, so "  " hides the clear button.
                if (str.isNotBlank()) {
                    findViewById<ImageView>(R.id.media_search_btn_clear_keyword).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.media_search_btn_clear_keyword).visibility = View.GONE
                }
            }

        })
        findViewById<EditText>(R.id.media_edit_search).setOnEditorActionListener(object :TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?):
                    Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val value = findViewById<EditText>(R.id.media_edit_search).text.toString()
                    // Leading and trailing spaces are dropped, so "  cat " searches for "cat";
                    // text that is all spaces counts as empty.
                    val key = value.trim()
                    if (key.isEmpty()) {
                        ToastUtil.showToast("请输入搜索内容")
                    } else {
                        inputActionListener?.doSearch(key)
                    }
                    // Closes after the search action whether or not a search was sent.
                    dismiss()
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs.
                return false
            }
        })
        findViewById<ImageView>(R.id.media_search_btn_clear_keyword).setOnClickListener {
            // Clearing the text triggers afterTextChanged above, which hides this button again.
            findViewById<EditText>(R.id.media_edit_search).text = SpannableStringBuilder("")
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.layout_media_search_input
    }

    override fun show(): BasePopupView {
        // 若当前已经显示了, 则什么都不做
        if (parent != null) {
            return this
        }
        KeyboardUtils.registerSoftInputChangedListener(
            context as Activity,
            placeHolderView,
            object : KeyboardUtils.OnSoftInputChangedListener {
                override fun onSoftInputChanged(height: Int) {
                    // A height of 0 means the keyboard has closed, so the popup exists only while
                    // the keyboard is up.
                    if (height == 0) { // 当键盘高度为0时关闭
                        dismiss()
                    }
                }
            })
        return super.show()
    }

    override fun dismiss() {
        super.dismiss()
        // Removes the keyboard listener registered in show(), using the same placeholder key and
        // the popup's decorView.
        KeyboardUtils.removeLayoutChangeListener(popupInfo.decorView, placeHolderView)
    }

    companion object {

        fun show(searchText:String, context: Context, inputActionListener: InputActionListener) {
            val window = MediaSearchInputWindow(context, searchText)
            window.setInputActionListener(inputActionListener)
            XPopup.Builder(context)
                .autoOpenSoftInput(true)
                .hasShadowBg(false)
                .setPopupCallback(object : SimpleCallback() {
                    override fun onCreated() {
                        super.onCreated()
                    }

                    // Consumes the back press and closes the popup instead of letting back go
                    // further.
                    override fun onBackPressed(): Boolean {
                        window.dismiss()
                        return true
                    }

                    override fun onDismiss() {
                        super.onDismiss()
                        Log.e("MediaSearchInputWindow", "onDismiss");
                        // Posts the event with true when the popup closes; onShow below posts
                        // false.
                        EventBus.getDefault().post(MediaSearchInputVisibleEvent(true))
                    }

                    override fun onShow() {
                        super.onShow()
                        Log.e("MediaSearchInputWindow", "onShow");
                        EventBus.getDefault().post(MediaSearchInputVisibleEvent(false))
                    }
                })
                .asCustom(window)
                .show()
        }
    }

}
