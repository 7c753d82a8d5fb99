/*
 * Reads and writes MobileAppStatus as a JSON object with the keys meta and data. Each value is
 * handed to a nested adapter that it gets from the Moshi instance. Reading loops over the object's
 * names, keeps the last value seen for each key, and skips any other key along with its value.
 * Writing emits both keys and passes each field, possibly null, to its nested adapter.
 */
package com.pelvivik.www.honreportingservice.helpers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class MobileAppStatusJsonAdapter(
        moshi: Moshi
) : JsonAdapter<MobileAppStatus>() {

    /**
     * The index order here matches the branches in fromJson: 0 is meta and 1 is data.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("meta",
            "data")

    private val nullableMetaAdapter: JsonAdapter<Meta?> = moshi.adapter<Meta?>(Meta::class.java,
            emptySet(), "meta")

    private val nullableConfigDataAdapter: JsonAdapter<ConfigData?> =
            moshi.adapter<ConfigData?>(ConfigData::class.java, emptySet(), "data")

    override fun fromJson(reader: JsonReader): MobileAppStatus {
        var meta: Meta? = null
        var data: ConfigData? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    meta = this.nullableMetaAdapter.fromJson(reader)
                }
                1 -> {
                    data = this.nullableConfigDataAdapter.fromJson(reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // A missing key leaves its field null, so an empty object yields MobileAppStatus(null,
        // null).
        return MobileAppStatus(
                meta = meta,
                data = data
        )
    }

    override fun toJson(writer: JsonWriter, value: MobileAppStatus?) {
        if (value == null) {
            // A null value is rejected here instead of being written as JSON null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name ("meta")
        this.nullableMetaAdapter.toJson(writer, value.meta)
        writer.name ("data")
        this.nullableConfigDataAdapter.toJson(writer, value.data)
        writer.endObject()
    }

    override fun toString(): String =
            buildString(37) { append("GeneratedJsonAdapter(").append("MobileAppStatus").append(')') }
}
