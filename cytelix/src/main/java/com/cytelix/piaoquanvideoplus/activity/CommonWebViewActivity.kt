package com.cytelix.piaoquanvideoplus.activity

import com.cytelix.piaoquanvideoplus.http.HttpService
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.base.BaseActivity

import kotlinx.android.synthetic.main.activity_common_web_view.*

class CommonWebViewActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_common_web_view
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web_view_navigation_bar.setBackClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                this@CommonWebViewActivity.onBackPressed()
            }

        })
        webview.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                common_web_view_pb.progress = newProgress
            }
        }
        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                common_web_view_pb.visibility = View.GONE
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                common_web_view_pb.visibility = View.VISIBLE
            }
        }
        webview.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Caching is turned off before the first load, so even the initial page is fetched from
        // the network.
        webview.loadUrl(HttpService.backendUrl(intent.getStringExtra("url") ?: ""))
        // When no title was passed, getStringExtra returns null, because launchActivity leaves out
        // an empty title.
        web_view_navigation_bar.setTitle(intent.getStringExtra("title"))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key first steps back through the WebView's history. The activity handles it
        // only when there is no earlier page.
        if (webview.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            webview.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        webview.destroy()
    }

    companion object {
        fun launchActivity(context: Context?, title: String, url: String) {
            // A null context launches nothing.
            if (null != context) {
                val intent = Intent(context, CommonWebViewActivity::class.java)
                // An empty title is not put into the intent, so the navigation bar gets null
                // instead of "".
                if (title.isNotEmpty()) {
                    intent.putExtra("title", title)
                }
                intent.putExtra("url", url)
                context.startActivity(intent)
            }
        }
    }
}
