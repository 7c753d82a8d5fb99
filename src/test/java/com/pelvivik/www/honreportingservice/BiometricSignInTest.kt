/*
 * Checks that a password sign-in stores credentials only while strong biometrics are available,
 * and that a new login screen then signs in with them once the prompt succeeds.
 */
package com.pelvivik.www.honreportingservice

import android.hardware.biometrics.BiometricManager
import com.pelvivik.www.honreportingservice.activities.MainActivity
import com.pelvivik.www.honreportingservice.helpers.LoginCredentials
import com.pelvivik.www.honreportingservice.utils.KeystoreUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BiometricSignInTest {
    @Test
    fun storedCredentialsSignInAfterThePrompt() {
        val server = startServer()
        val biometrics = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        // With biometrics unavailable, the sign-in must store nothing.
        biometrics.setCanAuthenticate(false)
        signInWithPassword()
        assertNull(KeystoreUtils(app).getLoginCredentials())

        biometrics.setCanAuthenticate(true)
        signInWithPassword()
        assertEquals(LoginCredentials(EMAIL, PASSWORD), KeystoreUtils(app).getLoginCredentials())
        // The password must not appear in plain text in the "hon" preferences.
        assertFalse(app.getSharedPreferences("hon", 0).all.toString().contains(PASSWORD))

        // The activity started by the second sign-in is taken off first.
        nextStartedActivity()
        val activity = login()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        // Two password sign-ins and one biometric sign-in give three sessions.
        assertEquals(3, server.sessions.size)
        server.stop()
    }
}
