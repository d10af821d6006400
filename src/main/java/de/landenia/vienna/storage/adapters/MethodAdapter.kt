/*
 * Reads and writes Selectors.Method as a JSON string, converting through Method.from and toString.
 */
package de.landenia.vienna.storage.adapters

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import de.landenia.vienna.Selectors

object MethodAdapter : JsonAdapter<Selectors.Method>() {

  override fun fromJson(reader: JsonReader): Selectors.Method? {
    return Selectors.Method.from(reader.nextString())
  }

  override fun toJson(writer: JsonWriter, value: Selectors.Method?) {
    // A null Method is written as an empty string, not as JSON null.
    value
      ?.toString()
      .orEmpty()
      .let(writer::value)
  }
}
