/*
 * Converts ImageUploadResponse to and from a JSON object whose single "fehlerspeicher" key holds a
 * string list, handing the list itself to a List<String> adapter taken from the given Moshi.
 * Reading matches names against a prebuilt options table, skips unknown keys, and fails on a
 * missing or null list. Writing always emits that one key.
 */
package de.landenia.vienna.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ImageSyncer_ImageUploadResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ImageSyncer.ImageUploadResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("fehlerspeicher")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), setOf(),
      "errors")

  override fun toString(): String = "GeneratedJsonAdapter(${"ImageSyncer.ImageUploadResponse"})"

  override fun fromJson(reader: JsonReader): ImageSyncer.ImageUploadResponse? {
    var errors: List<String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName gives 0 for "fehlerspeicher" and -1 for any other name: {"fehlerspeicher": [],
      // "x": 1} yields errors = [] and skips x.
      when (reader.selectName(options)) {
        // If the key appears twice, the later value wins.
        0 -> errors = listOfStringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("errors", "fehlerspeicher", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A reply object without the key throws here instead of building a response.
    return ImageSyncer.ImageUploadResponse(
        errors = errors ?: throw Util.missingProperty("errors", "fehlerspeicher", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: ImageSyncer.ImageUploadResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("fehlerspeicher")
    listOfStringAdapter.toJson(writer, value_.errors)
    writer.endObject()
  }
}
