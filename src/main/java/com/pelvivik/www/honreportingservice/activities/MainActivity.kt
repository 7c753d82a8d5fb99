/*
 * Shows the portal in a WebView with JavaScript and DOM storage turned on, so page scripts and
 * localStorage work. MainWebViewClient gets the saved language and applies it only when one is
 * saved. Page code reaches the app through the "Android" interface, and downloads are routed into
 * JavaScript built from their URL. While the activity is resumed, "addToLocalStorage" broadcasts
 * write their data into the page's localStorage as "firebaseToken".
 */
package com.pelvivik.www.honreportingservice.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.webkit.CookieSyncManager
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelvivik.www.honreportingservice.R
import com.pelvivik.www.honreportingservice.helpers.JavaScriptInterface
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The portal in a WebView: the "url" extra (a notification's, or the SSO start) or the start page.
 */
class MainActivity : Activity() {
    enum class Endpoint(val path: String) {
        Export("export/"),
        ExportFollowups("followups/export"),
        Logout("logout")
    }

    lateinit var webView: WebView
    private val localStorageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without "data" stores an empty string.
            setLocalStorageItem("firebaseToken", intent.getStringExtra("data").orEmpty())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.web_view)
        // MainWebViewClient syncs cookies through it after each page.
        CookieSyncManager.createInstance(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        val locale = getSharedPreferences(LoginActivity.PREFERENCES, MODE_PRIVATE).getString("defaultLanguage", null)
        webView.webViewClient = MainWebViewClient(this, Ref.BooleanRef(), locale, applyLocale = locale != null)
        webView.addJavascriptInterface(JavaScriptInterface(this), "Android")
        webView.setDownloadListener { url, _, _, _, _ -> webView.loadUrl(JavaScriptInterface.getBase64StringFromBlobUrl(url)) }
        webView.loadUrl(intent.getStringExtra("url") ?: PORTAL_URL)
    }

    override fun onResume() {
        super.onResume()
        // Registered in onResume and removed in onPause, so broadcasts reach the page only while
        // the screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(localStorageReceiver, IntentFilter("addToLocalStorage"))
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localStorageReceiver)
        super.onPause()
    }

    fun setLocalStorageItem(key: String, value: String) = runOnUiThread {
        // JSONObject.quote turns each argument into a quoted JavaScript string literal with inner
        // quotes escaped, so a"b becomes "a\"b". runOnUiThread lets any thread call this.
        webView.evaluateJavascript("localStorage.setItem(${JSONObject.quote(key)}, ${JSONObject.quote(value)});", null)
    }

    companion object {
        const val PORTAL_URL = "https://portal.service.example/"
    }
}
