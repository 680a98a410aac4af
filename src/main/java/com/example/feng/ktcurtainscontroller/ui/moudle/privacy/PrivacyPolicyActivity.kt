/*
 * Shows a bundled HTML page in a WebView. The "type" extra picks the page and the device language
 * picks its language. "zh" loads the _zh assets and every other language loads the _en ones. The
 * WebView is built in code, added to a container, and removed and destroyed in onDestroy.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.privacy

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import com.example.feng.ktcurtainscontroller.R

import java.util.Locale

class PrivacyPolicyActivity : AppCompatActivity() {
    private var web_view: WebView? = null
    private var web_view_container: FrameLayout? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        initView()
    }

    private fun initView() {
        web_view_container = findViewById(R.id.web_view_container)
        // Built with the application context rather than the activity.
        web_view = WebView(applicationContext)
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        web_view!!.layoutParams = params
        //在当前的webview中跳转到新的url
        web_view!!.webViewClient = WebViewClient()
        web_view_container!!.addView(web_view)
        // A missing "type" extra reads as 0, which loads the fuwu page. A value other than 0 or 1
        // loads nothing.
        when (Locale.getDefault().language) {
            "zh" -> when (intent.getIntExtra("type", 0)) {
                0 -> {
                    web_view!!.loadUrl("file:///android_asset/fuwu_zh.html")
                }
                1 -> {
                    web_view!!.loadUrl("file:///android_asset/yinsi_zh.html")
                }
            }
            else -> when (intent.getIntExtra("type", 0)) {
                0 -> {
                    web_view!!.loadUrl("file:///android_asset/fuwu_en.html")
                }
                1 -> {
                    web_view!!.loadUrl("file:///android_asset/yinsi_en.html")
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is detached from its container before destroy is called on it.
        web_view_container!!.removeAllViews()
        web_view!!.destroy()
    }
}
