/*
 * Runs LoginActivity through the email step, the password step and the language spinner against a
 * test server that is started per test instance and stopped after each test.
 */
package com.pelvivik.www.honreportingservice

import android.view.View
import android.widget.Button
import android.widget.Spinner
import com.pelvivik.www.honreportingservice.activities.LoginActivity
import com.pelvivik.www.honreportingservice.activities.MainActivity
import com.pelvivik.www.honreportingservice.helpers.Configuration
import com.pelvivik.www.honreportingservice.utils.NetworkUtil
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val server = startServer()

    @After
    fun stop() = server.stop()

    @Test
    fun emailStepLeadsToPasswordOrSso() {
        // A new screen hides the password until the email step answers.
        assertEquals(View.GONE, login().password.visibility)
        passwordStep()

        val sso = login()
        // An SSO address skips the password and opens MainActivity at the portal's SAML start URL
        // for that email.
        sso.email.setText(SSO_EMAIL)
        sso.findViewById<Button>(R.id.sign_in_button).performClick()
        waitUntil { sso.isFinishing }
        val next = nextStartedActivity()!!
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("https://portal.service.example/saml/$SSO_EMAIL/initSso?redirectPath=/", next.getStringExtra("url"))
    }

    @Test
    fun passwordStepSignsInOrShowsTheError() {
        val wrong = passwordStep()
        submit(wrong, "guess")
        // A wrong password sets the error on password_layout and puts focus back on the password
        // field.
        waitUntil { wrong.password_layout.error != null }
        assertEquals(app.getString(R.string.error_incorrect_password), wrong.password_layout.error.toString())
        assertTrue(wrong.password.hasFocus())

        // The push token is stored under "fb" in the "_" preferences, and the sign-in must send it
        // with the session.
        app.getSharedPreferences("_", 0).edit().putString("fb", "push-2").commit()
        signInWithPassword()
        assertEquals(MainActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        assertEquals("push-2", server.sessions.values.single().pushToken)
        assertEquals("android", server.sessions.values.single().captchaPlatform)
        assertTrue(NetworkUtil.isAuthenticated(app))

        // With the server stopped, the failure shows the default error message.
        val offline = passwordStep()
        server.stop()
        submit(offline, PASSWORD)
        waitUntil { offline.password_layout.error != null }
        assertEquals(app.getString(R.string.default_error_message), offline.password_layout.error.toString())
    }

    @Test
    fun chosenLanguageIsSavedAppliedAndSentWithTheSignIn() {
        val activity = passwordStep()
        val german = Configuration.availableLanguages.indexOfFirst { it.locale == "de-DE" }
        // Choosing German saves "de-DE" under defaultLanguage and applies Locale.GERMANY to the
        // app's resources.
        activity.findViewById<Spinner>(R.id.language_spinner).setSelection(german)
        waitUntil { activity.sharedPref.getString("defaultLanguage", null) == "de-DE" }
        assertEquals(Locale.GERMANY, app.resources.configuration.locales[0])

        signInWithPassword()
        // The next sign-in sends the chosen language with the session.
        assertEquals("de-DE", server.sessions.values.single().locale)
    }
}
