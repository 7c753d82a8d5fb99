/*
 * Checks that when the app's reCAPTCHA client can't be fetched, the login flow opens a dialog
 * whose WebView shows a challenge page, and that a token from that page still signs in. The test
 * calls attemptLoginFlow directly instead of pressing the sign-in button. It reaches the page
 * through Robolectric shadows and reads the sign-in's platform from the session the test server
 * recorded.
 */
package com.pelvivik.www.honreportingservice

import android.view.ViewGroup
import android.webkit.WebView
import com.pelvivik.www.honreportingservice.activities.RecaptchaFallback
import com.pelvivik.www.honreportingservice.activities.attemptLoginFlow
import com.pelvivik.www.honreportingservice.helpers.RecaptchaManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RecaptchaFallbackTest {
    @Test
    fun failingClientShowsTheChallengeWhoseTokenSignsIn() {
        // startServer also points NetworkUtil's URLs at this server, so it has to run before
        // passwordStep sends the email step's request.
        val server = startServer()
        val activity = passwordStep()
        activity.password.setText(PASSWORD)
        // A blank site key makes the app's reCAPTCHA client fail.
        runBlocking { attemptLoginFlow(RecaptchaManager(app, ""), activity, EMAIL, PASSWORD, null) }
        // The dialog appears only after background work, so the main looper is pumped until it
        // shows, for at most 10 seconds.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // This assumes the WebView is the first child of the dialog's content frame; any other
        // layout fails the cast.
        val page = shadowOf(dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView)
        // The page HTML holds the site key from resources, not the blank key passed to
        // RecaptchaManager above.
        assertTrue(page.lastLoadDataWithBaseURL.data.contains(app.getString(R.string.recaptcha_site_key)))

        // The page's callback hands its token over.
        (page.getJavascriptInterface("RecaptchaFallback") as RecaptchaFallback).onToken("web-token")
        waitUntil { activity.isFinishing }
        assertFalse(dialog.isShowing)
        // single() fails unless exactly one session exists, the one this sign-in created.
        assertEquals("android_web_view", server.sessions.values.single().captchaPlatform)
        server.stop()
    }
}
