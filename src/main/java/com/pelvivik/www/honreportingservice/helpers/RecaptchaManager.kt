/*
 * Gets a reCAPTCHA token for a named custom action and reports it through callbacks instead of
 * returning it. Any exception thrown inside the try, even one from onTokenFetched, goes to
 * onError.
 */
package com.pelvivik.www.honreportingservice.helpers

import android.app.Application
import com.google.android.recaptcha.Recaptcha
import com.google.android.recaptcha.RecaptchaAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RecaptchaManager(
    private val application: Application,
    private val recaptchaKey: String,
) {
    suspend fun fetchAndExecuteRecaptcha(
        action: String,
        onTokenFetched: (token: String) -> Unit,
        onError: (Exception) -> Unit
    ) {
        try {
            val recaptchaClient = Recaptcha.fetchClient(application, recaptchaKey)

            // Execution runs on the IO dispatcher, and getOrThrow turns a failed Result into an
            // exception that is caught below.
            val recaptchaToken = withContext(Dispatchers.IO) {
                recaptchaClient.execute(RecaptchaAction.custom(action)).getOrThrow()
            }

            onTokenFetched(recaptchaToken)
        } catch (exception: Exception) {
            onError(exception)
        }
    }

}
