/*
 * Hides the loader and then acts on a SystemStatus. Ok opens MainActivity or LoginActivity
 * depending on auth. An unsupported version or an error leaves the user on this screen with a
 * message.
 */
package com.pelvivik.www.honreportingservice.activities

import android.content.Intent
import android.view.View
import com.pelvivik.www.honreportingservice.R
import com.pelvivik.www.honreportingservice.helpers.SystemStatus
import com.pelvivik.www.honreportingservice.services.HonFirebaseMessagingService
import com.pelvivik.www.honreportingservice.utils.NetworkUtil

internal fun StatusActivity.applyStatus(status: SystemStatus, auth: Boolean) {
    progress_loader.visibility = View.INVISIBLE
    when (status) {
        is SystemStatus.Ok -> startNextActivity(auth)
        is SystemStatus.UnsupportedVersion -> showErrorText(getString(R.string.please_update_error_message))
        is SystemStatus.Error -> showErrorText(status.errorMessage ?: getString(R.string.default_error_message))
    }
}

private fun StatusActivity.startNextActivity(auth: Boolean) {
    val nextActivity = if (auth) {
            // When authenticated, the current messaging token is fetched and handed to NetworkUtil
            // before MainActivity opens.
            val token = HonFirebaseMessagingService.getToken(applicationContext)
            NetworkUtil.setFirebaseToken(token, applicationContext)
            MainActivity::class
        } else {
            LoginActivity::class
        }
    startActivity(Intent(applicationContext, nextActivity.java))
    // finish() closes StatusActivity after the next screen starts, so it is not left in the back
    // stack.
    finish()

}
