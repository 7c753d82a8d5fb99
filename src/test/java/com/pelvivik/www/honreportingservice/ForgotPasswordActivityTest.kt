/*
 * Drives ForgotPasswordActivity against the test server for a known address and an unknown one,
 * checking the reset request, the confirmation dialog and the return to LoginActivity.
 */
package com.pelvivik.www.honreportingservice

import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import com.pelvivik.www.honreportingservice.activities.ForgotPasswordActivity
import com.pelvivik.www.honreportingservice.activities.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ForgotPasswordActivityTest {
    /**
     * Opens the screen with the email prefilled through the extra and presses send at once.
     */
    private fun send(email: String): ForgotPasswordActivity {
        val intent = Intent(app, ForgotPasswordActivity::class.java).putExtra("email", email)
        return Robolectric.buildActivity(ForgotPasswordActivity::class.java, intent).setup().get().also {
            it.findViewById<Button>(R.id.send_button).performClick()
        }
    }

    @Test
    fun resetIsRequestedAndLeadsBackToLogin() {
        val server = startServer()
        val known = send(EMAIL)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The reset carries the email and "android", not the fallback's "web_view".
        assertEquals(listOf(EMAIL to "android"), server.passwordResets)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.message_please_check_your_inbox), shadowOf(dialog).title)
        // Confirming the dialog finishes the screen and reopens login with the email filled in.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { known.isFinishing }
        val back = nextStartedActivity()!!
        assertEquals(LoginActivity::class.java.name, back.component!!.className)
        assertEquals(EMAIL, back.getStringExtra("email"))

        // An unknown address still finishes the screen, but login opens without an email and no
        // second reset is recorded.
        val unknown = send("nobody@example.com")
        waitUntil { unknown.isFinishing }
        assertFalse(nextStartedActivity()!!.hasExtra("email"))
        assertTrue(server.passwordResets.size == 1)
        server.stop()
    }
}
