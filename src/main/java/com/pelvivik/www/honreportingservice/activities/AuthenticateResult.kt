/*
 * Turns the login outcome into UI. True registers the Firebase token, keeps the credentials when
 * biometrics are available and opens the main screen. False marks the password as incorrect. Null
 * shows a generic error. authenticateFlow calls it on the main thread.
 */
package com.pelvivik.www.honreportingservice.activities

import com.pelvivik.www.honreportingservice.R
import com.pelvivik.www.honreportingservice.helpers.LoginCredentials
import com.pelvivik.www.honreportingservice.services.HonFirebaseMessagingService
import com.pelvivik.www.honreportingservice.utils.KeystoreUtils
import com.pelvivik.www.honreportingservice.utils.NetworkUtil

fun authenticateResult(
    isCookieSet: Boolean?,
    activity: LoginActivity,
    loginCredentials: LoginCredentials
) {
    when (isCookieSet) {
        true -> {
            val token = HonFirebaseMessagingService.getToken(context = activity.applicationContext)
            NetworkUtil.setFirebaseToken(token = token, context = activity.applicationContext)
            // Credentials go into the keystore only when biometric login is possible, so later
            // logins can use them.
            if (activity.biometricAvailable()) {
                val keystoreUtils = KeystoreUtils(application = activity.application)
                keystoreUtils.storeLoginCredentials(
                    username = loginCredentials.email,
                    password = loginCredentials.password
                )
            }
            activity.startMainActivity()
        }
        false -> {
            activity.password_layout.error =
                activity.getString(R.string.error_incorrect_password)
            activity.password.requestFocus()
            // Both failure branches hide the progress indicator so the form can be used again. The
            // success branch leaves it as is.
            activity.showProgress(false)
        }
        // Null is reported with the default message, and focus is not moved to the password field.
        null -> {
            activity.password_layout.error =
                activity.getString(R.string.default_error_message)
            activity.showProgress(false)
        }
    }
}
