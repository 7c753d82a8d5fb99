/*
 * Runs a reCAPTCHA check for the login action. On success it stores the token on the activity and
 * authenticates with the entered email and password. On failure it prints the error and switches
 * to the activity's reCAPTCHA fallback.
 */
package com.pelvivik.www.honreportingservice.activities

import com.pelvivik.www.honreportingservice.helpers.LoginCredentials
import com.pelvivik.www.honreportingservice.helpers.RecaptchaManager

suspend fun attemptLoginFlow(
    recaptchaManager: RecaptchaManager,
    activity: LoginActivity,
    emailStr: String,
    passwordStr: String,
    locale: String?
) {
    recaptchaManager.fetchAndExecuteRecaptcha(
        action = "login",
        onTokenFetched = { token ->
            activity.captchaToken = token
            activity.captchaTokenSource = "app"
            activity.authenticate(
                loginCredentials = LoginCredentials(emailStr, passwordStr),
                locale = locale ?: activity.defaultLanguage.locale
            )
        },
        onError = { error ->
            error.printStackTrace()
            activity.launchRecaptchaFallback()
        }
    )
}
