// Stand-in for the reCAPTCHA client library (com.google.android.recaptcha), which no registry here
// serves and whose service can't be reached: fetchClient fails for a blank site key, and the client's
// tokens are made from the site key and the action. Only what the app calls.
package com.google.android.recaptcha

import android.app.Application

object Recaptcha {
  suspend fun fetchClient(application: Application, siteKey: String): RecaptchaClient {
    require(siteKey.isNotBlank()) { "reCAPTCHA site key is blank" }
    return RecaptchaClient(siteKey)
  }
}

class RecaptchaClient internal constructor(private val siteKey: String) {
  suspend fun execute(action: RecaptchaAction): Result<String> =
    Result.success("$siteKey.${action.action}.${System.nanoTime()}")
}

class RecaptchaAction private constructor(val action: String) {
  companion object {
    fun custom(customAction: String) = RecaptchaAction(customAction)
  }
}
