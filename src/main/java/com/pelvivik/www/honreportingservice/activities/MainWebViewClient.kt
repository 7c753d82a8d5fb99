/*
 * Keeps the main web view's portal session in step with the native side. When a page finishes, it
 * passes any pending Firebase token into local storage and syncs cookies. Requests for
 * current.json copy cookies. The first successful one also registers the Firebase token and may
 * apply the locale, tracked through a shared BooleanRef. Export requests set the download file
 * name. A logout request returns to the login screen and clears the cache.
 */
package com.pelvivik.www.honreportingservice.activities

import android.content.Intent
import android.webkit.CookieSyncManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pelvivik.www.honreportingservice.helpers.Export
import com.pelvivik.www.honreportingservice.services.HonFirebaseMessagingService
import com.pelvivik.www.honreportingservice.utils.NetworkUtil
import kotlin.jvm.internal.Ref

/**
 * tokenSet is a mutable box the caller also holds, so the once-only registration state lives
 * beyond this client.
 */
class MainWebViewClient(
    private val activity: MainActivity,
    private val tokenSet: Ref.BooleanRef,
    private val locale: String?,
    private val applyLocale: Boolean
) : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String) {
        // A pending token is written to the page once and then cleared, so later page loads do not
        // write it again.
        if (NetworkUtil.tokenData != "") {
            activity.setLocalStorageItem("firebaseToken", NetworkUtil.tokenData)
            NetworkUtil.tokenData = ""
        }
        CookieSyncManager.getInstance().sync()
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        if (request.url.toString().startsWith("https://portal.service.example/")) {
            // current.json requests return early, skipping the export and logout checks below.
            if (request.url.toString().contains("current.json")
            ) {
                NetworkUtil.copyCookies(context = activity.applicationContext)
                // Register the Firebase token and apply the locale only once
                if (tokenSet.element == false) {
                    val token = HonFirebaseMessagingService.getToken(context = activity.applicationContext)
                    // tokenSet only becomes true when setFirebaseToken reports success, so a
                    // failed registration is retried on the next current.json request.
                    tokenSet.element = NetworkUtil.setFirebaseToken(token = token, context = activity.applicationContext)
                    when {
                        // The locale is applied only when it is non-null, non-empty and
                        // applyLocale is set. It sits inside the tokenSet check, so it is retried
                        // along with the token.
                        locale != null && applyLocale && locale.isNotEmpty() -> NetworkUtil.setLocale(locale = locale, context = activity.applicationContext)
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }
        }
        if (request.url.toString().startsWith("https://portal.service.example/${MainActivity.Endpoint.Export.path}")) {
            // The last path segment becomes the file name, for example a/b/report.xls gives
            // report.xls.
            Export.setFileName(request.url.toString().substringAfterLast("/"))
        } else if (request.url.toString().startsWith("https://portal.service.example/${MainActivity.Endpoint.ExportFollowups.path}")) {
            // The fileName query parameter gets .xls appended, for example q1 gives q1.xls. A
            // missing parameter gives null.xls.
            Export.setFileName("${request.url.getQueryParameter("fileName")}.xls")
        } else if (request.url.toString().startsWith("https://portal.service.example/${MainActivity.Endpoint.Logout.path}")) {
            activity.startActivity(
                Intent(
                    activity.applicationContext,
                    LoginActivity::class.java
                )
            )
            activity.overridePendingTransition(
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )
            // Clears the cache after opening the login screen with a fade, then finishes this
            // activity.
            NetworkUtil.clearCache(context = activity.applicationContext)
            activity.finish()
        }
        // Every request, including logout, is still handed to the default handling.
        return super.shouldInterceptRequest(view, request)
    }
}
