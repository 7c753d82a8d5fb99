/*
 * Converts Meta to and from a JSON object with a single optional integer field, version. Reading
 * keeps the last version value seen and skips every other name, so {"version":3,"x":true} gives
 * Meta(3) and {} gives Meta(null). Writing always emits the version name.
 */
package com.pelvivik.www.honreportingservice.helpers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class MetaJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Meta>() {
  private val options: JsonReader.Options = JsonReader.Options.of("version")

  /**
   * javaObjectType selects the boxed Integer, so a null version can pass through this adapter.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
      "version")

  override fun fromJson(reader: JsonReader): Meta {
    var version: Int? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> version = nullableIntAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Meta(
        version = version
    )
  }

  override fun toJson(writer: JsonWriter, value: Meta?) {
    // A null Meta throws, so callers that allow null must wrap the adapter with nullSafe.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("version")
    nullableIntAdapter.toJson(writer, value.version)
    writer.endObject()
  }

  override fun toString(): String = buildString(26) {
    append("GeneratedJsonAdapter(").append("Meta").append(')')
  }
}
