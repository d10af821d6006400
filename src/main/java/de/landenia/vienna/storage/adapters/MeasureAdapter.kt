/*
 * Reads and writes Selectors.Measure as a JSON string, converting through Measure.from and
 * toString.
 */
package de.landenia.vienna.storage.adapters

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import de.landenia.vienna.Selectors

object MeasureAdapter : JsonAdapter<Selectors.Measure>() {

  override fun fromJson(reader: JsonReader): Selectors.Measure? {
    return Selectors.Measure.from(reader.nextString())
  }

  override fun toJson(writer: JsonWriter, value: Selectors.Measure?) {
    // A null Measure is written as an empty string, not as JSON null.
    value
      ?.toString()
      .orEmpty()
      .let(writer::value)
  }
}
