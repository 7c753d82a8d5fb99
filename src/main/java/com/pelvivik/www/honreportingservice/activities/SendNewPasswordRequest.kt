package com.pelvivik.www.honreportingservice.activities

import com.pelvivik.www.honreportingservice.utils.NetworkUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Network - set new password
// Calls the server to "reset" the password on the server 
internal class SendNewPasswordRequest(
    private val email: String,
    private val activity: ForgotPasswordActivity
) {
    // Shows the result of the password reset on the main thread
    suspend fun run() {
        // Reads the token and source set by the CAPTCHA flow, so those must be assigned first.
        val result = NetworkUtil.setNewPassword(email, activity.captchaToken, activity.captchaTokenSource)
        // The dialog and activity changes need the main thread.
        withContext(Dispatchers.Main) {
            PasswordResultDialog(result, activity, email).run()
        }
    }
}
