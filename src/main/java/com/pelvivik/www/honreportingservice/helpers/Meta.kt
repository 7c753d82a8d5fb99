/*
 * Models a JSON object holding one optional integer, version.
 */
package com.pelvivik.www.honreportingservice.helpers

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Meta(val version: Int?)
