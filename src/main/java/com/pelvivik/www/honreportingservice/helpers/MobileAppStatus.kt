/*
 * Holds the decoded status response: optional metadata and configuration data.
 */
package com.pelvivik.www.honreportingservice.helpers

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MobileAppStatus(
    val meta: Meta?,
    val data: ConfigData?
)
