/*
 * Drives the status screen against the local test server and checks where it leads for each status
 * body. With status Ok it moves to the login screen, or to the main screen once signed in;
 * otherwise it shows a message. A second test calls Config's version rule directly. JUnit builds a
 * new instance for each test, so each test gets a fresh server from the field and stop shuts it
 * down.
 */
package com.pelvivik.www.honreportingservice

import android.view.View
import android.widget.TextView
import com.pelvivik.www.honreportingservice.activities.LoginActivity
import com.pelvivik.www.honreportingservice.activities.MainActivity
import com.pelvivik.www.honreportingservice.activities.StatusActivity
import com.pelvivik.www.honreportingservice.helpers.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatusActivityTest {
    private val server = startServer()

    @After
    fun stop() = server.stop()

    /** Starts the status screen and gives the activity it moved on to, or the text it shows. */
    private fun outcome(data: String?): String {
        // For example, "status":"Ok" becomes {"meta":{"version":1},"data":{"status":"Ok"}}. A null
        // body leaves the config unset, and the server then answers 503.
        server.statusConfig = data?.let { """{"meta":{"version":1},"data":{$it}}""" }
        val activity = Robolectric.buildActivity(StatusActivity::class.java).setup().get()
        val error = activity.findViewById<TextView>(R.id.error_text)
        waitUntil { activity.isFinishing || error.visibility == View.VISIBLE }
        // The loader has to be hidden whether the screen moved on or showed an error.
        assertEquals(View.INVISIBLE, activity.progress_loader.visibility)
        // nextStartedActivity takes the next recorded intent off the queue, and the !! fails if
        // the screen finished without starting one.
        return if (activity.isFinishing) nextStartedActivity()!!.component!!.className else error.text.toString()
    }

    @Test
    fun statusLeadsToTheNextScreenOrItsMessage() {
        val default = app.getString(R.string.default_error_message)
        assertEquals(LoginActivity::class.java.name, outcome(""""status":"Ok""""))
        assertEquals(app.getString(R.string.please_update_error_message),
            outcome(""""status":"Ok","minimumSupportedAndroidVersion":"1.4""""))
        assertEquals("Back at noon", outcome(""""status":"Unavailable","maintenanceMessage":"Back at noon""""))
        assertEquals(default, outcome(""""status":"Unavailable""""))
        assertEquals(default, outcome(""""status":"Sleeping""""))
        assertEquals(default, outcome(null))

        signIn()
        // The push token is put where the status screen reads it, in preferences "_" under "fb",
        // before the next run.
        app.getSharedPreferences("_", 0).edit().putString("fb", "push-1").commit()
        assertEquals(MainActivity::class.java.name, outcome(""""status":"Ok""""))
        // single() proves that only the session from signIn exists, and that it received the
        // token.
        assertEquals("push-1", server.sessions.values.single().pushToken)
    }

    @Test
    fun versionRuleComparesPartsFromTheLeft() {
        fun unsupported(minimum: String?, current: String) = Config("Ok", minimum, null).unsupportedVersion(current)
        assertFalse(unsupported("1.3.14", "1.3.14"))
        // A missing trailing part doesn't count against the current version, so 2.1.0 meets 2.1.
        assertFalse(unsupported("2.1", "2.1.0"))
        // The parts are compared from the left: 2 < 3 in the second part settles it, so 20 against
        // 14 is never compared.
        assertFalse(unsupported("1.2.20", "1.3.14"))
        assertTrue(unsupported("2.1", "2.0.5"))
        // The minimum's extra fourth part is above the current version's missing one, so 1.3.14 is
        // too old.
        assertTrue(unsupported("1.3.14.1", "1.3.14"))
        assertFalse(unsupported(null, "1.3.14"))
    }
}
