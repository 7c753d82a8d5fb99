/*
 * Turns the remote status config into one of three outcomes: Ok, UnsupportedVersion, or Error with
 * an optional message. getStatus fetches the config JSON, parses it with a Moshi adapter into a
 * Config, and then picks the outcome through checks in a fixed order.
 */
package com.pelvivik.www.honreportingservice.helpers

import android.content.Context
import com.pelvivik.www.honreportingservice.R
import com.pelvivik.www.honreportingservice.utils.NetworkUtil
import com.squareup.moshi.Moshi

sealed class SystemStatus {

    class Ok() : SystemStatus()
    class UnsupportedVersion() : SystemStatus()
    class Error(val errorMessage: String? = null) : SystemStatus()
}

fun getStatus(context: Context): SystemStatus {
    // A failed fetch, a null response or body, or a parse error all end up as a null config.
    val config: Config? =
            try {
                val response = NetworkUtil.getStatus("${NetworkUtil.statusUrl}/v1/status/config.json")!!
                val result = response.body!!.string()
                val moshi = Moshi.Builder().build()
                val jsonAdapter = moshi.adapter(MobileAppStatus::class.java)
                val mobileAppStatus = jsonAdapter.fromJson(result)
                Config(
                    _status = mobileAppStatus?.data?.status,
                    minimumSupportedVersion = mobileAppStatus?.data?.minimumSupportedAndroidVersion,
                    maintenanceMessage = mobileAppStatus?.data?.maintenanceMessage
                )
            } catch (e: Exception) {
                null
            }

    // Order matters. When unsupportedVersion is true for "1.3.14", UnsupportedVersion is returned
    // whatever the status is. Any status other than Unavailable or Ok becomes a plain Error.
    return when {
        config == null -> SystemStatus.Error()
        config.unsupportedVersion("1.3.14") -> SystemStatus.UnsupportedVersion()
        // A missing maintenance message falls back to the localized default error text.
        config.status == Config.Status.Unavailable -> SystemStatus.Error(
                errorMessage = config.maintenanceMessage ?: context.getString(R.string.default_error_message)
        )
        config.status == Config.Status.Ok -> SystemStatus.Ok()
        else -> SystemStatus.Error()
    }
}
