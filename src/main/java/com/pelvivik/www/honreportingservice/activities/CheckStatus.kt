/*
 * Gets the system status, or a default Error when no network is available, and reads the
 * authentication flag. It then switches to the main dispatcher so applyStatus can update views.
 */
package com.pelvivik.www.honreportingservice.activities

import com.pelvivik.www.honreportingservice.helpers.SystemStatus
import com.pelvivik.www.honreportingservice.helpers.getStatus
import com.pelvivik.www.honreportingservice.utils.NetworkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StatusActivity.checkStatus() {
    val config = if (isNetworkAvailable()) getStatus(this) else SystemStatus.Error()
    val authenticated = NetworkUtil.isAuthenticated(applicationContext)
    withContext(Dispatchers.Main) {
        applyStatus(config, authenticated)
    }
}
