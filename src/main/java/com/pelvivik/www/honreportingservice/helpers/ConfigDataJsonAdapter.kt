/*
 * Converts ConfigData to and from a JSON object with three optional string fields. Reading walks
 * the object once and stores each known value in a local, skipping unknown names, so absent keys
 * stay null and a repeated key keeps its last value. Writing always emits all three names in a
 * fixed order.
 */
package com.pelvivik.www.honreportingservice.helpers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ConfigDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ConfigData>() {
  /**
   * Order matters: selectName returns the position in this list, which the when branches read as
   * 0, 1 and 2.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("status",
      "minimumSupportedAndroidVersion", "maintenanceMessage")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "status")

  override fun fromJson(reader: JsonReader): ConfigData {
    var status: String? = null
    var minimumSupportedAndroidVersion: String? = null
    var maintenanceMessage: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // For {"status":"ok","x":1}, status becomes "ok", x is skipped and the other two fields stay
      // null.
      when (reader.selectName(options)) {
        0 -> status = nullableStringAdapter.fromJson(reader)
        1 -> minimumSupportedAndroidVersion = nullableStringAdapter.fromJson(reader)
        2 -> maintenanceMessage = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return ConfigData(
        status = status,
        minimumSupportedAndroidVersion = minimumSupportedAndroidVersion,
        maintenanceMessage = maintenanceMessage
    )
  }

  /**
   * A null ConfigData throws, so nullable cases need the nullSafe wrapper.
   */
  override fun toJson(writer: JsonWriter, value: ConfigData?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    nullableStringAdapter.toJson(writer, value.status)
    writer.name("minimumSupportedAndroidVersion")
    nullableStringAdapter.toJson(writer, value.minimumSupportedAndroidVersion)
    writer.name("maintenanceMessage")
    nullableStringAdapter.toJson(writer, value.maintenanceMessage)
    writer.endObject()
  }

  override fun toString(): String = buildString(32) {
    append("GeneratedJsonAdapter(").append("ConfigData").append(')')
  }
}
