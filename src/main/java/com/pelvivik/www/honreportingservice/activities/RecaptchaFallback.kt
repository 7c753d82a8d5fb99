package com.pelvivik.www.honreportingservice.activities

import android.app.Activity
import android.app.Dialog
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.pelvivik.www.honreportingservice.R

/**
 * The challenge shown when the app's reCAPTCHA client fails: the page shipped as
 * assets/recaptcha.html runs in a WebView in a dialog, and its callback hands the token to onToken,
 * which closes the challenge and passes the token to onSolved on the main thread.
 */
class RecaptchaFallback(private val activity: Activity, private val onSolved: (token: String) -> Unit) {
    private var dialog: Dialog? = null

    fun launch() = activity.runOnUiThread {
        val page = activity.assets.open("recaptcha.html").bufferedReader().use { it.readText() }
            .replace("SITE_KEY", activity.getString(R.string.recaptcha_site_key))
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(this, "RecaptchaFallback")
        webView.loadDataWithBaseURL(MainActivity.PORTAL_URL, page, "text/html", "utf-8", null)
        dialog = Dialog(activity).apply {
            setContentView(webView)
            show()
        }
    }

    @JavascriptInterface
    fun onToken(token: String) = activity.runOnUiThread {
        dialog?.dismiss()
        onSolved(token)
    }
}
