package com.pelvivik.www.honreportingservice.activities

import com.pelvivik.www.honreportingservice.helpers.RecaptchaManager

import kotlin.jvm.internal.Ref

// Resolves the CAPTCHA.
// If the CAPTCHA is successful, we then call SendNewPasswordRequest.
// If the CAPTCHA fails with an error, we fall back to the activity's fallback CAPTCHA flow.
internal class PasswordResetRecaptchaFlow(
    private val recaptchaManager: RecaptchaManager,
    private val activity: ForgotPasswordActivity,
    private val emailStr: Ref.ObjectRef<String>
) {
    /**
     * emailStr is read when the token arrives, so the address current at that moment is sent, not
     * the one at construction.
     */
    suspend fun run() {
        recaptchaManager.fetchAndExecuteRecaptcha(
            "password_reset",
            { token: String ->
                activity.captchaToken = token
                activity.captchaTokenSource = "app"
                // Network - set new password
                activity.sendNewPassword(emailStr.element)
            },
            { e: Exception ->
                e.printStackTrace()
                // Any error, after logging, hands over to the activity's fallback CAPTCHA.
                activity.launchRecaptchaFallback()
            }
        )
    }
}
