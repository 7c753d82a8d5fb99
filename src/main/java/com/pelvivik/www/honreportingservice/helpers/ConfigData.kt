/*
 * Moshi-generated JSON model of the config; every field is nullable, so absent keys become null.
 */
package com.pelvivik.www.honreportingservice.helpers

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConfigData(
    val status: String?,
    val minimumSupportedAndroidVersion: String?,
    val maintenanceMessage: String?
)
