package de.landenia.vienna.storage.adapters

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.ToJson

/**
 * @see CompatManholeSkipDate
 */
object CompatManholeSkipDateAdapter {
  @ToJson fun toJson(@CompatManholeSkipDate value: Long) = value.toString()
  /**
   * A null or non-numeric string reads as 0 rather than failing. It takes the reader, as Moshi
   * can't see Kotlin's nullable String and would give null for a JSON null.
   */
  @FromJson @CompatManholeSkipDate fun fromJson(reader: JsonReader) =
    (if (reader.peek() == JsonReader.Token.NULL) reader.nextNull<String>() else reader.nextString())?.toLongOrNull() ?: 0L
}
