/*
 * Covers MainActivity and its MainWebViewClient from outside. It checks that the "url" extra or
 * PORTAL_URL is loaded and that finished pages push pending token data into the page. The
 * users/current.json request must copy WebView cookies back and register the push token and
 * language once. Export URLs must set the download file name, and logout must sign out and return
 * to login. The blob test follows a download from the listener's JavaScript URL to the file saved
 * under Downloads.
 */
package com.pelvivik.www.honreportingservice

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.webkit.WebResourceRequest
import com.pelvivik.www.honreportingservice.activities.LoginActivity
import com.pelvivik.www.honreportingservice.activities.MainActivity
import com.pelvivik.www.honreportingservice.activities.MainWebViewClient
import com.pelvivik.www.honreportingservice.helpers.Export
import com.pelvivik.www.honreportingservice.helpers.JavaScriptInterface
import com.pelvivik.www.honreportingservice.utils.NetworkUtil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val portal = MainActivity.PORTAL_URL

    /**
     * A bare GET request stub: not main frame, no gesture and no headers, so only the URL varies
     * between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun portalClientSyncsTokenCookiesAndLocaleAndHandlesExportsAndLogout() {
        val server = startServer()
        signIn()
        // Both values are saved before the activity is built, so its client gets fr-FR and the
        // registration later picks up push-3.
        app.getSharedPreferences(LoginActivity.PREFERENCES, 0).edit().putString("defaultLanguage", "fr-FR").commit()
        app.getSharedPreferences("_", 0).edit().putString("fb", "push-3").commit()
        val intent = Intent(app, MainActivity::class.java).putExtra("url", "${portal}alerts/1")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = shadowOf(activity.webView)
        assertEquals("${portal}alerts/1", webView.lastLoadedUrl)
        val client = webView.webViewClient as MainWebViewClient

        // onPageFinished must use up the pending token data: it clears it to "" and evaluates
        // script that contains it.
        NetworkUtil.tokenData = """{"token":"pending"}"""
        client.onPageFinished(activity.webView, portal)
        assertEquals("", NetworkUtil.tokenData)
        assertTrue(webView.lastEvaluatedJavascript.contains("pending"))

        // Only the WebView holds the session now: current.json copies it back to the app.
        app.getSharedPreferences("CookiePersistence", 0).edit().clear().commit()
        client.shouldInterceptRequest(activity.webView, request("${portal}server/v2/users/current.json"))
        // The one session must now carry the stored push token and language.
        val session = server.sessions.values.single()
        assertEquals("push-3", session.pushToken)
        assertEquals("fr-FR", session.locale)
        // The same token must also be written into the page through evaluated JavaScript.
        waitUntil { webView.lastEvaluatedJavascript.contains("push-3") }
        // A second current.json request does not send a changed token again.
        app.getSharedPreferences("_", 0).edit().putString("fb", "push-4").commit()
        client.shouldInterceptRequest(activity.webView, request("${portal}server/v2/users/current.json"))
        assertEquals("push-3", session.pushToken)

        // An export URL names the file after its last path segment, report-7.xls here; getFileName
        // with an Excel data URL then returns that name.
        client.shouldInterceptRequest(activity.webView, request("${portal}export/report-7.xls"))
        assertEquals("report-7.xls", Export.getFileName("data:application/vnd.ms-excel;base64,"))
        // The follow-ups export takes the fileName query and adds ".xls", so follow becomes
        // follow.xls.
        client.shouldInterceptRequest(activity.webView, request("${portal}followups/export?fileName=follow"))
        assertEquals("follow.xls", Export.getFileName("data:application/vnd.ms-excel;base64,"))

        // Logout must clear authentication, open LoginActivity and finish the portal screen.
        client.shouldInterceptRequest(activity.webView, request("${portal}logout"))
        assertFalse(NetworkUtil.isAuthenticated(app))
        assertEquals(LoginActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        assertTrue(activity.isFinishing)
        server.stop()
    }

    @Test
    fun blobDownloadIsSavedUnderDownloads() {
        val webView = shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get().webView)
        // Without a "url" extra, the start page is PORTAL_URL.
        assertEquals(portal, webView.lastLoadedUrl)
        // A blob URL is not fetched directly; the listener loads JavaScript that reads it with
        // XHR.
        webView.downloadListener.onDownloadStart("blob:${portal}1234", "", "", "application/octet-stream", 0)
        assertTrue(webView.lastLoadedUrl.contains("xhr.open('GET', 'blob:${portal}1234'"))

        // The page's script hands the blob's data URL to the interface.
        val android = webView.getJavascriptInterface("Android") as JavaScriptInterface
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        Export.setFileName("report.xls")
        // The decoded bytes are saved under Downloads with the name set just before, so "cells" is
        // read back from report.xls.
        android.convertBase64StringAndSaveToDownloads("data:application/vnd.ms-excel;base64," + Base64.encodeToString("cells".toByteArray(), 0))
        assertEquals("cells", File(downloads, "report.xls").readText())
        // A PNG data URL ends up under a generated name that starts with "export-" and ends with
        // ".png".
        android.convertBase64StringAndSaveToDownloads("data:image/png;base64,iVBORw0KGgo=")
        assertTrue(downloads.list()!!.any { it.startsWith("export-") && it.endsWith(".png") })
        // A name with a parent-directory part must not write outside Downloads.
        Export.setFileName("../outside.xls")
        android.convertBase64StringAndSaveToDownloads("data:application/vnd.ms-excel;base64,AAAA")
        assertFalse(File(downloads.parentFile, "outside.xls").exists())
    }
}
