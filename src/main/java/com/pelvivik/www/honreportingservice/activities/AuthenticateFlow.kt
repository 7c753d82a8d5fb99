/*
 * Sends the credentials, the locale and the captcha token and source held on the activity through
 * NetworkUtil.setCookieAndUiLocale. It then hands the nullable outcome to authenticateResult.
 */
package com.pelvivik.www.honreportingservice.activities

import com.pelvivik.www.honreportingservice.helpers.LoginCredentials
import com.pelvivik.www.honreportingservice.utils.NetworkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun authenticateFlow(
    loginCredentials: LoginCredentials,
    locale: String,
    activity: LoginActivity
) {
    val isCookieSet = NetworkUtil.setCookieAndUiLocale(
        username = loginCredentials.email,
        password = loginCredentials.password,
        locale = locale,
        captchaToken = activity.captchaToken,
        captchaTokenSource = activity.captchaTokenSource,
        context = activity.applicationContext
    )
    // authenticateResult changes views and starts activities, so it runs on Dispatchers.Main. The
    // network call above runs on the caller's dispatcher.
    withContext(Dispatchers.Main) {
        authenticateResult(
            isCookieSet = isCookieSet,
            activity = activity,
            loginCredentials = loginCredentials
        )
    }
}
