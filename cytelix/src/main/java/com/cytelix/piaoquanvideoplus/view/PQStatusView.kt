package com.cytelix.piaoquanvideoplus.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.util.NetworkUtil

/**
 * A page's state over its content: loading, empty (with a text) or offline (with a retry), or hidden.
 * The network callback is told the network state once when it is set, as the sticky connectivity
 * broadcast does, and again on every change while the view is attached.
 */
class PQStatusView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var netWorkChangedCallback: (() -> Unit)? = null
    private var registered = false
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!isInitialStickyBroadcast) onNetworkChanged()
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_pq_status_view, this, true)
        findViewById<View>(R.id.status_retry_text).setOnClickListener { onNetworkChanged() }
    }

    fun setNetWordChangedCallback(callback: () -> Unit) {
        netWorkChangedCallback = callback
        register()
        onNetworkChanged()
    }

    private fun onNetworkChanged() {
        if (!NetworkUtil.isConnected(context)) show(R.id.status_error_layout)
        netWorkChangedCallback?.invoke()
    }

    /** The second flag (false where callers give it) changes nothing here. */
    fun showLoading(isShow: Boolean, @Suppress("UNUSED_PARAMETER") flag: Boolean = false) {
        if (isShow) show(R.id.status_loading_view) else hide()
    }

    fun showEmpty(text: String) {
        findViewById<TextView>(R.id.status_empty_text).text = text
        show(R.id.status_empty_layout)
    }

    fun hide() {
        visibility = View.GONE
    }

    private fun show(childId: Int) {
        visibility = View.VISIBLE
        for (i in 0 until childCount) getChildAt(i).visibility = if (getChildAt(i).id == childId) View.VISIBLE else View.GONE
    }

    private fun register() {
        if (!registered && netWorkChangedCallback != null && isAttachedToWindow) {
            context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            registered = true
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        register()
    }

    override fun onDetachedFromWindow() {
        if (registered) context.unregisterReceiver(receiver)
        registered = false
        super.onDetachedFromWindow()
    }
}
