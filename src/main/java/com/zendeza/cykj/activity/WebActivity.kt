package com.zendeza.cykj.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zendeza.cykj.R

/**
 * Shows one web page (user agreement, privacy policy) under a title bar with a back button.
 * Links followed on the page open in the same view.
 */
class WebActivity : AppCompatActivity() {

    companion object {
        private const val TITLE = "title"
        private const val URL = "url"

        fun openMain(context: Context, title: String, url: String) {
            context.startActivity(Intent(context, WebActivity::class.java).apply {
                putExtra(TITLE, title)
                putExtra(URL, url)
                // NEW_TASK lets dialogs holding a non-Activity context open this screen.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra(TITLE)
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra(URL) ?: "")
    }
}
